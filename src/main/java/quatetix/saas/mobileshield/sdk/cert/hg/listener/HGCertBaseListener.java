/*
 * Certificate listener whose success and error callbacks both take untyped objects.
 */
package quatetix.saas.mobileshield.sdk.cert.hg.listener;

import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;

public interface HGCertBaseListener extends ICertBaseListener {
    void onReqSuccess(Object response);

    void onReqError(Object error);
}
