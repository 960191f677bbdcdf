package local.blockintegrations;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Build-permission probe: a synthetic {@link BlockPlaceEvent} fired so that
 * listeners (protection plugins included) can veto a player building at a block.
 */
final class BuildProbeEvent extends BlockPlaceEvent {

    private BuildProbeEvent(Block block, Player player, Material placed) {
        // The probe is placed against the block below, with the block's current state as the
        // replaced state, in the main hand.
        super(block, block.getState(), block.getRelative(BlockFace.DOWN),
                new ItemStack(placed), player, true, EquipmentSlot.HAND);
    }

    /**
     * Probes with the block's own material, or stone if that material has no
     * item form.
     */
    static boolean mayBuild(Player player, Block block) {
        // ItemStack needs an item material, hence the stone fallback.
        return mayBuild(player, block, block.getType().isItem() ? block.getType() : Material.STONE);
    }

    /** Probes with the given material; allowed when not cancelled and buildable. */
    static boolean mayBuild(Player player, Block block, Material placed) {
        BuildProbeEvent probe = new BuildProbeEvent(block, player, placed);
        Bukkit.getPluginManager().callEvent(probe);
        // A listener denies either by cancelling or by clearing canBuild.
        return !probe.isCancelled() && probe.canBuild();
    }

}
