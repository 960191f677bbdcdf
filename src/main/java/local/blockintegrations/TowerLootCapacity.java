package local.blockintegrations;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Pure storage-capacity rule: an inventory is full only when every slot holds a stack at its
 * material-specific maximum size.
 */
final class TowerLootCapacity {
    private TowerLootCapacity() {}

    /**
     * A null or empty array counts as not full; any empty slot, air, or short stack also means not
     * full.
     */
    static boolean isFull(ItemStack[] contents) {
        if (contents == null || contents.length == 0) return false; // fail open
        for (ItemStack item : contents) {
            if (item == null || isAir(item.getType())) return false;
            // The limit is per item, such as 16 for ender pearls and 64 for most blocks.
            if (item.getAmount() < item.getMaxStackSize()) return false;
        }
        return true;
    }

    private static boolean isAir(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }
}
