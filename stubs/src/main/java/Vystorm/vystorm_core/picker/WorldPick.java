// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.picker;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import Vystorm.vystorm_core.panel.Result;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A request to pick something in the world: title, target kind, filters and the pick handler. */
public final class WorldPick {

    /** The candidate the player chose. */
    public record Choice(Picked target) {
    }

    private final String title;
    private final String subtitle;
    private final PickKind target;
    private final Predicate<Block> blocks;
    private final BiFunction<Player, Choice, PickVerdict> check;
    private final BiFunction<Player, Choice, Result> onPick;

    private WorldPick(Builder builder) {
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.target = builder.target;
        this.blocks = builder.blocks;
        this.check = builder.check;
        this.onPick = builder.onPick;
    }

    public static Builder builder(String title) {
        return new Builder(title);
    }

    public String title() {
        return title;
    }

    public String subtitle() {
        return subtitle;
    }

    public PickKind target() {
        return target;
    }

    public boolean accepts(Block block) {
        return block != null && blocks.test(block);
    }

    public PickVerdict check(Player player, Choice choice) {
        return check.apply(player, choice);
    }

    public Result pick(Player player, Choice choice) {
        return onPick.apply(player, choice);
    }

    public static final class Builder {
        private final String title;
        private String subtitle = "";
        private PickKind target = PickKind.BLOCK;
        private Predicate<Block> blocks = block -> true;
        private BiFunction<Player, Choice, PickVerdict> check = (player, choice) -> PickVerdict.ok();
        private BiFunction<Player, Choice, Result> onPick = (player, choice) -> Result.ok();

        private Builder(String title) {
            this.title = title;
        }

        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder target(PickKind target) {
            this.target = target;
            return this;
        }

        public Builder blocks(Predicate<Block> blocks) {
            this.blocks = blocks;
            return this;
        }

        public Builder check(BiFunction<Player, Choice, PickVerdict> check) {
            this.check = check;
            return this;
        }

        public Builder onPick(BiFunction<Player, Choice, Result> onPick) {
            this.onPick = onPick;
            return this;
        }

        public WorldPick build() {
            return new WorldPick(this);
        }
    }
}
