/*
 * Sends one text request to the configured business server over a plain or TLS socket and hands
 * the parsed JSON reply to an Android Handler. A caller chains the setters and then starts the
 * thread. run calls sendAndReceive, which writes the body as one line and reads one line back. A
 * reply whose Data.result equals 0x00000000 is parsed again into responseClass and posted with
 * what 100001. Every other outcome is posted with what 100000 and a SocketResponseData.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;

public class SocketRequestTask extends Thread {

    private final Context context;

    private Handler mHandler = null;

    private String host;

    private int port;

    private int timeout;
    private boolean useSsl;

    private Class responseClass = null;

    private String requestBody = "";

    /**
     * Each setting is resolved in this order: the AddressConfig value if set (a non-null host, a
     * port above 0), then the app resource, then a fixed fallback when the resource lookup throws.
     */
    public SocketRequestTask(Context c) {
        this.context = c;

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
        // The same timeout, in milliseconds, bounds both the connect and each blocking read in
        // sendAndReceive.
        try {
            this.timeout = this.context.getResources().getInteger(R.integer.TIME_OUT);
        }catch (Exception e){
            this.timeout = 14000;
        }
        // useSsl takes the resource flag directly. It is false when the resource is missing, and
        // false selects a plain socket.
        try {
            this.useSsl = this.context.getResources().getBoolean(R.bool.without_safe_flag);
        }catch (Exception e){
            this.useSsl = false;
        }
    }

    /**
     * run reads these fields once the thread starts, so they should all be set before start. Each
     * setter returns this so the calls can be chained.
     */
    public SocketRequestTask setHandler(Handler handler) {
        this.mHandler = handler;
        return this;
    }

    public SocketRequestTask setResponseClass(Class responseClass) {
        this.responseClass = responseClass;
        return this;
    }

    public SocketRequestTask setRequestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    /**
     * Without a handler the result is dropped. The message carries the code in what and the
     * payload in obj.
     */
    private void postResult(int code, Object obj) {
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = code;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Returns an unconnected socket. When useSsl is set it is TLSv1.2, trusts only the
     * certificates in the bundled BKS store and wants the server's certificate to name the host;
     * otherwise it is a plain socket. Any setup failure returns null.
     */
    private Socket createClientSocket(){
        Socket sslSocket;
        if(useSsl) {
            try {
                SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                TrustManagerFactory tmf =  TrustManagerFactory.getInstance("X509");
                KeyStore trustKeyStore = KeyStore.getInstance("BKS");

                // 这里引用的资源文件中的服务证书
                InputStream trustinputStream = context.getResources().openRawResource(
                        R.raw.rootrsa);

                trustKeyStore.load(trustinputStream, "YOUR_KEYSTORE_PASSWORD".toCharArray());
                tmf.init(trustKeyStore);
                sslcontext.init(null, tmf.getTrustManagers(), null);


                // The socket is returned unconnected. sendAndReceive connects it, and the TLS
                // handshake, including the host-name check set below, runs on the first read or
                // write.
                sslSocket = sslcontext.getSocketFactory().createSocket();
                SSLParameters params = ((SSLSocket) sslSocket).getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) sslSocket).setSSLParameters(params);
            } catch (Exception e) {
                return null;
            }
        }else{
            try {
                sslSocket = new Socket();
            } catch (Exception e) {
                return null;
            }
        }
        return sslSocket;
    }

    /**
     * Returns the single reply line. It returns null when no socket could be made, when the reply
     * is missing or empty, or when an IOException occurs. Other exceptions are printed and leave
     * an empty string, and run treats null and empty alike as a communication failure.
     */
    private String  sendAndReceive() {
        Socket businessSocketClient = createClientSocket();
        if (businessSocketClient == null) {
            try {
                if (businessSocketClient != null)
                    businessSocketClient.close();
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            return null;
        }
        BufferedReader socketIn = null;
        PrintStream socketOut = null;
        String retval = "";
        try {
            try {
                businessSocketClient.setSoTimeout(timeout);// 设置超时
            } catch (SocketException timeoutError) {
                System.out.println("--------SocketException;-----"
                        + timeoutError.getMessage());
            }
            try {
                businessSocketClient.connect(new InetSocketAddress(host, port),
                        timeout);
                socketIn = new BufferedReader(new InputStreamReader(
                        businessSocketClient.getInputStream()));
                socketOut = new PrintStream(
                        businessSocketClient.getOutputStream());
                // println adds a line separator after the body. Only the first reply line is read,
                // so anything the server sends after its first line break is ignored.
                socketOut.println(requestBody);

                String s = null;
                try {
                    // A read error or timeout is printed and leaves s null, which makes the method
                    // return null below.
                    s = socketIn.readLine();
                } catch (IOException readError) {
                    System.out.println("--------socketIn.readLine();-----"
                            + readError.getMessage());
                }

                if ((s != null) && (!s.isEmpty())) {
                    retval += s;
                } else {
                    // Returning here still runs the finally block, so the streams and the socket
                    // are closed on this path too.
                    return null;
                }
            } catch (IOException ex) {
                retval = null;
                System.out
                        .println("--------IOException;-----" + ex.getMessage());
            } catch (Exception error) {
                System.out.println(error.getMessage());
            }

        } finally {

            if (socketIn != null) {
                try {
                    socketIn.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            if (socketOut != null) {
                try {
                    socketOut.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }

            if (businessSocketClient != null) {
                try {
                    businessSocketClient.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
        }

        return retval;
    }


    @Override
    public void run() {
        super.run();
        try {
            String resBody = sendAndReceive();
            if (TextUtils.isEmpty(resBody)) {
                SocketResponseForm.SocketResponseData data = new SocketResponseForm.SocketResponseData();
                data.msg = "网络通讯异常";
                data.result = "0X00100000";
                postResult(100000, data);
                return;
            }

            com.google.gson.Gson gson = new com.google.gson.Gson();
            // The reply is parsed twice: first into SocketResponseForm to read Data.result, then,
            // on a match, into responseClass for the caller. A reply without Data makes the field
            // access throw, which ends in the catch below.
            SocketResponseForm socketResponseCode = gson.fromJson(resBody,
                    SocketResponseForm.class);

            // The match is exact and case-sensitive, so a result written with an upper-case X,
            // like the local codes in this method, takes the error branch.
            if ("0x00000000".equals(socketResponseCode.Data.result)) {
                postResult(100001, gson.fromJson(resBody, responseClass));
                System.out.println("--------LocalErrorCode;-----"
                        + gson.fromJson(resBody, responseClass));
            } else {
                // 返回错误信息
                postResult(100000, socketResponseCode.Data);
            }

        } catch (Exception e) {
            // Any exception from parsing or posting is reported with a different message and
            // result string than the empty-reply case.
            System.out.println("--------e;-----" + e.getMessage());
            SocketResponseForm.SocketResponseData data = new SocketResponseForm.SocketResponseData();
            data.msg = "网络数据异常";
            data.result = "0X00110000";
            postResult(100000, data);
            return;
        }
    }
}
