// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.playermenu;

import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** One entry of the player menu: when it shows, how it looks and what a click does. */
public record PlayerMenuEntry(String id, int priority, BiPredicate<Player, Player> visibleWhen,
                              BiFunction<Player, Player, ItemStack> icon, ClickHandler onClick) {

    /** Handles a click of the viewer on the entry in the menu about the target. */
    @FunctionalInterface
    public interface ClickHandler {
        PlayerMenu.Result click(Player viewer, Player target, ClickType click);
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final String id;
        private int priority;
        private BiPredicate<Player, Player> visibleWhen = (viewer, target) -> true;
        private BiFunction<Player, Player, ItemStack> icon;
        private ClickHandler onClick = (viewer, target, click) -> PlayerMenu.Result.NONE;

        private Builder(String id) {
            this.id = id;
        }

        /** Higher priorities come first. */
        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder visibleWhen(BiPredicate<Player, Player> visibleWhen) {
            this.visibleWhen = visibleWhen;
            return this;
        }

        public Builder icon(BiFunction<Player, Player, ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder onClick(ClickHandler onClick) {
            this.onClick = onClick;
            return this;
        }

        public PlayerMenuEntry build() {
            if (icon == null) throw new IllegalStateException("player menu entry " + id + " has no icon");
            return new PlayerMenuEntry(id, priority, visibleWhen, icon, onClick);
        }
    }
}
