/*
 * Turns each platform call into a JSON command posted to one server address, and routes the parsed
 * answer back to a listener typed for that call. Each public method first checks its arguments,
 * companyId among them, so an empty companyId makes every call fail. It then builds a RequestInfo
 * with newRequest, adds the fields of its operation, and hands the request to sendRequest together
 * with the bean class to parse into and a fresh ResponseHandler. The URL, headers and identity
 * fields are fixed at construction and shared by every request.
 */
package quatetix.saas.mobileshield.sdk.postinfo.define;

import com.google.gson.GsonBuilder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;
import quatetix.saas.mobileshield.sdk.http.CommonUtils;
import quatetix.saas.mobileshield.sdk.http.ConfigurableRequestThread;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.LoginReturnDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SecretKeyReturnDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody.BusRegisterBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody.RequestInfo;
import quatetix.saas.mobileshield.sdk.postinfo.listener.IBaseListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertListReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnYSListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ISecretKeyListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ISignInfoListReturnListener;

/**
 * 异步接口
 * 模型层
 * Each request runs on a ConfigurableRequestThread; its answer reaches the listener on the Looper
 * of the thread that called the method. Parameter errors go to the listener's onError at once.
 */
public class PostModelimpl implements PostModel {

    /**
     * Sent as data.appId in every request; read from the context by CommonUtils.getAppId, not
     * taken from the constructor argument of the same name.
     */
    private final String appId;

    private final Context context;

    /**
     * Sent as data.secretKey in every request.
     */
    private final String secretKey;

    /**
     * Holds the constructor's appId argument and is sent as data.companyId. Every public method
     * rejects an empty value before sending anything.
     */
    private final String companyId;

    /**
     * Set once by the constructor and used by sendRequest for every call.
     */
    private String postUrl;

    /**
     * Handed to ConfigurableRequestThread.setParams on each request; null when the three-argument
     * constructor is used.
     */
    private Map<String, String> headers = null;

    public PostModelimpl(Context context, String appId, String secretKey) {
        this(context, appId, secretKey, null);
    }

    /**
     * The appId argument is stored as companyId. The URL comes from AddressConfig.post_url when
     * that is non-null, otherwise from the post_url string resource, and otherwise from a loopback
     * default.
     */
    public PostModelimpl(Context context, String appId, String secretKey,
            Map<String, String> headers) {
        this.context = context;
        this.companyId = appId;
        this.secretKey = secretKey;
        this.appId = CommonUtils.getAppId(context);
        String postUrlConfig = AddressConfig.post_url;
        if (postUrlConfig != null) {
            this.postUrl = postUrlConfig;
        } else {
            try {
                this.postUrl = context.getResources().getString(R.string.post_url);
            } catch (Exception e) {
                // Reached when the resource lookup throws, for example when the app has no such
                // resource; requests then go to a local address.
                this.postUrl = "http://127.0.0.1:9080/MobileShield/mobileshield.do";
            }
        }
        this.headers = headers;
    }

    /**
     * Fills the fields common to every command. Callers then set only the extra Data fields their
     * operation needs on the returned object before sending it.
     */
    private RequestInfo newRequest(String command, String loginId) {
        RequestInfo requestInfo = new RequestInfo();
        RequestInfo.Data data = requestInfo.new Data();
        data.appId = appId;
        data.secretKey = secretKey;
        data.loginid = loginId;
        // The udid comes from BusinessLocalPublicUtils.getId for this context and loginId, so
        // requests for different users can carry different values.
        data.udid = BusinessLocalPublicUtils.getId(context, loginId);
        data.companyId = companyId;
        requestInfo.command = command;
        requestInfo.data = data;
        return requestInfo;
    }

    private void sendRequest(Object requestBodyWithObject, Class returnClass, ResponseHandler handler) {
        String requestBody = new GsonBuilder().disableHtmlEscaping().create().toJson(requestBodyWithObject);
        // A new thread per call. The answer is parsed into returnClass and that object reaches
        // ResponseHandler.onSuccess, which casts it by listener type, so the class given here must
        // be the one the listener's onSuccess expects.
        new ConfigurableRequestThread(context, "post", returnClass).setUrl(postUrl)
                .setBody(requestBody).setParams(headers).setHandler(handler).start();
    }

    /** The Sync checks of algorithm and length; false after telling the listener. */
    private boolean checkAlg(String algType, int keyLength, IBaseListener listener) {
        // SM2 passes with any keyLength; only RSA is limited to RSA_1024 or RSA_2048, and any
        // other algorithm fails.
        if (!ALGORITHM_TYPE_RSA.equals(algType) && !ALGORITHM_TYPE_SM2.equals(algType)) {
            listener.onError(" algType :" + algType + " does not support.");
            return false;
        }
        if (ALGORITHM_TYPE_RSA.equals(algType) && (keyLength != RSA_1024
                && keyLength != RSA_2048)) {
            listener.onError("algorithm length:" + keyLength + " and algType:" + algType
                    + " does not match.");
            return false;
        }
        return true;
    }

    //算法+长度
    private static String typeOf(String algType, int keyLength) {
        // SM2 is sent unchanged, whatever length is given. For RSA the decimal length is appended
        // to the algorithm string, so a length of 2048 adds the digits 2048 after it.
        return ALGORITHM_TYPE_SM2.equals(algType) ? algType : algType + keyLength;
    }

    /**
     * Sends the command certinfo and parses the answer into CertBaseDataBean (getCert uses getCert
     * and CertInfoDataBean instead). Argument errors reach the listener synchronously on the
     * caller's thread, before this method returns; this holds for every public method here.
     */
    @Override
    public void getCertInfo(String loginId, int algorithmLength, String type,
            ICertListReturnListener iCertListReturnListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(type)) {
            iCertListReturnListener.onError("parameterIsEmptyOrNull");
            return;
        }
        if (!checkAlg(type, algorithmLength, iCertListReturnListener)) {
            return;
        }
        // checkAlg has already limited the algorithm and length, so the type string built next
        // comes only from accepted pairs.
        RequestInfo requestInfo = newRequest("certinfo", loginId);
        requestInfo.data.type = typeOf(type, algorithmLength);
        sendRequest(requestInfo, CertBaseDataBean.class, new ResponseHandler(iCertListReturnListener));
    }

    @Override
    public void getCert(String loginId, int algorithmLength, String type,
            ICertInfoReturnListener iCertInfoReturnListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(type)) {
            iCertInfoReturnListener.onError("parameterIsEmptyOrNull");
            return;
        }
        if (!checkAlg(type, algorithmLength, iCertInfoReturnListener)) {
            return;
        }
        RequestInfo requestInfo = newRequest("getCert", loginId);
        requestInfo.data.type = typeOf(type, algorithmLength);
        sendRequest(requestInfo, CertInfoDataBean.class, new ResponseHandler(iCertInfoReturnListener));
    }

    /** Answers onError("0X08000000") when the user exists already. */
    @Override
    public void canRegisterUser(String loginId, ILoginReturnListener iLoginReturnListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId)) {
            iLoginReturnListener.onError("parameterIsEmptyOrNull");
            return;
        }
        sendRequest(newRequest("verifyUser", loginId), LoginReturnDataBean.class,
                new ResponseHandler(iLoginReturnListener));
    }

    /**
     * type is not checked. It is sent as its decimal string in signType, so 1 becomes "1".
     */
    @Override
    public void saveSignInfo(String loginId, String signName, String signMeans, int type,
            ISecretKeyListener secretKeyListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(signName) || CommonUtils.isEmpty(signMeans)) {
            secretKeyListener.onError("parameterIsEmptyOrNull");
            return;
        }
        RequestInfo requestInfo = newRequest("saveSignInfo", loginId);
        requestInfo.data.signName = signName;
        requestInfo.data.signMeans = signMeans;
        requestInfo.data.signType = type + "";
        sendRequest(requestInfo, SecretKeyReturnDataBean.class, new ResponseHandler(secretKeyListener));
    }

    /**
     * Builds the register command shared by all three register overloads, mapping company to
     * comname and number to phone.
     */
    private RequestInfo registerRequest(String loginId, String loginPwd, String company,
            String number, String email) {
        RequestInfo requestInfo = newRequest("register", loginId);
        requestInfo.data.comname = company;
        requestInfo.data.phone = number;
        requestInfo.data.email = email;
        requestInfo.data.passwd = loginPwd;
        return requestInfo;
    }

    /**
     * True when companyId or any of the five values is empty according to CommonUtils.isEmpty.
     * Sharing it makes the three register overloads reject exactly the same inputs.
     */
    private boolean registerParamsEmpty(String loginId, String loginPwd, String company,
            String number, String email) {
        return CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(loginPwd) || CommonUtils.isEmpty(company) || CommonUtils
                .isEmpty(number) || CommonUtils.isEmpty(email);
    }

    /**
     * Differs from the next overload only in the listener and the parse class: LoginReturnDataBean
     * here, SecretKeyReturnDataBean there.
     */
    @Override
    public void register(String loginId, String loginPwd, String company, String number,
            String email, ILoginReturnListener iLoginReturnListener) {
        if (registerParamsEmpty(loginId, loginPwd, company, number, email)) {
            iLoginReturnListener.onError("parameterIsEmptyOrNull");
            return;
        }
        sendRequest(registerRequest(loginId, loginPwd, company, number, email),
                LoginReturnDataBean.class, new ResponseHandler(iLoginReturnListener));
    }

    @Override
    public void register(String loginId, String loginPwd, String company, String number,
            String email, ISecretKeyListener isecretKeyListener) {
        if (registerParamsEmpty(loginId, loginPwd, company, number, email)) {
            isecretKeyListener.onError("parameterIsEmptyOrNull");
            return;
        }
        sendRequest(registerRequest(loginId, loginPwd, company, number, email),
                SecretKeyReturnDataBean.class, new ResponseHandler(isecretKeyListener));
    }

    /**
     * busRegisterBean must be non-null, since its fields are read directly. Its loginid, passwd,
     * comname, phone and email feed the same check and request as the string overloads.
     */
    @Override
    public void register(BusRegisterBean busRegisterBean, ILoginReturnListener listener) {
        if (registerParamsEmpty(busRegisterBean.loginid,
                busRegisterBean.passwd, busRegisterBean.comname, busRegisterBean.phone,
                busRegisterBean.email)) {
            listener.onError("parameterIsEmptyOrNull");
            return;
        }
        sendRequest(registerRequest(busRegisterBean.loginid, busRegisterBean.passwd,
                busRegisterBean.comname, busRegisterBean.phone, busRegisterBean.email),
                LoginReturnDataBean.class, new ResponseHandler(listener));
    }

    /**
     * Shared by the commands that carry the current password: login, loginYS, changePassword and
     * getSecretKey1.
     */
    private RequestInfo passwordRequest(String command, String loginId, String loginPwd) {
        RequestInfo requestInfo = newRequest(command, loginId);
        requestInfo.data.passwd = loginPwd;
        return requestInfo;
    }

    @Override
    public void login(String loginId, String loginPwd, ILoginReturnListener iLoginReturnListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(loginPwd)) {
            iLoginReturnListener.onError("parameterIsEmptyOrNull");
            return;
        }
        sendRequest(passwordRequest("login", loginId, loginPwd), LoginReturnDataBean.class,
                new ResponseHandler(iLoginReturnListener));
    }

    /**
     * Same checks and parse class as login, but it uses the loginYS command and a listener whose
     * onSuccess receives the LoginReturnDataBean.
     */
    @Override
    public void loginYS(String loginId, String loginPwd,
            ILoginReturnYSListener iLoginReturnYSListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(loginPwd)) {
            iLoginReturnYSListener.onError("parameterIsEmptyOrNull");
            return;
        }
        sendRequest(passwordRequest("loginYS", loginId, loginPwd), LoginReturnDataBean.class,
                new ResponseHandler(iLoginReturnYSListener));
    }

    /**
     * The current password travels as passwd and the new one as newPasswd; all four values must be
     * non-empty.
     */
    @Override
    public void changePassword(String loginId, String loginPwd, String newPassword,
            ISecretKeyListener isecretKeyListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(loginPwd) || CommonUtils.isEmpty(newPassword)) {
            isecretKeyListener.onError("parameterIsEmptyOrNull");
            return;
        }
        RequestInfo requestInfo = passwordRequest("changePassword", loginId, loginPwd);
        requestInfo.data.newPasswd = newPassword;
        sendRequest(requestInfo, SecretKeyReturnDataBean.class, new ResponseHandler(isecretKeyListener));
    }

    @Override
    public void getSecretKey1(String loginId, String loginPwd,
            ISecretKeyListener isecretKeyListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(loginPwd)) {
            isecretKeyListener.onError("parameterIsEmptyOrNull");
            return;
        }
        sendRequest(passwordRequest("getSecretKey1", loginId, loginPwd),
                SecretKeyReturnDataBean.class, new ResponseHandler(isecretKeyListener));
    }

    @Override
    public void getSignInfoList(String loginId, ISignInfoListReturnListener listReturnListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId)) {
            listReturnListener.onError("parameterIsEmptyOrNull");
            return;
        }
        sendRequest(newRequest("signinfo", loginId), SignInfoListDataBean.class,
                new ResponseHandler(listReturnListener));
    }

    /**
     * Only companyId, loginId and type are checked. An empty encCert, signCert or encPrivate is
     * still sent, and a null one is left out of the JSON.
     */
    @Override
    public void recordCert(String loginId, int keyLength, String type, int operateType,
            String encCert, String signCert, String encPrivate,
            ILoginReturnListener iLoginReturnListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(type)) {
            iLoginReturnListener.onError("parameterIsEmptyOrNull");
            return;
        }
        if (!checkAlg(type, keyLength, iLoginReturnListener)) {
            return;
        }
        RequestInfo requestInfo = newRequest("updateCert", loginId);
        requestInfo.data.type = typeOf(type, keyLength);
        requestInfo.data.encCert = encCert;
        requestInfo.data.encPrivate = encPrivate;
        requestInfo.data.signCert = signCert;
        // operateType is sent as its decimal string, so 2 becomes "2".
        requestInfo.data.operType = operateType + "";
        sendRequest(requestInfo, LoginReturnDataBean.class, new ResponseHandler(iLoginReturnListener));
    }

    /** On success the user's keys are removed from the key store too. */
    @Override
    public void deleteKey(final String loginId, int keyLength, final String type,
            ILoginReturnListener iLoginReturnListener) {
        if (CommonUtils.isEmpty(companyId) || CommonUtils.isEmpty(loginId) || CommonUtils
                .isEmpty(type)) {
            iLoginReturnListener.onError("parameterIsEmptyOrNull");
            return;
        }
        if (!checkAlg(type, keyLength, iLoginReturnListener)) {
            return;
        }
        RequestInfo requestInfo = newRequest("delKey", loginId);
        requestInfo.data.type = typeOf(type, keyLength);
        // The length the key store is asked to remove: 256 for SM2 whatever keyLength was given,
        // and the requested length for RSA. For example, RSA with 2048 removes length 2048, while
        // SM2 with 1024 removes 256. It is final so the anonymous handler can capture it.
        final int removedLength = ALGORITHM_TYPE_SM2.equals(type) ? 256 : keyLength;
        // Removal runs only on a success message and before the listener's onSuccess, so the
        // listener already sees the keys gone. On an error answer nothing is removed locally.
        sendRequest(requestInfo, LoginReturnDataBean.class, new ResponseHandler(iLoginReturnListener) {
            @Override
            void onSuccess(Object bean) {
                CommonUtils.removeKey(context, loginId, type, removedLength);
                super.onSuccess(bean);
            }
        });
    }

    /**
     * Bound to the calling thread's Looper (which it must have): what 100 carries the parsed
     * answer to onSuccess, what 102 the error code to onError.
     */
    private static class ResponseHandler extends Handler {

        /**
         * Its concrete interface decides which onSuccess variant onSuccess(Object) calls.
         */
        private final IBaseListener listener;

        ResponseHandler(IBaseListener listener) {
            // Built inside each public method, so the answer is delivered to the thread that
            // called that method.
            super(Looper.myLooper());
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message message) {
            // Messages with other what values are ignored.
            switch (message.what) {
                case 100:
                    onSuccess(message.obj);
                    break;
                case 102:
                    // obj must be a String for what 102, because it is cast before reaching
                    // onError.
                    listener.onError((String) message.obj);
                    break;
            }
        }

        /**
         * deleteKey overrides this to act before delegating. The instanceof tests run in order, so
         * a listener implementing several of these interfaces gets only the first matching
         * callback. For ILoginReturnListener the parsed bean is dropped.
         */
        void onSuccess(Object bean) {
            if (listener instanceof ILoginReturnListener) {
                ((ILoginReturnListener) listener).onSuccess();
            } else if (listener instanceof ILoginReturnYSListener) {
                ((ILoginReturnYSListener) listener).onSuccess((LoginReturnDataBean) bean);
            } else if (listener instanceof ISecretKeyListener) {
                ((ISecretKeyListener) listener).onSuccess((SecretKeyReturnDataBean) bean);
            } else if (listener instanceof ICertInfoReturnListener) {
                ((ICertInfoReturnListener) listener).onSuccess((CertInfoDataBean) bean);
            } else if (listener instanceof ICertListReturnListener) {
                ((ICertListReturnListener) listener).onSuccess((CertBaseDataBean) bean);
            } else if (listener instanceof ISignInfoListReturnListener) {
                ((ISignInfoListReturnListener) listener).onSuccess((SignInfoListDataBean) bean);
            }
        }
    }
}
