package quatetix.saas.mobileshield.sdk.postinfo.bean;

import java.util.List;

/**
 * The platform's signinfo answer: the user's signature records.
 */
public class SignInfoListDataBean {
    public String errCode;
    public List<SignInfo> list;

    public static class SignInfo {
        public String signName;
        public String signMeans;
        public int type;
        public String time;
    }
}
