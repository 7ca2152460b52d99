/*
 * Performs one blocking request-response exchange with a business server over a plain or TLS
 * socket. The constructor resolves the connection settings once; the caller then sets a payload
 * and a result class. request() sends the payload as one line, reads one line back and maps it
 * with Gson. Any connect or transfer failure becomes null inside exchange, which request turns
 * into a network error; malformed JSON gets a data error code, and a non-success reply is raised
 * with the server's own code and message.
 */
package quatetix.saas.mobileshield.sdk.business.sync.util;

import com.google.gson.Gson;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;

public class SyncSocketClient {
    private final Context context;
    private String host;

    private int port;

    private int timeoutMs;

    /**
     * Class the whole response is mapped into after the success check; set it before calling
     * request.
     */
    private Class resultType = null;

    private String payload = "";
    private boolean useSsl;

    public SyncSocketClient(Context context) {
        this.context = context;

        // Host and port share one precedence: the AddressConfig override (a non-null host, a port
        // above zero), then the app resource, then a built-in default when the lookup throws.
        if (AddressConfig.business_ip != null) {
            this.host = AddressConfig.business_ip;
        } else {
            try {
                this.host = context.getResources().getString(R.string.business_ip);
            } catch (Exception e) {
                this.host = "203.0.113.10";
            }
        }

        try {
            // Milliseconds, later applied as the socket read timeout in exchange.
            this.timeoutMs = this.context.getResources().getInteger(R.integer.TIME_OUT);
        } catch (Exception e) {
            this.timeoutMs = 20000;
        }

        if (AddressConfig.business_port > 0) {
            this.port = AddressConfig.business_port;
        } else {
            try {
                this.port = this.context.getResources().getInteger(R.integer.business_port);
            } catch (Exception e) {
                this.port = 14000;
            }
        }

        try {
            // Selects the TLS branch of createConnectedSocket; false when the resource lookup
            // throws.
            this.useSsl = this.context.getResources().getBoolean(R.bool.without_safe_flag);
        } catch (Exception e) {
            this.useSsl = false;
        }
    }

    /**
     * Returns this so setup can be chained, as in
     * setPayload(json).setResultType(T.class).request().
     */
    public SyncSocketClient setResultType(Class type) {
        this.resultType = type;
        return this;
    }

    public SyncSocketClient setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    /**
     * Returns null on any failure, whether keystore load, context setup or connect, and exchange
     * treats null as failure. In the TLS branch only certificates in the BKS store from raw
     * resource rootrsa are trusted, and the server's certificate must name the host.
     */
    private Socket createConnectedSocket() {
        Socket sslsocket;
        try {
            if (this.useSsl) {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                KeyStore keyStore = KeyStore.getInstance("BKS");
                keyStore.load(this.context.getResources().openRawResource(R.raw.rootrsa), "YOUR_KEYSTORE_PASSWORD".toCharArray());
                tmf.init(keyStore );
                sslContext.init(null, tmf.getTrustManagers(), null);
                SSLSocketFactory factory = sslContext.getSocketFactory();
                sslsocket = factory.createSocket(this.host, this.port);
                SSLParameters params = ((SSLSocket) sslsocket).getSSLParameters();
                // The TLS handshake, and this host check with it, runs on the first read or write
                // rather than here, so a mismatch surfaces as an I/O failure in exchange.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) sslsocket).setSSLParameters(params);
            } else {
                sslsocket = new Socket(this.host, this.port);
            }
        } catch (Exception e) {
            sslsocket = null;
        }
        return sslsocket;
    }

    private String exchange() {
        Socket socket = createConnectedSocket();
        if (null == socket) {
            return null;
        }
        BufferedReader socketIn;
        PrintStream socketOut;

        String result = "";
        try {
            // A readLine that waits longer than timeoutMs throws SocketTimeoutException, which the
            // read block turns into null.
            socket.setSoTimeout(timeoutMs);
        } catch (SocketException timeoutError) {
            System.out.println("--------setSoTimeout(timeport);-----" + timeoutError.getMessage());
            return null;
        }
        try {
            socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            socketOut = new PrintStream(socket.getOutputStream());
        } catch (IOException e) {
            System.out.println("-----socketIn = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));--------" + e.getMessage());
            return null;
        }
        // PrintStream never throws IOException, so a failed write or handshake is not reported
        // here; it surfaces at readLine below.
        socketOut.println(payload);
        try {
            // Only the first line of the reply is read, so the server must end it with a line
            // break or close the connection.
            String line = socketIn.readLine();
            if (line == null || line.isEmpty()) {
                return null;
            }
            result += line;
        } catch (IOException e) {
            System.out.println("-------socketIn.readLine()------" + e.getMessage());
            return null;
        }
        // A close failure returns null and discards the line already read, so request reports a
        // network error.
        try {
            socketIn.close();
        } catch (IOException e) {
            System.out.println("---------  socketIn.close()----" + e.getMessage());
            return null;
        }
        socketOut.close();
        try {
            socket.close();
        } catch (IOException e) {
            System.out.println("------ serverSocket.close()-------" + e.getMessage());
            return null;
        }
        return result;
    }

    public Object request() throws SyncMobileShieldException {
        try {
            String responseData = exchange();
            if (TextUtils.isEmpty(responseData)) {
                SocketResponseForm.SocketResponseData errorResponseData = new SocketResponseForm.SocketResponseData();
                errorResponseData.msg = "网络通讯异常";
                errorResponseData.result = "0X00100000";
                throw new SyncMobileShieldException(errorResponseData.result, errorResponseData.msg);
            }
            Gson gson = new Gson();
            SocketResponseForm socketResponseForm;
            // The reply is parsed twice, first into SocketResponseForm for its result code and
            // then into resultType, so resultType must fit the whole response JSON.
            socketResponseForm = gson.fromJson(responseData, SocketResponseForm.class);
            // Exact, case-sensitive match on the success code; any other value is raised with the
            // server's code and message. A reply without Data throws NullPointerException here and
            // is reported as a data error.
            if (!"0x00000000".equals(socketResponseForm.Data.result)) {
                throw new SyncMobileShieldException(socketResponseForm.Data.result, socketResponseForm.Data.msg);
            }
            return gson.fromJson(responseData, this.resultType);
        } catch (Exception e) {
            // Errors raised above keep their own code; anything else is wrapped with the cause
            // attached.
            if (e instanceof SyncMobileShieldException) {
                throw e;
            }
            SocketResponseForm.SocketResponseData errorResponseData = new SocketResponseForm.SocketResponseData();
            errorResponseData.msg = "网络数据异常";
            errorResponseData.result = "0X00110000";
            throw new SyncMobileShieldException(errorResponseData.result, errorResponseData.msg, e);
        }
    }
}
