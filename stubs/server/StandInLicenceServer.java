// Stand-in for the licence server (activation-code list, http://localhost:8765/activation-codes) and the
// membership server (premium check, http://localhost:8765/premium), which can't be had here.
// It refuses every request (HTTP 403 on any path and method), so no activation code and no membership
// ever passes. JDK only; runnable as a single-file program: java stubs/server/StandInLicenceServer.java 8765
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StandInLicenceServer {
    private static final byte[] BODY = "refused: stand-in licence server\n".getBytes(StandardCharsets.UTF_8);

    private StandInLicenceServer() {}

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(403, head ? -1 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) out.write(BODY);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stand-in licence server (refuses everything) listening on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }
}
