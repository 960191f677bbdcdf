// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class BrewingStartEvent extends InventoryBlockStartEvent {
    private int recipeBrewTime = 400;
    private int brewingTime;

    public BrewingStartEvent(Block furnace, ItemStack source, int brewingTime) {
        super(furnace, source);
        this.brewingTime = brewingTime;
    }

    @Deprecated
    public int getTotalBrewTime() {
        return brewingTime;
    }

    @Deprecated
    public void setTotalBrewTime(int brewTime) {
        this.brewingTime = brewTime;
    }

    public void setBrewingTime(int brewTime) {
        this.brewingTime = brewTime;
    }

    public int getBrewingTime() {
        return brewingTime;
    }

    public void setRecipeBrewTime(int recipeBrewTime) {
        this.recipeBrewTime = recipeBrewTime;
    }

    public int getRecipeBrewTime() {
        return recipeBrewTime;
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
