/*
 * Declares the blocking counterpart of the callback client. Results are returned directly, and
 * every failure is raised as SyncMobileShieldException. The algorithm and operateType constants
 * repeat those of the callback contract with the same values. Void methods here either complete or
 * throw, so a normal return is the only success signal. Certificate-related methods take a login
 * id, a key length and an algorithm type that implementations validate together.
 */
package quatetix.saas.mobileshield.sdk.postinfo.sync.define;

import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;

/**
 * 同步接口
 * 接口层
 */
public interface SyncPostModel {

    /**
     * Algorithm type strings accepted by implementations; any other value is rejected before a
     * request is sent.
     */
    public static final String ALGORITHM_TYPE_SM2 = "SM2";

    public static final String ALGORITHM_TYPE_RSA = "RSA";

    public static final int RSA_1024 = 1024;

    public static final int RSA_2048 = 2048;

    /**
     * operateType codes for recordCert; implementations pass them through without checking their
     * range.
     */
    public static final int OPERATE_TYPE_C31_SIGN_CERT = 1;

    public static final int OPERATE_TYPE_C31_ENC_CERT = 2;

    public static final int OPERATE_TYPE_C31_ENC_PRIVATE = 3;

    public static final int OPERATE_TYPE_C32_SIGN_CERT__ENC_CERT = 4;

    public static final int OPERATE_TYPE_C32_SIGN_CERT__ENC_PRIVATE = 5;

    public static final int OPERATE_TYPE_C32_ENC_CERT__ENC_PRIVATE = 6;

    public static final int OPERATE_TYPE_C33 = 0;

    CertBaseDataBean getCertInfo(String loginId, final int algorithmLength,
            String algType)  throws SyncMobileShieldException;

    CertInfoDataBean getCert(String loginId, final int algorithmLength,
            String algType) throws SyncMobileShieldException;

    void register(String loginId, String username, String company,
            String number, String email) throws SyncMobileShieldException;

    void recordCert(String loginId, final int keyLength, final String type,
            final int operateType, String encCert, String signCert,
            String encPrivate) throws SyncMobileShieldException;

    SignInfoListDataBean getSignInfoList(String loginId) throws SyncMobileShieldException;

    /**
     * For SM2 the key length argument is not validated, because only RSA lengths are checked.
     */
    void deleteKey(String loginId, int keyLength, final String type) throws SyncMobileShieldException;

    void canRegisterUser(String loginId) throws SyncMobileShieldException;

}
