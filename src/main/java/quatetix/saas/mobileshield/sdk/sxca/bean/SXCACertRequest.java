package quatetix.saas.mobileshield.sdk.sxca.bean;

/**
 * An SXCA business-channel request: a command and the certificate data it works on.
 */
public class SXCACertRequest {
    public String command;
    public SXCACertResponseCert certData;

    public void setCommand(String command) {
        this.command = command;
    }
}
