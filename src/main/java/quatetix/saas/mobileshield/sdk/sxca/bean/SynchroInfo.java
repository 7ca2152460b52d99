package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * The body of an eseal request.
 */
public class SynchroInfo {
}
