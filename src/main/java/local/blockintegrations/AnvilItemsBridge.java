package local.blockintegrations;

import Vystorm.vystorm_core.item.ItemsInterface;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class AnvilItemsBridge {
    static boolean managed(ItemsInterface items, ItemStack item) {
        // A null item counts as unmanaged, and the service is never asked about it.
        return item != null && items.managed(item);
    }

    /**
     * Lets the item service rework the anvil result when the left input is one
     * of its items; otherwise the result is returned unchanged.
     */
    static ItemStack prepare(ItemsInterface items, ItemStack left, ItemStack right, ItemStack result, String rename, Player player) {
        if (!managed(items, left)) return result;
        // An empty answer from the item service yields null rather than the vanilla result.
        return items.prepareAnvil(left, right, result, rename, player).orElse(null);
    }

    static boolean commit(ItemsInterface items, ItemStack result, Player player) {
        return items.commitAnvil(result, player);
    }
}
