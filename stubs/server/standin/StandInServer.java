// Stand-in for the servers this machine lacks: the feeds' websites and the forum. A JDK HTTP
// server on the port the app's metadata names. It serves the files under stubs/www (answering
// conditional requests with 304), and answers the forum calls of app.core.service.ForumService
// from stubs/www/forum.json: members with passwords, threads with posts, and the forum's settings.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    public static final int PORT = 18642;
    private static final String LAST_MODIFIED = "Tue, 15 Dec 2026 10:00:00 GMT";
    private final Path root;
    private final JsonObject forum;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;

    public StandInServer(Path root) throws IOException {
        this.root = root;
        this.forum = gson.fromJson(Files.readString(root.resolve("forum.json")), JsonObject.class);
    }

    /** The stand-in over the project's stubs/www. */
    public static StandInServer fromProject() throws IOException {
        return new StandInServer(Paths.get("stubs", "www").toAbsolutePath());
    }

    /** The forum's settings, which decide its features. */
    public JsonObject forumSettings() {
        return forum.getAsJsonObject("settings");
    }

    public StandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/forum/api/", this::forum);
        server.createContext("/", this::file);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        fromProject().start();
        System.out.println("Stand-in server on http://localhost:" + PORT);
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String etag = "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        if (!file.getFileName().toString().endsWith(".mp3")) {
            send(exchange, 200, "application/xml", body);
            return;
        }
        // Media comes at the pace of a slow connection, about 10 KiB a second.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += 1024) {
                out.write(body, offset, Math.min(1024, body.length - offset));
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    private void forum(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/forum/api/".length());
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? null : cookie.replace("session=", "");
        JsonObject member = session == null ? null : sessions.get(session);
        JsonObject settings = forumSettings();
        switch (call) {
            case "features":
                json(exchange, 200, settings);
                return;
            case "info":
                json(exchange, 200, forum.get("info"));
                return;
            case "signin":
                JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                for (JsonElement element : forum.getAsJsonArray("members")) {
                    JsonObject candidate = element.getAsJsonObject();
                    if (candidate.get("name").getAsString().equals(request.get("name").getAsString())
                            && candidate.get("password").getAsString().equals(request.get("password").getAsString())) {
                        String id = UUID.randomUUID().toString();
                        sessions.put(id, candidate);
                        exchange.getResponseHeaders().set("Set-Cookie", "session=" + id + "; Path=/");
                        json(exchange, 200, new JsonObject());
                        return;
                    }
                }
                error(exchange, 401, "Wrong user name or password");
                return;
            case "user":
                if (member == null) {
                    error(exchange, 401, "Not signed in");
                    return;
                }
                JsonObject user = new JsonObject();
                user.add("id", member.get("id"));
                user.add("name", member.get("name"));
                user.add("avatarUrl", member.get("avatarUrl"));
                json(exchange, 200, user);
                return;
            case "signout":
                if (session != null) {
                    sessions.remove(session);
                }
                json(exchange, 200, new JsonObject());
                return;
            case "statistics":
                if (!settings.get("canShowStatistics").getAsBoolean()) {
                    error(exchange, 403, "Statistics are not public on this forum");
                    return;
                }
                json(exchange, 200, statistics());
                return;
            default:
                error(exchange, 404, "Unknown call " + call);
        }
    }

    /** Counted from the threads, their posts and the open sessions; guests are not counted. */
    private JsonObject statistics() {
        JsonArray threads = forum.getAsJsonArray("threads");
        long posts = 0;
        java.util.Set<String> authors = new java.util.HashSet<>();
        for (JsonElement thread : threads) {
            for (JsonElement post : thread.getAsJsonObject().getAsJsonArray("posts")) {
                posts++;
                authors.add(post.getAsJsonObject().get("author").getAsString());
            }
        }
        java.util.Set<JsonObject> online = new java.util.HashSet<>(sessions.values());
        JsonObject stats = new JsonObject();
        stats.addProperty("totalThreads", threads.size());
        stats.addProperty("totalPosts", posts);
        stats.addProperty("totalMembers", forum.getAsJsonArray("members").size());
        stats.addProperty("activeMembers", authors.size());
        stats.addProperty("totalOnline", online.size());
        return stats;
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        json(exchange, code, body);
    }

    private void json(HttpExchange exchange, int code, JsonElement body) throws IOException {
        send(exchange, code, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
