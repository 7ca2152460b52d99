package stubserver;

import com.sun.net.httpserver.HttpServer;

public class CaService {
    static void register(HttpServer http) {
    }
}
