package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * The platform's answer carrying a secret key, or a login token.
 */
public class SecretKeyReturnDataBean {
    public String errCode;
    public String secretKey;
    public String token;
}
