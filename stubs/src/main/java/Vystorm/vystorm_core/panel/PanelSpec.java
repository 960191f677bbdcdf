// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/** Definition of a panel: title, access check, render function and fallbacks. */
public final class PanelSpec {

    private final String title;
    private final Predicate<Player> access;
    private final Function<PanelContext, Panel> render;
    private final boolean dialogFallback;
    private final Consumer<Player> fallback;
    private final BiConsumer<Player, FallbackContext> contextFallback;

    private PanelSpec(Builder builder) {
        this.title = builder.title;
        this.access = builder.access;
        this.render = builder.render;
        this.dialogFallback = builder.dialogFallback;
        this.fallback = builder.fallback;
        this.contextFallback = builder.contextFallback;
    }

    /** The title is a language reference or plain text. */
    public static Builder builder(String title) {
        return new Builder(title);
    }

    public String title() {
        return title;
    }

    public boolean canAccess(Player player) {
        return access.test(player);
    }

    public Panel render(PanelContext context) {
        return render.apply(context);
    }

    public boolean dialogFallback() {
        return dialogFallback;
    }

    public boolean hasFallback() {
        return fallback != null || contextFallback != null;
    }

    /** Shows the fallback view; the context one is preferred when both are set. */
    public boolean fallback(Player player, FallbackContext context) {
        if (contextFallback != null) {
            contextFallback.accept(player, context);
            return true;
        }
        if (fallback != null) {
            fallback.accept(player);
            return true;
        }
        return false;
    }

    public static final class Builder {
        private final String title;
        private Predicate<Player> access = player -> true;
        private Function<PanelContext, Panel> render;
        private boolean dialogFallback;
        private Consumer<Player> fallback;
        private BiConsumer<Player, FallbackContext> contextFallback;

        private Builder(String title) {
            this.title = title;
        }

        public Builder access(Predicate<Player> access) {
            this.access = access;
            return this;
        }

        public Builder render(Function<PanelContext, Panel> render) {
            this.render = render;
            return this;
        }

        public Builder dialogFallback(boolean dialogFallback) {
            this.dialogFallback = dialogFallback;
            return this;
        }

        public Builder fallback(Consumer<Player> fallback) {
            this.fallback = fallback;
            return this;
        }

        public Builder contextFallback(BiConsumer<Player, FallbackContext> contextFallback) {
            this.contextFallback = contextFallback;
            return this;
        }

        public PanelSpec build() {
            if (render == null) throw new IllegalStateException("panel " + title + " has no render function");
            return new PanelSpec(this);
        }
    }
}
