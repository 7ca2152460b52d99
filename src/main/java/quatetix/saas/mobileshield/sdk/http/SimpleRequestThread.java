package quatetix.saas.mobileshield.sdk.http;

import com.google.gson.Gson;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.business.utils.ssl.SSLUtil;

public class SimpleRequestThread extends Thread{
    private final String method;
    private final HttpClientHelper client; //http请求client
    private String url = ""; // 请求地址
    private String body;//post请求body内容
    private final Class responseClass;// 返回解析的类
    /**
     * Stays false unless setUseSsl(true) is called, so the default is the HttpClientHelper path.
     */
    private boolean useSsl = false;
    private Handler handler = null;//回调
    private Map<String,String> params = new HashMap<>();//请求的参数
    public SimpleRequestThread(Context context, String method, Class responseClass) {
        this.method = method;
        this.responseClass = responseClass;
        client = new HttpClientHelper(context);
    }

    private void sendMessage(int what, Object obj) {
        if(handler != null){
            Message msg = new Message();
            msg.what= what;
            msg.obj=obj;
            handler.sendMessage(msg);
        }
    }


    private void handleResult(String[] result) {
        try {
            // A null array or null or empty entries, as produced by a failed call, an unknown
            // method or a missing self-signed certificate, are all reported as 0X00500000.
            if (result == null || result[0] == null || result[1] == null || TextUtils.isEmpty(result[0]) || TextUtils.isEmpty(result[1])) {
                sendMessage(102, "0X00500000");
                return;
            }
            String strResult = result[0];
            String strStatus = result[1];
            // Any other status, for example "201", is reported as 0X00500000 rather than a
            // separate code.
            if ("200".equals(strStatus)) {
                parseResponse(strResult);
            } else {
                sendMessage(102, "0X00500000");
            }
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
            // An empty or null map leaves the helper's headers unset.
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
    public SimpleRequestThread setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * 设置请求数据
     * @param body
     * @return
     */
    public SimpleRequestThread setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * 设置请求参数
     * @param params
     * @return
     */
    public SimpleRequestThread setParams(Map<String,String> params) {
        this.params = params;
        return this;
    }

    /**
     * 设置http使用何种请求，默认为false（http请求）
     * @param useSsl
     * @return
     */
    public SimpleRequestThread setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
        return this;
    }

    /**
     * 解析结果并发送通知
     * @param strResult 从服务端返回的结果
     */
    public void parseResponse(String strResult) {
        try {
            if(TextUtils.isEmpty(strResult)){
                sendMessage(102, "0X00500000");
                return;
            }
            Gson serializer = new Gson();
            // fastjson is used only to read errCode; Gson builds the object sent with what 100.
            // Unparseable text throws and is reported as 0X00510000.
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

    /**
     * 设置请求的url, 如果是ssl则必须设置
     * @param url
     * @return
     */
    public SimpleRequestThread setUrl(String url) {
        this.url = url;
        return this;
    }
    /**
     * 支持设置http/国密ssl请求
     */
    @Override
    public void run() {

        if(useSsl){
            // The root certificate name used here is passed as a literal and has no setter.
            SSLUtil sslUtil = SSLUtil.getInstance("sm2_root_pem");
            try {
                byte[] response = sslUtil.curl("https://"+url, body == null ? new byte[0] : body.getBytes());
                parseResponse(new String(response));
            } catch (IOException e) {
                // An IOException is turned into an empty response so it is reported as 0X00500000
                // through the same path.
                parseResponse("");
                e.printStackTrace();
            }
        }else {
            String[] result = executeRequest();
            handleResult(result);
        }
    }

}
