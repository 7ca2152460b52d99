/*
 * Exposes JavaScript-callable methods to a uni-app page: an app update check built with XUpdate,
 * certificate operations delegated to one lazily created HncaMobileCert, and Android file picking
 * and opening. Each certificate method first calls init, so the shared HncaMobileCert exists and
 * has been given the context and company code, then forwards its arguments. It wraps the
 * Listener's onSuccess or onError into a Result through setObj before invoking the JS callback.
 * SignP7 chains two calls, fetching the public key before signing, and updateApp writes the static
 * token shared by every instance.
 */
package com.jaldavan.update;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.hncamobilecert.BCCert;
import com.example.hncamobilecert.HncaMobileCert;
import com.example.hncamobilecert.Listener;
import com.example.hncamobilecert.param.CertInfo;
import com.example.hncamobilecert.param.Parameter;
import com.jaldavan.update.http.CustomUpdateParser;
import com.jaldavan.update.model.Result;
import com.xuexiang.xupdate.XUpdate;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

public class UpdateModule extends UniModule {
    /**
     * Static, so it is shared across all module instances; updateApp overwrites it on every call.
     */
    public static String token = "";
    /**
     * Stays null until some method calls init, then is reused by every later call.
     */
    private HncaMobileCert hncaMobileCert;

    /**
     * Passed to HncaMobileCert.Init as its second argument.
     */
    String CompanyID = "100035";//单位代码

    /**
     * Creates and initialises the certificate object once, with the uni-app instance's context;
     * every certificate method calls this before touching hncaMobileCert, and later calls do
     * nothing because the field is no longer null.
     */
    public void init() {
        // 检查控件状态
        if (hncaMobileCert == null) {
            hncaMobileCert = new HncaMobileCert();
            hncaMobileCert.Init(mWXSDKInstance.getContext(), CompanyID);
        }
    }


    /**
     * 更新app应用
     */
    @UniJSMethod(uiThread = true)
    public void updateApp(String server, String token) {
        // TAG is the statically imported ContentValues constant, so every log line in this class
        // carries that same tag.
        Log.e(TAG, "updateApp--" + server);

        // Qualified with the class name because the token parameter shadows the static field; a
        // bare assignment would only write the parameter to itself.
        UpdateModule.token = token;
        Context context = mWXSDKInstance.getContext();

        CustomUpdateParser customUpdateParser = new CustomUpdateParser(context, server);
        // The version endpoint is the server base plus "/pub/getappversion", so a server ending in
        // "/" yields a double slash; the custom parser also receives the server, and update()
        // starts the check with the configured prompt.
        XUpdate.newBuild(context)
                .updateUrl(server + "/pub/getappversion")
                .updateParser(customUpdateParser)  // 自定义解析器
                .supportBackgroundUpdate(false)    //不支持后台更新
                .promptThemeColor(Color.parseColor("#367CF5"))  //设置更新弹框主题颜色
                //设置更新提示界面顶部图片资源
                .promptTopResId(R.mipmap.ic_top_update)
                .update();
    }

    /**
     * 用户注册
     */
    @UniJSMethod(uiThread = false)
    public void onRegister(String params, final UniJSCallback callback) {

        Log.e(TAG, "register");

        // getString yields null when a key is absent, and that null is forwarded as is; params is
        // parsed again for each of the four fields.
        String phone = JSON.parseObject(params).getString("phone");
        String pwd = JSON.parseObject(params).getString("password");
        String email = JSON.parseObject(params).getString("email");
        String name = JSON.parseObject(params).getString("nick_name");
        init();
        // The phone number goes in as both the first and the fourth argument, with the nick name
        // between them; with a null callback the outcome is only logged.
        hncaMobileCert.Register(phone, pwd, name, phone, email, new Listener() {
            @Override
            public void onSuccess(String key, String value) {
                Log.i(TAG, "onSuccess: 注册成功！" + key);
                if (callback != null) {
                    callback.invoke(setObj("success", key, value));
                }
            }

            @Override
            public void onError(String key, String value) {
                Log.i(TAG, "success: 注册失败：" + key);
                if (callback != null) {
                    callback.invoke(setObj("error", key, value));
                }
            }
        });

    }

    /**
     * 创建p10请求文件
     */
    @UniJSMethod(uiThread = false)
    public void createP10(String params, final UniJSCallback callback) {
        String phone = JSON.parseObject(params).getString("phone");
        String pwd = JSON.parseObject(params).getString("password");

        init();
        // Phone then password, the same two values onRegister reads first.
        hncaMobileCert.CreateP10(phone, pwd, new Listener() {
            @Override
            public void onSuccess(String key, String value) {
                Log.i(TAG, "onSuccess: " + key);
                if (callback != null) {
                    callback.invoke(setObj("success", key, value));
                }
            }

            @Override
            public void onError(String key, String value) {
                Log.i(TAG, "onError: " + key);
                if (callback != null) {
                    callback.invoke(setObj("error", key, value));
                }
            }
        });

    }

    /**
     * 设置证书
     * userName   // 用户的ID,如手机号
     * signCert   // 签名证书信息 Base64编码的字符串
     * encCert    // 加密证书信息 Base64编码的字符串
     * encPrivate // 加密私钥信息 Base64编码的字符串
     */
    @UniJSMethod(uiThread = false)
    public void InstallCert(String param, String userName, final UniJSCallback callback) {
        init();

        JSONObject params = JSON.parseObject(param);
        // Keys are case-sensitive: "P7b" supplies the signature certificate, "DoubleP7b" the
        // encryption certificate, and the private key string is used without any P7b extraction.
        String p7b = params.getString("P7b");
        String doubleP7b = params.getString("DoubleP7b");
        String doubleEncryptedPrivateKey = params.getString("DoubleEncryptedPrivateKey");

        BCCert bcCert = new BCCert();
        //Base64转base64 去掉空字符
        String signCert = bcCert.getCertFromP7b(p7b);
        String encCert = bcCert.getCertFromP7b(doubleP7b);

        // All three JSON values must be present, because replace on a null throws before
        // InstallCert runs.
        // "\r\n" is removed before "\n"; in the other order a "\r" would remain from each Windows
        // line ending. A lone "\r" is kept.
        signCert = signCert.replace("\r\n", "").replace("\n", "");
        encCert = encCert.replace("\r\n", "").replace("\n", "");
        doubleEncryptedPrivateKey = doubleEncryptedPrivateKey.replace("\r\n", "").replace("\n", "");

        // userName comes from the separate argument, not from the JSON object.
        hncaMobileCert.InstallCert(userName, signCert, encCert, doubleEncryptedPrivateKey, new Listener() {
            @Override
            public void onSuccess(String key, String value) {
                Log.i(TAG, "onSuccess: " + "安装成功！");

                if (callback != null) {
                    callback.invoke(setObj("success", key, value));
                }
            }

            @Override
            public void onError(String key, String value) {
                Log.i(TAG, "onError: " + "安装失败！");

                if (callback != null) {
                    callback.invoke(setObj("error", key, value));
                }
            }
        });
    }

    /**
     * P7签名，先获取签名证书公钥
     */
    @UniJSMethod(uiThread = false)
    public void SignP7(final String username, final String pass, String sou, final UniJSCallback callback) {
        init();

        // The signing public key is looked up first; the value from its onSuccess becomes the
        // fourth argument of SignP7, so signing never starts if the lookup fails.
        hncaMobileCert.GetPublicKey(username, new Listener() {
            @Override
            public void onSuccess(String key, String value) {
                //原文
                hncaMobileCert.SignP7(username, pass, sou, value, new Listener() {
                    @Override
                    public void onSuccess(String key, String value) {
                        if (callback != null) {
                            callback.invoke(setObj("success", key, value));
                        }
                    }

                    @Override
                    public void onError(String key, String value) {
                        if (callback != null) {
                            callback.invoke(setObj("error", key, value));
                        }
                    }
                });
            }

            @Override
            public void onError(String key, String value) {
                Log.d(TAG, "onError: 获取签名证书公钥失败！");

                if (callback != null) {
                    // A failed key lookup is reported in the same "error" shape as a failed
                    // signature, so the code field alone does not tell the two steps apart.
                    callback.invoke(setObj("error", key, value));
                }
            }
        });

    }

    /**
     * SM2加密
     *
     * @param source  原文
     * @param pubKey  证书公钥
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void encryption(String source, String pubKey, final UniJSCallback callback) {

        init();

        // Unlike SignP7, the public key comes from the caller instead of being fetched; the
        // listener's value is logged on both outcomes.
        hncaMobileCert.SM2Encryption(source, pubKey, new Listener() {
            @Override
            public void onSuccess(String key, String value) {
                Log.d(TAG, "onSuccess: 加密成功"+value);

                if (callback != null) {
                    callback.invoke(setObj("success",key,value));
                }
            }

            @Override
            public void onError(String key, String value) {
                Log.d(TAG, "onSuccess: 加密失败"+value);

                if (callback != null) {
                    callback.invoke(setObj("error",key,value));
                }
            }
        });

    }

    /**
     * 获取证书信息
     */
    @UniJSMethod(uiThread = false)
    public void getCertInfo(String username, final UniJSCallback callback) {
        init();

        // Passed in empty and read only inside onSuccess, where it is serialised to JSON.
        CertInfo certInfo = new CertInfo();
        // CertInfoType_all (value 15) asks for every field listed in the Parameter enum.
        hncaMobileCert.GetCertInfo(username, Parameter.CertInfoType_all, certInfo, new Listener() {
            @Override
            public void onSuccess(String key, String value) {
                String json = JSON.toJSONString(certInfo);
                Log.i(TAG, "onSuccess: " + "获取信息成功：" + json + "\n" + value);

                if (callback != null) {
                    // On success the callback receives the serialised certInfo in place of the
                    // listener value, which is only logged.
                    callback.invoke(setObj("success", key, json));
                }
            }

            @Override
            public void onError(String key, String value) {
                Log.i(TAG, "onError: " + "获取信息失败：" + key);
                if (callback != null) {
                    callback.invoke(setObj("error", key, value));
                }
            }
        });
    }

    /**
     * 改变pin码
     */
    @UniJSMethod(uiThread = false)
    public void changePin(String username, String oldPin, String newPin, final UniJSCallback callback) {
        init();

        // Old and new PIN are forwarded unchecked; empty or equal values are left to ChangePin to
        // handle.
        hncaMobileCert.ChangePin(username, oldPin, newPin, new Listener() {
            @Override
            public void onSuccess(String key, String value) {
                if (callback != null) {
                    callback.invoke(setObj("success", key, value));
                }
            }

            @Override
            public void onError(String key, String value) {
                if (callback != null) {
                    callback.invoke(setObj("error", key, value));
                }
            }
        });
    }

    /**
     * 重置pin码
     */
    @UniJSMethod(uiThread = false)
    public void ResetPin(String username, final UniJSCallback callback) {
        init();
        // Exceptions thrown synchronously by ResetPin are printed and swallowed, and in that case
        // the callback is never invoked.
        try {
            hncaMobileCert.ResetPin(username, new Listener() {
                @Override
                public void onSuccess(String key, String value) {
                    Log.d(TAG, "onSuccess: 重置PIN码成功" + value);
                    if (callback != null) {
                        callback.invoke(setObj("success", key, value));
                    }
                }

                @Override
                public void onError(String key, String value) {
                    Log.d(TAG, "onSuccess: 重置PIN码失败" + value);
                    if (callback != null) {
                        callback.invoke(setObj("error", key, value));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 校验pin码
     */
    @UniJSMethod(uiThread = false)
    public void CheckPin(String username, String pwd, final UniJSCallback callback) {
        init();

        // The outcome reaches the page only through the callback; nothing in this class records
        // whether the PIN matched.
        hncaMobileCert.CheckPin(username, pwd, new Listener() {
            @Override
            public void onSuccess(String key, String value) {
                if (callback != null) {
                    callback.invoke(setObj("success", key, value));
                }
            }

            @Override
            public void onError(String key, String value) {
                if (callback != null) {
                    callback.invoke(setObj("error", key, value));
                }
            }
        });
    }


    /**
     * 打开文件
     */
    @UniJSMethod(uiThread = true)
    public void open(String filePath) {
        Context context = mWXSDKInstance.getContext();
        // The path is not checked here; it is wrapped in a File and passed with the instance
        // context to ToolsUtils.openFile.
        ToolsUtils.openFile(context, new File(filePath));
    }


    /**
     * 打开文件夹，选择文件
     */
    @UniJSMethod(uiThread = true)
    public void openFileManager() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); //"android.intent.action.GET_CONTENT"
        intent.setType("*/*");//设置类型
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The cast requires the uni-app instance's context to be an Activity; any other context
        // throws ClassCastException.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        // 1002 is the request code the result carries back to onActivityResult.
        activity.startActivityForResult(intent, 1002);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results, including request 1002 from openFileManager, are only passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Builds the payload for every JS callback: code is "success" or "error", s holds the
     * listener's key and s1 its value, and fastjson's toJSON turns the Result into a JSON object
     * for the bridge.
     */
    private Object setObj(String type, String key, String value) {
        Result result = new Result();
        result.setCode(type);
        result.setS(key);
        result.setS1(value);
        return JSON.toJSON(result);
    }

}
