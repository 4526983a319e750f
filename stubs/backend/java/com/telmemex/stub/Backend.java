// Stand-in for the app's backend, for local runs and tests only (a replacement, not the real service):
// an in-memory HTTP server on 127.0.0.1 answering the app's REST API, OSS upload and files.
package com.telmemex.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The running stand-in, seeded from the classpath resource "/backend-seed.json". Answers are
 * {"code":0,"message":"success","data":...}; refusals carry an HTTP error status and
 * {"code":status,"message":reason,"data":null}.
 */
public final class Backend {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String UPLOAD = "/uploadMaterial";
    private static Backend shared;

    private final HttpServer server;
    private Store store;
    private final Uploads uploads = new Uploads();
    private final Map<String, JsonObject> lastRequests = new HashMap<>();

    private Backend() throws IOException, InterruptedException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        store = new Store(host());
        server.createContext("/", this::exchange);
        // The server's thread inherits daemon status from the thread that starts it, so a daemon
        // starter keeps the server from holding the JVM open.
        Thread starter = new Thread(server::start, "stub-backend");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Starts the server once per class loader; later calls return the same running server. */
    public static synchronized Backend shared() {
        if (shared == null) {
            try {
                shared = new Backend();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stand-in backend did not start", e);
            }
        }
        return shared;
    }

    public String baseUrl() {
        return host() + "/api/";
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void reset() {
        store = new Store(host());
        uploads.reset();
        lastRequests.clear();
    }

    public synchronized String codeFor(String mobile) {
        return store.codeFor(mobile);
    }

    public synchronized void expireTokens() {
        store.expireTokens();
    }

    public synchronized List<JsonObject> reports() {
        return store.reports();
    }

    public synchronized String addUser(String mobile, String password, String nickName) {
        return store.addUser(mobile, password, nickName);
    }

    /** The last JSON body (for GET, or without a body, the query) sent to e.g. "POST client/v1/moments". */
    public synchronized JsonObject lastRequest(String methodAndPath) {
        JsonObject request = lastRequests.get(methodAndPath);
        return request == null ? null : request.deepCopy();
    }

    /** A JSON object from key, value pairs; booleans become 1/0 and Java null becomes JSON null. */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            object.add((String) pairs[i], value instanceof JsonElement element ? element
                    : value instanceof Boolean flag ? new JsonPrimitive(flag ? 1 : 0)
                    : value instanceof Number number ? new JsonPrimitive(number)
                    : value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString()));
        }
        return object;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/files/") && method.equals("GET")) {
                Uploads.File file = uploads.file(path.substring("/files/".length()));
                send(exchange, 200, file.type(), file.bytes());
                return;
            }
            int status = 200;
            JsonElement data;
            try {
                if (path.startsWith("/api/")) {
                    data = api(exchange, path.substring("/api/".length()), body);
                } else if (path.startsWith("/oss/material/") && path.endsWith(UPLOAD) && method.equals("POST")) {
                    String project = path.substring("/oss/material/".length(), path.length() - UPLOAD.length());
                    synchronized (this) {
                        data = uploads.upload(project, exchange.getRequestHeaders().getFirst("Content-Type"), body,
                                store.ossOption(), host());
                    }
                } else {
                    throw new ApiError(404, "not found: " + method + " " + path);
                }
            } catch (RuntimeException e) {
                status = e instanceof ApiError refusal ? refusal.status
                        : e instanceof JsonParseException || e instanceof IllegalStateException ? 400 : 500;
                data = new JsonPrimitive(String.valueOf(e.getMessage()));
            }
            JsonObject answer = status == 200 ? obj("code", 0, "message", "success", "data", data)
                    : obj("code", status, "message", data, "data", null);
            send(exchange, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonElement api(HttpExchange exchange, String path, byte[] body) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String text = new String(body, StandardCharsets.UTF_8);
        JsonObject json = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        // Of several "token" headers the first counts, as with most servers.
        String token = exchange.getRequestHeaders().getFirst("token");
        token = token == null || token.isBlank() ? null : token;
        Req request = new Req(exchange.getRequestMethod(), path, query, json, token);
        synchronized (this) {
            boolean byQuery = request.method.equals("GET") || json.size() == 0;
            lastRequests.put(request.method + " " + path, byQuery ? GSON.toJsonTree(query).getAsJsonObject() : json.deepCopy());
            return store.handle(request).deepCopy();
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
