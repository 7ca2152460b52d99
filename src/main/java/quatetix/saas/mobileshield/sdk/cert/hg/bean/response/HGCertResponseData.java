/*
 * Mutable holder for a certificate result. It keeps a business code, a private key string, and an
 * encryption and a signing certificate, each with its serial number. Every field is a String read
 * and written through its own getter and setter, and the class converts or checks nothing.
 */
package quatetix.saas.mobileshield.sdk.cert.hg.bean.response;

public class HGCertResponseData {
    private String bussinessCode;
    private String cryptPrivKey;
    private String encryptCert;
    private String encryptCertSerial;
    private String signCert;
    private String signCertSerial;

    /**
     * Leaves every field null until its setter is called, so a getter called before its setter
     * returns null.
     */
    public HGCertResponseData() {
    }

    public String getBussinessCode() { return this.bussinessCode; }

    public String getCryptPrivKey() {
        return this.cryptPrivKey;
    }

    public String getEncryptCert() {
        return this.encryptCert;
    }

    public String getEncryptCertSerial() {
        return this.encryptCertSerial;
    }

    public String getSignCert() {
        return this.signCert;
    }

    public String getSignCertSerial() {
        return this.signCertSerial;
    }

    public void setBussinessCode(String bussinessCode) { this.bussinessCode = bussinessCode; }

    public void setCryptPrivKey(String cryptPrivKey) {
        this.cryptPrivKey = cryptPrivKey;
    }

    public void setEncryptCert(String encryptCert) {
        this.encryptCert = encryptCert;
    }

    public void setEncryptCertSerial(String encryptCertSerial) {
        this.encryptCertSerial = encryptCertSerial;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public void setSignCertSerial(String signCertSerial) {
        this.signCertSerial = signCertSerial;
    }
}
