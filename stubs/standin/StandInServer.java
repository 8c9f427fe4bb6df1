/*
 * STAND-IN for the two backends that the code calls, which are not reachable here: the
 * fitness platform (RequestHelper, property quavafen.platformUrl) and the connector's backend
 * (DataUploader, property garlerex.connector.url). One small HTTP server on 127.0.0.1 that keeps
 * every request it is sent and answers from what it holds.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {

    private final HttpServer server;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final Map<String, String> partnerIds = new ConcurrentHashMap<>();
    private final Map<String, String> appSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> tokenApps = new ConcurrentHashMap<>();
    private final Map<String, Integer> valueCounts = new ConcurrentHashMap<>();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server and points both backends' settings at it. */
    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer();
        System.setProperty("quavafen.platformUrl", standIn.url());
        System.setProperty("garlerex.connector.url", standIn.url());
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The request bodies sent to this path, oldest first. */
    public List<String> received(String path) {
        return received.getOrDefault(path, Collections.emptyList());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(body);
        JsonObject answer = new JsonObject();
        int status = 200;
        if (path.equals("/runner/restGetGarlerexPartnerId")) {
            String session = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            answer.addProperty("message", partnerIds.computeIfAbsent(session, s -> "partner-" + UUID.randomUUID()));
            answer.addProperty("success", true);
        } else if (path.equals("/notification/ajaxSaveIncomingNotification")) {
            boolean saved = body.startsWith("{") && JsonParser.parseString(body).getAsJsonObject().has("content");
            answer.addProperty("success", saved);
            answer.addProperty("message", saved ? "saved as " + received(path).size() : "no content");
        } else if (path.equals("/token")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String appId = text(request, "appId");
            String appSecret = text(request, "appSecret");
            if (appId == null || appSecret == null || !appSecret.equals(appSecrets.computeIfAbsent(appId, a -> appSecret))) {
                status = 401;
                answer.addProperty("message", "invalid app credentials");
            } else {
                String token = UUID.randomUUID().toString();
                tokenApps.put(token, appId);
                answer.addProperty("body", token);
            }
            answer.addProperty("success", status == 200);
        } else if (path.startsWith("/dataSource/") || path.startsWith("/values/") || path.equals("/xiaomi/authCode")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String token = text(request, "accessToken");
            String appId = token == null ? null : tokenApps.get(token);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (appId == null || !appId.equals(text(request, "appId")) || !appSecrets.get(appId).equals(text(request, "appSecret"))) {
                status = 401;
                answer.addProperty("message", "invalid credentials");
            } else if (path.equals("/dataSource/url")) {
                answer.addProperty("body", base + "/dataSource/connect?accessToken=" + token);
            } else if (path.equals("/dataSource/support")) {
                answer.addProperty("body", request.get("supported").getAsBoolean() ? "supported" : "unsupported");
            } else if (path.equals("/xiaomi/authCode")) {
                String query = URI.create(text(request, "url")).getQuery();
                String code = query == null ? null : query.replaceAll("(^|.*&)code=([^&]*).*", "$2");
                if (code == null || code.equals(query)) {
                    status = 400;
                    answer.addProperty("message", "no auth code in the URL");
                } else {
                    answer.addProperty("body", base + "/dataSource/xiaomi/connected?code=" + code);
                }
            } else if (path.startsWith("/values/")) {
                int count = request.has("values") ? request.getAsJsonArray("values").size() : 1;
                answer.addProperty("body", String.valueOf(valueCounts.merge(token, count, Integer::sum)));
            } else {
                status = 404;
                answer.addProperty("message", "unknown path " + path);
            }
            answer.addProperty("success", status == 200);
        } else {
            status = 404;
            answer.addProperty("success", false);
            answer.addProperty("message", "unknown path " + path);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }
}
