// Stand-in for the ad network's API server, which can't be had here: it issues bearer tokens and
// echoes what it gets, so that the HTTP layer can be tried end to end.
// Run: java stubs/ApiServer.java [port]   (default 8080, bound to 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("API stand-in on http://127.0.0.1:" + port + "/v2");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!path.startsWith("/v2/")) {
            answer(exchange, 404, "text/plain", "not found: " + path);
        } else if (method.equals("GET") && path.equals("/v2/token/")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer(exchange, 200, "application/json", "{\"token\":\"" + token + "\"}");
        } else if (!tokens.contains(bearer(exchange.getRequestHeaders().getFirst("Authorization")))) {
            answer(exchange, 401, "text/plain", "unauthorised");
        } else {
            answer(exchange, 200, "text/plain", "method: " + method + "\npath: " + path
                    + "\nquery: " + exchange.getRequestURI().getRawQuery()
                    + "\ncontent-type: " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\nbody: " + body);
        }
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static void answer(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
