// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block;

import java.util.Map;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceInventory;

public interface Furnace extends Container {
    short getBurnTime();

    short getCookTime();

    Map<CookingRecipe<?>, Integer> getRecipesUsed();

    void setRecipesUsed(Map<CookingRecipe<?>, Integer> recipesUsed);

    @Override
    FurnaceInventory getInventory();
}
