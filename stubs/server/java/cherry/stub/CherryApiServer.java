package cherry.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Cherry API, the app's back end, which can't be had: a small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver and Gson) that keeps its data in memory, seeded from
 * stubs/server/seed.json. It checks credentials, issues a token per login and refuses unknown or
 * revoked tokens with 401, and answers the paths the app calls in the shapes the app parses.
 * Each area of the API registers its own routes (see the register calls in the constructor).
 * Tests and the start example start it in-process: CherryApiServer.start(port).
 */
public class CherryApiServer {
    public static final String SEED = "stubs/server/seed.json";
    public static final String API = "/api/v1/";

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /**
     * One request: its method, path match, query, headers, body and the user its token belongs to.
     */
    public static class Call {
        public String method;
        public Matcher path;
        public Map<String, String> query = new HashMap<>();
        public HttpExchange exchange;
        public byte[] body;
        public String token;
        public JsonObject user;

        public String group(int i) {
            return path.group(i);
        }

        public JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply ok(JsonElement json) {
            return json(200, json);
        }

        public static Reply message(int status, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("message", message);
            return json(status, json);
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, Pattern path, boolean auth, Handler handler) {
            this.method = method;
            this.path = path;
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static CherryApiServer running;

    public final Gson gson = new Gson();
    public final int port;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private JsonObject data;

    public CherryApiServer(int port) throws IOException {
        this.port = port;
        reset();
        AccountsApi.register(this);
        LookupApi.register(this);
        CustomersApi.register(this);
        InspectionsApi.register(this);
        TireMetrixApi.register(this);
        InspectionListsApi.register(this);
        SharesApi.register(this);
        MediaApi.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The server on this port, started once per JVM and reset to its seed data on every call.
     */
    public static synchronized CherryApiServer start(int port) throws IOException {
        if (running == null || running.port != port) {
            if (running != null) {
                running.stop();
            }
            running = new CherryApiServer(port);
        }
        running.reset();
        return running;
    }

    public void stop() {
        server.stop(0);
        if (running == this) {
            running = null;
        }
    }

    /**
     * Back to the seed data, with no one logged in.
     */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
        tokens.clear();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * Adds a route; path is a regular expression for the whole path, e.g. API + "stores/(\\d+)".
     * With auth, the call needs a live token in its Authorization header.
     */
    public void route(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), auth, handler));
    }

    // ---- data ----

    public synchronized JsonArray table(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    public synchronized JsonObject find(String table, String id) {
        for (JsonElement row : table(table)) {
            if (str(row.getAsJsonObject(), "id").equals(id)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Adds the row with the next free id and returns that id.
     */
    public synchronized int insert(String table, JsonObject row) {
        int id = 1;
        for (JsonElement existing : table(table)) {
            id = Math.max(id, existing.getAsJsonObject().get("id").getAsInt() + 1);
        }
        row.addProperty("id", id);
        table(table).add(row);
        return id;
    }

    public static String str(JsonObject obj, String key) {
        JsonElement value = obj.get(key);
        return value == null || value instanceof JsonNull ? "" : value.getAsString();
    }

    public synchronized JsonObject userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public synchronized String login(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    public synchronized void logout(String token) {
        tokens.remove(token);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.message(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        // no kept-alive connections: a client never reuses one to a server stopped since
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !matcher.matches()) {
                continue;
            }
            Call call = new Call();
            call.method = route.method;
            call.path = matcher;
            call.exchange = exchange;
            call.body = readAll(exchange.getRequestBody());
            call.query = parseQuery(exchange.getRequestURI().getRawQuery());
            call.token = exchange.getRequestHeaders().getFirst("Authorization");
            call.user = userOfToken(call.token);
            if (route.auth && call.user == null) {
                return Reply.message(401, "Unauthorized");
            }
            synchronized (this) {
                return route.handler.handle(call);
            }
        }
        return Reply.message(404, "No route for " + exchange.getRequestMethod() + " " + path);
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
