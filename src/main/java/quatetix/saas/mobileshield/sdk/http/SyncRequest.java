/*
 * Performs one blocking HTTP request on the caller's thread and returns the response parsed into
 * responseClass, or throws SyncMobileShieldException carrying an error code. It uses
 * HttpClientHelper for GET or POST with the same checks as the thread-based requests: missing or
 * empty results give 0X00500000, a "200" reply without errCode or with unparseable JSON gives
 * 0X00510000, an errCode other than 0X01000000 is thrown as is, and any other 2xx status gives
 * 0X00530000.
 */
package quatetix.saas.mobileshield.sdk.http;

import com.google.gson.Gson;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;

public class SyncRequest {
    private final String method;
    private final HttpClientHelper client; //http请求client
    private String url = ""; // 请求地址
    private String body;//post请求body内容
    private final Class responseClass;// 返回解析的类
    private Map<String,String> params = new HashMap<>();//请求的参数
    public SyncRequest(Context context, String method, Class responseClass) {
        this.method = method;
        this.responseClass = responseClass;
        // Each instance owns its own helper, so headers from one request do not carry over to
        // another.
        client = new HttpClientHelper(context);
    }

    /**
     * 执行http请求
     * @return
     */
    public Object execute() throws SyncMobileShieldException {
        // Must not run on the Android main thread, since the helper's calls block until the
        // response or a timeout.
        try {
            String[] result = null;
            if ("get".equalsIgnoreCase(method)) {
                if (null != params && params.size() > 0) {
                    client.setParams(params);
                }
                result = client.doGet(url);
            }

            if ("post".equalsIgnoreCase(method)) {
                if (null != params && params.size() > 0) {
                    client.setParams(params);
                }
                result = client.doPost(url, body);
            }

            // A method other than get or post leaves result null and lands here as 0X00500000.
            if (result == null || result[0] == null || result[1] == null || TextUtils.isEmpty(result[0]) || TextUtils.isEmpty(result[1])) {
                throw new SyncMobileShieldException("0X00500000");
            }
            String strResult = result[0];
            String strStatus = result[1];
            Gson serializer = new Gson();
            Object o;
            if ("200".equals(strStatus)) {
                com.alibaba.fastjson.JSONObject resultJSONObject = com.alibaba.fastjson.JSON.parseObject(strResult);
                // Gson builds the returned object, while fastjson is used only to read errCode
                // from the same text.
                o = serializer.fromJson(strResult, responseClass);
                if (resultJSONObject.getString("errCode") == null) {
                    throw new SyncMobileShieldException("0X00510000");
                } else {
                    String errCode = resultJSONObject.getString("errCode");
                    if ("0X01000000".equals(errCode)) {
                        return o;
                    }else {
                        throw new SyncMobileShieldException(errCode);
                    }
                }
            }
            // Reached only for a 2xx status other than "200", because non-2xx replies already left
            // null entries.
            throw new SyncMobileShieldException("0X00530000");
        }catch (Exception e){
            // The codes thrown inside the try are caught here too, so they are rethrown unchanged;
            // any other exception, such as a JSON parse failure, is wrapped as 0X00510000 with its
            // cause kept.
            if(e instanceof SyncMobileShieldException){
                throw (SyncMobileShieldException)e;
            }else {
                throw new SyncMobileShieldException("0X00510000", e);
            }
        }
    }


    /**
     * 设置请求参数
     * @param params
     * @return
     */
    public SyncRequest setParams(Map<String,String> params) {
        // A null or empty map is allowed; execute then sends no extra headers.
        this.params = params;
        return this;
    }

    /**
     * 设置请求数据
     * @param body
     * @return
     */
    public SyncRequest setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * 设置请求的url
     * @param url
     * @return
     */
    public SyncRequest setUrl(String url) {
        this.url = url;
        return this;
    }



}
