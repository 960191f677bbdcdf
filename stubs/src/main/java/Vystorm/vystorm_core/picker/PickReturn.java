// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.picker;

import java.util.function.Consumer;

import Vystorm.vystorm_core.panel.FallbackContext;
import Vystorm.vystorm_core.panel.Result;

import org.bukkit.entity.Player;

/** Where the player goes after a world pick started outside a panel. */
public final class PickReturn {

    private final FallbackContext panel;
    private final Consumer<Player> to;

    private PickReturn(FallbackContext panel, Consumer<Player> to) {
        this.panel = panel;
        this.to = to;
    }

    /** Back to the panel the context belongs to, carrying the pick's result. */
    public static PickReturn panel(FallbackContext context) {
        return new PickReturn(context, null);
    }

    /** Back through a plain callback. */
    public static PickReturn to(Consumer<Player> back) {
        return new PickReturn(null, back);
    }

    public void back(Player player, Result result) {
        if (panel != null) {
            panel.reopen(result);
        } else if (to != null) {
            to.accept(player);
        }
    }
}
