package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * The envelope of an SXCA business-channel request: {"Data":{...}}.
 */
public class SXCABaseCertRequest {
    public SXCACertRequest Data;
}
