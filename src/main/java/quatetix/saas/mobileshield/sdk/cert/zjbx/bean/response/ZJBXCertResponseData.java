package quatetix.saas.mobileshield.sdk.cert.zjbx.bean.response;

/**
 * The certificate record that a business-channel operation answers with.
 */
public class ZJBXCertResponseData {
}
