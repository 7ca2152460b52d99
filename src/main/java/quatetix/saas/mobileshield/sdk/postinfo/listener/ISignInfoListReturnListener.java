package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;

/**
 * Receives getSignInfoList's parsed answer, a SignInfoListDataBean, or an error string.
 */
public interface ISignInfoListReturnListener extends IBaseListener {
    void onSuccess(SignInfoListDataBean signInfoListDataBean);
}
