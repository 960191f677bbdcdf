// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.screen;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** One plug-in's view of the screen service. */
public final class Screens {

    /** Whether a screen opened. */
    public record OpenResult(boolean opened) {
    }

    private final Plugin plugin;
    private final ScreenService service;

    Screens(Plugin plugin, ScreenService service) {
        this.plugin = plugin;
        this.service = service;
    }

    /** The player's view, known before any screen is open. */
    public ScreenProfile profile(Player player) {
        return service.profile(player);
    }

    /**
     * Opens a screen, closing any screen the player has open. When it cannot open (no player, an
     * offline one, or a client that cannot show screens), the spec's fallback runs instead.
     */
    public OpenResult open(Player player, ScreenSpec spec) {
        if (player == null || !player.isOnline() || service.usesFallback(player)) {
            if (player != null && spec.fallback() != null) spec.fallback().accept(player);
            return new OpenResult(false);
        }
        service.open(plugin, player, spec);
        return new OpenResult(true);
    }

    /** The screen this plug-in has open for the player. */
    public Optional<ScreenSession> session(Player player) {
        return service.session(player).filter(session -> session.plugin() == plugin);
    }
}
