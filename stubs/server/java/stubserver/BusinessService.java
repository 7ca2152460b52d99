package stubserver;

import com.sun.net.httpserver.HttpServer;

public class BusinessService {
    static void register(HttpServer http) {
    }
}
