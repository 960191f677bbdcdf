// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    ItemStack getCursor();

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    void setTitle(String title);

    void close();
}
