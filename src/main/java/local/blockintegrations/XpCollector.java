package local.blockintegrations;

import Vystorm.vystorm_core.API;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;

/**
 * Pulls experience orbs around an XP collector's control into its storage, and pays stored XP out
 * again.
 */
final class XpCollector {

    private XpCollector() {
    }

    interface Particles {
        void spawn(Location location);

        default void sound(World world, Location at) {
            world.playSound(at, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.2f);
        }

        static Particles core(BlockIntegrations plugin, boolean particles) {
            return new Particles() {
                @Override
                public void spawn(Location at) {
                    if (particles) plugin.core().particle().spawn(Particle.ENCHANT, at, 6, 0.3, 0.3, 0.3, 0.2, null);
                }

                @Override
                public void sound(World world, Location at) {
                    plugin.machineSound("combos.xp-collector.play-sound", at, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.2f);
                }
            };
        }
    }

    /** Negative levels count as zero; the sum is capped at Integer.MAX_VALUE. */
    static int capacity(int base, int perLevel, int level) {
        return (int) Math.min(Integer.MAX_VALUE, base + (long) Math.max(0, level) * perLevel);
    }

    /**
     * Collects the orbs within {@code range} of the control into {@code stored}, up to
     * {@code capacity}, and returns the new amount. Orbs of a player's death, orbs within
     * {@code playerSafeRadius} of a player and orbs in a closed region stay where they are.
     */
    static int run(API core, Block control, int range, int stored, int capacity, double playerSafeRadius,
                   DeathOrbGuard deathOrbs, Particles effects) {
        if (stored >= capacity) return stored;
        World world = control.getWorld();
        Location center = control.getLocation().add(0.5, 1.0, 0.5);
        long now = System.currentTimeMillis();
        int total = stored;
        MachineReach reach = null;
        // The box query is trimmed to the range sphere, as the vacuum and the gripper do.
        for (Entity entity : world.getNearbyEntities(center, range, range, range)) {
            if (total >= capacity) break;
            if (!(entity instanceof ExperienceOrb orb) || BukkitFeatures.deathOrb(orb)) continue;
            Location at = orb.getLocation();
            if (at.distanceSquared(center) > (double) range * range
                    || deathOrbs.protects(world.getUID(), at.getX(), at.getY(), at.getZ(), now)
                    || playerNear(core, at, playerSafeRadius)) continue;
            // Orbs in a closed region stay where they are.
            if (reach == null) reach = new MachineReach(core.area().regions(), control.getLocation());
            if (reach.shut(at)) continue;
            int count = Math.max(1, BukkitFeatures.orbCount(orb));
            long value = (long) Math.max(0, orb.getExperience()) * count;
            int room = capacity - total;
            if (value <= room) {
                total += (int) value;
                orb.remove();
            } else if (count == 1) {
                // A single orb larger than the room left gives up only what fits.
                total = capacity;
                orb.setExperience((int) (value - room));
            }
        }
        if (total != stored) {
            effects.spawn(center);
            effects.sound(world, center);
        }
        return total;
    }

    private static boolean playerNear(API core, Location at, double radius) {
        if (radius <= 0) return false;
        for (Player player : core.compat().platform().getNearbyPlayers(at, (int) Math.ceil(radius))) {
            if (player.getLocation().distanceSquared(at) <= radius * radius) return true;
        }
        return false;
    }

    /** Drops {@code xp} points as one orb at {@code at}. */
    static void spillAt(Location at, int xp) {
        if (xp <= 0 || at.getWorld() == null) return;
        at.getWorld().spawn(at, ExperienceOrb.class).setExperience(xp);
    }

    /** Points a player still needs for the next level, at least one. */
    static int pointsToNextLevel(int expToLevel, float progress) {
        return Math.max(1, (int) Math.ceil(expToLevel * (1.0 - Math.max(0f, Math.min(1f, progress)))));
    }
}
