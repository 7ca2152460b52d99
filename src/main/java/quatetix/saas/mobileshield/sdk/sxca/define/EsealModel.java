/*
 * Declares the SXCA certificate flow, login, eseal and YMDATA storage. The four certificate
 * operations take a BaseMSInfo and a BaseRequestData and, like the server-random and business-data
 * calls, report through an ICertBaseListener. login and eseal post to a URL the caller gives and
 * answer a string through LoginReturnListener; eseal also passes a token and a language.
 */
package quatetix.saas.mobileshield.sdk.sxca.define;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;
import quatetix.saas.mobileshield.sdk.sxca.bean.LoginInfo;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseCert;
import quatetix.saas.mobileshield.sdk.sxca.bean.SynchroInfo;
import quatetix.saas.mobileshield.sdk.sxca.listener.LoginReturnListener;

/**
 * SXCA certificate operations, login and eseal, and the app's YMDATA entries.
 */
public interface EsealModel {
    void SXCAGetServerRandom(ICertBaseListener listener);

    void SXCAGetBusinessData(SXCACertResponseCert Data, ICertBaseListener listener);

    void SXCAgenerateCert(BaseMSInfo msInfo, BaseRequestData requestData, ICertBaseListener listener);

    void SXCAdelayCert(BaseMSInfo msInfo, BaseRequestData requestData, ICertBaseListener listener);

    void SXCAchangeCert(BaseMSInfo msInfo, BaseRequestData requestData, ICertBaseListener listener);

    void SXCArevokeCert(BaseMSInfo msInfo, BaseRequestData requestData, ICertBaseListener listener);

    void login(String url, LoginInfo info, LoginReturnListener listener);

    void eseal(String url, SynchroInfo info, String token, String language, LoginReturnListener listener);

    /**
     * The two members that answer by return value rather than through a listener: readYMDATA
     * returns the stored string and saveYMDATA reports the outcome as a boolean, both keyed by an
     * app token key and a type.
     */
    String readYMDATA(String AppTokenKey, String Type);

    boolean saveYMDATA(String AppTokenKey, String type, String value);
}
