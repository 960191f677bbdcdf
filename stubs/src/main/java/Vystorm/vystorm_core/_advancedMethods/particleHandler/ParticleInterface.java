// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._advancedMethods.particleHandler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Particle drawing: single bursts, lines, circles and short repeating animations. */
public class ParticleInterface {

    /** Spawns particles for everybody who can see the location. */
    public void spawn(Particle particle, Location location, int count, double offsetX, double offsetY,
                      double offsetZ, double speed, Object data) {
        World world = location == null ? null : location.getWorld();
        if (world == null || particle == null) return;
        world.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, speed, data);
    }

    /** Spawns particles only the player sees. */
    public void spawn(Player player, Particle particle, Location location, int count, Object data) {
        if (player == null || particle == null || location == null) return;
        player.spawnParticle(particle, location, count, data);
    }

    /** {@code points} particles evenly from {@code from} to {@code to} (both ends included). */
    public void line(Particle particle, Location from, Location to, int points, Object data) {
        if (from == null || to == null) return;
        int n = Math.max(2, points);
        for (int i = 0; i < n; i++) {
            double t = i / (double) (n - 1);
            Location at = from.clone().add((to.getX() - from.getX()) * t, (to.getY() - from.getY()) * t,
                    (to.getZ() - from.getZ()) * t);
            spawn(particle, at, 1, 0, 0, 0, 0, data);
        }
    }

    /** {@code points} particles on a horizontal circle around the center. */
    public void circle(Particle particle, Location center, double radius, int points, Object data) {
        if (center == null) return;
        int n = Math.max(1, points);
        for (int i = 0; i < n; i++) {
            double angle = 2 * Math.PI * i / n;
            spawn(particle, center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius), 1, 0, 0, 0, 0, data);
        }
    }

    /** Runs the frame {@code times} times, every {@code period} ticks starting now; the task ends by itself. */
    public BukkitTask repeat(Plugin plugin, Runnable frame, long period, int times) {
        int[] runs = {0};
        BukkitTask[] task = {null};
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                frame.run();
            } finally {
                if (++runs[0] >= times && task[0] != null) task[0].cancel();
            }
        }, 0L, Math.max(1L, period));
        if (times <= 0) task[0].cancel();
        return task[0];
    }
}
