/*
 * Small working replacement for the servers this project talks to, which can't be had here:
 * one program on 127.0.0.1 holding the certificate platform (PlatformService), the business
 * channel with its login and eseal pages (BusinessService), the CA (CaService) and the update
 * server (UpdateService). State lives in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 9080;
    public static final int BUSINESS_PORT = 14000;

    static final String JSON = "application/json; charset=utf-8";

    private static boolean started;

    /**
     * Starts every service once per process; a second call, or one from another class loader
     * while the ports are taken, leaves the running servers as they are.
     */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), HTTP_PORT), 50);
        } catch (BindException alreadyRunning) {
            started = true;
            return;
        }
        http.setExecutor(Executors.newCachedThreadPool());
        PlatformService.register(http);
        BusinessService.register(http);
        CaService.register(http);
        UpdateService.register(http);
        http.start();
        started = true;
    }

    /** Answers an HTTP exchange with the status and body; a null contentType sets none. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--offer".equals(args[i])) {
                UpdateService.offerFrom(args[i + 1]);
            }
        }
        start();
        System.out.println("stub servers on http://" + HOST + ":" + HTTP_PORT + " and tcp " + HOST + ":" + BUSINESS_PORT);
        Thread.currentThread().join();
    }
}
