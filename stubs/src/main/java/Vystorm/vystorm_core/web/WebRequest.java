// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/** One authenticated request to a web route. Handlers run off the server thread. */
public final class WebRequest {

    /** Runs work on the server thread. */
    public interface MainThread {
        boolean isMainThread();

        void execute(Runnable task);
    }

    private static final Gson GSON = new Gson();

    private final String method;
    private final String path;
    private final UUID playerId;
    private final Map<String, String> pathParams;
    private final Map<String, String> query;
    private final String body;
    private final String language;
    private final MainThread main;

    public WebRequest(String method, String path, UUID playerId, Map<String, String> pathParams,
            Map<String, String> query, String body, String language, MainThread main) {
        this.method = method;
        this.path = path;
        this.playerId = playerId;
        this.pathParams = Map.copyOf(pathParams);
        this.query = Map.copyOf(query);
        this.body = body;
        this.language = language;
        this.main = main;
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    /** The player the request is authenticated as; they may be offline. */
    public UUID playerId() {
        return playerId;
    }

    public Optional<String> query(String name) {
        return Optional.ofNullable(query.get(name));
    }

    /** A value from the route template, e.g. {id}; null when the template has no such name. */
    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /** The raw body text, or null. */
    public String rawBody() {
        return body;
    }

    /** The JSON body as the given type; null when there is no body, 400 when it is not valid JSON. */
    public <T> T body(Class<T> type) {
        if (body == null || body.isBlank()) return null;
        try {
            return GSON.fromJson(body, type);
        } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException bad) {
            throw WebException.badRequest("invalid body");
        }
    }

    /** The language the page asked for (browser or player language), e.g. "de_DE"; may be empty. */
    public String language() {
        return language;
    }

    /**
     * Runs the work on the server thread, waits for it and returns its value. Exceptions thrown
     * by the work, such as WebException, are passed on unchanged.
     */
    public <T> T sync(Supplier<T> work) {
        if (main == null || main.isMainThread()) return work.get();
        CompletableFuture<T> future = new CompletableFuture<>();
        main.execute(() -> {
            try {
                future.complete(work.get());
            } catch (Throwable failure) {
                future.completeExceptionally(failure);
            }
        });
        try {
            return future.join();
        } catch (CompletionException wrapped) {
            Throwable cause = wrapped.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error error) throw error;
            throw wrapped;
        }
    }
}
