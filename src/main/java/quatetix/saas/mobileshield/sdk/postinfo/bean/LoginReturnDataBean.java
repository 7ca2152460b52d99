package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * The platform's answer to a user command (verifyUser, register, login, updateCert, delKey).
 */
public class LoginReturnDataBean {
    public String errCode;
    public String loginid;
    public String token;
}
