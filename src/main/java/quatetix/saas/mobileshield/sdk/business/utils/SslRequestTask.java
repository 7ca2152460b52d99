/*
 * Sends one request to the configured business server through SSLUtil and posts the parsed JSON
 * reply to an Android Handler. The root certificate comes from the bundled sm2_root.pem asset.
 * Callers chain setHandler, setResponseClass and setRequestBody and then start the thread. run
 * appends CRLF to the body, sends it, strips line breaks from the reply and parses it. A reply
 * whose Data.result equals 0x00000000 is posted with what 100001 as an instance of responseClass;
 * every other outcome is posted with what 100000 and a SocketResponseData.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.utils.ssl.SSLUtil;

public class SslRequestTask extends Thread {
    public final Context context;
    public Handler handler = null;
    /**
     * IP地址
     */
    public String host;
    /**
     * 端口号
     */
    public int port;
    /**
     * 根证书路径
     */
    public String certPath;
    public Class responseClass = null;
    public String requestBody = "";

    /**
     * Host and port come from AddressConfig when set, otherwise from the app resources, and a
     * fixed fallback is used when the resource lookup throws.
     */
    public SslRequestTask(Context context) {
        this.context = context;

        String ip = AddressConfig.business_ip;
        if (ip != null) {
            this.host = ip;
        } else {
            try {
                host = context.getResources().getString(R.string.business_ip);
            } catch (Exception e) {
                host = "203.0.113.10";
            }
        }
        int port = AddressConfig.business_port;
        if (port > 0) {
            this.port = port;
        } else {
            try {
                this.port = this.context.getResources().getInteger(R.integer.business_port);
            } catch (Exception e) {
                this.port = 14000;
            }
        }
        try {
            // The root comes only from the bundled asset; if that cannot be read, certPath stays
            // null and run posts a failure without sending.
            certPath=SSLUtil.getAssetsFile(this.context,"sm2_root.pem");
        } catch (Exception e) {
            certPath=null;
        }
    }

    public SslRequestTask setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public SslRequestTask setResponseClass(Class responseClass) {
        this.responseClass = responseClass;
        return this;
    }

    public SslRequestTask setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public void postResult(int code, Object obj) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = code;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }


    @Override
    public void run() {
        super.run();
        try {
            if (certPath == null) {
                throw new Exception("sm2_root.pem cannot be read");
            }
            SSLUtil sslUtil=SSLUtil.getInstance(certPath);

            // The requestBody field itself is replaced with the CRLF-terminated text. The body and
            // the reply are both converted with the platform default charset.
            StringBuffer stringBuffer=new StringBuffer(requestBody);
            stringBuffer.append("\r\n");
            requestBody=stringBuffer.toString();
            // A null reply from send makes new String throw NullPointerException, which the catch
            // below reports as a data failure.
            byte[] buffer = sslUtil.send(host,""+port,requestBody.getBytes());

            String resBody = new String(buffer);
            if (TextUtils.isEmpty(resBody)) {
                SocketResponseForm.SocketResponseData data = new SocketResponseForm.SocketResponseData();
                data.msg = "网络通讯异常";
                data.result = "0X00100000";
                postResult(100000, data);
                return;
            } else {
                // Line breaks are removed and surrounding spaces trimmed before parsing; spaces
                // inside JSON string values stay.
                resBody = resBody.replace("\r\n", "");
                resBody = resBody.replace("\n", "");
                resBody = resBody.trim();
            }
            com.google.gson.Gson serializer = new com.google.gson.Gson();
            SocketResponseForm data = serializer.fromJson(resBody, SocketResponseForm.class);

            // The match is exact and case-sensitive. Only on a match is the reply parsed a second
            // time into responseClass.
            if ("0x00000000".equals(data.Data.result)) {
                postResult(100001, serializer.fromJson(resBody, responseClass));
            } else {
                //返回错误信息
                postResult(100000, data.Data);
            }
        } catch (Exception e) {
            // Any failure, including an unreadable root certificate, a send error or malformed
            // JSON, posts this fixed message and result string.
            SocketResponseForm.SocketResponseData data = new SocketResponseForm.SocketResponseData();
            data.msg = "网络数据异常";
            data.result = "0X00110000";
            postResult(100000, data);
            return;
        }
    }
}
