// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();

    void setResult(ItemStack newResult);

    ItemStack[] getMatrix();

    Recipe getRecipe();
}
