/*
 * One method per certificate operation, each taking the same three arguments: the caller's
 * identity and key settings, an operation-specific request-data subclass, and a listener. Every
 * method returns void, so results and failures reach the caller only through that listener, whose
 * concrete kind depends on the implementing model.
 */
package quatetix.saas.mobileshield.sdk.cert.base.define;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;

/**
 * Certificate operations over the business channel; results reach the listener.
 */
public interface ICertRequestModel {
    void changeCertUserInfo(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void delayCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void doOtherThings(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void freezeCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void generateCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void generateCertWithP10(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void reissueCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void revokeCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void thawCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void updateCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);

    void updateCertWithP10(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener);
}
