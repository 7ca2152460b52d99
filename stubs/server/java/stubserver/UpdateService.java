/*
 * Replacement for the app's update server: GET /pub/getappversion answers the version it is told
 * to offer, GET /pub/download serves that version's package to a request carrying the offer's
 * token. The offer is a JSON file {"versionCode", "versionName", "content", "file", "token"};
 * "file" is read relative to the offer file. With nothing offered the answer is {} (no update).
 * The offer's path is kept in a system property, so every class loader's server sees it.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateService {
    private static final String OFFER = "stubserver.offer";

    static void register(HttpServer http) {
        http.createContext("/pub/getappversion", exchange -> {
            JSONObject answer = new JSONObject();
            Path file = offer();
            if (file != null) {
                JSONObject offer = JSON.parseObject(Files.readString(file));
                answer.put("versionCode", offer.getIntValue("versionCode"));
                answer.put("versionName", offer.getString("versionName"));
                answer.put("content", offer.getString("content"));
                answer.put("path", "/pub/download");
            }
            StubServer.send(exchange, 200, null, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/pub/download", exchange -> {
            Path file = offer();
            if (file == null) {
                StubServer.send(exchange, 404, null, "nothing offered".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject offer = JSON.parseObject(Files.readString(file));
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || !query.startsWith("token=")
                    || !URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8).equals(offer.getString("token"))) {
                StubServer.send(exchange, 403, null, "bad token".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StubServer.send(exchange, 200, null, Files.readAllBytes(file.resolveSibling(offer.getString("file"))));
        });
    }

    /** Offers the version the file describes from now on; null offers nothing. */
    public static void offerFrom(String file) {
        if (file == null) {
            System.clearProperty(OFFER);
        } else {
            System.setProperty(OFFER, Paths.get(file).toAbsolutePath().toString());
        }
    }

    private static Path offer() {
        String file = System.getProperty(OFFER);
        return file == null ? null : Paths.get(file);
    }
}
