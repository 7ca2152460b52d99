package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * The body of a login request.
 */
public class LoginInfo {
    public String username;
    public String pin;
}
