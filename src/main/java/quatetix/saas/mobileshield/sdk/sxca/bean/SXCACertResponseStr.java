package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * The Data part of an SXCA answer.
 */
public class SXCACertResponseStr {
}
