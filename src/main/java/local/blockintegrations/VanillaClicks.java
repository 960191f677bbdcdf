package local.blockintegrations;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Which clicks are left to vanilla instead of a combo: every click that is not with the main hand,
 * and a sneaking click with an item in hand.
 */
final class VanillaClicks {
    private VanillaClicks() {}

    /** {@link #leaveToVanilla(Player, EquipmentSlot, ItemStack, Block)} with the values of the event. */
    static boolean leaveToVanilla(PlayerInteractEvent event) {
        return leaveToVanilla(event.getPlayer(), event.getHand(), event.getItem(), event.getClickedBlock());
    }

    static boolean leaveToVanilla(Player player, EquipmentSlot hand, ItemStack item, Block clickedBlock) {
        // Off-hand clicks, and events with no hand, go to vanilla.
        if (hand != EquipmentSlot.HAND) return true;
        // A sneaking click with an empty hand, or any click without a player, still goes to the
        // combo.
        return player != null && player.isSneaking() && !empty(item);
    }

    static boolean empty(ItemStack item) {
        if (item == null) return true;
        Material type = item.getType();
        // Air of any kind, or a stack of zero or fewer, counts as no item.
        return type == null
                || type == Material.AIR
                || type == Material.CAVE_AIR
                || type == Material.VOID_AIR
                || item.getAmount() <= 0;
    }
}
