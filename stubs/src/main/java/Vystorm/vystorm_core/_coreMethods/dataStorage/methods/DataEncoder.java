// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._coreMethods.dataStorage.methods;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/** Items as text: Base64 of the server's byte form of the item. */
public class DataEncoder {

    /** The item as text; null for a null item. */
    public String encodeItem(ItemStack item) {
        if (item == null) return null;
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    /** The item a text stands for, or null when the text is null or not a valid item. */
    public ItemStack decodeItem(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(text.trim()));
        } catch (RuntimeException invalid) {
            return null;
        }
    }
}
