/*
 * Registers a listener that logs a notice on enable, repeats it to operators as they join, and
 * launches permitted players who jump from a launcher spot. The airborne set and the lastLaunch
 * map, both keyed by player UUID, carry state between move events and are cleared on quit; enable
 * must be called before any handler runs.
 */
package local.blockintegrations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

final class LiteMode implements Listener {
    static final String NOTICE = "Running in Lite mode. Install Vystorm Core for menus, settings and more: https://downloads.example/resources/core/";
    private final Set<UUID> airborne = new HashSet<>();
    private final Map<UUID, Integer> lastLaunch = new HashMap<>();

    void enable(Plugin plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info(NOTICE);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (event.getPlayer().isOp()) event.getPlayer().sendMessage(NOTICE);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        airborne.remove(id);
        lastLaunch.remove(id);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Landing clears the airborne mark, so the next jump can trigger again.
        if (player.isOnGround()) { airborne.remove(id); return; }
        Location from = event.getFrom();
        // Only the first upward move after leaving the ground can trigger a launch.
        if (!airborne.add(id) || event.getTo() == null || event.getTo().getY() <= from.getY() + 0.01 || !player.hasPermission("blockintegrations.use")) return;
        // Ticks lived serves as the clock for a 20-tick cooldown: last 100, now 115 gives 15, so
        // the move is skipped. If now is below last, the cooldown is ignored.
        int now = player.getTicksLived();
        Integer last = lastLaunch.get(id);
        if (last != null && now >= last && now - last < 20) return;
        // Checked at the starting location, so the jump must begin over a launcher.
        if (SlimeFieldStructure.launcherAt(from) == null) return;
        lastLaunch.put(id, now);
        SlimeFieldStructure.launch(player, 1.7, 0.65, true);
    }
}
