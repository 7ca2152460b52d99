package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.bean.SecretKeyReturnDataBean;

/**
 * Receives a SecretKeyReturnDataBean from saveSignInfo, a register overload, changePassword or
 * getSecretKey1.
 */
public interface ISecretKeyListener extends IBaseListener {
    void onSuccess(SecretKeyReturnDataBean secretKeyReturnDataBean);
}
