// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class InventoryBlockStartEvent extends BlockEvent {
    protected ItemStack source;

    public InventoryBlockStartEvent(Block block, ItemStack source) {
        super(block);
        this.source = source;
    }

    public ItemStack getSource() {
        return source;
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
