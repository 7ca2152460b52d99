package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * Who asks for a certificate operation, and with which key.
 */
public class BaseMSInfo {
    public String companyId;
    public String secretKey;
    public int algLength;
    public String keyType;
    public String username;
    public String pin;
}
