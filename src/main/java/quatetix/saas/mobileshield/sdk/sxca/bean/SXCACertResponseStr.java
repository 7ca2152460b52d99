package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * The Data part of an SXCA answer.
 */
public class SXCACertResponseStr {
    public String result;
    public String msg;
    public String random;
    public String businessCode;
    public SXCACertResponseCert ResponseCert;
}
