package stubserver;

import com.sun.net.httpserver.HttpServer;

public class PlatformService {
    static void register(HttpServer http) {
    }
}
