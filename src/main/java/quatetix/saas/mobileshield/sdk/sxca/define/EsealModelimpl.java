/*
 * Bridges the SDK's SXCA certificate and e-seal calls to their network senders and hands each
 * result back to a caller's listener through an Android Handler. The certificate operations
 * (server random, business data, generate, delay, change, revoke) go through CertRequestSender.
 * Each one builds a fresh CertHandler for its listener, and its SocketCallback turns success into
 * a message with code 190 carrying the response's Data, and failure into code 191 carrying a
 * CertResponse. Login and e-seal posts go through ConfigurableRequestThread with a LoginHandler
 * that passes JSON text or an error string to a LoginReturnListener. In the generate, delay,
 * change, revoke, login and e-seal calls, bad arguments are thrown back to the caller before any
 * request starts.
 */
package quatetix.saas.mobileshield.sdk.sxca.define;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.listener.SocketCallback;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;
import quatetix.saas.mobileshield.sdk.cert.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.http.CommonUtils;
import quatetix.saas.mobileshield.sdk.http.ConfigurableRequestThread;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SecretKeyReturnDataBean;
import quatetix.saas.mobileshield.sdk.sxca.bean.LoginInfo;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertRequestData;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseCert;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseForm;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseStr;
import quatetix.saas.mobileshield.sdk.sxca.bean.SynchroInfo;
import quatetix.saas.mobileshield.sdk.sxca.listener.LoginReturnListener;
import quatetix.saas.mobileshield.sdk.sxca.listener.SXCACertBaseListener;

import com.google.gson.GsonBuilder;

public class EsealModelimpl implements EsealModel {
    /**
     * Kept for every request: each CertRequestSender, ConfigurableRequestThread and handler built
     * below receives this same context.
     */
    private final Context mContext;
    private final String packageName;
    /**
     * 请求头部
     */
    private Map<String, String> headers = new HashMap<>();

    /**
     * Message codes shared by sendMessage and CertHandler: 190 carries the response's Data object
     * and 191 carries a CertResponse describing the failure; CertHandler ignores any other code.
     */
    private static final int CODE_SUCCESS = 190;  // 成功代码
    private static final int CODE_ERROR = 191;   // 异常代码

    /**
     * Stores the caller's header map itself rather than a copy, replacing the empty map the field
     * starts with, so later changes the caller makes to that map are seen here; a null argument
     * leaves the field null.
     */
    public EsealModelimpl(Context mContext, Map<String, String> headers) {
        this.mContext = mContext;
        packageName = CommonUtils.getPackageName(mContext);
        this.headers = headers;
    }

    /**
     * Code 102 passes msg.obj to the listener as an error string, code 100 passes the result as
     * text, and other codes are dropped. The no-argument Handler constructor binds it to the
     * Looper of the thread that creates it, so login and eseal need a thread with a Looper, and
     * the listener runs on that thread.
     */
    public static class LoginHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final LoginReturnListener listener;

        /**
         * Only the context is held weakly; the listener stays strongly reachable for as long as
         * the handler or its queued messages live.
         */
        public LoginHandler(Context context, LoginReturnListener listener) {
            contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();

            // Once the context has been garbage-collected the message is dropped, and the listener
            // gets neither success nor error.
            if (context != null) {
                switch (msg.what) {
                    case 102:
                        listener.onError((String) msg.obj);
                        break;
                    case 100:
                        String bean = null;
                        // ConfigurableRequestThread and SimpleRequestThread hand over the parsed
                        // bean: the listener gets its JSON text (text is passed on as it is). A
                        // missing payload is reported as error 0X00520000.
                        if (msg.obj != null) {
                            // Gson with HTML escaping turned off keeps characters such as <, > and
                            // = literal in the JSON text instead of writing them as unicode
                            // escapes.
                            bean = msg.obj instanceof String ? (String) msg.obj : new GsonBuilder().disableHtmlEscaping().create().toJson(msg.obj);
                        }

                        if (bean != null) {
                            listener.onSuccess(bean);
                        } else {
                            listener.onError("0X00520000");
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Delivers one SXCA request's outcome to its SXCACertBaseListener on the Looper of the thread
     * that built it; like LoginHandler, it needs that thread to have a Looper and holds the
     * context only weakly.
     */
    private static class CertHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final SXCACertBaseListener listener;

        CertHandler(Context context, SXCACertBaseListener listener) {
            contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();

            if (context != null) {
                // Starts as null, so a failed cast below is reported the same way as a missing
                // payload.
                SXCACertResponseStr bean = null;
                switch (msg.what) {
                    case CODE_SUCCESS:
                        try {
                            // The ClassCastException raised when Data is of another type is
                            // swallowed here, and a null Data casts to null; either way bean stays
                            // null and the listener gets result 0x00b10000.
                            bean = (SXCACertResponseStr) msg.obj;
                        } catch (Exception ignored) {
                        }
                        if (bean != null) {
                            listener.onReqSuccess(bean);
                        } else {
                            CertResponse error = new CertResponse();
                            error.setResult("0x00b10000");
                            error.setMsg("cert data conversion exception.");
                            listener.onReqError(error);
                        }

                        break;
                    case CODE_ERROR:
                        // Every CODE_ERROR message in this class is sent with a CertResponse in
                        // obj, so this cast holds for the messages built here.
                        CertResponse error = (CertResponse) msg.obj;

                        listener.onReqError(error);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Every SXCA call makes its own handler before the request is sent, so a result is delivered
     * to the listener passed with that request.
     */
    private CertHandler backListenCertListener(SXCACertBaseListener iBaseListener) {
        return new CertHandler(mContext, iBaseListener);
    }

    /**
     * Messages go to the handler made for the request whose network callback fires.
     */
    private void sendMessage(CertHandler handler, int messageCode, Object data) {
        // A fresh Message per call, so concurrent requests never share one: what picks the branch
        // in CertHandler and obj is the payload it casts.
        Message message = new Message();
        message.what = messageCode;
        message.obj = data;
        // Queues the message on the handler's Looper, so the listener runs later on that thread
        // rather than inside the network callback.
        handler.sendMessage(message);
    }

    @Override
    public void SXCAGetServerRandom(ICertBaseListener listener) {
        // This cast is unchecked, unlike in the methods below, so a listener that is not an
        // SXCACertBaseListener fails here with a ClassCastException before the request goes out.
        final CertHandler handler = backListenCertListener((SXCACertBaseListener) listener);
        new CertRequestSender(mContext).requestRandom(new SocketCallback() {
            @Override
            public void onError(SocketResponseForm.SocketResponseData errorData) {
                CertResponse certResponse = new CertResponse();
                certResponse.setResult(errorData.result);
                certResponse.setMsg(errorData.msg);
                sendMessage(handler, CODE_ERROR, certResponse);
            }

            @Override
            public void onSuccess(Object object) {
                // The object is cast to the class passed as the last argument of requestRandom; a
                // null object is handled just below.
                SXCACertResponseForm response = (SXCACertResponseForm) object;
                // Only a null form becomes error 0x00b20000 here. A form whose Data is null is
                // still sent as success, and CertHandler then reports it as 0x00b10000.
                if (response != null) {
                    sendMessage(handler, CODE_SUCCESS, response.Data);
                } else {
                    CertResponse certResponse = new CertResponse();
                    certResponse.setResult("0x00b20000");
                    sendMessage(handler, CODE_ERROR, certResponse);
                }
            }
        }, SXCACertResponseForm.class);
    }

    @Override
    public void SXCAGetBusinessData(SXCACertResponseCert Data, ICertBaseListener listener) {
        // The listener is cast without an instanceof check, so a wrong listener type throws
        // ClassCastException to the caller before businessCodeSXCA is called.
        final CertHandler handler = backListenCertListener((SXCACertBaseListener) listener);
        new CertRequestSender(mContext).businessCodeSXCA(Data, new SocketCallback() {
            @Override
            public void onError(SocketResponseForm.SocketResponseData errorData) {
                CertResponse certResponse = new CertResponse();
                certResponse.setResult(errorData.result);
                certResponse.setMsg(errorData.msg);
                sendMessage(handler, CODE_ERROR, certResponse);
            }

            @Override
            public void onSuccess(Object object) {
                SXCACertResponseForm response = (SXCACertResponseForm) object;
                // A null form and a null Data both become error 0x00b20000, so a success message
                // here always carries a non-null Data; the cast in CertHandler still decides
                // whether it is usable.
                if (response != null && response.Data != null) {
                    sendMessage(handler, CODE_SUCCESS, response.Data);
                } else {
                    CertResponse certResponse = new CertResponse();
                    certResponse.setResult("0x00b20000");
                    sendMessage(handler, CODE_ERROR, certResponse);
                }
            }
        }, SXCACertResponseForm.class);
    }

    @Override
    public void SXCAgenerateCert(BaseMSInfo msInfo, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            // Both checks run before any handler or request is made, so a wrong parameter or
            // listener type is thrown to the caller and nothing reaches the listener.
            if (!(requestData instanceof SXCACertRequestData)) {
                throw new Exception("Please enter the correct request parameters.");
            }
            if (!(listener instanceof SXCACertBaseListener)) {
                throw new Exception("Please enter the correct request listener.");
            }
            SXCACertRequestData data = (SXCACertRequestData) requestData;
            // The handler is made on the calling thread, so the listener later runs on that
            // thread's Looper.
            final CertHandler handler = backListenCertListener((SXCACertBaseListener) listener);

            new CertRequestSender(mContext).generateCert(msInfo, data, new SocketCallback() {
                @Override
                public void onError(SocketResponseForm.SocketResponseData errorData) {
                    CertResponse certResponse = new CertResponse();
                    certResponse.setResult(errorData.result);
                    certResponse.setMsg(errorData.msg);
                    sendMessage(handler, CODE_ERROR, certResponse);
                }

                @Override
                public void onSuccess(Object object) {
                    SXCACertResponseForm response = (SXCACertResponseForm) object;
                    if (response != null && response.Data != null) {
                        sendMessage(handler, CODE_SUCCESS, response.Data);
                    } else {
                        CertResponse certResponse = new CertResponse();
                        certResponse.setResult("0x00b20000");
                        sendMessage(handler, CODE_ERROR, certResponse);
                    }
                }
            }, SXCACertResponseForm.class);
        } catch (Exception e) {
            // Any exception raised above, including one from generateCert itself, is rethrown
            // unchanged with its message; the throw keyword only satisfies the compiler, since
            // sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void SXCAdelayCert(BaseMSInfo msInfo, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            if (!(requestData instanceof SXCACertRequestData)) {
                throw new Exception("Please enter the correct request parameters.");
            }
            if (!(listener instanceof SXCACertBaseListener)) {
                throw new Exception("Please enter the correct request listener.");
            }
            SXCACertRequestData data = (SXCACertRequestData) requestData;
            final CertHandler handler = backListenCertListener((SXCACertBaseListener) listener);

            // Uses the same validation and callback wiring as SXCAgenerateCert; only the sender
            // method, delayCert, differs.
            new CertRequestSender(mContext).delayCert(msInfo, data, new SocketCallback() {
                @Override
                public void onError(SocketResponseForm.SocketResponseData errorData) {
                    CertResponse certResponse = new CertResponse();
                    certResponse.setResult(errorData.result);
                    certResponse.setMsg(errorData.msg);
                    sendMessage(handler, CODE_ERROR, certResponse);
                }

                @Override
                public void onSuccess(Object object) {
                    SXCACertResponseForm response = (SXCACertResponseForm) object;
                    if (response != null && response.Data != null) {
                        sendMessage(handler, CODE_SUCCESS, response.Data);
                    } else {
                        CertResponse certResponse = new CertResponse();
                        certResponse.setResult("0x00b20000");
                        sendMessage(handler, CODE_ERROR, certResponse);
                    }
                }
            }, SXCACertResponseForm.class);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void SXCAchangeCert(BaseMSInfo msInfo, BaseRequestData requestData, ICertBaseListener listener) {
        // 变更
        try {
            if (!(requestData instanceof SXCACertRequestData)) {
                throw new Exception("Please enter the correct request parameters.");
            }
            if (!(listener instanceof SXCACertBaseListener)) {
                throw new Exception("Please enter the correct request listener.");
            }
            SXCACertRequestData data = (SXCACertRequestData) requestData;
            final CertHandler handler = backListenCertListener((SXCACertBaseListener) listener);

            // Uses the same pattern as the other certificate calls, sent through
            // updateCertUserInfo.
            new CertRequestSender(mContext).updateCertUserInfo(msInfo, data, new SocketCallback() {
                @Override
                public void onError(SocketResponseForm.SocketResponseData errorData) {
                    CertResponse certResponse = new CertResponse();
                    certResponse.setResult(errorData.result);
                    certResponse.setMsg(errorData.msg);
                    sendMessage(handler, CODE_ERROR, certResponse);
                }

                @Override
                public void onSuccess(Object object) {
                    SXCACertResponseForm response = (SXCACertResponseForm) object;
                    if (response != null && response.Data != null) {
                        sendMessage(handler, CODE_SUCCESS, response.Data);
                    } else {
                        CertResponse certResponse = new CertResponse();
                        certResponse.setResult("0x00b20000");
                        sendMessage(handler, CODE_ERROR, certResponse);
                    }
                }
            }, SXCACertResponseForm.class);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void SXCArevokeCert(BaseMSInfo msInfo, BaseRequestData requestData, ICertBaseListener listener) {
        // 注销
        try {
            if (!(requestData instanceof SXCACertRequestData)) {
                throw new Exception("Please enter the correct request parameters.");
            }
            if (!(listener instanceof SXCACertBaseListener)) {
                throw new Exception("Please enter the correct request listener.");
            }
            SXCACertRequestData data = (SXCACertRequestData) requestData;
            final CertHandler handler = backListenCertListener((SXCACertBaseListener) listener);

            // Uses the same pattern, sent through revokeCert; success and failure reach the
            // listener only through the handler built above.
            new CertRequestSender(mContext).revokeCert(msInfo, data, new SocketCallback() {
                @Override
                public void onError(SocketResponseForm.SocketResponseData errorData) {
                    CertResponse certResponse = new CertResponse();
                    certResponse.setResult(errorData.result);
                    certResponse.setMsg(errorData.msg);
                    sendMessage(handler, CODE_ERROR, certResponse);
                }

                @Override
                public void onSuccess(Object object) {
                    SXCACertResponseForm response = (SXCACertResponseForm) object;
                    if (response != null && response.Data != null) {
                        sendMessage(handler, CODE_SUCCESS, response.Data);
                    } else {
                        CertResponse certResponse = new CertResponse();
                        certResponse.setResult("0x00b20000");
                        sendMessage(handler, CODE_ERROR, certResponse);
                    }
                }
            }, SXCACertResponseForm.class);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void login(String url, LoginInfo info, LoginReturnListener listener){
        try {
            // Checked before anything else, so an empty or null URL is thrown as an Exception with
            // message urlIsEmptyOrNull and no thread starts.
            if (CommonUtils.isEmpty(url)) {
                throw new Exception("urlIsEmptyOrNull");
            }
            // This local map shadows the headers field, so only the JSON Content-Type header is
            // set for this request.
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type","application/json");

            // LoginInfo is serialized whole by Gson; a null info gives the JSON text null.
            String body = new GsonBuilder().disableHtmlEscaping().create().toJson(info);

            // SecretKeyReturnDataBean is the response class given to the thread, and the
            // LoginHandler made here binds to the calling thread and carries the listener for this
            // one request.
            new ConfigurableRequestThread(mContext, "post", SecretKeyReturnDataBean.class)
                    .setUrl(url).setParams(headers).setBody(body)
                    .setHandler(new LoginHandler(mContext, listener))
                    .setParams(headers)
                    .start();

        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void eseal(String url, SynchroInfo info,String token, String language ,LoginReturnListener listener){
        try {
            // The token is checked before the URL, so when both are empty the caller sees
            // tokenIsEmptyOrNull.
            if (CommonUtils.isEmpty(token)) {
                throw new Exception("tokenIsEmptyOrNull");
            }
            if (CommonUtils.isEmpty(url)) {
                throw new Exception("urlIsEmptyOrNull");
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type","application/json");
            // The token travels only in this header; the body carries just the serialized
            // SynchroInfo.
            headers.put("X-AUTH-TOKEN",token);

            String body = new GsonBuilder().disableHtmlEscaping().create().toJson(info);

            new ConfigurableRequestThread(mContext, "post", SecretKeyReturnDataBean.class)
                    .setUrl(url).setParams(headers).setBody(body)
                    .setHandler(new LoginHandler(mContext, listener))
                    .setParams(headers)
                    .start();

        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }


    @Override
    public String readYMDATA(String AppTokenKey, String Type) {
        // The value is looked up under AppTokenKey and Type joined with no separator: key "app"
        // with type "1" reads the entry "app1". A missing entry returns null, and a non-String
        // value throws ClassCastException.
        Map<String, ?> map = BusinessLocalPublicUtils.readYMDATA(mContext, AppTokenKey, Type);
        return (String) map.get(AppTokenKey + Type);
    }

    @Override
    public boolean saveYMDATA(String AppTokenKey, String type, String value) {
        // The result of the store call is returned as it is.
        return BusinessLocalPublicUtils.saveYMDATA(mContext, AppTokenKey, type, value);
    }

    /**
     * Rethrows the given exception unchanged without declaring it as checked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the Throwable is thrown exactly as given. Callers
        // infer T as RuntimeException, which is why the checked Exceptions above need no throws
        // clause.
        throw (T) thrown;
    }

}
