/*
 * Sends an hg certificate revocation and passes the reply to a listener on the thread that started
 * the call. revokeCert checks the request and listener types, then creates an ICertHandler bound
 * to that listener. It hands the request to CertRequestSender.revokeCertHg with a SocketCallback.
 * The callback wraps each outcome in a Message whose what is CODE_SUCCESS or CODE_ERROR and posts
 * it to the handler. handleMessage then calls onReqSuccess or onReqError, but only while the
 * weakly held Context still exists.
 */
package quatetix.saas.mobileshield.sdk.cert.hg.define;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Form;
import quatetix.saas.mobileshield.sdk.business.listener.SocketCallback;
import quatetix.saas.mobileshield.sdk.cert.request.CertRequestSender;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;
import quatetix.saas.mobileshield.sdk.cert.hg.bean.request.HgCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.hg.listener.HGCertBaseListener;

public class HGCertRequestModelImpl implements IHgCertRequestModel {
    /**
     * These are the Message.what codes that handleMessage switches on; 0XBE is 190 and 0XBF is
     * 191.
     */
    private static final int CODE_SUCCESS = 0XBE;
    private static final int CODE_ERROR = 0XBF;
    /**
     * Held strongly here and given to each CertRequestSender, while each ICertHandler keeps only a
     * weak reference to it.
     */
    private final Context mContext;

    public HGCertRequestModelImpl(Context context) {
        mContext = context;
    }

    /**
     * Checks the request data type first, then the listener type. Either mismatch throws before
     * anything is sent. Each call makes its own handler before sending, so the reply reaches the
     * listener passed with that call.
     */
    @Override
    public void revokeCert(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ICertBaseListener iCertBaseListener) {
        try {
            if (baseRequestData instanceof HgCertRequestData) {
                HgCertRequestData revokeCertRequestData = (HgCertRequestData) baseRequestData;
                if (iCertBaseListener instanceof HGCertBaseListener) {
                    // The handler is built with Handler's no-argument constructor, which binds it
                    // to the calling thread's Looper. revokeCert must therefore run on a thread
                    // that has a Looper, and replies are delivered there.
                    final ICertHandler handler = backListenCertListener((HGCertBaseListener) iCertBaseListener);
                    CertRequestSender certRequestSender = new CertRequestSender(mContext);
                    certRequestSender.revokeCertHg(baseMSInfo, revokeCertRequestData, new SocketCallback() {
                        @Override
                        public void onError(SocketResponseForm.SocketResponseData socketResponseData) {
                            // Only the result field of the error data reaches the listener, as a
                            // plain object; any other field is not passed on.
                            sendMessage(handler, CODE_ERROR, socketResponseData.result);
                        }

                        @Override
                        public void onSuccess(Object o) {
                            // The success object is forwarded without a cast; the listener
                            // receives whatever the sender produced when parsing into
                            // SocketResponseSM2Form.
                            sendMessage(handler, CODE_SUCCESS, o);
                        }
                    }, SocketResponseSM2Form.class);
                } else {
                    throw new Exception("Please enter the correct request listener.");
                }

            } else {
                throw new Exception("Please enter the correct request parameters.");
            }
        } catch (Exception e) {
            // The checked Exception escapes unchanged even though revokeCert declares no throws
            // clause, so callers catching RuntimeException will not catch it.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so any Throwable is rethrown as is.
        // The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    private ICertHandler backListenCertListener(HGCertBaseListener certBaseListener) {
        // A new handler is made per call, so two revocations in flight each report to their own
        // listener.
        return new ICertHandler(mContext, certBaseListener);
    }

    private void sendMessage(ICertHandler handler, int messageCode, Object messageObject) {
        Message message = new Message();
        message.what = messageCode;
        message.obj = messageObject;
        // Posting rather than calling the listener directly moves delivery from the socket
        // callback thread to the handler's Looper thread.
        handler.sendMessage(message);
    }

    /**
     * Static, so it holds no reference to the enclosing model. The Context is held weakly, so a
     * pending reply does not keep it alive.
     */
    private static class ICertHandler extends Handler {

        private final WeakReference<Context> mContextWeakReference;
        private final HGCertBaseListener listener;

        ICertHandler(Context context, HGCertBaseListener listener) {
            this.mContextWeakReference = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context mContext = mContextWeakReference.get();
            // If the Context has been collected, the message is dropped and the listener is never
            // called.
            if (mContext != null) {
                // A what value other than the two codes is ignored.
                switch (msg.what) {
                    case CODE_SUCCESS:
                        listener.onReqSuccess(msg.obj);
                        break;
                    case CODE_ERROR:
                        listener.onReqError(msg.obj);
                        break;
                }
            }
        }
    }
}
