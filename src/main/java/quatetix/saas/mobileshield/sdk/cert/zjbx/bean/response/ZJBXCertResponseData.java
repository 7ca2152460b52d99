package quatetix.saas.mobileshield.sdk.cert.zjbx.bean.response;

/**
 * The certificate record that a business-channel operation answers with.
 */
public class ZJBXCertResponseData {
    public String serialNumber;
    public String dn;
    public String notBefore;
    public String signNotAfter;
    public String encNotAfter;
    public String status;
}
