// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    @Override
    AnvilInventory getTopInventory();

    String getRenameText();

    int getRepairCost();

    void setRepairCost(int levels);

    int getMaximumRepairCost();

    void setMaximumRepairCost(int levels);

    void bypassEnchantmentLevelRestriction(boolean bypass);
}
