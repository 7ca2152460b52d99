package quatetix.saas.mobileshield.sdk.cert.zjbx.bean.response;

/**
 * The business channel's answer to a certificate operation: {"Data":{"result", "msg",
 * "ResponseCert"}}.
 */
public class ZJBXCertResponseForm {
    public Data Data;

    public static class Data {
        public String result;
        public String msg;
        public ZJBXCertResponseData ResponseCert;

        public ZJBXCertResponseData getResponseCert() {
            return ResponseCert;
        }
    }
}
