// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.compat;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Inventory view access that keeps callers independent of InventoryView being a class or an interface. */
public class InventoryCompat {

    public static Inventory top(InventoryView view) {
        return view == null ? null : view.getTopInventory();
    }
}
