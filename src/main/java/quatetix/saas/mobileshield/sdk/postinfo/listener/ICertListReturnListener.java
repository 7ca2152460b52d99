package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;

/**
 * Receives getCertInfo's parsed answer as a CertBaseDataBean, or an error string.
 */
public interface ICertListReturnListener extends IBaseListener {
    void onSuccess(CertBaseDataBean certBaseDataBean);
}
