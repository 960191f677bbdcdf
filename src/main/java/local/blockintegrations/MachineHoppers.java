package local.blockintegrations;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;

/** Hopper direction checks. */
final class MachineHoppers {
    private MachineHoppers() {
    }

    /** Whether the block at the spot is a hopper facing opposite to the given side. */
    static boolean feedsInto(Block spot, BlockFace side) {
        // Non-hoppers return false before their block data is read.
        if (spot.getType() != Material.HOPPER) {
            return false;
        }
        return spot.getBlockData() instanceof Directional directional
                && points(directional.getFacing(), side);
    }

    /**
     * True only for exact opposites, so a hopper facing DOWN feeds side UP. A null on either side
     * gives false.
     */
    static boolean points(BlockFace facing, BlockFace side) {
        return facing != null && side != null && facing == side.getOppositeFace();
    }
}
