/*
 * Recognises block traps built around a core block and works out the vectors used to aim them.
 * detect checks the eight blocks around a core, in the plane across its facing, for obsidian, and
 * looks one step forward of them for an outward button. fromButton runs the same check backwards
 * from a button. side and vertical span that plane for detect, inFront and sling, and loaded
 * guards each neighbour lookup.
 */
package local.blockintegrations;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.type.Piston;
import org.bukkit.util.Vector;

final class TrapStructure {
    /**
     * Only these six axis-aligned faces are accepted as a trap facing by detect.
     */
    static final List<BlockFace> FACES = List.of(BlockFace.NORTH, BlockFace.SOUTH,
        BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN);

    enum Type { THROW, SLING, SPIKES, TAR }

    /**
     * frame holds the eight obsidian ring blocks in an unmodifiable list; button is the last
     * matching button the ring scan found.
     */
    record Shape(Block core, BlockFace facing, Type type, List<Block> frame, Block button) {}

    static Type type(Material material) {
        return switch (material) {
            case PISTON, STICKY_PISTON -> Type.THROW;
            case SLIME_BLOCK -> Type.SLING;
            case IRON_BLOCK -> Type.SPIKES;
            case HONEY_BLOCK -> Type.TAR;
            default -> null;
        };
    }

    static Vector side(BlockFace facing) {
        // For horizontal facings this is a quarter turn in the horizontal plane, so NORTH (0,0,-1)
        // gives (1,0,0); UP and DOWN both use the x axis.
        return facing.getModY() == 0 ? new Vector(-facing.getModZ(), 0, facing.getModX()) : new Vector(1, 0, 0);
    }

    static Vector vertical(BlockFace facing) {
        // The cross product is perpendicular to both axes, so NORTH gives (0,-1,0) and UP gives
        // (0,0,-1).
        return facing.getDirection().crossProduct(side(facing));
    }

    // A trap is a core block surrounded by an obsidian ring, with a button on the ring facing outward.
    static Shape detect(Block core, BlockFace facing) {
        Type type = type(core.getType());
        if (type == null || !FACES.contains(facing)) return null;
        // A throw trap needs a retracted piston pointing the same way as the trap.
        if (type == Type.THROW && (!(core.getBlockData() instanceof Piston piston) ||
            piston.isExtended() || piston.getFacing() != facing)) return null;
        Vector u = side(facing), v = vertical(facing);
        List<Block> frame = new ArrayList<>();
        Block button = null;
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            if (a == 0 && b == 0) continue;
            Block ring = loaded(core, a * u.getBlockX() + b * v.getBlockX(),
                a * u.getBlockY() + b * v.getBlockY(), a * u.getBlockZ() + b * v.getBlockZ());
            // One missing, unloaded or non-obsidian ring block rejects the whole trap.
            if (ring == null || ring.getType() != Material.OBSIDIAN) return null;
            frame.add(ring);
            Block candidate = loaded(ring, facing.getModX(), facing.getModY(), facing.getModZ());
            if (candidate == null || !isButton(candidate) || outward(candidate) != facing) continue;
            // Two outward buttons make a sling ambiguous, so it is rejected; other types keep the
            // last one.
            if (type == Type.SLING && button != null) return null;
            button = candidate;
        }
        return button == null ? null : new Shape(core, facing, type, List.copyOf(frame), button);
    }

    static BlockFace outward(Block button) {
        if (!(button.getBlockData() instanceof FaceAttachable attach) ||
            !(button.getBlockData() instanceof Directional direction)) return null;
        return switch (attach.getAttachedFace()) {
            case FLOOR -> BlockFace.UP;
            case CEILING -> BlockFace.DOWN;
            case WALL -> direction.getFacing();
        };
    }

    static boolean isButton(Block block) { return block.getType().name().endsWith("_BUTTON"); }

    static Shape fromButton(Block button) {
        BlockFace face = outward(button);
        if (face == null || !isButton(button)) return null;
        // The button's support must be a ring block, so each in-plane neighbour is tried as a core
        // until a trap's frame includes the support.
        Block support = loaded(button, -face.getModX(), -face.getModY(), -face.getModZ());
        if (support == null) return null;
        Vector u = side(face), v = vertical(face);
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            if (a == 0 && b == 0) continue;
            Block center = loaded(support, a * u.getBlockX() + b * v.getBlockX(),
                a * u.getBlockY() + b * v.getBlockY(), a * u.getBlockZ() + b * v.getBlockZ());
            if (center == null) continue;
            Shape shape = detect(center, face);
            if (shape != null && shape.frame().contains(support)) return shape;
        }
        return null;
    }

    static Block loaded(Block origin, int dx, int dy, int dz) {
        int x = origin.getX() + dx, y = origin.getY() + dy, z = origin.getZ() + dz;
        World world = origin.getWorld();
        // Shifting by 4 gives chunk coordinates rounded down, so x = -1 falls in chunk -1.
        return y < world.getMinHeight() || y >= world.getMaxHeight() || !world.isChunkLoaded(x >> 4, z >> 4)
            ? null : world.getBlockAt(x, y, z);
    }

    static boolean inFront(Vector relative, BlockFace face, double length) {
        double forward = relative.dot(face.getDirection());
        // With length 3, a forward distance of 3.4 passes and 3.6 fails.
        return forward >= .45 && forward <= length + .5 && Math.abs(relative.dot(side(face))) <= 1.5 &&
            Math.abs(relative.dot(vertical(face))) <= 1.5;
    }

    static Vector launch(BlockFace face, double power) {
        Vector velocity = face.getDirection().multiply(power);
        // EAST at power 2 becomes (2, 0.65, 0).
        if (face.getModY() == 0) velocity.setY(.65);
        return velocity;
    }

    // Vertical traps sling away from the side the button sits on.
    static Vector sling(BlockFace face, Vector buttonOffset, double horizontal, double vertical) {
        Vector direction = face.getModY() == 0 ? face.getDirection() :
            new Vector(-buttonOffset.getX(), 0, -buttonOffset.getZ());
        // An offset with no horizontal part leaves nothing to normalise.
        if (direction.lengthSquared() == 0) throw new IllegalArgumentException("Sling button must be on the frame");
        // UP with offset (1,1,0), horizontal 1.2 and vertical 0.8 gives (-1.2, 0.8, 0).
        return direction.normalize().multiply(horizontal).setY(face == BlockFace.DOWN ? -vertical : vertical);
    }
}
