package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * A failed certificate operation: the result code and its message.
 */
public class CertResponse {
    private String result;
    private String msg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
