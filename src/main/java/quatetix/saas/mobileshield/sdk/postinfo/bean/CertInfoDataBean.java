package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * The platform's getCert answer: the user's certificates of one type.
 */
public class CertInfoDataBean {
    public String errCode;
    public Info info;

    public static class Info {
        public String signCert;
        public String encCert;
        public String encPrivate;
    }
}
