package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * The envelope of a business-channel request: {"Data":{...}}.
 */
public class BaseCertRequest {
    public CertRequest Data;
}
