package stubserver;

import com.sun.net.httpserver.HttpServer;

public class UpdateService {
    static void register(HttpServer http) {
    }

    static void offerFrom(String file) {
    }
}
