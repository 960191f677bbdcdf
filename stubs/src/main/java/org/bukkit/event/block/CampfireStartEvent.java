// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;

public class CampfireStartEvent extends InventoryBlockStartEvent {
    private int cookingTime;

    public CampfireStartEvent(Block furnace, ItemStack source, CookingRecipe<?> recipe) {
        super(furnace, source);
        this.cookingTime = recipe.getCookingTime();
    }

    public int getTotalCookTime() {
        return cookingTime;
    }

    public void setTotalCookTime(int cookTime) {
        this.cookingTime = cookTime;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
