package quatetix.saas.mobileshield.sdk;

/**
 * Addresses set at run time. Each one left at null (or a port at 0) falls back to the app's
 * resources: R.string.post_url, R.string.business_ip and R.integer.business_port.
 */
public class AddressConfig {
    public static String post_url = null;
    public static String business_ip = null;
    public static int business_port = 0;
}
