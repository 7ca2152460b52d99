/*
 * Implements the shared certificate model for zjbx. Five operations send requests: delayCert,
 * doOtherThings, generateCert, revokeCert and updateCert. The six others throw without sending.
 * Each sending method checks the request type, then the listener type, builds a ResponseHandler
 * for that listener, and calls a CertRequestSender method with ZJBXCertResponseForm as the reply
 * type. Errors and empty replies are posted as CertResponse objects with CODE_ERROR. A reply with
 * Data posts that Data's getResponseCert() with CODE_SUCCESS. ResponseHandler casts it to
 * ZJBXCertResponseData on the Looper thread and dispatches to the listener.
 */
package quatetix.saas.mobileshield.sdk.cert.zjbx.define;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.listener.SocketCallback;
import quatetix.saas.mobileshield.sdk.cert.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;
import quatetix.saas.mobileshield.sdk.cert.base.define.ICertRequestModel;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.DelayCertDateRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.DoOtherRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.GenerateCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.RevokeCertStatusRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.UpdateCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.response.ZJBXCertResponseData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.response.ZJBXCertResponseForm;
import quatetix.saas.mobileshield.sdk.cert.zjbx.listener.IZJBXCertBaseListener;

public class IZJBXCertRequestModelImpl implements ICertRequestModel {
    /**
     * The same numbers as the hg model's 0XBE and 0XBF, used as Message.what.
     */
    private static final int CODE_SUCCESS = 190;
    private static final int CODE_ERROR = 191;

    /**
     * Passed to each CertRequestSender and, weakly, to each ResponseHandler.
     */
    private final Context context;
    public IZJBXCertRequestModelImpl(Context context) {
        this.context = context;
    }

    /**
     * Always throws an Exception, rethrown unchecked. No request is sent and no handler is
     * made.
     */
    @Override
    public void changeCertUserInfo(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            throw new Exception("Not implemented.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Validates in order: request type, listener type, then delayCertType. delayCertType must
     * equal "SIGN_CERT" or "ENC_CERT" exactly; the check is case-sensitive and null fails. Any
     * failure throws before the request is sent. Each request makes its own handler before sending,
     * so its reply reaches the listener passed with it.
     */
    @Override
    public void delayCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            if (requestData instanceof DelayCertDateRequestData) {
                DelayCertDateRequestData delayCertDateRequestData = (DelayCertDateRequestData) requestData;
                if (listener instanceof IZJBXCertBaseListener) {
                    // Calling equals on the constant means a null delayCertType gives false
                    // instead of a NullPointerException. With &&, the throw happens only when the
                    // value matches neither constant; for example, "SIGN_CERT" passes, while
                    // "sign_cert" fails both tests and throws.
                    if (!"SIGN_CERT".equals(delayCertDateRequestData.delayCertType) && (!"ENC_CERT".equals(delayCertDateRequestData.delayCertType))) {
                        throw new Exception("delay cert type error.");
                    }
                    // The handler is made on the calling thread before sending, so that thread
                    // needs a Looper and receives the reply.
                    final ResponseHandler handler = backListenCertListener((IZJBXCertBaseListener) listener);
                    CertRequestSender certRequestSender = new CertRequestSender(context);
                    certRequestSender.delayCert(info, delayCertDateRequestData, new SocketCallback() {
                        @Override
                        public void onError(SocketResponseForm.SocketResponseData socketResponseData) {
                            // Unlike the hg model, both result and msg reach the listener, packed
                            // into a CertResponse.
                            CertResponse response = new CertResponse();
                            response.setResult(socketResponseData.result);
                            response.setMsg(socketResponseData.msg);
                            sendMessage(handler, CODE_ERROR, response);
                        }

                        @Override
                        public void onSuccess(Object o) {
                            // The class passed as the last argument is ZJBXCertResponseForm, and
                            // this cast expects the reply object to be of that type.
                            ZJBXCertResponseForm certResponseForm = (ZJBXCertResponseForm) o;
                            // A null form or a form without Data becomes an error whose
                            // CertResponse has result "0x00b20000" and no msg.
                            if(certResponseForm == null || certResponseForm.Data == null) {
                                CertResponse response = new CertResponse();
                                response.setResult("0x00b20000");
                                sendMessage(handler, CODE_ERROR, response);
                                return;
                            }
                            // Only the response certificate object is posted; ResponseHandler
                            // later casts it to ZJBXCertResponseData.
                            sendMessage(handler, CODE_SUCCESS, certResponseForm.Data.getResponseCert());
                        }
                    }, ZJBXCertResponseForm.class);
                } else {
                    throw new Exception("Please enter the correct request listener.");
                }
            } else {
                throw new Exception("Please enter the correct request parameters.");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Follows the same checks and reply handling as generateCert, with no field-level validation.
     * The request goes out through CertRequestSender.certLegal.
     */
    @Override
    public void doOtherThings(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            if (requestData instanceof DoOtherRequestData) {
                DoOtherRequestData doOtherThingsRequestData = (DoOtherRequestData) requestData;
                if (listener instanceof IZJBXCertBaseListener) {
                    final ResponseHandler handler = backListenCertListener((IZJBXCertBaseListener) listener);
                    CertRequestSender certRequestSender = new CertRequestSender(context);
                    certRequestSender.certLegal(info, doOtherThingsRequestData, new SocketCallback() {
                        @Override
                        public void onError(SocketResponseForm.SocketResponseData socketResponseData) {
                            CertResponse response = new CertResponse();
                            response.setResult(socketResponseData.result);
                            response.setMsg(socketResponseData.msg);
                            sendMessage(handler, CODE_ERROR, response);
                        }

                        @Override
                        public void onSuccess(Object object) {
                            ZJBXCertResponseForm certResponseForm = (ZJBXCertResponseForm) object;
                            if(certResponseForm == null || certResponseForm.Data == null) {
                                CertResponse response = new CertResponse();
                                response.setResult("0x00b20000");
                                sendMessage(handler, CODE_ERROR, response);
                                return;
                            }
                            sendMessage(handler, CODE_SUCCESS, certResponseForm.Data.getResponseCert());
                        }
                    }, ZJBXCertResponseForm.class);
                } else {
                    throw new Exception("Please enter the correct request listener.");
                }
            } else {
                throw new Exception("Please enter the correct request parameters.");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Like changeCertUserInfo, throws an unchecked-rethrown Exception and sends nothing.
     */
    @Override
    public void freezeCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            throw new Exception("Not implemented.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Fails with "correct request parameters" when the data is not GenerateCertRequestData, and
     * with "correct request listener" when the listener is not IZJBXCertBaseListener; the request
     * check runs first.
     */
    @Override
    public void generateCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            if (requestData instanceof GenerateCertRequestData) {
                GenerateCertRequestData generateCertRequestData = (GenerateCertRequestData) requestData;
                if (listener instanceof IZJBXCertBaseListener) {
                    final ResponseHandler handler = backListenCertListener((IZJBXCertBaseListener) listener);
                    CertRequestSender certRequestSender = new CertRequestSender(context);
                    certRequestSender.generateCert(info, generateCertRequestData, new SocketCallback() {
                        @Override
                        public void onError(SocketResponseForm.SocketResponseData socketResponseData) {
                            CertResponse response = new CertResponse();
                            response.setResult(socketResponseData.result);
                            response.setMsg(socketResponseData.msg);
                            sendMessage(handler, CODE_ERROR, response);
                        }

                        @Override
                        public void onSuccess(Object o) {
                            ZJBXCertResponseForm certResponseForm = (ZJBXCertResponseForm) o;
                            if(certResponseForm == null || certResponseForm.Data == null) {
                                CertResponse response = new CertResponse();
                                response.setResult("0x00b20000");
                                sendMessage(handler, CODE_ERROR, response);
                                return;
                            }
                            sendMessage(handler, CODE_SUCCESS, certResponseForm.Data.getResponseCert());
                        }
                    }, ZJBXCertResponseForm.class);
                } else {
                    throw new Exception("Please enter the correct request listener.");
                }
            } else {
                throw new Exception("Please enter the correct request parameters.");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Throws without sending or creating a handler.
     */
    @Override
    public void generateCertWithP10(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            throw new Exception("Not implemented.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Throws without sending or creating a handler.
     */
    @Override
    public void reissueCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            throw new Exception("Not implemented.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Needs RevokeCertStatusRequestData and sends through CertRequestSender.revokeCert, not the
     * revokeCertHg path the hg model uses.
     */
    @Override
    public void revokeCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            if (requestData instanceof RevokeCertStatusRequestData) {
                RevokeCertStatusRequestData revokeCertRequestData = (RevokeCertStatusRequestData) requestData;
                if (listener instanceof IZJBXCertBaseListener) {
                    final ResponseHandler handler = backListenCertListener((IZJBXCertBaseListener) listener);
                    CertRequestSender certRequestSender = new CertRequestSender(context);
                    certRequestSender.revokeCert(info, revokeCertRequestData, new SocketCallback() {
                        @Override
                        public void onError(SocketResponseForm.SocketResponseData socketResponseData) {
                            CertResponse response = new CertResponse();
                            response.setResult(socketResponseData.result);
                            response.setMsg(socketResponseData.msg);
                            sendMessage(handler, CODE_ERROR, response);
                        }

                        @Override
                        public void onSuccess(Object object) {
                            ZJBXCertResponseForm certResponseForm = (ZJBXCertResponseForm) object;
                            if(certResponseForm == null || certResponseForm.Data == null) {
                                CertResponse response = new CertResponse();
                                response.setResult("0x00b20000");
                                sendMessage(handler, CODE_ERROR, response);
                                return;
                            }
                            sendMessage(handler, CODE_SUCCESS, certResponseForm.Data.getResponseCert());
                        }
                    }, ZJBXCertResponseForm.class);
                } else {
                    throw new Exception("Please enter the correct request listener.");
                }
            } else {
                throw new Exception("Please enter the correct request parameters.");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Throws without sending or creating a handler.
     */
    @Override
    public void thawCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            throw new Exception("Not implemented.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Needs UpdateCertRequestData and sends through CertRequestSender.updateCert; the replies are
     * handled as in generateCert.
     */
    @Override
    public void updateCert(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            if (requestData instanceof UpdateCertRequestData) {
                UpdateCertRequestData updateCertRequestData = (UpdateCertRequestData) requestData;
                if (listener instanceof IZJBXCertBaseListener) {
                    final ResponseHandler handler = backListenCertListener((IZJBXCertBaseListener) listener);
                    CertRequestSender certRequestSender = new CertRequestSender(context);
                    certRequestSender.updateCert(info, updateCertRequestData, new SocketCallback() {
                        @Override
                        public void onError(SocketResponseForm.SocketResponseData socketResponseData) {
                            CertResponse response = new CertResponse();
                            response.setResult(socketResponseData.result);
                            response.setMsg(socketResponseData.msg);
                            sendMessage(handler, CODE_ERROR, response);
                        }

                        @Override
                        public void onSuccess(Object object) {
                            ZJBXCertResponseForm certResponseForm = (ZJBXCertResponseForm) object;
                            if(certResponseForm == null || certResponseForm.Data == null) {
                                CertResponse response = new CertResponse();
                                response.setResult("0x00b20000");
                                sendMessage(handler, CODE_ERROR, response);
                                return;
                            }
                            sendMessage(handler, CODE_SUCCESS, certResponseForm.Data.getResponseCert());
                        }
                    }, ZJBXCertResponseForm.class);
                } else {
                    throw new Exception("Please enter the correct request listener.");
                }
            } else {
                throw new Exception("Please enter the correct request parameters.");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Throws without sending or creating a handler.
     */
    @Override
    public void updateCertWithP10(BaseMSInfo info, BaseRequestData requestData, ICertBaseListener listener) {
        try {
            throw new Exception("Not implemented.");
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable is rethrown unchanged. Every method in
        // this class uses this to let its checked Exception escape undeclared.
        throw (T) thrown;
    }

    /**
     * what selects the branch in ResponseHandler.handleMessage, and obj carries either a
     * CertResponse or the response certificate.
     */
    private void sendMessage(ResponseHandler handler, int what, Object data) {
        Message message = new Message();
        message.what = what;
        message.obj = data;
        handler.sendMessage(message);
    }

    private ResponseHandler backListenCertListener(IZJBXCertBaseListener certBaseListener){
        // One handler per request, so concurrent requests never share a listener.
        return new ResponseHandler(context,certBaseListener);
    }

    /**
     * Static with a weak Context, so a queued reply holds neither the model nor the Context.
     */
    private static class ResponseHandler extends Handler{
        private final WeakReference<Context> contextRef;
        private final IZJBXCertBaseListener listener;

        ResponseHandler(Context context, IZJBXCertBaseListener listener) {
            contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();

            // Once the Context is collected, any queued reply is discarded and the listener is not
            // called.
            if(context == null) {
                return;
            }

            switch (msg.what) {
                case CODE_SUCCESS:
                    // A failed cast is caught and leaves null, so a null obj and an obj of another
                    // type both end as the error below. For example, a String obj throws
                    // ClassCastException here, which is swallowed, and the listener gets
                    // onReqError with "0x00b10000".
                    ZJBXCertResponseData certResponseData = null;
                    try {
                        certResponseData = (ZJBXCertResponseData) msg.obj;
                    } catch (Exception e){
                    }
                    if(certResponseData != null) {
                        listener.onReqSuccess(certResponseData);
                    } else {
                        CertResponse response = new CertResponse();
                        response.setResult("0x00b10000");
                        response.setMsg("cert data conversion exception.");
                        listener.onReqError(response);
                    }
                    break;
                // Every CODE_ERROR post in this class carries a CertResponse, so this cast holds
                // for messages sent from here.
                case CODE_ERROR:
                    listener.onReqError((CertResponse) msg.obj);
                    break;
            }
        }
    }

}
