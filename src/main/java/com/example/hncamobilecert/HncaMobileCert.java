/*
 * Wraps an asynchronous certificate-service client (mPostModel) and a cryptographic model (model)
 * behind one facade whose methods report through a Listener carrying a message and a data string.
 * Init must run first, since it builds both of these objects and the shared IntallCert helper that
 * the other calls dereference. The signing methods hash the text with the decoded extension value
 * and ask the model to sign. They then re-encode the raw 64-byte result as a DER SEQUENCE of r and
 * s, and SignP7 adds the signing certificate fetched through GetCert. Certificate queries parse
 * the Base64 certificate with the Spongy Castle factory, and GetCertDN leaves the expiry date in a
 * field that CertOverdue then reads. Small helpers keep strings in a private SharedPreferences
 * file.
 */
package com.example.hncamobilecert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.example.hncamobilecert.param.CertDownload;
import com.example.hncamobilecert.param.CertInfo;
import com.example.hncamobilecert.param.CertNew;
import com.example.hncamobilecert.param.Parameter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.asn1.ASN1BitString;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory;

import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModel;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertListReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;

/**
 * Calls on one instance share mutable state: the Context and company ID from Init, the two URLs,
 * the extension OID, the last signature in bitStrSig and the last expiry date read. Two calls
 * running at once therefore see each other's writes to bitStrSig and CertEndData.
 */
public class HncaMobileCert {
    private static final String TAG = "MainActivity";
    private Context mContext = null;
    public IntallCert intallCert;
    private String companyID = "";
    /**
     * Passed together with companyID to both model constructors in Init and to every CreateP10
     * call.
     */
    private final String secretKey = "YOUR_SECRET_KEY";
    /**
     * Passed as the first argument of every model and mPostModel call below that takes an
     * algorithm argument.
     */
    private int algLength = 0;
    /**
     * Read only by NewCert, which stops with an error when either URL is empty.
     */
    public String CertNewURL = "";
    public String CertDownURL = "";
    /**
     * Holds the most recent P1 signature written by Sign, SignEx or SignNoHash. Its getBytes gives
     * the DER SEQUENCE bytes that those methods Base64 encode.
     */
    private ASN1BitString bitStrSig = null;

    //构造函数
    public HncaMobileCert()
    {
        // Default OID that GetCertExtension looks up until setExtensionOID replaces it. A null or
        // empty OID makes GetCertExtension fail before any request is sent.
        ExtensionOID = "1.2.86.11.7.11";
    }

    /// <summary>  设置申请证书地址
    /// </summary> <param name="CertNewURL"></param>
    public void setCertNewURL(String CertNewURL)
    {
        this.CertNewURL = CertNewURL;
    }
    /// <summary>  设置下载证书地址
    /// </summary> <param name="CertDownURL"></param>

    public void setCertDownURL(String CertDownURL)
    {
        this.CertDownURL = CertDownURL;
    }

    //初始化
    public void Init(Context mainCtx, String companyID)
    {
        // Must be called before any other method here, because mPostModel, model and intallCert
        // stay null until now. Calling it again replaces all three objects.
        this.mContext = mainCtx;
        this.companyID = companyID;
        //初始化PostModel  提供数字证书机构请求接口 （注意：中间可能有几次请求，是完全异步的）
        this.mPostModel = new PostModelimpl(this.mContext, this.companyID, this.secretKey);
        //初始化model 类  提供相关密码操作接口 （注意是 异步的，操作成功还是失败均会有接口进行回调）
        model = new BusinessModelSM2impl(this.mContext, this.companyID, this.secretKey);
        // Shared helper used by CreateP10. InstallCert and NewCert each build their own instance
        // instead.
        intallCert = new IntallCert();
    }

    /// <summary>
    /// 注册
    /// </summary>
    /// <param name="UserName">用户名</param>
    /// <param name="UserPin">注册密码</param>
    /// <param name="CompanyName">公司名</param>
    /// <param name="PhoneNumber">手机号</param>
    /// <param name="Email">邮箱</param>
    /// <param name="listener">错误信息 返回："成功"："失败错误信息"</param>
    public void Register(String UserName, String UserPin, String CompanyName, String PhoneNumber, String Email, final Listener listener)
    {
        // Checks run in this order and stop at the first empty field, so only one error is
        // reported per call. A null argument throws NullPointerException from isEmpty before the
        // listener is reached.
        if (UserName.isEmpty())
        {
            listener.onError("用户名为空", "");
            return;
        }
        if (UserPin.isEmpty())
        {
            listener.onError("密码为空", "");
            return;
        }
        if (CompanyName.isEmpty())
        {
            listener.onError("企业名称为空", "");
            return;
        }
        if (PhoneNumber.isEmpty())
        {
            listener.onError("手机号为空", "");
            return;
        }
        if (Email.isEmpty())
        {
            listener.onError("邮箱为空", "");
            return;
        }

        // Registration takes two requests. canRegisterUser runs first, and only when it succeeds
        // does RegisterUser send the actual register call.
        mPostModel.canRegisterUser(UserName, new ILoginReturnListener() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "onSuccess: " + "该用户允许注册");

                RegisterUser(UserName, UserPin, CompanyName, PhoneNumber, Email, mPostModel, listener);
            }

            @Override
            public void onError(String s) {
                // Error code 0X08000000 is treated as an already existing user and reported
                // through onSuccess. Callers therefore see success whether the user was just
                // created or existed before. Any other code is a failure, with the raw code passed
                // as data.
                if (s.equals("0X08000000")) {
                    Log.i(TAG, "onError: 用户已存在，无需注册，返回成功。");
                    listener.onSuccess("用户已存在。","");
                } else {
                    Log.d(TAG, "onError: " + "该用户不允许注册,返回失败。");
                    listener.onError("该用户不允许注册。",s);
                }
            }
        });
    }


    /// 注册用户
    /// </summary>
    /// <param name="username">用户名</param>
    /// <param name="password">注册密码</param>
    /// <param name="company">公司名</param>
    /// <param name="mobilephone">手机号</param>
    /// <param name="email">邮箱</param>
    /// <param name="model">ICA对象</param>
    /// <param name="func">回调</param>
    private void RegisterUser(String UserName, String UserPin, String CompanyName, String PhoneNumber, String Email, PostModel model, final Listener listener) {
        // Passes the fields straight to the PostModel given as a parameter (Register passes
        // mPostModel) and maps the outcome to fixed messages. The service's error text is
        // forwarded as data on failure.
        model.register(
                UserName,
                UserPin,
                CompanyName,
                PhoneNumber,
                Email,
                new ILoginReturnListener() {
                    @Override
                    public void onSuccess() {
                        listener.onSuccess("注册成功!","");
                    }

                    @Override
                    public void onError(String msg) {
                        listener.onError("注册失败!", msg);
                    }
                });
    }
    /// <summary>  CreateP10 请求CSR
    /// </summary> <param name="UserName">用户名</param>
    /// <param name="UserPin">密码</param>
    /// <param name="listener">错误信息 返回："P10"："数据"</param>
    public void CreateP10(String UserName, String UserPin,Listener listener)
    {
        // The subject DN and the SM3 hash name are fixed here, so every request built through this
        // method carries the same DN whatever UserName is. NewCert is the path that takes a
        // caller-supplied DN.
        String signDN = "CN=123456789,OU=测试证书,O=测试公司,L=郑州市,ST=河南省,C=CN";
        String hashAlg = "SM3";
        // Runs on the shared intallCert created by Init. The P10 data reaches the caller as the
        // data argument of listener.onSuccess.
        intallCert.CreateP10(algLength, UserName, UserPin, signDN, hashAlg, mContext, companyID, secretKey, listener);

    }

    /// <summary>  InstallCert  安装证书
    /// </summary> <param name="strUserName">用户名</param>
    /// <param name="CertP7b">签名证书</param>
    /// <param name="CertDoubleP7b">加密证书</param>
    /// <param name="CertDoubleEncryptedPrivateKey">加密证书私钥</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
    public void InstallCert(String UserName, String CertP7b, String CertDoubleP7b, String CertDoubleEncryptedPrivateKey,Listener listener)
    {
        // A fresh IntallCert receives only the three Base64 values passed in, so nothing stored on
        // the shared instance by an earlier CreateP10 takes part. The literal "SM2" and 0 are
        // passed through as given.
        IntallCert intallCert = new IntallCert();
        intallCert.setCertP7b(CertP7b);
        intallCert.setCertDoubleP7b(CertDoubleP7b);
        intallCert.setCertDoubleEncryptedPrivateKey(CertDoubleEncryptedPrivateKey);
        intallCert.InstallCert(UserName,algLength,"SM2",0,mPostModel,listener);
    }

    /// <summary>  NewCert 申请证书
    /// </summary> <param name="ApplyType"> 申请证书类型</param>
    /// <param name="UserName">申请的用户</param>
    /// <param name="UserPin">申请的用户密码</param>
    /// <param name="dn">申请证书信息</param>
    /// <param name="listener">错误信息 返回："成功"："数据" </param>
    private void NewCert(String UserName, String UserPin, String dn,Parameter ApplyType,Listener listener)
    {
        // CreateP10 runs first, and only when it succeeds does the switch on ApplyType decide what
        // follows. Only Parameter.NewCert is handled; every other value ends in a type error.
        IntallCert intallCert = new IntallCert();
        CertDownload certDownload = new CertDownload();
        intallCert.CreateP10(algLength, UserName, UserPin, dn, "SM3", mContext, companyID, secretKey, new Listener() {
            @Override
            public void onSuccess(String msg, String data) {
                Log.i(TAG, "onSuccess: P10申请成功");
                switch (ApplyType)
                {
                    case NewCert:
                    {
                        Log.i(TAG, "onSuccess: 开始新制证书......");
                        // 申请
                        CertNew cn = new CertNew();
                        // The same P10 data is set as both P10 and double P10. The other request
                        // values are read from a newly created CertNew.
                        certDownload.setPass(cn.getPass())
                                .setDevName(cn.getDevName())
                                .setKeyId(cn.getKeyId())
                                .setP10(data)
                                .setDoubleP10(data);
                            // Both URLs must be non-empty, set earlier through setCertNewURL and
                            // setCertDownURL. If either is empty, the flow ends with an error
                            // instead of a request.
                            if  ((!CertNewURL.isEmpty()) && !CertDownURL.isEmpty())
                            {
                                // The helper's NewCert returns a boolean synchronously.
                                // Installation starts only after it returns true; on false, the
                                // helper's getErrorMsg text is appended to the error message.
                                if (intallCert.NewCert(CertNewURL, CertDownURL))
                                {
                                    Log.i(TAG, "onSuccess: 证书申请并下载成功！开始安装......");
                                    intallCert.InstallCert(UserName, algLength, "SM2", 0, mPostModel, listener);
                                }
                                else
                                {
                                    listener.onError("证书申请并下载失败:" + intallCert.getErrorMsg(), "");
                                }
                            }
                            else
                            {
                                listener.onError("URL地址有空！", "");
                            }
                        break;
                    }
                    default:
                    {
                        listener.onError("证书申请类型错误","");
                        break;
                    }
                }
            }

            @Override
            public void onError(String msg, String data) {
                Log.i(TAG, "onError: P10申请失败");
                // A P10 failure is forwarded unchanged, with both message and data.
                listener.onError(msg,data);
            }
        });
    }



    /// <summary>  sign 签名
    /// </summary> <param name="strUserName">用户名</param>
    /// <param name="strUserPin">密码</param>
    /// <param name="strOriginalData">签名原文（明文）</param>
    /// <param name="strExtendInfo">附加的扩展值</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
    public void Sign(String UserName, String UserPin, String strOriginalData, String strExtendInfo,Listener listener)
    {
        // The extension value arrives Base64 encoded and is decoded here. Invalid Base64 makes
        // decode throw IllegalArgumentException to the caller instead of calling the listener.
        byte[] extenddata = Base64.decode(strExtendInfo, Base64.DEFAULT);
        // The hash is computed synchronously before the asynchronous sign call. The text is turned
        // into bytes with the platform default charset, which is UTF-8 on Android.
        byte[] pbHash = model.SM3DataWithPublicKey(extenddata, strOriginalData.getBytes());
        model.sign(algLength,UserName, UserPin, pbHash, new BaseListener() {
            @Override
            public void onSuccess(String s) {
                try {
                    Log.i(TAG, "onSuccess: 签名成功！签名值："+ s);
                    byte[] sigData = Base64.decode(s, Base64.DEFAULT);
                    //组装成为P1格式数据
                    int exptLen = 32;     //第一步要截取的数据值。
                    // The model's Base64 result is read as r followed by s, 32 bytes each, so at
                    // least 64 bytes are needed. Shorter data throws
                    // ArrayIndexOutOfBoundsException inside this callback.
                    byte[] arrR = new byte[exptLen];
                    byte[] arrS = new byte[exptLen];
                    for (int i = 0; i < exptLen; i++) {
                        arrR[i] = sigData[i];
                        arrS[i] = sigData[i + exptLen];
                    }
                    //获得BigInteger R 与S值
                    BigInteger bigR = new BigInteger(1, arrR);
                    // The signum argument 1 makes each half an unsigned magnitude. A half starting
                    // with byte 0x80 therefore stays positive instead of turning negative.
                    BigInteger bigS = new BigInteger(1, arrS);

                    // ASN1Integer uses minimal DER encoding. A value whose first byte is 0x80 or
                    // higher gets a 0x00 prefix and 33 content bytes, while leading 0x00 bytes are
                    // dropped, so the output length varies from one signature to the next.
                    ASN1Integer X9ObjectR = new ASN1Integer(bigR); //处理最终结果截取的R
                    ASN1Integer X9ObjectS = new ASN1Integer(bigS); //处理最终结果截取的S
                    ASN1EncodableVector vector = new ASN1EncodableVector();
                    vector.add(X9ObjectR);
                    vector.add(X9ObjectS);

                    //获得结果合成
                    DERSequence derSequenceSig = new DERSequence(vector);     //ASN.1 结合
                    // Wrapping the sequence in a DERBitString and taking getBytes yields the
                    // sequence's DER encoding, which is what gets Base64 encoded. The field keeps
                    // this value until the next signature replaces it.
                    bitStrSig = new DERBitString(derSequenceSig);
                    // NO_WRAP gives a single line. Example: an r starting with 0x80 and an s
                    // starting with 0x01 encode as 30 45 02 21 00 ... 02 20 01 ..., which is 71
                    // bytes before Base64.
                    String p1Base64 = Base64.encodeToString(bitStrSig.getBytes(),Base64.NO_WRAP);
                    listener.onSuccess("签名成功！",p1Base64);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The IOException comes from the DERBitString constructor encoding the
                    // sequence. The listener receives a fixed message with empty data.
                    listener.onError("签名异常！","");
                }
            }

            @Override
            public void onError(String s) {
                Log.i(TAG, "onError: 签名失败！"+s);
                // The model's error text is only logged; the listener receives empty data.
                listener.onError("签名失败！","");
            }
        });
    }

    /// <summary> SignEx 同步签名，阻塞等待签名结果，失败时返回null
    /// </summary>
    public String SignEx(String strUserName, String strUserPin, String strOriginalData, String strExtendInfo)
    {
        // A one-count latch blocks the calling thread until either callback runs. Calling SignEx
        // on the main thread blocks that thread for the whole signing.
        CountDownLatch latch = new CountDownLatch(1);
        // A dedicated thread is used so that it can own a Looper independent of the caller's
        // thread.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        // A one-element array gives the callback a writable slot, because the anonymous class can
        // only capture effectively final locals. The slot stays null unless onSuccess finishes
        // encoding.
        String[] strSignData = new String[1];

        byte[] extenddata =   Base64.decode(strExtendInfo, Base64.DEFAULT);
        byte[] pbHash = model.SM3DataWithPublicKey(extenddata, strOriginalData.getBytes());
        ex.execute(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare here and Looper.loop at the end keep this worker thread
                // processing messages after model.sign returns. Each callback calls quit, which
                // lets loop return and ends the task.
                Looper.prepare();
                model.sign(algLength,strUserName, strUserPin, pbHash, new BaseListener() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            Log.i(TAG, "onSuccess: 签名成功！签名值："+ s);
                            byte[] sigData = Base64.decode(s, Base64.DEFAULT);
                            //组装成为P1格式数据
                            int exptLen = 32;     //第一步要截取的数据值。
                            byte[] arrR = new byte[exptLen];
                            byte[] arrS = new byte[exptLen];
                            for (int i = 0; i < exptLen; i++) {
                                arrR[i] = sigData[i];
                                arrS[i] = sigData[i + exptLen];
                            }
                            //获得BigInteger R 与S值
                            BigInteger bigR = new BigInteger(1, arrR);
                            BigInteger bigS = new BigInteger(1, arrS);

                            ASN1Integer X9ObjectR = new ASN1Integer(bigR); //处理最终结果截取的R
                            ASN1Integer X9ObjectS = new ASN1Integer(bigS); //处理最终结果截取的S
                            ASN1EncodableVector vector = new ASN1EncodableVector();
                            vector.add(X9ObjectR);
                            vector.add(X9ObjectS);

                            //获得结果合成
                            DERSequence derSequenceSig = new DERSequence(vector);     //ASN.1 结合
                            bitStrSig = new DERBitString(derSequenceSig);

                            String p1Base64 = Base64.encodeToString(bitStrSig.getBytes(), Base64.NO_WRAP);


                            // The result is stored before countDown. The latch guarantees the
                            // waiting thread sees this write once await returns.
                            strSignData[0] = p1Base64;

                            latch.countDown();
                            Looper.myLooper().quit();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String s) {
                        Log.i(TAG, "onError: 签名失败！"+s);
                        // This path only releases the latch, so SignEx returns null.
                        latch.countDown();
                        Looper.myLooper().quit();
                    }
                });
                Looper.loop();
            }
        });
        // shutdown refuses new tasks but lets the submitted one finish, so the worker thread ends
        // once its loop quits.
        ex.shutdown();
        try {
            // If the wait is interrupted, the method returns whatever the slot holds at that
            // moment, normally null.
            latch.await(); //等待签名回调完成
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return strSignData[0];
    }




    /// <summary>  sign 签名
    /// </summary> <param name="strUserName">用户名</param>
    /// <param name="strUserPin">密码</param>
    /// <param name="strOriginalData">签名原文（明文）</param>
    /// <param name="strExtendInfo">附加的扩展值</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
    public void SignP7(String UserName, String UserPin, String strOriginalData, String strExtendInfo,Listener listener)
    {
        // Hashing and raw signing work exactly as in Sign. The two methods differ only after the
        // P1 sequence is built.
        byte[] extenddata =   Base64.decode(strExtendInfo, Base64.DEFAULT);
        byte[] pbHash = model.SM3DataWithPublicKey(extenddata, strOriginalData.getBytes());
        model.sign(algLength,UserName, UserPin, pbHash, new BaseListener() {
            @Override
            public void onSuccess(String s) {
                try {
                    Log.i(TAG, "onSuccess: 签名成功,开始封装国密P1格式.........");
                    byte[] sigData = Base64.decode(s, Base64.DEFAULT);
                    //组装成为P1格式数据
                    int exptLen = 32;     //第一步要截取的数据值。
                    byte[] arrR = new byte[exptLen];
                    byte[] arrS = new byte[exptLen];
                    for (int i = 0; i < exptLen; i++) {
                        arrR[i] = sigData[i];
                        arrS[i] = sigData[i + exptLen];
                    }
                    //获得BigInteger R 与S值
                    BigInteger bigR = new BigInteger(1, arrR);
                    BigInteger bigS = new BigInteger(1, arrS);

                    ASN1Integer X9ObjectR = new ASN1Integer(bigR); //处理最终结果截取的R
                    ASN1Integer X9ObjectS = new ASN1Integer(bigS); //处理最终结果截取的S
                    ASN1EncodableVector vector = new ASN1EncodableVector();
                    vector.add(X9ObjectR);
                    vector.add(X9ObjectS);

                    //获得结果合成
                    DERSequence derSequenceSig = new DERSequence(vector);     //ASN.1 结合
                    // This local bitStrSig shadows the field, so SignP7 leaves the field
                    // unchanged.
                    DERBitString bitStrSig = new DERBitString(derSequenceSig);
                    Log.i(TAG, "onSuccess: P1签名组装成功，开始组装P7签名......");
                    // The signing certificate is fetched only after signing succeeds. Its Base64
                    // data is decoded and passed to getInstanceAttach together with the original
                    // text bytes and the DER signature bytes.
                    GetCert(UserName, Parameter.CertType_signCert, new Listener() {
                        @Override
                        public void onSuccess(String msg, String data) {
                            Log.i(TAG, "onSuccess: P7组装，获取证书成功");
                            byte[] cert = Base64.decode(data, Base64.DEFAULT);
                            HNCAP7SignStructure p7 =  HNCAP7SignStructure.getInstanceAttach(strOriginalData.getBytes(),bitStrSig.getBytes(),cert);
                            // Base64.DEFAULT inserts line breaks every 76 characters, unlike the
                            // NO_WRAP single line used for P1 output.
                            String p7Base64 = Base64.encodeToString(p7.getEncoded(),Base64.DEFAULT);
                            if (p7Base64 != null)
                            {
                                Log.i(TAG, "onSuccess: P7组装成功！");
                                listener.onSuccess("P7组装成功！",p7Base64);
                            }
                            else
                            {
                                Log.i(TAG, "onSuccess: P7组装失败！");
                                listener.onError("P7组装失败！","");
                            }

                        }

                        @Override
                        public void onError(String msg, String data) {
                            // The error data from GetCert is not passed on.
                            listener.onError("组装P7失败！获取证书base64失败！","");
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    // Unlike Sign, this path returns the exception text as data.
                    listener.onError("签名异常！",e.toString());
                }
            }

            @Override
            public void onError(String s) {
                Log.i(TAG, "onError: 签名失败！"+s);
                listener.onError("签名失败！","");
            }
        });
    }

    /// <summary> SignNoHash 签名摘要值
    /// </summary> <param name="UserName">用户名</param>
    /// <param name="UserPin">密码</param>
    /// <param name="Cipher">摘要值</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
    public void SignNoHash(String UserName, String UserPin, byte[] Cipher, String UID,Listener listener)
    {
        // Cipher goes to the model as the value to sign, without the SM3DataWithPublicKey step
        // used by Sign. The result is encoded exactly as in Sign and also overwrites bitStrSig.
        model.sign(algLength,UserName, UserPin, Cipher, new BaseListener() {
            @Override
            public void onSuccess(String s) {
                try {
                    Log.i(TAG, "onSuccess: 签名成功！签名值："+ s);
                    byte[] sigData = Base64.decode(s, Base64.DEFAULT);
                    //组装成为P1格式数据
                    int exptLen = 32;     //第一步要截取的数据值。
                    byte[] arrR = new byte[exptLen];
                    byte[] arrS = new byte[exptLen];
                    for (int i = 0; i < exptLen; i++) {
                        arrR[i] = sigData[i];
                        arrS[i] = sigData[i + exptLen];
                    }
                    //获得BigInteger R 与S值
                    BigInteger bigR = new BigInteger(1, arrR);
                    BigInteger bigS = new BigInteger(1, arrS);

                    ASN1Integer X9ObjectR = new ASN1Integer(bigR); //处理最终结果截取的R
                    ASN1Integer X9ObjectS = new ASN1Integer(bigS); //处理最终结果截取的S
                    ASN1EncodableVector vector = new ASN1EncodableVector();
                    vector.add(X9ObjectR);
                    vector.add(X9ObjectS);

                    //获得结果合成
                    DERSequence derSequenceSig = new DERSequence(vector);     //ASN.1 结合
                    bitStrSig = new DERBitString(derSequenceSig);
                    String p1Base64 = Base64.encodeToString(bitStrSig.getBytes(),Base64.NO_WRAP);
                    listener.onSuccess("签名成功！",p1Base64);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onError("签名异常！","");
                }
            }

            @Override
            public void onError(String s) {
                Log.i(TAG, "onError: 签名失败！"+s);
                listener.onError("签名失败！","");
            }
        });
    }

    /// <summary> GetCertInfo 获取证书信息
    /// </summary> <param name="strUserName">用户名</param>
    /// <param name="certInfoType">需要获取信息的类型</param>
    /// <param name="certInfo">certInfo 证书获取到的所有信息</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
    public void GetCertInfo(String UserName, Parameter certInfoType,CertInfo certInfo, Listener listener)
    {
        // One request fetches the whole certificate record, and certInfoType only selects which
        // field is reported. Every single-field query therefore costs a full request.
        mPostModel.getCertInfo(UserName,algLength,"SM2",new ICertListReturnListener() {
            @Override
            public void onSuccess(CertBaseDataBean certBaseDataBean) {
                Log.i(TAG, "onSuccess: 获取证书信息成功");
                switch (certInfoType)
                {
                    case CertInfoType_country:
                    {
                        listener.onSuccess("获取证书国家成功！",certBaseDataBean.cert.country);
                        break;
                    }
                    case CertInfoType_from:
                    {
                        listener.onSuccess("获取证书开始时间成功！",certBaseDataBean.cert.from);
                        break;
                    }
                    case CertInfoType_hashAlg:
                    {
                        listener.onSuccess("获取证书算法成功！",certBaseDataBean.cert.hashAlg);
                        break;
                    }
                    case CertInfoType_issuer:
                    {
                        listener.onSuccess("获取证书颁发者成功！",certBaseDataBean.cert.issuer);
                        break;
                    }
                    case CertInfoType_pubKey:
                    {
                        listener.onSuccess("获取证书公钥成功！",certBaseDataBean.cert.pubKey);
                        break;
                    }
                    case CertInfoType_seriealNum:
                    {

                        // The serial number arrives as a decimal string and is converted to hex,
                        // for example "255" becomes "ff". The all case below stores it
                        // unconverted.
                        listener.onSuccess("获取证书序列号成功！",StingToHexString(certBaseDataBean.cert.seriealNum));
                        break;
                    }
                    case CertInfoType_signAlg:
                    {
                        listener.onSuccess("获取证书签名算法成功！",certBaseDataBean.cert.signAlg);
                        break;
                    }
                    case CertInfoType_to:
                    {
                        listener.onSuccess("获取证书到期时间成功！",certBaseDataBean.cert.to);
                        break;
                    }
                    case CertInfoType_version:
                    {
                        listener.onSuccess("获取证书版本成功！",certBaseDataBean.cert.version);
                        break;
                    }
                    case CertInfoType_user:
                    {
                        listener.onSuccess("获取证书使用人成功！",certBaseDataBean.cert.user);
                        break;
                    }
                    case CertInfoType_all:
                    {
                        // For CertInfoType_all the values go into the caller's certInfo through
                        // chained setters, and the listener data is empty. The caller reads
                        // certInfo after onSuccess.
                        certInfo.setCountry(certBaseDataBean.cert.country)
                                .setFrom(certBaseDataBean.cert.from)
                                .setHashAlg(certBaseDataBean.cert.hashAlg)
                                .setIssuer(certBaseDataBean.cert.issuer)
                                .setPubKey(certBaseDataBean.cert.pubKey)
                                .setSeriealNum(certBaseDataBean.cert.seriealNum)
                                .setSignAlg(certBaseDataBean.cert.signAlg)
                                .setTo(certBaseDataBean.cert.to)
                                .setUser(certBaseDataBean.cert.user)
                                .setVersion(certBaseDataBean.cert.version);
                        listener.onSuccess("获取证书所有信息成功！","");
                        break;
                    }
                    default:
                    {
                        // Any other Parameter value, such as a CertType constant, ends up here.
                        listener.onError("没有对应的证书信息类型。","");
                    }
                }
            }

            @Override
            public void onError(String s) {
                Log.i(TAG, "onSuccess: "+s);
                listener.onError("获取证书信息失败！",s);
            }
        });
    }


    /// <summary> StingToHexString 十进制数字字符串转十六进制
    /// </summary> <param name="str">字符串</param>
    /// 返回：十六进制字符串。
    private String StingToHexString(String str)
    {
        // Parses the string as base 10; non-digit input throws NumberFormatException and null
        // throws NullPointerException. toString(16) gives lowercase digits with no prefix or
        // leading zeros, so "4096" becomes "1000".
        BigInteger intData=new BigInteger(str);

        return intData.toString(16);
    }


    /// <summary> GetCert 提取证书数据
    /// </summary> <param name="strUserName">用户名</param>
    /// <param name="CertType">需要获取信息的类型</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
    public void GetCert(String UserName, Parameter CertType,  Listener listener)
    {
        // Fetches the certificate record for UserName and returns one Base64 string from it,
        // chosen by CertType. GetCertExtension, GetCertDN, SignP7 and both SM2 methods build on
        // this call.
        mPostModel.getCert(UserName, algLength, "SM2", new ICertInfoReturnListener() {
            @Override
            public void onSuccess(CertInfoDataBean data) {
                switch (CertType)
                {
                    case CertType_signCert:
                    {
                        listener.onSuccess("获取签名证书成功！",data.info.signCert);
                        break;
                    }
                    case CertType_encCert:
                    {
                        listener.onSuccess("获取加密证书成功！",data.info.encCert);
                        break;
                    }
                    case CertType_encPrivate:
                    {
                        listener.onSuccess("获取加密私钥成功！",data.info.encPrivate);
                        break;
                    }
                    default:
                    {
                        // An unmatched type reports an error even though the request itself
                        // succeeded.
                        listener.onError("错误的证书类型","");
                    }
                }
            }

            @Override
            public void onError(String s) {
                listener.onError("获取证书失败",s);
            }
        });
    }

    /// <summary> GetPublicKey 获取公钥
    /// </summary> <param name="strUserName">用户名</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
     public void GetPublicKey( String UserName, Listener listener)
    {
        // The model's string result is passed on unchanged as data.
        model.getPublicKey(algLength, UserName, new BaseListener() {
            @Override
            public void onSuccess(String s) {
                listener.onSuccess("获取公钥成功！",s);
            }

            @Override
            public void onError(String s) {
                listener.onError("获取公钥失败！",s);
            }
        });
    }


    /// <summary>  UserNameIsExist 判断用户是否存在
    /// </summary> <param name="strUserName">用户名</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
     public void UserNameIsExist(String UserName,Listener listener)
    {
        // Reuses the registration check with the meaning inverted. canRegisterUser succeeding
        // means the name is free, so that is reported through onError, and only code 0X08000000
        // becomes onSuccess.
        mPostModel.canRegisterUser(UserName, new ILoginReturnListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "用户不存在。");
                listener.onError("用户不存在","");
            }

            @Override
            public void onError(String s) {
                if (s.equals("0X08000000")) {
                    Log.d(TAG, "用户已存在。");
                    listener.onSuccess("用户已存在。","");
                } else {
                    Log.d(TAG, "onError: " + "该用户不存在，或因其他原因判断失败");
                    listener.onError("该用户不存在，或因其他原因判断失败。",s);
                }
            }
        });
    }

    /// <summary>  ChangePin 修改密码
    /// </summary> <param name="strUserName">用户名</param>
    /// <param name="strUserPin">老密码</param>
    /// <param name="strNewPin">新密码</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
     public void ChangePin(String strUserName, String strUserPin, String strNewPin, Listener listener)
    {
        // Both PINs go straight to the model, and its result string becomes the data in either
        // outcome.
        model.changePin(algLength,strUserName, strUserPin, strNewPin, new BaseListener() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "onSuccess: " + "修改密码成功！");
                listener.onSuccess("修改密码成功！",s);
            }

            @Override
            public void onError(String s) {
                Log.d(TAG, "onSuccess: " + "修改密码失败！");
                listener.onError("修改密码失败！",s);
            }
        });
    }


    /// <summary> CheckPin 校验密码
    /// </summary> <param name="strUserName">用户名</param>
    /// <param name="strUserPin">用户密码</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
     public void CheckPin(String strUserName, String strUserPin, Listener listener)
    {
        // Success or failure comes only from the model's callback; the model's string is forwarded
        // as data.
        model.checkPin(algLength, strUserName, strUserPin, new BaseListener() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "onSuccess: " + "密码校验成功！");
                listener.onSuccess("密码校验成功！",s);
            }

            @Override
            public void onError(String s) {
                Log.d(TAG, "onSuccess: " + "密码校验失败！");
                listener.onError("密码校验失败！",s);
            }
        });
    }


    /// <summary>  GetUserList 获取用户列表
     public List<String> GetUserList(Context mContext)
    {
        // Uses the Context passed in, which may differ from the one given to Init. The list comes
        // back synchronously from the model.
        return model.getUserList(mContext);
    }

    /**
     * Written by GetCertDN just before it reports success, and read by CertOverdue. It stays null
     * until a GetCertDN call succeeds.
     */
    private Date CertEndData;
    private String ExtensionOID; //证书扩展字段
    /// <summary>
    /// 设置证书扩展字段ID
    /// </summary>
    /// <param name="ExtensionOID">证书扩展字段ID</param>
    public void setExtensionOID(String ExtensionOID)
    {
        // Takes effect for later GetCertExtension calls. A null or empty value makes them fail
        // immediately.
        this.ExtensionOID = ExtensionOID;
    }
    /// <summary>
    /// 获取证书扩展值
    /// </summary>
    /// <param name="username">使用人</param>
    public void GetCertExtension(String username, Listener listener)
    {
        // StringUtils.isEmpty treats null and "" alike, so either value stops the call before any
        // certificate is fetched.
        if (StringUtils.isEmpty(ExtensionOID))
        {
            Log.d(TAG, "GetCertExtension: 获取扩展项失败，扩展项OID为空！");
            listener.onError("获取扩展项失败，扩展项OID为空！", "");
        }
        else
        {
            GetCert(username, Parameter.CertType_signCert, new Listener() {
                @Override
                public void onSuccess(String msg, String data) {
                    Log.d(TAG, "onSuccess: 获取证书成功");
                    try {
                        if (StringUtils.isEmpty(data))
                        {
                            Log.d(TAG, "onSuccess: 未找到证书信息");
                            listener.onError("未找到证书信息！", "");

                        }
                        else
                        {
                            // The certificate is decoded from Base64 and read through a buffered
                            // stream. available() returning zero means the decoded bytes were
                            // empty.
                            byte[] signCertDate = Base64.decode(data, Base64.NO_WRAP);
                            ByteArrayInputStream bais = new ByteArrayInputStream(signCertDate);
                            BufferedInputStream bis = new BufferedInputStream(bais);
                            if (bis.available() > 0)
                            {
                                CertificateFactory cf = new CertificateFactory();
                                // engineGenerateCertificates reads every certificate in the
                                // stream, so the data may hold one certificate or several. The
                                // cast relies on each element being an X509Certificate.
                                List<X509Certificate> certs = (List<X509Certificate>) cf.engineGenerateCertificates(bis);
                                X509Certificate cert = null;
                                int certLength = certs.size();
                                // With several certificates the last one is used; for example,
                                // three entries give index 2.
                                if (certLength > 1) {
                                    cert = certs.get(certLength - 1);
                                } else if (certLength == 1) {
                                    cert = certs.get(0); //默认使用第一个
                                } else
                                {
                                    Log.d(TAG, "onSuccess: 未找到证书信息");
                                    listener.onError("未找到证书信息！", "");
                                    return;
                                }
                                // getExtensionValue returns null when the extension is absent. In
                                // that case the result is an empty string, still reported as
                                // success; otherwise the value is unwrapped from its outer OCTET
                                // STRING below.
                                byte[] ext = cert.getExtensionValue(ExtensionOID);
                                String certExtension = "";
                                if (ext != null && ext.length > 0) {
                                    ASN1OctetString oct = ASN1OctetString.getInstance(ext);
                                    byte[] derOct = oct.getOctets();
                                    // The first two inner bytes are skipped and the rest become
                                    // the text. For 0c 0c the rest is decoded as UTF-8, while the
                                    // other branches use the platform default charset. Example: 14
                                    // bytes starting 0c 0c leave 12 bytes of text.
                                    if (derOct[0] == 0x0c && derOct[1] == 0x0c) {
                                        byte[] extData = new byte[derOct.length - 2];
                                        System.arraycopy(derOct, 2, extData, 0, derOct.length - 2);
                                        certExtension = new String(extData, "UTF-8");
                                    }
                                    else if(derOct[0] == 0x13 && derOct[1] == 0x09)
                                    {
                                        byte[] extData = new byte[derOct.length - 2];
                                        System.arraycopy(derOct, 2, extData, 0, derOct.length - 2);
                                        certExtension = new String(extData);
                                    }
                                    else {
                                        byte[] extData = new byte[derOct.length - 2];
                                        System.arraycopy(derOct, 2, extData, 0, derOct.length - 2);
                                        certExtension = new String(extData);
                                    }
                                }
                                listener.onSuccess("获取扩展项成功！", certExtension);
                            }
                            else
                            {
                                Log.d(TAG, "onSuccess: 未找到证书信息");
                                listener.onError("未找到证书信息！", "");
                            }
                        }
                    } catch (IOException | CertificateException e) {
                        // IOException covers the UTF-8 conversion and the ASN.1 parsing, and
                        // CertificateException covers certificate parsing. Both reach the listener
                        // with the exception text.
                        Log.d(TAG, "onSuccess: 获取扩展项异常：" + e);
                        listener.onError("获取扩展项异常", "错误原因：" + e);
                    }
                }

                @Override
                public void onError(String msg, String data) {
                    Log.d(TAG, "onError: 获取证书失败！");
                    // GetCert's error message and data are not passed on.
                    listener.onError("获取证书失败！", "");
                }
            });
        }
    }

    /// <summary>
    /// 获取证书DN
    /// </summary>
    /// <param name="username">使用人</param>
    /// <param name="listener">DN</param>
    public void GetCertDN(String username, Listener listener)
    {
        // Parses the signing certificate the same way as GetCertExtension, taking the last of
        // several. It reports the getSubjectDN() string.
        GetCert(username, Parameter.CertType_signCert, new Listener() {
            @Override
            public void onSuccess(String msg, String data) {
                try {
                    if (StringUtils.isEmpty(data))
                    {
                        Log.d(TAG, "onSuccess: 未找到证书信息");
                        listener.onError("未找到证书信息。", "");
                    }
                    else
                    {
                        byte[] signCertDate = Base64.decode(data, Base64.NO_WRAP);
                        ByteArrayInputStream bais = new ByteArrayInputStream(signCertDate);
                        BufferedInputStream bis = new BufferedInputStream(bais);
                        if (bis.available() > 0)
                        {
                            String certDN = "";
                            Date certDate = null;

                            CertificateFactory cf = new CertificateFactory();
                            List<X509Certificate> certs = (List<X509Certificate>) cf.engineGenerateCertificates(bis);
                            X509Certificate cert = null;
                            int certLength = certs.size();
                            if (certLength > 1) {
                                cert = certs.get(certLength - 1);
                            } else if (certLength == 1) {
                                cert = certs.get(0); //默认使用第一个
                            } else
                            {
                                Log.d(TAG, "onSuccess: 未找到证书信息");
                                listener.onError("未找到证书信息", "");
                                return;
                            }
                            certDN = cert.getSubjectDN().toString();
                            certDate = cert.getNotAfter();
                            // The expiry date is saved before onSuccess, so a listener running
                            // inside that callback, such as CertOverdue's, can read it.
                            CertEndData = certDate;
                            listener.onSuccess("获取证书DN成功", certDN);
                        }
                        else
                        {
                            Log.d(TAG, "onSuccess: 未找到证书信息");
                            listener.onError("未找到证书信息", "");
                        }
                    }
                } catch (Exception e) {
                    // Every exception, including runtime ones, is caught here, unlike the narrower
                    // catch in GetCertExtension.
                    Log.d(TAG, "读取证书数据异常:" + e.getMessage());
                    listener.onError("读取证书数据异常", "");
                }
            }

            @Override
            public void onError(String msg, String data) {
                Log.d(TAG, "onError: 获取证书DN项失败");
                listener.onError("获取证书DN项失败", "");
            }
        });
    }
    /// <summary>
    /// 证书过期判断
    /// </summary>
    /// <param name="username">使用人</param>
    /// <param name="NowDate">日期，一般为系统登录时间</param>
    /// <param name="listener">证书已过期回调onSuccess，未过期回调onError</param>
    public void CertOverdue(String username, Date NowDate, Listener listener)
    {
        // Depends on GetCertDN having just stored CertEndData; the DN string itself is ignored.
        GetCertDN(username, new Listener() {
            @Override
            public void onSuccess(String msg, String data) {
                // Expired is reported through onSuccess, not expired through onError. Equal times
                // count as not expired: with notAfter at 1000 ms, a NowDate of 1000 ms gives
                // onError and 1001 ms gives onSuccess.
                if (CertEndData.getTime() >= NowDate.getTime())
                {
                    listener.onError("证书未过期","");
                }
                else
                {
                    listener.onSuccess("证书已过期", "");
                }
            }

            @Override
            public void onError(String msg, String data) {
                listener.onError("获取证书过期时间失败", "");
            }
        });
    }


    /// <summary> SM2Encryption 非对称加密
    /// </summary> <param name="username">用户名</param>
    /// <param name="Encodedata">加密原文</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
    public void SM2Encryption(String username, String Encodedata, Listener listener)
        {
            // The encryption certificate is fetched first. SM2Encryption then receives its Base64
            // data, the plaintext as default-charset bytes, the model and the caller's listener,
            // which gets the final result.
            Encryption encryption = new Encryption();
            GetCert(username, Parameter.CertType_encCert, new Listener() {
                @Override
                public void onSuccess(String msg, String data) {
                    Log.d(TAG, "onSuccess: 获取加密证书成功");
                    encryption.SM2Encryption(data, Encodedata.getBytes(), model, listener);
                }

                @Override
                public void onError(String msg, String data) {
                    Log.d(TAG, "onError: 获取加密证书失败");
                    listener.onError("获取加密证书失败", "");
                }
            });
        }



    /// <summary> SM2Decryption 非对称解密
    /// </summary> <param name="username">用户名</param>
    /// <param name="pin">用户名密码</param>
    /// <param name="strEncodeData">加密值</param>
    /// <param name="listener">错误信息 返回："成功"："数据"</param>
    public void SM2Decryption(String username, String pin, String strEncodeData, Listener listener)
        {
            // Three asynchronous stages run in order: fetch the encrypted private-key envelope,
            // unwrap it with the PIN through ParsingPrivateKey, then run SM2Decrypt with the
            // unwrapped key. A failure at any stage stops the chain and forwards its data.
            GetCert(username, Parameter.CertType_encPrivate, new Listener() {
                @Override
                public void onSuccess(String msg, String EncPrivate) {
                    Log.d(TAG, "onSuccess: 获取私钥数字信封成功");
                    // This Encryption instance is created inside the callback and used for both
                    // later stages.
                    Encryption encryption = new Encryption();
                    encryption.ParsingPrivateKey(username, pin, model, EncPrivate, new Listener() {
                        @Override
                        public void onSuccess(String msg, String privateKey) {
                            Log.d(TAG, "onSuccess: 解析加密私钥成功");
                            encryption.SM2Decrypt(model, privateKey, strEncodeData, listener);
                        }

                        @Override
                        public void onError(String msg, String data) {
                            Log.d(TAG, "onError: 解析解密私钥失败");
                            listener.onError("解析解密私钥失败", data);
                        }
                    });
                }

                @Override
                public void onError(String msg, String data) {
                    Log.d(TAG, "onError: 获取私钥数字信封失败");
                    listener.onError("获取私钥失败", data);
                }
            });
        }

    /// <summary> Save 存值
    /// </summary> <param name="key">键值</param>
    /// <param name="value">数据</param>
    /// <param name="mContext">上下文</param>
    public void Save(String key, String value, Context mContext)
        {
            // TextUtils.isEmpty covers null and "". An empty value is not stored and does not
            // clear an older value under the key; Remove does that.
            if (TextUtils.isEmpty(value)) {
                Log.d(TAG, "写入数据为空！");
                return;
            }
            // Save, Read and Remove all use the same private preferences file "HNCAData". commit
            // writes synchronously on the calling thread.
            SharedPreferences.Editor editor = mContext.getSharedPreferences("HNCAData", Context.MODE_PRIVATE).edit();
            editor.putString(key,value);
            editor.commit();
        }

    /// <summary> Read 取值
    /// </summary> <param name="key">键值</param>
    /// <param name="mContext">上下文</param>
    /// <returns>返回value</returns>
    public String Read(String key, Context mContext)
        {
            SharedPreferences preferences = mContext.getSharedPreferences("HNCAData", Context.MODE_PRIVATE);
            // A missing key yields "", the same value Save refuses to store. An empty result
            // therefore means the key was never stored or was removed.
            return preferences.getString(key,"");
        }

    /// <summary> Remove 删除key
    /// </summary> <param name="key">键值</param>
    /// <param name="mContext">上下文</param>
    public void Remove(String key, Context mContext)
        {
            // Removing a key that is not present leaves the file unchanged.
            SharedPreferences.Editor editor = mContext.getSharedPreferences("HNCAData", Context.MODE_PRIVATE).edit();
            editor.remove(key);
            editor.commit();
        }



    /**
     * Runs an encData then decData round trip on a fixed three-character source with algorithm
     * argument 0. The callbacks take no action with the results.
     */
    public void test(String username, String pin)
    {
        try {
            String source = "132";

            model.encData(0,username, source.getBytes(), new BaseListener() {
                @Override
                public void onSuccess(String encB64Data) {
                    try
                    {
                        byte[] encData = Base64.decode(encB64Data, Base64.NO_WRAP);

                        model.decData(0,username, pin, encData, new BaseListener() {
                            @Override
                            public void onSuccess(String s) {

                            }

                            @Override
                            public void onError(String s) {

                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    System.out.println();
                }

                @Override
                public void onError(String s) {

                }
            });


        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    /// <summary> ResetPin 重置密碼
    /// </summary> <param name="UserName">用户名</param>
    public void ResetPin(String UserName,Listener listener)
    {
        // Calls the same model reSetPin as FindPin, but with this fixed code string instead of a
        // caller-supplied one.
        String code = "111111";
        try {
            model.reSetPin(algLength,UserName, code, new BaseListener() {
                @Override
                public void onSuccess(String s) {
                    Log.i(TAG, "onSuccess: 重置PIN码成功");
                    listener.onSuccess("重置PIN码成功",s);
                }

                @Override
                public void onError(String s) {
                    Log.i(TAG, "onError: 重置PIN码失败");
                    listener.onError("重置PIN码失败",s);
                }
            });
        }catch (Exception e)
        {
            // An exception thrown synchronously by reSetPin is only printed, and the listener is
            // not called in that case.
            e.printStackTrace();
        }

    }

    /// <summary> FindPin 找回密码
    /// </summary> <param name="UserName">用户名</param>
    /// <param name="codeKey">注册码</param>
    public void FindPin(String UserName,String codeKey,Listener listener)
    {

        try {
            // codeKey is passed as the reset code. Apart from that, this differs from ResetPin
            // only in the message wording.
            model.reSetPin(algLength,UserName, codeKey, new BaseListener() {
                @Override
                public void onSuccess(String s) {
                    Log.i(TAG, "onSuccess: 找回PIN码成功");
                    listener.onSuccess("找回PIN码成功",s);
                }

                @Override
                public void onError(String s) {
                    Log.i(TAG, "onError: 找回PIN码失败");
                    listener.onError("找回PIN码失败",s);
                }
            });
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Created in Init and public, so callers can reach the service client directly.
     */
    public PostModel mPostModel;

    /**
     * Handles the signing, PIN, key and encryption calls; it is null until Init runs.
     */
    public BusinessModel model;


}
