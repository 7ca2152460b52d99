/*
 * Builds certificate-service requests from a caller's account settings and sends them as JSON
 * through a socket task; replies are delivered to a SocketCallback. The device id, package name
 * and brand string are read once in the constructor and copied into each request. Most public
 * methods fill a CertRequest with the same fields, derive the key type and a hashed PIN, set a
 * command, and call sendRequest. sendRequest serialises the object and starts the task. Replies
 * come back as Handler messages, which ResponseHandler turns into onSuccess or onError calls.
 */
package quatetix.saas.mobileshield.sdk.cert.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.bouncycastle.crypto.digests.SHA256Digest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.listener.SocketCallback;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;
import quatetix.saas.mobileshield.sdk.business.utils.SocketRequestTask;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseCertRequest;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.bean.CertRequest;
import quatetix.saas.mobileshield.sdk.cert.hg.bean.request.HgCertRequest;
import quatetix.saas.mobileshield.sdk.cert.hg.bean.request.HgCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.DoOtherRequestData;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCABaseCertRequest;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertRequest;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseCert;

public class CertRequestSender {

    /**
     * Used to read resources and to build each socket task; it is held strongly for as long as
     * this sender exists.
     */
    private Context context;

    private String udid;
    private String packageName;
    private String brandSysSdkVersion;

    public CertRequestSender(Context context) {
        this.context = context;

        // Computed once here, so every request built by this instance carries the same udid, appId
        // and phoneBrand values.
        udid = BusinessLocalPublicUtils.getId(context, null);

        packageName = BusinessLocalPublicUtils.getPackageName(this.context);

        brandSysSdkVersion = BusinessLocalPublicUtils.getBrandSysSdkVersion();
    }

    /**
     * Returns the Base64 form, produced by BusinessLocalPublicUtils, of the 32-byte SHA-256 digest
     * of the text's bytes in the platform default charset.
     */
    private String digestBase64(String text) {
        byte[] bytes = text.getBytes();
        byte[] buff = new byte[32];
        SHA256Digest sha = new SHA256Digest();
        sha.update(bytes, 0, bytes.length);
        sha.doFinal(buff, 0);
        return BusinessLocalPublicUtils.base64encode(buff);
    }

    /**
     * Salts the PIN with the username by plain concatenation. For example, pin "1234" and user
     * "alice" hash the string "1234alice".
     */
    private String digestConcat(String data, String userId) {
        return digestBase64(data + userId);
    }

    private void sendRequest(Object dataObject, final SocketCallback listener, Class clazz) {
        Gson serializer = new GsonBuilder().disableHtmlEscaping().create();
        boolean guomi = false;
        try {
            // If the flag resource is missing or unreadable, the exception is ignored and guomi
            // stays false, so the request still goes out. When the flag is true, nothing is sent
            // and the listener is never called.
            guomi = context.getResources().getBoolean(R.bool.guomi_ssl);
        } catch (Exception e) {
        }
        // 启用 guomi_ssl 时不经此通道发送
        if (!guomi) {
            // 网络请求
            new SocketRequestTask(context)
                    .setRequestBody(serializer.toJson(dataObject))
                    .setResponseClass(clazz)
                    .setHandler(new ResponseHandler(context, listener))
                    .start();
        }
    }

    /**
     * 生成随机数
     */
    public void requestRandom(SocketCallback listener, Class clazz) {
        // Carries only the command; no account fields, PIN or device id are set.
        BaseCertRequest dataObject = new BaseCertRequest();
        CertRequest certData = new CertRequest();
        certData.command = "RandomSXCA";
        dataObject.Data = certData;
        sendRequest(dataObject, listener, clazz);
    }

    /**
     * 证书操作
     */
    public void certOperate(BaseMSInfo baseMSInfo, String certCommand, BaseRequestData certData, final SocketCallback listener, Class clazz) {
        // Unlike the other CertOperate builders, this one takes the sub-command from the caller;
        // the fields it fills match theirs.
        BaseCertRequest dataObject = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        // Any key type other than "SM2" is replaced by "RSA" plus the key length, so keyType "RSA"
        // with algLength 2048 gives "RSA2048". A null keyType throws NullPointerException here,
        // before anything is sent.
        certRequest.keyType = !baseMSInfo.keyType.equals("SM2") ? "RSA" + baseMSInfo.algLength : baseMSInfo.keyType;
        // userId and username both take baseMSInfo.username.
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        // The server receives only the salted digest, never the PIN as entered.
        certRequest.pin = digestConcat(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = certCommand;
        certRequest.appId = packageName;
        certRequest.udid = udid;
        certRequest.phoneBrand = brandSysSdkVersion;
        certRequest.certData = certData;
        dataObject.Data = certRequest;
        sendRequest(dataObject, listener, clazz);
    }

    /**
     * 更新证书用户信息
     */
    public void updateCertUserInfo(BaseMSInfo baseMSInfo, BaseRequestData certData, final SocketCallback listener, Class clazz) {
        // Same request shape as certOperate with the sub-command fixed; delayCert, generateCert,
        // revokeCert and updateCert below follow the same pattern.
        BaseCertRequest dataObject = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = !baseMSInfo.keyType.equals("SM2") ? "RSA" + baseMSInfo.algLength : baseMSInfo.keyType;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = digestConcat(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = "UpdateCertUserInfoThird";
        certRequest.appId = packageName;
        certRequest.udid = udid;
        certRequest.phoneBrand = brandSysSdkVersion;
        certRequest.certData = certData;
        dataObject.Data = certRequest;
        sendRequest(dataObject, listener, clazz);
    }

    /**
     * 证书合法性检测
     */
    public void certLegal(BaseMSInfo baseMSInfo, DoOtherRequestData certData, final SocketCallback listener, Class clazz) {
        // Takes DoOtherRequestData rather than the general BaseRequestData, but otherwise builds
        // the same CertOperate request.
        BaseCertRequest dataObject = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = !baseMSInfo.keyType.equals("SM2") ? "RSA" + baseMSInfo.algLength : baseMSInfo.keyType;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = digestConcat(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = "CertLegal";
        certRequest.appId = packageName;
        certRequest.udid = udid;
        certRequest.phoneBrand = brandSysSdkVersion;
        certRequest.certData = certData;
        dataObject.Data = certRequest;
        sendRequest(dataObject, listener, clazz);
    }

    /**
     * 证书业务码
     */
    public void businessCodeSXCA(SXCACertResponseCert certData, final SocketCallback listener, Class clazz) {
        // Uses the SXCA request types and sends only certData and the command, with no account,
        // PIN or device fields.
        SXCABaseCertRequest dataObject = new SXCABaseCertRequest();
        SXCACertRequest certRequest = new SXCACertRequest();
        certRequest.certData = certData;
        certRequest.setCommand("BusinesscodeSXCA");
        dataObject.Data = certRequest;
        sendRequest(dataObject, listener, clazz);
    }

    /**
     * 证书延期
     */
    public void delayCert(BaseMSInfo baseMSInfo, BaseRequestData certData, final SocketCallback listener, Class clazz) {
        BaseCertRequest dataObject = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = !baseMSInfo.keyType.equals("SM2") ? "RSA" + baseMSInfo.algLength : baseMSInfo.keyType;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = digestConcat(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        // This sub-command string is the only difference from generateCert, revokeCert and
        // updateCert.
        certRequest.certCommand = "DelayCertThird";
        certRequest.appId = packageName;
        certRequest.udid = udid;
        certRequest.phoneBrand = brandSysSdkVersion;
        certRequest.certData = certData;
        dataObject.Data = certRequest;
        sendRequest(dataObject, listener, clazz);
    }

    /**
     * 证书生成
     */
    public void generateCert(BaseMSInfo baseMSInfo, BaseRequestData certData, final SocketCallback listener, Class clazz) {
        BaseCertRequest dataObject = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = !baseMSInfo.keyType.equals("SM2") ? "RSA" + baseMSInfo.algLength : baseMSInfo.keyType;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = digestConcat(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        // Sub-command for generation; all other fields are filled as in certOperate.
        certRequest.certCommand = "GenerateCertThird";
        certRequest.appId = packageName;
        certRequest.udid = udid;
        certRequest.phoneBrand = brandSysSdkVersion;
        certRequest.certData = certData;
        dataObject.Data = certRequest;
        sendRequest(dataObject, listener, clazz);
    }

    /**
     * 证书吊销
     */
    public void revokeCert(BaseMSInfo baseMSInfo, BaseRequestData certData, final SocketCallback listener, Class clazz) {
        BaseCertRequest dataObject = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = !baseMSInfo.keyType.equals("SM2") ? "RSA" + baseMSInfo.algLength : baseMSInfo.keyType;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = digestConcat(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        // Sub-command for revocation through the CertOperate path, distinct from the separate
        // RevokeCertHg command.
        certRequest.certCommand = "RevokeCertThird";
        certRequest.appId = packageName;
        certRequest.udid = udid;
        certRequest.phoneBrand = brandSysSdkVersion;
        certRequest.certData = certData;
        dataObject.Data = certRequest;
        sendRequest(dataObject, listener, clazz);
    }

    /**
     * 证书吊销（Hg）
     */
    public void revokeCertHg(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, final SocketCallback listener, Class clazz) {
        // Throws ClassCastException if the caller passes any other BaseRequestData subtype;
        // nothing is sent in that case.
        HgCertRequestData certData = (HgCertRequestData) baseRequestData;
        BaseCertRequest dataObject = new BaseCertRequest();
        HgCertRequest certRequest = new HgCertRequest();
        certRequest.udid = udid;
        certRequest.seqNumber = certData.seqNumber;
        certRequest.idNumber = certData.idNumber;
        certRequest.unitedNo = certData.unitedNo;
        // Fixed platform tag. appId and phoneBrand are not set on this request.
        certRequest.clientType = "android";
        certRequest.appType = certData.appType;
        certRequest.userId = baseMSInfo.username;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.cardType = certData.cardType;

        certRequest.keyType = !baseMSInfo.keyType.equals("SM2") ? "RSA" + baseMSInfo.algLength : baseMSInfo.keyType;
        certRequest.opName = certData.opName;
        certRequest.secretKey = baseMSInfo.secretKey;
        // A top-level command rather than a CertOperate sub-command.
        certRequest.command = "RevokeCertHg";
        // Sent as stored in baseMSInfo, without the username-salted digest that the CertOperate
        // builders apply.
        certRequest.pin = baseMSInfo.pin;
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.idType = certData.idType;
        dataObject.Data = certRequest;
        sendRequest(dataObject, listener, clazz);
    }

    /**
     * 证书更新
     */
    public void updateCert(BaseMSInfo baseMSInfo, BaseRequestData certData, final SocketCallback listener, Class clazz) {
        BaseCertRequest dataObject = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = !baseMSInfo.keyType.equals("SM2") ? "RSA" + baseMSInfo.algLength : baseMSInfo.keyType;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = digestConcat(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        // Sub-command for update; the request is otherwise identical to the other
        // fixed-sub-command builders.
        certRequest.certCommand = "UpdateCertThird";
        certRequest.appId = packageName;
        certRequest.udid = udid;
        certRequest.phoneBrand = brandSysSdkVersion;
        certRequest.certData = certData;
        dataObject.Data = certRequest;
        sendRequest(dataObject, listener, clazz);
    }


    /**
     * Passes socket responses to the listener while the context is still alive.
     */
    private static class ResponseHandler extends Handler {

        /**
         * Weak, so a queued reply does not keep an Activity or other context alive; once the
         * context is collected, replies are dropped.
         */
        private final WeakReference<Context> contextRef;
        /**
         * Held strongly, so the listener stays reachable for as long as any message for this
         * handler is pending.
         */
        private final SocketCallback listener;

        /**
         * The implicit Handler() super call binds to the calling thread's Looper. sendRequest must
         * therefore run on a thread that has one, such as the main thread, and callbacks arrive on
         * that thread.
         */
        ResponseHandler(Context context, SocketCallback listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message message) {
            Context context = contextRef.get();
            // null-pointer check
            if (context == null) {
                return;
            }

            // Code 100001 is delivered as success and 100000 as error; any other what value is
            // ignored without a callback. The error branch casts obj, so the sender must put a
            // SocketResponseForm.SocketResponseData there.
            switch (message.what) {
                case 100001:
                    listener.onSuccess(message.obj);
                    break;
                case 100000:
                    listener.onError((SocketResponseForm.SocketResponseData) message.obj);
                    break;
            }
        }
    }
}
