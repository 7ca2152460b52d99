package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * Certificate data the SXCA channel hands back, and that BusinesscodeSXCA takes.
 */
public class SXCACertResponseCert {
}
