/*
 * Gson turns a RequestInfo into the JSON body that PostModelimpl posts: command names the
 * operation and data holds its fields. Data is an inner class, so it is built with requestInfo.new
 * Data(). Fields a call never sets stay null.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody;

/**
 * The body of every platform request: a command and its data.
 */
public class RequestInfo {
    public String command;
    public Data data;

    public class Data {
        public String appId;
        public String secretKey;
        public String loginid;
        public String udid;
        public String companyId;
        public String type;
        public String comname;
        public String phone;
        public String email;
        public String passwd;
        public String newPasswd;
        public String encCert;
        public String signCert;
        public String encPrivate;
        public String operType;
        public String signName;
        public String signMeans;
        public String signType;
    }
}
