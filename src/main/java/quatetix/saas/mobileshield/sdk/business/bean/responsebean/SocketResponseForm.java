package quatetix.saas.mobileshield.sdk.business.bean.responsebean;

/**
 * The business channel's answer: {"Data":{"result":...,"msg":...}}. Result "0x00000000" is
 * success.
 */
public class SocketResponseForm {
    public SocketResponseData Data;

    public static class SocketResponseData {
        public String result;
        public String msg;
    }
}
