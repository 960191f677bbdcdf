/*
 * Turns a stored block key into a world location and checks whether a player is within 64 blocks
 * of that block's centre in the same world. When the check fails, the player is sent a localized
 * message, with a location component appended if the world is loaded.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._uiMethods.chat.ChatActions;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class ChatLinks {
    static final double REMOTE_RANGE = 64D;
    private ChatLinks() {}

    static Location location(BlockKey key) {
        World world = Bukkit.getWorld(key.worldId());
        // Null when the key's world is not loaded.
        return world == null ? null : new Location(world, key.x(), key.y(), key.z());
    }

    static boolean near(
            BlockIntegrations plugin, Player player, BlockKey key, String tooFarKey
    ) {
        Location location = location(key);
        // Squared distance to the block centre is compared with 64 squared, so no square root is
        // needed.
        if (location != null && player.getWorld().equals(location.getWorld())
                && player.getLocation().distanceSquared(location.clone().add(0.5, 0.5, 0.5))
                <= REMOTE_RANGE * REMOTE_RANGE)
            return true;
        Component message = plugin.lang().component(player, tooFarKey);
        if (location != null)
            message = message
                    .append(plugin.lang().component(player, "chat.location"))
                    .append(ChatActions.location(location));
        player.sendMessage(message);
        return false;
    }
}
