package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;

/**
 * Receives getCert's parsed answer, a CertInfoDataBean, or an error string.
 */
public interface ICertInfoReturnListener extends IBaseListener {
    void onSuccess(CertInfoDataBean certInfoDataBean);
}
