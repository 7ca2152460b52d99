/*
 * Adds to ICertBaseListener a success callback carrying the Data part of an SXCA answer and an
 * error callback carrying a CertResponse.
 */
package quatetix.saas.mobileshield.sdk.sxca.listener;

import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseStr;

public interface SXCACertBaseListener extends ICertBaseListener {
    void onReqSuccess(SXCACertResponseStr response);

    void onReqError(CertResponse error);
}
