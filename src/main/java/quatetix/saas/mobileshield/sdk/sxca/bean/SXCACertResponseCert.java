package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * Certificate data the SXCA channel hands back, and that BusinesscodeSXCA takes.
 */
public class SXCACertResponseCert {
    public String serialNumber;
    public String dn;
    public String notBefore;
    public String signNotAfter;
    public String encNotAfter;
    public String status;
}
