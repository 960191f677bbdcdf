/*
 * Recognises a slime-block launcher, either a single slime block resting on a redstone block or a
 * 3x3 layer of slime blocks whose center rests on redstone. launcherAt probes from a location down
 * through two blocks below it, controlFor resolves a touched slime block to the block that
 * controls it, and complete checks a whole field. Neighbor lookups go through blockAt, which
 * returns null outside the world's height range or in unloaded chunks, so such positions count as
 * missing. launch applies the velocity and optional sound to the player.
 */
package local.blockintegrations;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Detects a 3x3 slime-block field with a redstone block under its center.
 */
final class SlimeFieldStructure {

    /**
     * Half-width of the field; 1 gives the 3x3 square.
     */
    private static final int FIELD_RADIUS = 1;

    private SlimeFieldStructure() {
    }

    /**
     * Checks the feet block and up to two below; the first slime block found decides the result,
     * so a lower slime block is not tried when the upper one has no control. Returns null if none
     * is slime.
     */
    static Block launcherAt(Location from) {
        Block feet = from.getBlock();
        for (int down = 0; down <= 2; down++) {
            Block block = feet.getRelative(0, -down, 0);
            if (block.getType() == Material.SLIME_BLOCK) {
                return controlFor(block);
            }
        }
        return null;
    }

    static void launch(Player player, double strength, double minimumLift, boolean sound) {
        // Look direction scaled by strength, then the vertical part raised to at least
        // minimumLift: looking level (y 0) with minimumLift 0.6 gives y 0.6, while a steeper
        // upward look keeps its larger value.
        Vector direction = player.getEyeLocation().getDirection().normalize().multiply(strength);
        direction.setY(Math.max(minimumLift, direction.getY()));
        // Clears accumulated fall distance so the landing is measured from the launch.
        player.setFallDistance(0F);
        player.setVelocity(direction);
        if (sound) {
            player.getWorld().playSound(player.getLocation(),
                    Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.8F, 1.15F);
        }
    }

    /**
     * Accepts a slime block directly above redstone, or one that is part of a complete field.
     */
    static Block controlFor(Block touched) {
        if (touched == null || touched.getType() != Material.SLIME_BLOCK) {
            return null;
        }
        World world = touched.getWorld();
        if (world == null) {
            return null;
        }
        int y = touched.getY();
        // Fast path: a slime block directly on redstone is its own control, with no field
        // required.
        if (isRedstone(blockAt(world, touched.getX(), y - 1, touched.getZ()))) {
            return touched;
        }
        return completeControlNear(touched, world);
    }

    /**
     * Tries every block in the 3x3 around the touched one as a center at the same height and
     * returns the first complete field in x-then-z order; a touched edge or corner block is always
     * within one block of its field's center.
     */
    private static Block completeControlNear(Block touched, World world) {
        int x = touched.getX();
        int y = touched.getY();
        int z = touched.getZ();
        for (int centerX = x - FIELD_RADIUS; centerX <= x + FIELD_RADIUS; centerX++) {
            for (int centerZ = z - FIELD_RADIUS; centerZ <= z + FIELD_RADIUS; centerZ++) {
                Block center = blockAt(world, centerX, y, centerZ);
                if (complete(center)) {
                    return center;
                }
            }
        }
        return null;
    }

    /**
     * True only when the center is slime, redstone sits directly below it, and all nine positions
     * at this height are slime; any unloaded or out-of-range position fails the check.
     */
    static boolean complete(Block center) {
        if (center == null || center.getType() != Material.SLIME_BLOCK) {
            return false;
        }
        World world = center.getWorld();
        if (world == null
                || !isRedstone(blockAt(world, center.getX(), center.getY() - 1, center.getZ()))) {
            return false;
        }
        int y = center.getY();
        for (int x = center.getX() - FIELD_RADIUS; x <= center.getX() + FIELD_RADIUS; x++) {
            for (int z = center.getZ() - FIELD_RADIUS; z <= center.getZ() + FIELD_RADIUS; z++) {
                Block fieldBlock = blockAt(world, x, y, z);
                if (fieldBlock == null || fieldBlock.getType() != Material.SLIME_BLOCK) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isRedstone(Block block) {
        return block != null && block.getType() == Material.REDSTONE_BLOCK;
    }

    private static Block blockAt(World world, int x, int y, int z) {
        // x >> 4 turns a block coordinate into a chunk coordinate, flooring negatives (-1 goes to
        // chunk -1); the minimum height is inclusive and the maximum exclusive.
        if (y < world.getMinHeight() || y >= world.getMaxHeight()
                || !world.isChunkLoaded(x >> 4, z >> 4)) {
            return null;
        }
        return world.getBlockAt(x, y, z);
    }
}
