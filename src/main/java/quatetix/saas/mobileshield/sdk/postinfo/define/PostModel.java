/*
 * Declares the callback-style client contract for the account, signing and certificate server
 * calls, with no return values. Each operation takes a listener, and the result or error code is
 * delivered to it rather than returned. The constants shared with the synchronous contract name
 * the algorithm families (SM2, RSA), the RSA key sizes, and the operateType codes used by
 * recordCert. register is overloaded three ways: by separate fields with either a login or a
 * secret-key listener, or by a BusRegisterBean. Passwords travel as plain String arguments through
 * login, loginYS, changePassword and getSecretKey1.
 */
package quatetix.saas.mobileshield.sdk.postinfo.define;

import quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody.BusRegisterBean;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertListReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnYSListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ISecretKeyListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ISignInfoListReturnListener;

public interface PostModel {

    /**
     * Algorithm names compared by implementations against the algorithm type argument; "SM2" and
     * "RSA" are the only two declared here.
     */
    public static final String ALGORITHM_TYPE_SM2 = "SM2";

    public static final String ALGORITHM_TYPE_RSA = "RSA";

    /**
     * Valid RSA key lengths; the synchronous implementation rejects any other length when the type
     * is RSA.
     */
    public static final int RSA_1024 = 1024;

    public static final int RSA_2048 = 2048;

    /**
     * operateType codes for recordCert run from 0 to 6 and are sent to the server as their decimal
     * string, for example 4 becomes "4".
     */
    public static final int OPERATE_TYPE_C31_SIGN_CERT = 1;

    public static final int OPERATE_TYPE_C31_ENC_CERT = 2;

    public static final int OPERATE_TYPE_C31_ENC_PRIVATE = 3;

    public static final int OPERATE_TYPE_C32_SIGN_CERT__ENC_CERT = 4;

    public static final int OPERATE_TYPE_C32_SIGN_CERT__ENC_PRIVATE = 5;

    public static final int OPERATE_TYPE_C32_ENC_CERT__ENC_PRIVATE = 6;

    public static final int OPERATE_TYPE_C33 = 0;

    public void getCertInfo(String loginId, final int algorithmLength,
            String type, final ICertListReturnListener iCertListReturnListener);

    public void getCert(String loginId, final int algorithmLength, String type,
            final ICertInfoReturnListener iCertInfoReturnListener);

    void canRegisterUser(String loginId,
            final ILoginReturnListener iLoginReturnListener);

    public void saveSignInfo(String loginId, String signName, String signMeans,
            int type, ISecretKeyListener secretKeyListener);

    /**
     * Same register fields as the overload taking an ISecretKeyListener; only the callback type
     * differs, so callers choose the overload by the listener they pass.
     */
    void register(String loginId, String loginPwd, String company,
            String number, String email,
            ILoginReturnListener iLoginReturnListener);

    void login(String loginId, String loginPwd,
            ILoginReturnListener iLoginReturnListener);

    void loginYS(String loginId, String loginPwd,ILoginReturnYSListener iLoginReturnYSListener);

    void changePassword(String loginId, String loginPwd, String newPassword,
            ISecretKeyListener isecretKeyListener);

    void register(String loginId, String loginPwd, String company,
            String number, String email,
            ISecretKeyListener isecretKeyListener);

    void getSecretKey1(String loginId, String loginPwd,
            final ISecretKeyListener isecretKeyListener);

    /**
     * Registration variant that takes all fields bundled in one BusRegisterBean instead of
     * separate strings.
     */
    void register(final BusRegisterBean busRegisterBean, final ILoginReturnListener listener);

    void getSignInfoList(String loginId,
            final ISignInfoListReturnListener listReturnListener);

    void recordCert(String loginId, final int keyLength, final String type,
            final int operateType, String encCert, String signCert,
            String encPrivate, ILoginReturnListener iLoginReturnListener);

    void deleteKey(String loginId, final int keyLength, final String type,
            final ILoginReturnListener iLoginReturnListener);
}
