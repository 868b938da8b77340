// Stand-in for the VPN server and the update server: one small plain-HTTP server on loopback.
// Under the endpoint's path it takes /session and /check (200 when the bearer key matches the key it
// was started with, 401 otherwise) and /speed (GET sends ?bytes=N bytes, POST swallows the body);
// any other GET is answered with the file of that name from its folder (update manifest and APK).
// Run: java stubs.Server PORT FOLDER KEY
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class Server {
    private Server() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: PORT FOLDER KEY");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("server on 127.0.0.1:" + server.getAddress().getPort() + ", folder " + args[1]);
        Thread.currentThread().join();
    }

    /** Port 0 picks a free one; stop the server with stop(0). */
    public static HttpServer start(int port, File folder, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, folder, key);
            } catch (IOException ignored) {
                // The client went away mid-transfer, as a cancelled speed test does.
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder, String key) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean api = name.equals("session") || name.equals("check") || name.equals("speed");
        if (api && !("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "unauthorized");
            return;
        }
        if (name.equals("speed") && exchange.getRequestMethod().equals("POST")) {
            long received = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = exchange.getRequestBody()) {
                for (int n; (n = in.read(buffer)) >= 0; ) received += n;
            }
            reply(exchange, 200, "{\"received\":" + received + "}");
        } else if (name.equals("speed")) {
            String query = exchange.getRequestURI().getRawQuery();
            long bytes = query != null && query.matches("bytes=[0-9]{1,12}") ? Long.parseLong(query.substring(6)) : 1 << 20;
            exchange.sendResponseHeaders(200, bytes);
            byte[] buffer = new byte[64 * 1024];
            try (OutputStream out = exchange.getResponseBody()) {
                for (long left = bytes; left > 0; left -= buffer.length) out.write(buffer, 0, (int) Math.min(left, buffer.length));
            }
        } else if (api) {
            reply(exchange, 200, name.equals("session") ? "{\"session\":\"open\"}" : "{\"ok\":true}");
        } else {
            File file = new File(folder, name);
            if (name.isEmpty() || name.startsWith(".") || !file.isFile()) {
                reply(exchange, 404, "not found");
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
