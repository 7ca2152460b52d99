/*
 * Stands in for the business server behind the mobile-shield SDK's business channel, which can't
 * be had here. On TCP 127.0.0.1:14000 (and with TLS on 14443, under the key in
 * stubs/server/business.p12 that res/raw/rootrsa.bks trusts) it reads one JSON line
 * {"Data":{"command":...}} and answers one line {"Data":{"result":...,"msg":...}}. It keeps each
 * user's certificates (serial number, validity, status) that CertOperate creates, changes and
 * reports, hands out random data and business codes, and revokes for RevokeCertHg. Over HTTP it
 * serves /sxca/login (a user who has a certificate, with the pin given then, gets a token) and
 * /sxca/eseal (keeps a seal for the user whose token comes in X-AUTH-TOKEN).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * register binds the plain and the TLS listener on StubServer's host, then adds the two HTTP
 * routes; each accept loop and each connection runs on its own daemon thread. A connection is read
 * for one line, with a 20-second read timeout, and answer builds the reply. Users and tokens live
 * in static maps, and every access holds the users lock. A command fills data, or throws Failure,
 * whose code and text replace it. Login succeeds only if GenerateCertThird stored, unhashed, a pin
 * equal to Base64 SHA-256 of the login pin plus username; eseal needs login's token.
 */
public class BusinessService {
    public static final int TLS_PORT = 14443;
    static final String KEYSTORE = "stubs/server/business.p12";
    static final char[] KEYSTORE_PASSWORD = "stubserver".toCharArray();

    static final String OK = "0x00000000";
    static final String UNKNOWN_COMMAND = "0x00000101";
    static final String NO_CERT = "0x00000102";
    static final String NOT_VALID = "0x00000103";
    static final String BAD_REQUEST = "0x00000104";
    static final String EXPIRED = "0x00000105";
    static final String HTTP_OK = "0X01000000";
    static final String LOGIN_FAILED = "0X01000001";
    static final String BAD_TOKEN = "0X01000002";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class Cert {
        String serialNumber;
        String dn;
        String notBefore;
        String signNotAfter;
        String encNotAfter;
        String status;
    }

    static class User {
        String pinDigest;
        final List<Cert> certs = new ArrayList<>();
        final Map<String, String> seals = new HashMap<>();
    }

    static class Failure extends Exception {
        final String result;

        Failure(String result, String msg) {
            super(msg);
            this.result = result;
        }
    }

    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();

    static void register(HttpServer http) throws IOException {
        InetAddress host = InetAddress.getByName(StubServer.HOST);
        listen(new ServerSocket(StubServer.BUSINESS_PORT, 50, host));
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLSv1.2");
            tls.init(kmf.getKeyManagers(), null, null);
            listen(tls.getServerSocketFactory().createServerSocket(TLS_PORT, 50, host));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS listener: " + e, e);
        }
        http.createContext("/sxca/login", exchange -> answerHttp(exchange, login(readJson(exchange))));
        http.createContext("/sxca/eseal", exchange -> answerHttp(exchange,
                eseal(exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN"), readJson(exchange))));
    }

    private static void listen(ServerSocket server) {
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "business-channel");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(20000);
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            OutputStream out = s.getOutputStream();
            out.write((answer(line) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /** One request line in, one answer line out. */
    static String answer(String line) {
        JsonObject data = new JsonObject();
        try {
            JsonObject request;
            try {
                request = GSON.fromJson(line, JsonObject.class).getAsJsonObject("Data");
            } catch (RuntimeException e) {
                throw new Failure(BAD_REQUEST, "request is not {\"Data\":{...}} JSON");
            }
            if (request == null) {
                throw new Failure(BAD_REQUEST, "request has no Data");
            }
            synchronized (users) {
                command(request, data);
            }
            data.addProperty("result", OK);
            if (!data.has("msg")) {
                data.addProperty("msg", "success");
            }
        } catch (Failure failure) {
            data = new JsonObject();
            data.addProperty("result", failure.result);
            data.addProperty("msg", failure.getMessage());
        }
        JsonObject form = new JsonObject();
        form.add("Data", data);
        return GSON.toJson(form);
    }

    private static void command(JsonObject request, JsonObject data) throws Failure {
        String command = text(request, "command");
        if ("RandomSXCA".equals(command)) {
            byte[] random = new byte[32];
            RANDOM.nextBytes(random);
            data.addProperty("random", Base64.getEncoder().encodeToString(random));
        } else if ("BusinesscodeSXCA".equals(command)) {
            JsonObject certData = certData(request);
            Cert cert = null;
            for (User user : users.values()) {
                for (Cert c : user.certs) {
                    cert = text(certData, "serialNumber").equals(c.serialNumber) ? c : cert;
                }
            }
            data.addProperty("businessCode", hex(8));
            data.add("ResponseCert", GSON.toJsonTree(valid(cert)));
        } else if ("CertOperate".equals(command)) {
            data.add("ResponseCert", GSON.toJsonTree(certOperate(request)));
        } else if ("RevokeCertHg".equals(command)) {
            User user = users.get(text(request, "userId"));
            if (user == null || user.certs.isEmpty()) {
                throw new Failure(NO_CERT, "no such certificate");
            }
            List<String> revoked = new ArrayList<>();
            for (Cert cert : user.certs) {
                if ("VALID".equals(cert.status)) {
                    cert.status = "REVOKED";
                    revoked.add(cert.serialNumber);
                }
            }
            if (revoked.isEmpty()) {
                throw new Failure(NOT_VALID, "certificate already revoked");
            }
            data.addProperty("msg", "revoked " + String.join(",", revoked));
        } else {
            throw new Failure(UNKNOWN_COMMAND, "unknown command " + command);
        }
    }

    private static Cert certOperate(JsonObject request) throws Failure {
        String username = text(request, "username");
        String certCommand = text(request, "certCommand");
        JsonObject certData = certData(request);
        User user = users.get(username);
        if ("GenerateCertThird".equals(certCommand)) {
            if (user == null) {
                user = new User();
                users.put(username, user);
            }
            user.pinDigest = text(request, "pin");
            String dn = text(certData, "dn");
            return issue(user, dn.isEmpty() ? "CN=" + username : dn);
        }
        Cert cert = null;
        for (Cert c : user == null ? new ArrayList<Cert>() : user.certs) {
            cert = c.serialNumber.equals(text(certData, "serialNumber")) ? c : cert;
        }
        if ("CertLegal".equals(certCommand)) {
            valid(cert);
            if (cert.signNotAfter.compareTo(now()) < 0) {
                throw new Failure(EXPIRED, "certificate expired");
            }
            return cert;
        }
        if ("UpdateCertThird".equals(certCommand)) {
            valid(cert).status = "UPDATED";
            return issue(user, cert.dn);
        }
        if ("DelayCertThird".equals(certCommand)) {
            String type = text(certData, "delayCertType");
            if (!"SIGN_CERT".equals(type) && !"ENC_CERT".equals(type)) {
                throw new Failure(BAD_REQUEST, "delayCertType must be SIGN_CERT or ENC_CERT");
            }
            valid(cert);
            if ("SIGN_CERT".equals(type)) {
                cert.signNotAfter = later(cert.signNotAfter);
            } else {
                cert.encNotAfter = later(cert.encNotAfter);
            }
            return cert;
        }
        if ("RevokeCertThird".equals(certCommand)) {
            valid(cert).status = "REVOKED";
            return cert;
        }
        if ("UpdateCertUserInfoThird".equals(certCommand)) {
            if (text(certData, "dn").isEmpty()) {
                throw new Failure(BAD_REQUEST, "no dn given");
            }
            valid(cert).dn = text(certData, "dn");
            return cert;
        }
        throw new Failure(UNKNOWN_COMMAND, "unknown certCommand " + certCommand);
    }

    private static Cert issue(User user, String dn) {
        Cert cert = new Cert();
        cert.serialNumber = hex(16);
        cert.dn = dn;
        cert.notBefore = now();
        cert.signNotAfter = later(cert.notBefore);
        cert.encNotAfter = cert.signNotAfter;
        cert.status = "VALID";
        user.certs.add(cert);
        return cert;
    }

    private static Cert valid(Cert cert) throws Failure {
        if (cert == null) {
            throw new Failure(NO_CERT, "no such certificate");
        }
        if (!"VALID".equals(cert.status)) {
            throw new Failure(NOT_VALID, "certificate already " + cert.status.toLowerCase());
        }
        return cert;
    }

    private static JsonObject certData(JsonObject request) throws Failure {
        if (!request.has("certData") || !request.get("certData").isJsonObject()) {
            throw new Failure(BAD_REQUEST, "request has no certData");
        }
        return request.getAsJsonObject("certData");
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : "";
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    /** One year after the given time. */
    private static String later(String time) {
        return LocalDateTime.parse(time, TIME).plusYears(1).format(TIME);
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder text = new StringBuilder();
        for (byte b : random) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    /** The pin digest the SDK sends: Base64 of SHA-256 over pin and username joined. */
    private static String pinDigest(String pin, String username) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((pin + username).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject login(JsonObject info) {
        JsonObject answer = new JsonObject();
        synchronized (users) {
            String username = text(info, "username");
            User user = users.get(username);
            if (user == null || !pinDigest(text(info, "pin"), username).equals(user.pinDigest)) {
                answer.addProperty("errCode", LOGIN_FAILED);
                return answer;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, username);
            answer.addProperty("errCode", HTTP_OK);
            answer.addProperty("token", token);
        }
        return answer;
    }

    static JsonObject eseal(String token, JsonObject info) {
        JsonObject answer = new JsonObject();
        synchronized (users) {
            String username = token == null ? null : tokens.get(token);
            if (username == null) {
                answer.addProperty("errCode", BAD_TOKEN);
                return answer;
            }
            users.get(username).seals.put(text(info, "sealName"), text(info, "sealData"));
            answer.addProperty("errCode", HTTP_OK);
        }
        return answer;
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject body = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            return body == null ? new JsonObject() : body;
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static void answerHttp(HttpExchange exchange, JsonObject answer) throws IOException {
        StubServer.send(exchange, 200, StubServer.JSON, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }
}
