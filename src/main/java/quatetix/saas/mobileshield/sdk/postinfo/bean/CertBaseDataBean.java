package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * The platform's certinfo answer: the fields of the stored signing certificate.
 */
public class CertBaseDataBean {
    public String errCode;
    public Cert cert;

    public static class Cert {
        public String country;
        public String from;
        public String hashAlg;
        public String issuer;
        public String pubKey;
        public String seriealNum;
        public String signAlg;
        public String to;
        public String version;
        public String user;
    }
}
