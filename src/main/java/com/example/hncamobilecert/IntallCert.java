/*
 * Carries one certificate enrollment through three steps that share this object's fields.
 * CreateP10 makes or reopens the user's SM2 key and keeps the P10. NewCert posts that P10 to the
 * apply address and fetches the certificates. InstallCert hands the signing certificate,
 * encryption certificate and encrypted private key to PostModel.recordCert. The setters let a
 * caller supply those three values without calling NewCert. CreateP10 and InstallCert report
 * through Listener, while NewCert returns false and leaves the reason in getErrorMsg.
 */
package com.example.hncamobilecert;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModel;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;

/**
 * 生成 P10、申请并下载证书、安装证书。
 */
public class IntallCert {
    private static final String TAG = "IntallCert";
    //重置密码用的注册码，与 HncaMobileCert.ResetPin 一致
    private static final String DEFAULT_PIN = "111111";

    /**
     * Set only when CreateP10 succeeds; until then NewCert posts an empty body.
     */
    private String p10 = "";
    private String certP7b = "";
    private String certDoubleP7b = "";
    private String certDoubleEncryptedPrivateKey = "";
    /**
     * Holds the latest NewCert failure and is not cleared by a later success.
     */
    private String errorMsg = "";

    /// <summary>  CreateP10 生成用户的 SM2 密钥并返回 P10
    /// </summary> 返回："P10"："Base64 编码的 P10"
    public void CreateP10(int algLength, String UserName, String UserPin, String dn, String hashAlg, Context context, String companyID, String secretKey, final Listener listener)
    {
        // DEFAULT_PIN becomes the key's reset code. BusinessModelSM2impl stores neither companyID
        // nor secretKey, and it answers before generateCSR returns.
        new BusinessModelSM2impl(context, companyID, secretKey).generateCSR(algLength, UserName, UserPin, dn, DEFAULT_PIN, new BaseListener() {
            @Override
            public void onSuccess(String s) {
                // Stored before the listener runs, so a listener that calls NewCert at once sees
                // the new P10.
                p10 = s;
                listener.onSuccess("P10", s);
            }

            @Override
            public void onError(String s) {
                Log.i(TAG, "onError: P10生成失败 " + s);
                listener.onError("P10生成失败", s);
            }
        });
    }

    public void setCertP7b(String certP7b)
    {
        this.certP7b = certP7b;
    }

    public void setCertDoubleP7b(String certDoubleP7b)
    {
        this.certDoubleP7b = certDoubleP7b;
    }

    public void setCertDoubleEncryptedPrivateKey(String certDoubleEncryptedPrivateKey)
    {
        this.certDoubleEncryptedPrivateKey = certDoubleEncryptedPrivateKey;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    /// <summary>  NewCert 把 P10 交给申请地址，再从下载地址取回签名证书、加密证书和加密私钥
    /// </summary> 返回：成功 true；失败 false，原因见 getErrorMsg()
    public boolean NewCert(String applyUrl, String downloadUrl)
    {
        try {
            // The apply response body is discarded; an HTTP error status fails here because
            // getInputStream throws.
            request(applyUrl, p10);
            // The download JSON needs all three keys. A missing key throws JSONException, and any
            // fields assigned before it keep their new values.
            JSONObject certs = new JSONObject(request(downloadUrl, null));
            certP7b = certs.getString("P7b");
            certDoubleP7b = certs.getString("DoubleP7b");
            certDoubleEncryptedPrivateKey = certs.getString("DoubleEncryptedPrivateKey");
            return true;
        } catch (Exception e) {
            errorMsg = e.toString();
            return false;
        }
    }

    //body 为 null 时 GET，否则 POST body；返回应答正文，HTTP 错误时抛出 IOException
    private String request(String url, String body) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // With a body, setDoOutput(true) turns the default GET into a POST.
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            // Stops when read returns -1 at end of stream or 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
        }
        return answer.toString("UTF-8");
    }

    /// <summary>  InstallCert 记录签名证书、加密证书和加密私钥
    /// </summary> <param name="operType">PostModel 的操作类型，0：三者都记录</param>
    public void InstallCert(String UserName, int algLength, String type, int operType, PostModel postModel, final Listener listener)
    {
        // recordCert takes the encryption certificate before the signing certificate, then the
        // encrypted private key.
        postModel.recordCert(UserName, algLength, type, operType, certDoubleP7b, certP7b, certDoubleEncryptedPrivateKey, new ILoginReturnListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess("安装证书成功！", "");
            }

            @Override
            public void onError(String s) {
                Log.i(TAG, "onError: 安装证书失败 " + s);
                listener.onError("安装证书失败！", s);
            }
        });
    }
}
