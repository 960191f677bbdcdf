// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The core's web module host: module registry, per-player login links, request routing with the
 * route options, and live events to the pages a player has open. A small HTTP server on the
 * loopback address (port from the system property {@value #PORT_PROPERTY}, 0 = any free port)
 * serves {@code /<module>/api/<route>} and the event stream {@code /<module>/events}; the player
 * comes from the login token (query {@code token} or {@code Authorization: Bearer}).
 */
public final class WebService {

    /** Receives live events for one open page. */
    @FunctionalInterface
    public interface EventSink {
        void send(String module, String event, JsonElement data);
    }

    private record Mounted(Plugin plugin, WebModule module) {
    }

    private record Page(String module, EventSink sink) {
    }

    public static final String PORT_PROPERTY = "vystorm.web.port";
    private static final long RATE_WINDOW_MILLIS = 60_000L;
    private static final int MAX_READ = 64 * 1024;

    private final Map<String, Mounted> modules = new ConcurrentHashMap<>();
    private final Map<String, UUID> tokens = new ConcurrentHashMap<>();
    private final Map<UUID, List<Page>> pages = new ConcurrentHashMap<>();
    private final Map<String, long[]> rates = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ClientUiService clientUi = new ClientUiService();
    private volatile String baseUrl;
    private volatile HttpServer http;
    private ExecutorService workers;

    // ------------------------------------------------------------ Registry

    public void register(Plugin plugin, WebModule module) {
        start();
        Mounted current = modules.putIfAbsent(module.id(), new Mounted(plugin, module));
        if (current != null && current.plugin() != plugin) {
            throw new IllegalStateException("web module " + module.id() + " belongs to " + current.plugin().getName());
        }
        modules.put(module.id(), new Mounted(plugin, module));
    }

    public void unregister(Plugin plugin, String id) {
        Mounted current = modules.get(id);
        if (current == null || current.plugin() != plugin) {
            throw new IllegalStateException("web module " + id + " is not registered by " + plugin.getName());
        }
        modules.remove(id);
        pages.values().forEach(list -> list.removeIf(page -> page.module().equals(id)));
    }

    public Optional<WebModule> module(String id) {
        Mounted mounted = modules.get(id);
        return mounted == null ? Optional.empty() : Optional.of(mounted.module());
    }

    /** Whether the web server is serving. */
    public boolean available() {
        return baseUrl != null;
    }

    /** Marks the server as serving under the base URL (e.g. "http://host:8080"), or stopped with null. */
    public void serving(String baseUrl) {
        this.baseUrl = baseUrl == null ? null : baseUrl.replaceAll("/+$", "");
    }

    // ----------------------------------------------------------- HTTP server

    /** Starts the loopback HTTP server unless it runs; marks the service as serving at its address. */
    public synchronized void start() {
        if (http != null) return;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }),
                    Integer.getInteger(PORT_PROPERTY, 0)), 0);
        } catch (IOException failure) {
            throw new IllegalStateException("web server cannot start", failure);
        }
        workers = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "web");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        http.start();
        serving("http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** Stops the HTTP server and closes open event streams. */
    public synchronized void stop() {
        if (http == null) return;
        serving(null);
        pages.clear();
        http.stop(0);
        workers.shutdownNow();
        http = null;
        workers = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getRawPath().replaceAll("^/+", "").split("/", 3);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String token = query.remove("token");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) token = auth.substring(7).strip();
            Optional<UUID> player = authenticate(token);
            String language = language(exchange.getRequestHeaders().getFirst("Accept-Language"));
            WebResponse response;
            if (!modules.containsKey(parts[0])) {
                response = WebResponse.error(404, "unknown module");
            } else if (player.isEmpty()) {
                response = WebResponse.error(401, "login required");
            } else if (parts.length >= 2 && parts[1].equals("events")) {
                stream(exchange, player.get(), parts[0], language);
                return;
            } else if (parts.length >= 2 && parts[1].equals("api")) {
                byte[] body = exchange.getRequestBody().readNBytes(MAX_READ + 1);
                String path = "/" + (parts.length == 3 ? parts[2] : "");
                response = body.length > MAX_READ ? WebResponse.error(413, "body too large")
                        : dispatch(exchange.getRequestMethod(), parts[0], path, player.get(), query,
                                body.length == 0 ? null : new String(body, StandardCharsets.UTF_8), language);
            } else {
                JsonObject page = new JsonObject();
                page.addProperty("module", parts[0]);
                page.addProperty("page", parts.length == 1 ? "" : exchange.getRequestURI().getPath()
                        .replaceAll("^/+[^/]+/?", ""));
                response = WebResponse.json(page);
            }
            byte[] bytes = response.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            exchange.sendResponseHeaders(response.status(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        }
    }

    /** Server-sent events: the snapshot, then every push, until the client or the server closes. */
    private void stream(HttpExchange exchange, UUID playerId, String module, String language) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        Object closed = new Object();
        boolean[] open = { true };
        Runnable disconnect = connect(playerId, module, language, (m, event, data) -> {
            synchronized (closed) {
                if (!open[0]) return;
                try {
                    out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException gone) {
                    open[0] = false;
                    closed.notifyAll();
                }
            }
        });
        try {
            synchronized (closed) {
                while (open[0] && http != null) closed.wait(1000);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } finally {
            disconnect.run();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The first tag of an Accept-Language header as e.g. "de_DE", or "". */
    private static String language(String header) {
        if (header == null || header.isBlank()) return "";
        return header.split("[,;]")[0].strip().replace('-', '_');
    }

    // ---------------------------------------------------------------- Links

    /**
     * Sends the player a login link to the module page at the sub path. Runs onUnavailable when
     * the server is not serving or the module is unknown.
     */
    public void openOrLink(Player player, String module, String subPath, Runnable onUnavailable) {
        String base = baseUrl;
        if (base == null || !modules.containsKey(module)) {
            onUnavailable.run();
            return;
        }
        player.sendMessage(link(player.getUniqueId(), module, subPath));
    }

    /** A login link for the player; the token authenticates later requests. */
    public String link(UUID playerId, String module, String subPath) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, playerId);
        String sub = subPath == null || subPath.isEmpty() ? "" : "/" + subPath.replaceAll("^/+", "");
        return baseUrl + "/" + module + sub + "?token=" + token;
    }

    public Optional<UUID> authenticate(String token) {
        return token == null ? Optional.empty() : Optional.ofNullable(tokens.get(token));
    }

    // ---------------------------------------------------------------- Events

    /** Delivers a live event to every open page of the player for that module. */
    public void push(UUID playerId, String module, String event, JsonObject data) {
        if (!modules.containsKey(module)) throw new IllegalStateException("web module " + module + " is not registered");
        for (Page page : pages.getOrDefault(playerId, List.of())) {
            if (page.module().equals(module)) page.sink().send(module, event, data);
        }
    }

    /**
     * A page of the player connected for live events: it gets the module snapshot at once.
     * The returned Runnable disconnects it.
     */
    public Runnable connect(UUID playerId, String module, String language, EventSink sink) {
        Mounted mounted = modules.get(module);
        if (mounted == null) throw WebException.notFound("unknown module " + module);
        Page page = new Page(module, sink);
        pages.computeIfAbsent(playerId, id -> new CopyOnWriteArrayList<>()).add(page);
        WebRequest request = new WebRequest("GET", "", playerId, Map.of(), Map.of(), null, language,
                mainThread(mounted.plugin()));
        for (Map.Entry<String, ?> entry : mounted.module().snapshot(request).entrySet()) {
            sink.send(module, entry.getKey(), toJson(entry.getValue()));
        }
        return () -> pages.getOrDefault(playerId, new ArrayList<>()).remove(page);
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof JsonElement json) return json;
        return new com.google.gson.Gson().toJsonTree(value);
    }

    // --------------------------------------------------------------- Routing

    /**
     * Routes one authenticated request of the player to the module and applies the route options:
     * 404 for no route, 429 over the rate limit, 413 for a too large body, 409 when the route needs
     * the player online, 403 without the permission. A WebException from the handler becomes its
     * status; any other failure is a 500.
     */
    public WebResponse dispatch(String method, String module, String path, UUID playerId,
            Map<String, String> query, String body, String language) {
        Mounted mounted = modules.get(module);
        if (mounted == null) return WebResponse.error(404, "unknown module");
        for (WebRoute route : mounted.module().routes()) {
            if (!route.method().name().equalsIgnoreCase(method)) continue;
            Map<String, String> params = route.match(path);
            if (params == null) continue;
            return run(mounted, route, params, method, path, playerId, query, body, language);
        }
        return WebResponse.error(404, "no such route");
    }

    private WebResponse run(Mounted mounted, WebRoute route, Map<String, String> params, String method, String path,
            UUID playerId, Map<String, String> query, String body, String language) {
        if (route.rateLimit() > 0 && !allow(playerId + " " + mounted.module().id() + " " + method + " " + route.path(),
                route.rateLimit())) {
            return WebResponse.error(429, "too many requests");
        }
        int size = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
        if (size > route.maxBody()) return WebResponse.error(413, "body too large");
        WebRequest.MainThread main = mainThread(mounted.plugin());
        WebRequest request = new WebRequest(method, path, playerId, params, query == null ? Map.of() : query, body,
                language == null ? "" : language, main);
        try {
            if (route.requiresOnline() || route.permission() != null) {
                String refusal = request.sync(() -> {
                    Player player = Bukkit.getPlayer(playerId);
                    if (route.requiresOnline() && player == null) return "409";
                    if (route.permission() != null && (player == null || !player.hasPermission(route.permission()))) {
                        return "403";
                    }
                    return null;
                });
                if ("409".equals(refusal)) return WebResponse.error(409, "offline");
                if ("403".equals(refusal)) return WebResponse.error(403, "forbidden");
            }
            WebResponse response = route.handler().apply(request);
            return response == null ? new WebResponse(204, WebResponse.JSON, "") : response;
        } catch (WebException refused) {
            return WebResponse.error(refused.status(), refused.getMessage());
        } catch (RuntimeException failure) {
            return WebResponse.error(500, "internal error");
        }
    }

    private boolean allow(String key, int perMinute) {
        long now = System.currentTimeMillis();
        long[] window = rates.compute(key, (k, current) -> {
            if (current == null || now - current[0] >= RATE_WINDOW_MILLIS) return new long[] { now, 1 };
            current[1]++;
            return current;
        });
        return window[1] <= perMinute;
    }

    private static WebRequest.MainThread mainThread(Plugin plugin) {
        return new WebRequest.MainThread() {
            @Override
            public boolean isMainThread() {
                return Bukkit.isPrimaryThread();
            }

            @Override
            public void execute(Runnable task) {
                Bukkit.getScheduler().runTask(plugin, task);
            }
        };
    }

    // ------------------------------------------------------------- Client UI

    public ClientUiService clientUi() {
        return clientUi;
    }
}
