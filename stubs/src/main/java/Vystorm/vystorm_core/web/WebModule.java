// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A plug-in's web module: id, title and description (language references), the snapshot sent
 * when a page connects, and its routes.
 */
public final class WebModule {

    private final String id;
    private final String title;
    private final String description;
    private final Function<WebRequest, ? extends Map<String, ?>> snapshot;
    private final List<WebRoute> routes;

    private WebModule(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.description = builder.description;
        this.snapshot = builder.snapshot;
        this.routes = List.copyOf(builder.routes);
    }

    public static Builder builder(String id, String title) {
        return new Builder(id, title);
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public List<WebRoute> routes() {
        return routes;
    }

    /** Event name to payload, for a page that just connected. */
    public Map<String, ?> snapshot(WebRequest request) {
        return snapshot == null ? Map.of() : snapshot.apply(request);
    }

    public static final class Builder {
        private final String id;
        private final String title;
        private String description = "";
        private Function<WebRequest, ? extends Map<String, ?>> snapshot;
        private final List<WebRoute> routes = new ArrayList<>();

        private Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder snapshot(Function<WebRequest, ? extends Map<String, ?>> snapshot) {
            this.snapshot = snapshot;
            return this;
        }

        public Builder route(WebRoute route) {
            routes.add(route);
            return this;
        }

        public WebModule build() {
            return new WebModule(this);
        }
    }
}
