// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;

public class FurnaceSmeltEvent extends BlockCookEvent {
    private final CookingRecipe<?> recipe;

    public FurnaceSmeltEvent(Block furnace, ItemStack source, ItemStack result, CookingRecipe<?> recipe) {
        super(furnace, source, result);
        this.recipe = recipe;
    }

    public CookingRecipe<?> getRecipe() {
        return recipe;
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
