// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.block.Furnace;

public interface FurnaceInventory extends Inventory {
    ItemStack getResult();

    void setResult(ItemStack stack);

    ItemStack getFuel();

    ItemStack getSmelting();

    void setSmelting(ItemStack stack);

    @Override
    Furnace getHolder();
}
