/*
 * Certificate listener with typed callbacks: success delivers the returned certificate record, and
 * failure delivers the result code and message.
 */
package quatetix.saas.mobileshield.sdk.cert.zjbx.listener;

import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.response.ZJBXCertResponseData;

public interface IZJBXCertBaseListener extends ICertBaseListener {
    void onReqSuccess(ZJBXCertResponseData response);

    void onReqError(CertResponse error);
}
