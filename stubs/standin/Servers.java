package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-ins for the two servers that SpeedTestActivity calls, on port 80 of this machine, where
 * stubs/hosts points both host names: ip-api's GET /json, which reports the caller's address as
 * "query", and the download host's GET /1G.iso, which streams 1 GiB, slowed to about 16 MiB/s,
 * until the client closes.
 */
public class Servers {

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/json", exchange -> {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] body = ("{\"status\":\"success\",\"query\":\"" + address + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/1G.iso", exchange -> {
            byte[] chunk = new byte[16 * 1024];
            exchange.sendResponseHeaders(200, 1L << 30);
            try (OutputStream out = exchange.getResponseBody()) {
                for (long sent = 0; sent < 1L << 30; sent += chunk.length) {
                    out.write(chunk);
                    Thread.sleep(1);
                }
            } catch (IOException | InterruptedException e) {
                // The client closed the download.
            }
        });
        // Each request on its own thread, so that a download does not hold up the other server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
