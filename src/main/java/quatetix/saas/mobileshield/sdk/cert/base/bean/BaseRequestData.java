package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * The operation-specific part of a certificate request.
 */
public class BaseRequestData {
}
