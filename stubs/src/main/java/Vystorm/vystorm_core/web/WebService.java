// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The core's web module host: module registry, per-player login links, request routing with the
 * route options, and live events to the pages a player has open.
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

    private static final long RATE_WINDOW_MILLIS = 60_000L;

    private final Map<String, Mounted> modules = new ConcurrentHashMap<>();
    private final Map<String, UUID> tokens = new ConcurrentHashMap<>();
    private final Map<UUID, List<Page>> pages = new ConcurrentHashMap<>();
    private final Map<String, long[]> rates = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ClientUiService clientUi = new ClientUiService();
    private volatile String baseUrl;

    // ------------------------------------------------------------ Registry

    public void register(Plugin plugin, WebModule module) {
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
