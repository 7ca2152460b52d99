/*
 * Flat request fields, sent under the envelope's Data; certData holds an operation-specific
 * subclass, such as one carrying a serial number.
 */
package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * A business-channel certificate request.
 */
public class CertRequest {
    public String command;
    public String certCommand;
    public String companyId;
    public String secretKey;
    public int keyLen;
    public String keyType;
    public String userId;
    public String username;
    public String pin;
    public String appId;
    public String udid;
    public String phoneBrand;
    public BaseRequestData certData;
}
