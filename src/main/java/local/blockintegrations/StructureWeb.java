/*
 * Declares world-change notice, availability check, per-player view opening and shutdown.
 */
package local.blockintegrations;

import java.util.UUID;

import org.bukkit.entity.Player;

interface StructureWeb {

    void changed(UUID worldId);

    boolean available();

    void open(Player player, String view);

    void shutdown();
}
