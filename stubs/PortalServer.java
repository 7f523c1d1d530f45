/*
 * Stand-in for the portal's push and crash-report servers, which can't be had here.
 * Run: java stubs/PortalServer.java <port> <folder>
 *   GET  /api/push/poll?token=T  {"events":[...]} from <folder>/push/T.json, each handed out once
 *   GET  /uploads/<file>         <folder>/uploads/<file>, or 404
 *   POST /api/client-err         appends the JSON body as a line to <folder>/crash.log
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class PortalServer {
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/push/poll", ex -> poll(ex, folder));
        server.createContext("/uploads/", ex -> upload(ex, folder));
        server.createContext("/api/client-err", ex -> crash(ex, folder));
        server.start();
        System.out.println("PortalServer on http://127.0.0.1:" + args[0] + "/ serving " + folder);
    }

    private static synchronized void poll(HttpExchange ex, Path folder) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String token = query != null && query.startsWith("token=") ? query.substring(6) : "";
        Path queued = folder.resolve("push").resolve(token + ".json");
        String events = "[]";
        if (Files.exists(queued)) {
            events = Files.readString(queued).trim();
            Files.delete(queued);
        }
        send(ex, 200, "application/json", ("{\"events\":" + events + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void upload(HttpExchange ex, Path folder) throws IOException {
        Path file = folder.resolve("uploads").resolve(ex.getRequestURI().getPath().substring("/uploads/".length()));
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private static synchronized void crash(HttpExchange ex, Path folder) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(folder.resolve("crash.log"), body.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
