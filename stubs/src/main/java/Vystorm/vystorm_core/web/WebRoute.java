// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * One route of a web module: method, path template ({name} matches one path segment), handler
 * and options. A rate limit of 0 means no limit; a body limit of 0 means no body is accepted.
 */
public final class WebRoute {

    public enum Method {
        GET,
        POST
    }

    private final Method method;
    private final String path;
    private final String[] segments;
    private final Function<WebRequest, WebResponse> handler;
    private final int rateLimit;
    private final boolean requiresOnline;
    private final int maxBody;
    private final String permission;

    private WebRoute(Builder builder) {
        this.method = builder.method;
        this.path = builder.path;
        this.segments = split(builder.path);
        this.handler = builder.handler;
        this.rateLimit = builder.rateLimit;
        this.requiresOnline = builder.requiresOnline;
        this.maxBody = builder.maxBody;
        this.permission = builder.permission;
    }

    public static Builder get(String path, Function<WebRequest, WebResponse> handler) {
        return new Builder(Method.GET, path, handler);
    }

    public static Builder post(String path, Function<WebRequest, WebResponse> handler) {
        return new Builder(Method.POST, path, handler);
    }

    public Method method() {
        return method;
    }

    public String path() {
        return path;
    }

    public Function<WebRequest, WebResponse> handler() {
        return handler;
    }

    /** Requests per player and minute. */
    public int rateLimit() {
        return rateLimit;
    }

    public boolean requiresOnline() {
        return requiresOnline;
    }

    /** Largest accepted body in bytes. */
    public int maxBody() {
        return maxBody;
    }

    public String permission() {
        return permission;
    }

    /** The path parameters when the path matches this route's template, else null. */
    public Map<String, String> match(String requestPath) {
        String[] parts = split(requestPath);
        if (parts.length != segments.length) return null;
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            String segment = segments[i];
            if (segment.length() > 2 && segment.startsWith("{") && segment.endsWith("}")) {
                if (parts[i].isEmpty()) return null;
                params.put(segment.substring(1, segment.length() - 1), parts[i]);
            } else if (!segment.equals(parts[i])) {
                return null;
            }
        }
        return params;
    }

    private static String[] split(String path) {
        String trimmed = path == null ? "" : path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
    }

    public static final class Builder {
        private final Method method;
        private final String path;
        private final Function<WebRequest, WebResponse> handler;
        private int rateLimit;
        private boolean requiresOnline;
        private int maxBody;
        private String permission;

        private Builder(Method method, String path, Function<WebRequest, WebResponse> handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }

        public Builder rateLimit(int perMinute) {
            this.rateLimit = perMinute;
            return this;
        }

        public Builder requiresOnline() {
            this.requiresOnline = true;
            return this;
        }

        public Builder maxBody(int bytes) {
            this.maxBody = bytes;
            return this;
        }

        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        public WebRoute build() {
            return new WebRoute(this);
        }
    }
}
