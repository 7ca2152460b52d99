package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * The body of an eseal request.
 */
public class SynchroInfo {
    public String sealName;
    public String sealData;
}
