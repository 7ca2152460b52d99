package quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody;

/**
 * The fields of a business registration.
 */
public class BusRegisterBean {
    public String loginid;
    public String passwd;
    public String comname;
    public String phone;
    public String email;
}
