// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.screen;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** Definition of a screen: id, first layout, input handler and the fallback when it cannot open. */
public record ScreenSpec(String id, ScreenLayout layout, BiConsumer<ScreenSession, ScreenInput> onInput,
        Consumer<Player> fallback) {

    public static Builder builder(String id, ScreenLayout layout) {
        return new Builder(id, layout);
    }

    public static final class Builder {
        private final String id;
        private final ScreenLayout layout;
        private BiConsumer<ScreenSession, ScreenInput> onInput = (session, input) -> { };
        private Consumer<Player> fallback;

        private Builder(String id, ScreenLayout layout) {
            this.id = id;
            this.layout = layout;
        }

        public Builder onInput(BiConsumer<ScreenSession, ScreenInput> onInput) {
            this.onInput = onInput;
            return this;
        }

        public Builder fallback(Consumer<Player> fallback) {
            this.fallback = fallback;
            return this;
        }

        public ScreenSpec build() {
            return new ScreenSpec(id, layout, onInput, fallback);
        }
    }
}
