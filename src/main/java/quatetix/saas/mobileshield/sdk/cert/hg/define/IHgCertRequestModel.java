/*
 * Declares the single hg operation, certificate revocation, taking the shared base info, base
 * request data and base listener types.
 */
package quatetix.saas.mobileshield.sdk.cert.hg.define;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;

public interface IHgCertRequestModel {
    void revokeCert(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ICertBaseListener iCertBaseListener);
}
