/*
 * Draws a temporary particle circle for one player at a time per player. show checks the request,
 * applies a per-player cooldown and a cap on concurrent viewers, tests the caller's authorization
 * predicate, and stores a Preview keyed by the player's UUID. One repeating task runs tick, which
 * redraws every stored circle, counts down its frames and drops entries whose viewer left, changed
 * world, moved too far away or lost authorization. show starts the task lazily and it is cancelled
 * whenever the preview map becomes empty; start registers the quit listener, and shutdown clears
 * all state and closes the task group.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Server-side radius preview coordination.
 *
 * <p>Each viewer sees one requested circle for a few frames; requests are
 * rate-limited per player and the number of concurrent viewers is capped.</p>
 */
final class RadiusPreviewManager implements Listener {

    /**
     * Counts distinct players only: a player who already has a preview can replace it even when
     * the cap is reached.
     */
    static final int MAX_ACTIVE_VIEWERS = 16;
    static final int MAX_PARTICLES_PER_FRAME = 48;
    /**
     * Number of draws per preview; tick removes the entry after the last one.
     */
    static final int MAX_FRAMES = 4;
    static final long REQUEST_COOLDOWN_MILLIS = 1000L;
    private static final long FRAME_PERIOD_TICKS = 10L;
    /**
     * Kept squared so tick can compare against distanceSquared without a square root; the limit is
     * 48 blocks.
     */
    private static final double MAX_VIEW_DISTANCE_SQUARED = 48.0D * 48.0D;

    private final BlockIntegrations plugin;
    private final TaskGroup tasks;
    private final Map<UUID, Preview> active = new HashMap<>();
    /**
     * Earliest epoch-millisecond time at which each player's next request is accepted; entries are
     * removed on quit or shutdown, not when they expire.
     */
    private final Map<UUID, Long> nextRequest = new HashMap<>();
    /**
     * Null whenever no timer is running, so ensureTask knows it must create one.
     */
    private BukkitTask tickTask;

    RadiusPreviewManager(BlockIntegrations plugin) {
        this.plugin = plugin;
        this.tasks = plugin.core().tasks().of(plugin.host(), "BlockIntegrations/RadiusPreview");
    }

    void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin.host());
    }

    /**
     * Returns without effect for an offline player, a center without a world, or a radius that is
     * not a positive finite number, so NaN and infinity never reach draw.
     */
    void show(Player player, Location center, double radius, Predicate<Player> authorized) {
        if (player == null || !player.isOnline() || center == null || center.getWorld() == null
                || !Double.isFinite(radius) || radius <= 0.0D || authorized == null) {
            return;
        }
        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        // A player with no entry defaults to 0, so a first request always passes; a request at
        // 1500 after one accepted at 1000 is rejected because 1500 < 2000.
        if (now < nextRequest.getOrDefault(id, 0L)) {
            return;
        }
        // An existing viewer may refresh their preview; only a new viewer is turned away when 16
        // are active.
        if (!active.containsKey(id) && active.size() >= MAX_ACTIVE_VIEWERS) {
            return;
        }
        // Authorization is tested after the cheap limits, and the cooldown is recorded only once
        // the request is accepted.
        if (!authorized.test(player)) {
            return;
        }
        // Cloned so later changes to the caller's Location do not move the preview.
        Location anchor = center.clone();
        // A new request replaces any running preview for this player and restarts its frame count
        // at MAX_FRAMES.
        active.put(id, new Preview(anchor, radius, MAX_FRAMES, authorized));
        nextRequest.put(id, now + REQUEST_COOLDOWN_MILLIS);
        ensureTask();
    }

    void shutdown() {
        active.clear();
        nextRequest.clear();
        stopTask();
        tasks.close();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        active.remove(id);
        nextRequest.remove(id);
        // Stops the timer once nobody is left to draw for, matching the check at the end of tick.
        if (active.isEmpty()) {
            stopTask();
        }
    }

    private void ensureTask() {
        // A running task is reused so repeated show calls never stack timers; a missing or
        // cancelled one is replaced.
        if (tickTask == null || tickTask.isCancelled()) {
            tickTask = tasks.timer(1L, FRAME_PERIOD_TICKS, this::tick);
        }
    }

    private void stopTask() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    private void tick() {
        // An explicit iterator lets entries be removed or replaced while walking the map.
        Iterator<Map.Entry<UUID, Preview>> iterator = active.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Preview> entry = iterator.next();
            Player player = plugin.getServer().getPlayer(entry.getKey());
            Preview preview = entry.getValue();
            // Any of these drops the preview without drawing: player gone or offline, frames used
            // up, different world, more than 48 blocks from the center, or authorization revoked
            // since the request.
            if (player == null || !player.isOnline() || preview.framesLeft() <= 0
                    || !player.getWorld().equals(preview.center().getWorld())
                    || player.getLocation().distanceSquared(preview.center()) > MAX_VIEW_DISTANCE_SQUARED
                    || !preview.authorized().test(player)) {
                iterator.remove();
                continue;
            }
            draw(player, preview.center(), preview.radius());
            // Preview is immutable, so the countdown stores a new record; with MAX_FRAMES 4 a
            // preview is drawn on four ticks and removed on the fourth.
            if (preview.framesLeft() == 1) {
                iterator.remove();
            } else {
                entry.setValue(new Preview(preview.center(), preview.radius(), preview.framesLeft() - 1,
                        preview.authorized()));
            }
        }
        if (active.isEmpty()) {
            stopTask();
        }
    }

    private void draw(Player player, Location center, double radius) {
        int points = pointCountForRadius(radius);
        for (int i = 0; i < points; i++) {
            // Points are evenly spaced around the full circle in the horizontal plane at the
            // center's height.
            double angle = 2.0D * Math.PI * i / points;
            Location point = center.clone().add(
                    Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            plugin.core().particle().spawn(player, Particle.END_ROD, point, 1, null);
        }
    }

    /**
     * Two points per block of radius, clamped to 16..48: radius 3 gives ceil(6)=6, raised to 16;
     * radius 10 gives 20; radius 30 gives 60, capped at 48.
     */
    static int pointCountForRadius(double radius) {
        return (int) Math.min(MAX_PARTICLES_PER_FRAME, Math.max(16.0D, Math.ceil(radius * 2.0D)));
    }

    private record Preview(Location center, double radius, int framesLeft,
                           Predicate<Player> authorized) {
    }
}
