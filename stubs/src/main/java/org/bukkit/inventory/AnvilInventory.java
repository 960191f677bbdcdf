// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    String getRenameText();

    int getRepairCost();

    void setRepairCost(int levels);

    int getMaximumRepairCost();

    void setMaximumRepairCost(int levels);
}
