/*
 * Small working replacement for the certificate platform (the mobile-shield SDK's post_url,
 * POST /MobileShield/mobileshield.do), which can't be had here. It takes the SDK's RequestInfo
 * body {command, data} and keeps in memory the users, each user's certificates by key type and
 * each user's signature records. Every answer is JSON with errCode: 0X01000000 for success,
 * otherwise one of the codes below.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Answers each POST to PATH by parsing the body and running handle under the class lock, then
 * replying with status 200 even for errors; any other method gets 405 with no body. An unknown
 * command gives UNKNOWN_COMMAND first, verifyUser and register need no existing user, and every
 * other command answers UNKNOWN_USER when loginid is not in USERS. All state lives in the static
 * USERS map, so every request shares it and it is lost when the process ends. updateCert takes the
 * parts to store from OPER_PARTS by operType: operType 4 gives 3, so signCert and encCert must
 * both be given.
 */
public class PlatformService {
    static final String PATH = "/MobileShield/mobileshield.do";

    static final String OK = "0X01000000";
    static final String USER_EXISTS = "0X08000000";
    static final String UNKNOWN_USER = "0X08010000";
    static final String WRONG_PASSWORD = "0X08020000";
    static final String NO_CERT = "0X09000000";
    static final String BAD_CERT = "0X09010000";
    static final String BAD_REQUEST = "0X02000000";
    static final String UNKNOWN_COMMAND = "0X0F000000";

    private static final List<String> COMMANDS = Arrays.asList("verifyUser", "register", "login",
            "loginYS", "changePassword", "getSecretKey1", "updateCert", "getCert", "delKey", "saveSignInfo", "signinfo",
            "getInfo", "certinfo");

    /** What each operType of PostModel stores: sign 1, enc 2, encPrivate 4, indexed by code 0..6. */
    private static final int[] OPER_PARTS = {7, 1, 2, 4, 3, 5, 6};

    private static final Gson GSON = new Gson();
    private static final Provider BC = new BouncyCastleProvider();
    private static final Map<String, User> USERS = new HashMap<>();

    static class User {
        String passwd;
        String comname;
        String phone;
        String email;
        String secretKey;
        String token;
        final Map<String, Certs> certs = new HashMap<>();
        final List<Map<String, Object>> signs = new ArrayList<>();
    }

    static class Certs {
        String signCert;
        String encCert;
        String encPrivate;
    }

    static void register(HttpServer http) {
        http.createContext(PATH, PlatformService::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, Object> answer;
        try {
            JsonObject body = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject data = body.has("data") && body.get("data").isJsonObject()
                    ? body.getAsJsonObject("data") : new JsonObject();
            answer = handle(str(body, "command"), data);
        } catch (RuntimeException badJson) {
            answer = error(BAD_REQUEST);
        }
        StubServer.send(exchange, 200, StubServer.JSON, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, Object> error(String code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errCode", code);
        return answer;
    }

    static synchronized Map<String, Object> handle(String command, JsonObject data) {
        if (!COMMANDS.contains(command)) {
            return error(UNKNOWN_COMMAND);
        }
        String loginid = str(data, "loginid");
        if ("verifyUser".equals(command)) {
            return error(USERS.containsKey(loginid) ? USER_EXISTS : OK);
        }
        if ("register".equals(command)) {
            if (loginid == null || str(data, "passwd") == null) {
                return error(BAD_REQUEST);
            }
            if (USERS.containsKey(loginid)) {
                return error(USER_EXISTS);
            }
            User user = new User();
            user.passwd = str(data, "passwd");
            user.comname = str(data, "comname");
            user.phone = str(data, "phone");
            user.email = str(data, "email");
            user.secretKey = UUID.randomUUID().toString().replace("-", "");
            USERS.put(loginid, user);
            Map<String, Object> answer = error(OK);
            answer.put("loginid", loginid);
            answer.put("secretKey", user.secretKey);
            return answer;
        }
        User user = USERS.get(loginid);
        if (user == null) {
            return error(UNKNOWN_USER);
        }
        String type = str(data, "type");
        Certs certs = user.certs.get(type);
        Map<String, Object> answer = error(OK);
        switch (command) {
            case "login":
            case "loginYS":
                if (!Objects.equals(user.passwd, str(data, "passwd"))) {
                    return error(WRONG_PASSWORD);
                }
                user.token = UUID.randomUUID().toString().replace("-", "");
                answer.put("loginid", loginid);
                answer.put("token", user.token);
                return answer;
            case "changePassword":
                if (!Objects.equals(user.passwd, str(data, "passwd"))) {
                    return error(WRONG_PASSWORD);
                }
                if (str(data, "newPasswd") == null) {
                    return error(BAD_REQUEST);
                }
                user.passwd = str(data, "newPasswd");
                return answer;
            case "getSecretKey1":
                if (!Objects.equals(user.passwd, str(data, "passwd"))) {
                    return error(WRONG_PASSWORD);
                }
                answer.put("secretKey", user.secretKey);
                return answer;
            case "updateCert":
                return updateCert(user, type, data);
            case "getCert":
                if (certs == null) {
                    return error(NO_CERT);
                }
                answer.put("info", certs);
                return answer;
            case "delKey":
                user.certs.remove(type);
                return answer;
            case "saveSignInfo": {
                Map<String, Object> sign = new LinkedHashMap<>();
                sign.put("signName", str(data, "signName"));
                sign.put("signMeans", str(data, "signMeans"));
                try {
                    sign.put("type", Integer.parseInt(str(data, "signType")));
                } catch (RuntimeException notANumber) {
                    return error(BAD_REQUEST);
                }
                sign.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                user.signs.add(sign);
                return answer;
            }
            case "signinfo":
                answer.put("list", user.signs);
                return answer;
            case "getInfo": {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("loginid", loginid);
                info.put("comname", user.comname);
                info.put("phone", user.phone);
                info.put("email", user.email);
                info.put("type", type);
                info.put("certs", certs);
                answer.put("info", GSON.toJson(info));
                return answer;
            }
            case "certinfo":
                if (certs == null || certs.signCert == null) {
                    return error(NO_CERT);
                }
                try {
                    answer.put("cert", certInfo(certs.signCert));
                } catch (Exception unreadable) {
                    return error(BAD_CERT);
                }
                return answer;
            default:
                return error(UNKNOWN_COMMAND);
        }
    }

    /** Stores the parts operType names; each of them must be given. */
    private static Map<String, Object> updateCert(User user, String type, JsonObject data) {
        int parts;
        try {
            parts = OPER_PARTS[Integer.parseInt(str(data, "operType"))];
        } catch (RuntimeException badOperType) {
            return error(BAD_REQUEST);
        }
        String signCert = str(data, "signCert");
        String encCert = str(data, "encCert");
        String encPrivate = str(data, "encPrivate");
        if (type == null || (parts & 1) != 0 && signCert == null || (parts & 2) != 0 && encCert == null
                || (parts & 4) != 0 && encPrivate == null) {
            return error(BAD_REQUEST);
        }
        Certs certs = user.certs.computeIfAbsent(type, t -> new Certs());
        if ((parts & 1) != 0) {
            certs.signCert = signCert;
        }
        if ((parts & 2) != 0) {
            certs.encCert = encCert;
        }
        if ((parts & 4) != 0) {
            certs.encPrivate = encPrivate;
        }
        return error(OK);
    }

    /** The fields of a Base64 DER X.509 certificate, named as the SDK's CertBaseDataBean.Cert. */
    static Map<String, Object> certInfo(String signCert) throws IOException {
        X509CertificateHolder holder = new X509CertificateHolder(Base64.getMimeDecoder().decode(signCert));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // BouncyCastle's signature aliases name SM3WITHSM2 too; the name finder knows the rest
        String alg = BC.getProperty("Alg.Alias.Signature." + holder.getSignatureAlgorithm().getAlgorithm().getId());
        if (alg == null) {
            alg = new DefaultAlgorithmNameFinder().getAlgorithmName(holder.getSignatureAlgorithm());
        }
        int with = alg.toUpperCase().indexOf("WITH");
        Map<String, Object> cert = new LinkedHashMap<>();
        cert.put("country", rdn(holder.getSubject(), BCStyle.C));
        cert.put("from", format.format(holder.getNotBefore()));
        cert.put("to", format.format(holder.getNotAfter()));
        cert.put("issuer", holder.getIssuer().toString());
        cert.put("user", rdn(holder.getSubject(), BCStyle.CN));
        cert.put("seriealNum", holder.getSerialNumber().toString());
        cert.put("pubKey", Base64.getEncoder().encodeToString(
                holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()));
        cert.put("hashAlg", with > 0 ? alg.substring(0, with) : alg);
        cert.put("signAlg", alg);
        cert.put("version", String.valueOf(holder.getVersionNumber()));
        return cert;
    }

    private static String rdn(X500Name name, ASN1ObjectIdentifier attribute) {
        RDN[] rdns = name.getRDNs(attribute);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}
