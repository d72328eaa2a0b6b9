// Plain stand-in for the SSO server, a sign-in service that can't be had: it serves the four calls
// DefaultSsoClient makes under /sso-server/api on 127.0.0.1, answering with the result envelope.
// Its settings are one JSON file, e.g. stubs/sso-server.json.
package cn.jalrimex.project.sso.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URIBuilder;

public class SsoServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BASE = "/sso-server/api";
    private final JsonNode settings;
    private final Path dir;
    private final HttpServer server;
    // Read and written on the server's one dispatcher thread only.
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    /** "METHOD path" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Avatar files are resolved against dir. */
    public SsoServer(JsonNode settings, Path dir) throws IOException {
        this.settings = settings;
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.path("port").asInt()), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[0]).toAbsolutePath();
        SsoServer server = new SsoServer(MAPPER.readTree(file.toFile()), file.getParent());
        System.out.println("SSO server stand-in at " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request =
                exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(BASE.length());
        requests.add(request);
        String token = exchange.getRequestHeaders().getFirst("Token");
        if (request.contains("/oauth/") && !accessTokens.contains(token)) {
            send(exchange, 401, new byte[0]);
            return;
        }
        switch (request) {
            case "POST /auth/getToken" -> {
                JsonNode body = MAPPER.readTree(exchange.getRequestBody());
                if (settings.path("appId").asText().equals(body.path("appId").asText())
                        && settings.path("appSecret").asText().equals(body.path("appSecret").asText())) {
                    envelope(exchange, 200, "ok", issueTokens());
                } else {
                    envelope(exchange, 401, "wrong appId or appSecret", null);
                }
            }
            case "POST /auth/refreshToken" -> {
                if (refreshTokens.remove(token)) {
                    envelope(exchange, 200, "ok", issueTokens());
                } else {
                    envelope(exchange, 401, "invalid refresh token", null);
                }
            }
            case "POST /oauth/getUserInfo" -> {
                String authCode = MAPPER.readTree(exchange.getRequestBody()).path("authCode").asText();
                JsonNode user = settings.path("users").get(authCode);
                envelope(exchange, user == null ? 404 : 200, user == null ? "unknown auth code" : "ok", user);
            }
            case "GET /oauth/getAvatar" -> {
                NameValuePair avatarToken = new URIBuilder(exchange.getRequestURI()).getFirstQueryParam("token");
                JsonNode file = avatarToken == null ? null : settings.path("avatars").get(avatarToken.getValue());
                if (file == null) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, Files.readAllBytes(dir.resolve(file.asText())));
                }
            }
            default -> send(exchange, 404, new byte[0]);
        }
    }

    private Map<String, Object> issueTokens() {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);
        return Map.of("accessToken", accessToken, "expire", settings.path("expire").asInt(),
                "refreshToken", refreshToken, "refreshExpire", settings.path("refreshExpire").asInt());
    }

    private static void envelope(HttpExchange exchange, int code, String message, Object data)
            throws IOException {
        ObjectNode result = MAPPER.createObjectNode().put("code", code).put("message", message);
        result.set("data", MAPPER.valueToTree(data));
        send(exchange, 200, MAPPER.writeValueAsBytes(result));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
