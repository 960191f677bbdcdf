// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory.view.builder;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public interface InventoryViewBuilder<V extends InventoryView> {
    V build(HumanEntity player);
}
