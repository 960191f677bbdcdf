// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends PrepareInventoryResultEvent {
    public PrepareAnvilEvent(AnvilView inventory, ItemStack result) {
        super(inventory, result);
    }

    @Override
    public AnvilInventory getInventory() {
        return (AnvilInventory) super.getInventory();
    }

    @Override
    public AnvilView getView() {
        return (AnvilView) super.getView();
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
