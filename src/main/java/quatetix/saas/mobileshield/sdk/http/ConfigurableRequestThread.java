/*
 * Runs one HTTP request on a background thread and reports the outcome to an Android Handler as a
 * Message. Callers set url, body, params and handler through the chained setters, then start the
 * thread; run reads the guomi_ssl boolean resource and sends through SSLUtil.curl when it is true,
 * or through HttpClientHelper GET or POST otherwise. Both paths end in the same JSON check: a
 * response whose errCode equals 0X01000000 is sent as what 100 carrying an object parsed into
 * responseClass, and every other outcome is sent as what 102 carrying an error code string.
 */
package quatetix.saas.mobileshield.sdk.http;

import com.google.gson.Gson;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.business.utils.ssl.SSLUtil;

/**
 * 可配置http/https请求
 * 根据R.bool.guomi_ssl
 * 若guomi_ssl=true国密ssl请求，否则http/https请求
 */
public class ConfigurableRequestThread extends Thread{
    /**
     * Compared case-insensitively with "get" and "post"; any other value makes executeRequest
     * return null, which handleResult reports as 0X00500000.
     */
    private final String method;
    private final HttpClientHelper client; //http请求client
    private String url = ""; // 请求地址
    private String body;//post请求body内容
    private final Class responseClass;// 返回解析的类
    private Handler handler = null;//回调
    private Map<String,String> params = new HashMap<>();//请求的参数
    private String rootCertName;//国密SDK根证书名称
    private Context context;
    public ConfigurableRequestThread(Context context, String method, Class responseClass) {
        // Fixed root certificate name handed to SSLUtil.getInstance on the guomi path; no setter
        // changes it.
        this.rootCertName = "sm2_root.pem";
        this.method = method;
        this.responseClass = responseClass;
        this.context = context;
        // Each thread builds its own HttpClientHelper, so headers set on one request are never
        // seen by another.
        client = new HttpClientHelper(context);
    }

    private void sendMessage(int what, Object obj) {
        // With no handler set the outcome is dropped, since nothing else reports it.
        if(handler != null){
            Message msg = new Message();
            msg.what= what;
            msg.obj=obj;
            handler.sendMessage(msg);
        }
    }

    /**
     * 解析结果并发送通知
     * @param strResult 从服务端返回的结果
     */
    private void parseResponse(String strResult) {
        try {
            // An empty string reaches here from run's IOException branch, so a failed guomi call
            // is reported as 0X00500000.
            if(TextUtils.isEmpty(strResult)){
                sendMessage(102, "0X00500000");
                return;
            }
            Gson serializer = new Gson();
            // The same text is parsed twice: fastjson only to read errCode, Gson to build the
            // typed object given to the handler; malformed JSON throws in either and lands in the
            // catch.
            com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSON.parseObject(strResult);
            Object o = serializer.fromJson(strResult, responseClass);
            if (result.getString("errCode") != null) {
                String errCode = result.getString("errCode");
                if ("0X01000000".equals(errCode)) {
                    sendMessage(100, o);
                } else {
                    sendMessage(102, errCode);
                }
            } else {
                sendMessage(102, "0X00510000");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(102, "0X00510000");
        }
    }


    private void handleResult(String[] result) {
        try {
            // A null array comes from executeRequest with an unknown method or from the helper in
            // self-signed mode without a certificate; null entries mean the call failed or was not
            // 2xx, because the helper fills both only on success.
            if (result == null || result[0] == null || result[1] == null || TextUtils.isEmpty(result[0]) || TextUtils.isEmpty(result[1])) {
                sendMessage(102, "0X00500000");
                return;
            }
            String strResult = result[0];
            String strStatus = result[1];
            Gson serializer = new Gson();
            Object o;
            // Kept when the status is a 2xx other than "200", for example "201", which skips the
            // JSON check and is sent as this code.
            String errCode = "0X00530000";
            if ("200".equals(strStatus)) {
                com.alibaba.fastjson.JSONObject resultJSONObject = com.alibaba.fastjson.JSON.parseObject(strResult);
                o = serializer.fromJson(strResult, responseClass);
                if (resultJSONObject.getString("errCode") == null) {
                    sendMessage(102, "0X00510000");
                    return;
                } else {
                    errCode = resultJSONObject.getString("errCode");
                    if ("0X01000000".equals(errCode)) {
                        sendMessage(100, o);
                        return;
                    }
                }
            }
            sendMessage(102, errCode);
        } catch (Exception e) {
            e.printStackTrace();
            sendMessage(102, "0X00510000");
        }
    }

    /**
     * 执行http请求
     * @return
     */
    private String[] executeRequest() {
        String[] execute = null;

        if ("get".equalsIgnoreCase(method)) {
            if (null != params && params.size() > 0) {
                client.setParams(params);
            }
            execute = client.doGet(url);
        }

        if ("post".equalsIgnoreCase(method)) {
            if (null != params && params.size() > 0) {
                client.setParams(params);
            }
            execute = client.doPost(url, body);
        }
        return execute;
    }

    /**
     * 设置Handler来接受回调
     * @param handler
     * @return
     */
    public ConfigurableRequestThread setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }


    /**
     *
     * 是否使用国密ssl请求，默认为false
     * @return
     */
    public boolean isGuomiSsl(){
        boolean guomiSsl;
        try{
            // A missing or wrongly typed resource throws here, so the default is plain HTTP/HTTPS.
            guomiSsl = context.getResources().getBoolean(R.bool.guomi_ssl);
        }catch (Exception e){
            guomiSsl = false;
        }
        return guomiSsl;
    }

    /**
     * 设置请求数据
     * @param body
     * @return
     */
    public ConfigurableRequestThread setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * 设置请求参数
     * @param params
     * @return
     */
    public ConfigurableRequestThread setParams(Map<String,String> params) {
        this.params = params;
        return this;
    }



    /**
     * 设置请求的url, 如果是ssl则必须设置
     * @param url
     * @return
     */
    public ConfigurableRequestThread setUrl(String url) {
        this.url = url;
        return this;
    }
    /**
     * 支持设置http/国密ssl请求
     */
    @Override
    public void run() {

        if(isGuomiSsl()){
            SSLUtil sslUtil = SSLUtil.getInstance(rootCertName);
            try {
                // A null body is sent as zero bytes; both getBytes and new String use the platform
                // default charset.
                byte[] response = sslUtil.curl(url, body == null ? new byte[0] : body.getBytes());
                parseResponse(new String(response));
            } catch (IOException e) {
                parseResponse("");
                e.printStackTrace();
            }
        }else {
            // Exceptions inside handleResult are caught there, so this path always ends in exactly
            // one message when a handler is set.
            String[] result = executeRequest();
            handleResult(result);
        }
    }


}
