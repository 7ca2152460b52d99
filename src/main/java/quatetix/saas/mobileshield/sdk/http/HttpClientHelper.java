/*
 * Wraps one OkHttp client configured from Android resources and runs blocking GET and POST calls,
 * returning the body and status code as a two-element string array. The constructor reads the
 * self_signed_cert, TIME_OUT and do_not_verify_https_cert resources and, in self-signed mode,
 * opens the trusted certificate from assets. For https URLs in that mode each call first loads
 * that certificate into a fresh key store and installs a socket factory built on it; otherwise the
 * platform's default trust is used. Values given to setParams are sent as request headers.
 */
package quatetix.saas.mobileshield.sdk.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import quatetix.saas.R;

class HttpClientHelper {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Stays null until setParams is called; each entry becomes a request header, not a query or
     * form field.
     */
    private Map<String, String> formParams = null;
    private final OkHttpClient httpClient;  // http请求client
    private boolean selfSignedCert; // 是否使用自签名证书
    /**
     * Opened once in the constructor; it stays null if the asset cannot be opened, and then every
     * https call in self-signed mode returns null instead of an array.
     */
    private InputStream certStream;  // 验证证书的文件流
    /**
     * 初始化HttpClient参数配置
     * @param context
     */
    HttpClientHelper(Context context) {

        try {
            selfSignedCert = context.getResources().getBoolean(R.bool.self_signed_cert);
        } catch (Exception e) {
            selfSignedCert = false;
        }

        if (selfSignedCert) {
            // Used only when the sdk_trust_cert_filename string resource cannot be read.
            String certFileName = "xxx.cer";
            try {
                certFileName = context.getResources().getString(R.string.sdk_trust_cert_filename);
            } catch (Exception e) {
            }
            try {
                certStream = context.getAssets().open(certFileName);// 获取指定assets目录下证书文件
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //初始化client
        httpClient = new OkHttpClient();
        // Milliseconds: the default 20 * 1000 = 20000 ms, or the TIME_OUT integer resource,
        // applies to connect, read and write alike.
        int reqTimeOut = 20 * 1000; // 默认超时时间20S
        try {
            reqTimeOut = context.getResources().getInteger(R.integer.TIME_OUT);
        } catch (Exception e) {
            reqTimeOut = 20 * 1000;
        }
        httpClient.setConnectTimeout(reqTimeOut, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(reqTimeOut, TimeUnit.MILLISECONDS);
        httpClient.setWriteTimeout(reqTimeOut, TimeUnit.MILLISECONDS);

        boolean doNotVerify = false;
        try {
            doNotVerify = context.getResources().getBoolean(R.bool.do_not_verify_https_cert);
        } catch (Exception e) {
            doNotVerify = false;
        }

        // When the flag is true the client is given OkHttp's standard hostname verifier, so the
        // host must still match the certificate.
        if (doNotVerify) {
            httpClient.setHostnameVerifier(HOSTNAME_VERIFIER); //hostname仍须与证书相符
        }
    }

    /*
     * 加载信任的证书列表并创建TrustManager，
     * 通过 SSLSocketFactory 创建ssl 链接.
     */
    private void loadCertificates(InputStream... streams) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store that holds only the certificates added
            // below.
            keyStore.load(null);

            int index = 0;
            for (InputStream certificate : streams) {
                // Aliases are "0", "1", ... in stream order, so each certificate gets a distinct
                // entry.
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));

                try {
                    // Each stream is closed after its certificate is read, so a stream can be
                    // loaded only once.
                    if (certificate != null)
                        certificate.close();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // The trust managers come only from this key store, so after installation the client
            // trusts these certificates instead of the system CA list.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            httpClient.setSslSocketFactory(sslSocketFactory);
        } catch (Exception e) {
            // On any failure the error is printed and the client keeps whatever socket factory it
            // had before.
            e.printStackTrace();
        }
    }

    public void setParams(Map<String,String> params) {
        this.formParams = params;
    }

    /**
     * 校验域名与证书相符，不接受所有域名
     */
    private static final HostnameVerifier HOSTNAME_VERIFIER = OkHostnameVerifier.INSTANCE;


    /**
     * 执行GET请求
     * @param url
     * @return
     */
    String[] doGet(String url) {
        // result[0] holds the body and result[1] the status code; both stay null when the call
        // throws or the status is not 2xx.
        String[] result = new String[2];

        Request.Builder requestBuilder = new Request.Builder().url(url).get();
        if (null != formParams && formParams.size() > 0) {
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = requestBuilder.build();
        Response response = null;

        boolean isHttps = request.isHttps();

        // Plain http, or https with self-signed mode off, skips certificate loading and uses the
        // system trust.
        if(isHttps && selfSignedCert){
            if(certStream == null){
                return null;
            }

            loadCertificates(certStream);
        }

        // 如果https未加载证书则使用系统认证
        try {
            // An IOException leaves response null, which the caller sees as an array of two nulls.
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
        }
        // isSuccessful covers codes 200 to 299, so result[1] can be a non-"200" 2xx code.
        if (response != null && response.isSuccessful()) {
            try {
                result[0] = response.body().string();
            } catch (IOException e) {
            }
            result[1] = String.valueOf(response.code());
        } else if (response != null) {
            try {
                // The unread body of a failed response is closed to release the connection.
                response.body().close();
            } catch (IOException e) {
            }
        }
        return result;
    }


    /**
     * 执行POST请求
     * @param url
     * @param json
     * @return
     */
    String[] doPost(String url, String json) {

        String[] result = new String[2];

        // The body is sent with the application/json; charset=utf-8 media type.
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);

        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        if (null != formParams && formParams.size() > 0) {
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = requestBuilder.build();

        Response response = null;
        boolean isHttps = request.isHttps();

        if(isHttps && selfSignedCert){
            if(certStream == null){
                return null;
            }
            // Same self-signed handling as doGet: no certificate stream means a null result,
            // otherwise the certificate is reloaded for this call.
            loadCertificates(certStream);
        }

        // 如果https未加载证书则使用系统认证
        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
        }

        if (response != null && response.isSuccessful()) {
            try {
                result[0] = response.body().string();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }

            // The status is recorded even when reading the body failed, leaving result[0] null.
            result[1] = String.valueOf(response.code());
        } else if (response != null) {
            try {
                response.body().close();
            } catch (IOException e) {
            }
        }
        return result;
    }
}
