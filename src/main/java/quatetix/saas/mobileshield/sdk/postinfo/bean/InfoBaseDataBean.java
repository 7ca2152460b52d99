package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * The platform's getInfo answer.
 */
public class InfoBaseDataBean {
    public String errCode;
    public String info;
}
