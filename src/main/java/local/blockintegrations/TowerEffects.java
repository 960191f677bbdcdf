/*
 * Draws cosmetic particles for tower shots and impacts. shot and impact run their drawing through
 * safely, which catches runtime and linkage failures and logs at most one warning per 30 seconds.
 * Drawing is skipped while the plugin is disabled, the towers.visual-effects setting is false or
 * the needed chunks aren't loaded. Trails and impact rings are played frame by frame through
 * animate, which tracks running tasks in active and starts no new one once 128 are tracked. close
 * cancels every tracked task.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._advancedMethods.particleHandler.ParticleInterface;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.scheduler.BukkitTask;

/** Bounded, cosmetic service shared by tower implementations; failures must never affect gameplay. */
final class TowerEffects {
    private final BlockIntegrations plugin;
    private final Set<BukkitTask> active = new HashSet<>();
    /**
     * Number of frames each trail or ring animation plays, numbered 1 to FRAMES.
     */
    private static final int FRAMES = 4;
    private static final int MAX_ANIMATIONS = 128;
    private long nextWarning;

    TowerEffects(BlockIntegrations plugin) { this.plugin = plugin; }

    record Palette(Particle trail, Particle muzzle, Particle hit) {}
    static Palette palette(TowerType type) {
        return switch (type) {
            case ZOMBIE_STARTER -> new Palette(Particle.CRIT, Particle.SMOKE, Particle.HAPPY_VILLAGER);
            case PLAYER_STARTER -> new Palette(Particle.END_ROD, Particle.CRIT, Particle.CRIT);
            case ARCHER -> new Palette(Particle.CRIT, Particle.SWEEP_ATTACK, Particle.CRIT);
            case CANNON -> new Palette(Particle.SMOKE, Particle.LARGE_SMOKE, Particle.EXPLOSION);
            case FLAME -> new Palette(Particle.SMALL_FLAME, Particle.FLAME, Particle.FLAME);
            case PIGLIN -> new Palette(Particle.ELECTRIC_SPARK, Particle.ELECTRIC_SPARK, Particle.ELECTRIC_SPARK);
            case DRAGON -> new Palette(Particle.DRAGON_BREATH, Particle.REVERSE_PORTAL, Particle.DRAGON_BREATH);
        };
    }

    void shot(TowerType type, Location source, Location destination) { safely(() -> drawShot(type, source, destination)); }
    private void drawShot(TowerType type, Location source, Location destination) {
        // Both ends must be in the same world, because the trail is interpolated between their
        // coordinates.
        if (!enabled() || !loaded(source) || !loaded(destination) || !Objects.equals(source.getWorld(), destination.getWorld())) return;
        Palette palette = palette(type);
        ParticleInterface particle = plugin.core().particle();
        particle.spawn(palette.muzzle(), source, type == TowerType.ARCHER ? 1 : 5, .1, .1, .1, .01, null);
        // The clones hold the endpoints fixed for later frames even if the caller's Location
        // objects change.
        Location start = source.clone();
        Location finish = destination.clone();
        animate(frame -> {
            // Frame n draws the segment from progress (n-1)/4 to n/4, so frame 1 covers 0 to 0.25
            // and frame 4 ends at the target.
            Location from = point(start, finish, (frame - 1.0) / FRAMES, type);
            Location to = point(start, finish, frame / (double) FRAMES, type);
            // About one particle per 0.35 blocks, clamped to 2..24: a 3.5-block segment gives
            // ceil(10)+1 = 11.
            if (loaded(from) && loaded(to)) plugin.core().particle().line(palette.trail(), from, to,
                    Math.clamp((int) Math.ceil(from.distance(to) / .35) + 1, 2, 24), null);
        });
    }

    void impact(TowerType type, Location target) { safely(() -> drawImpact(type, target)); }
    private void drawImpact(TowerType type, Location target) {
        if (!enabled() || !loaded(target)) return;
        Palette palette = palette(type);
        Location origin = target.clone();
        plugin.core().particle().spawn(palette.hit(), origin, type == TowerType.CANNON ? 1 : 10,
                .2, .25, .2, .025, null);
        // Rings play for AREA towers (CANNON, DRAGON) and for FLAME, with radius .2 + frame*.22,
        // growing to 1.08 on frame 4.
        if (type.attackStyle == TowerType.AttackStyle.AREA || type == TowerType.FLAME)
            animate(frame -> { if (loaded(origin)) plugin.core().particle().circle(palette.trail(), origin,
                    .2 + frame * .22, 12, null); });
    }

    /**
     * Linear interpolation from start to end by progress; for CANNON the added height 5*p*(1-p) is
     * 0 at both ends and peaks at 1.25 blocks when p is 0.5.
     */
    static Location point(Location start, Location end, double progress, TowerType type) {
        Location result = start.clone().add(end.toVector().subtract(start.toVector()).multiply(progress));
        // Cannon fire gets a short arc; direct towers remain linear.
        if (type == TowerType.CANNON) result.add(0, 4 * progress * (1 - progress) * 1.25, 0);
        return result;
    }

    private void animate(IntConsumer frame) {
        // Back pressure: skip cosmetic work once too many animations are running.
        if (active.size() >= MAX_ANIMATIONS) return;
        // One-element arrays let the lambda keep a frame counter and see the task handle, which is
        // only assigned after scheduling returns.
        int[] frames = {0};
        BukkitTask[] scheduled = {null};
        BukkitTask task = plugin.core().particle().repeat(plugin.host(), () -> {
            try {
                // Runs past the last frame, or while effects are disabled, draw nothing.
                if (++frames[0] > FRAMES || !enabled()) return;
                frame.accept(frames[0]);
            } catch (RuntimeException | LinkageError rendererFailure) {
                // A failing renderer untracks and cancels its own task before rethrowing.
                if (scheduled[0] != null) { active.remove(scheduled[0]); scheduled[0].cancel(); }
                throw rendererFailure;
            } finally {
                // Once the last frame is reached the task leaves active, which frees room under
                // MAX_ANIMATIONS.
                if (frames[0] >= FRAMES) active.remove(scheduled[0]);
            }
        }, 1L, FRAMES);
        scheduled[0] = task;
        // The task is tracked only if it exists and hasn't already reached its last frame.
        if (task != null && frames[0] < FRAMES) active.add(task);
    }

    void close() {
        for (BukkitTask task : active) task.cancel();
        active.clear();
    }

    private void safely(Runnable effect) {
        try { effect.run(); }
        catch (RuntimeException | LinkageError renderingFailure) {
            long now = System.currentTimeMillis();
            // The first failure logs at once, and later ones are silent until 30 seconds have
            // passed.
            if (now >= nextWarning) {
                nextWarning = now + 30_000;
                DebugMessages.mid("[TowerEffects] Cosmetic effect unavailable: "
                        + renderingFailure.getClass().getSimpleName());
            }
        }
    }
    private boolean enabled() { return plugin.isEnabled() && plugin.getConfig().getBoolean("towers.visual-effects", true); }
    private static boolean loaded(Location location) {
        // Shifting the block coordinate right by 4 gives the chunk coordinate, so block x = -17
        // falls in chunk -2.
        return location.getWorld() != null && location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }
}
