// Stand-in for the server API: only the members this plug-in calls.
package com.destroystokyo.paper.event.block;

import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.view.AnvilView;

public class AnvilDamagedEvent extends InventoryEvent implements Cancellable {
    private final BlockData blockData;
    private boolean breaking;

    public AnvilDamagedEvent(InventoryView inventory, BlockData blockData) {
        super(inventory);
        this.blockData = blockData;
        this.breaking = blockData == null;
    }

    @Override
    public AnvilInventory getInventory() {
        return (AnvilInventory) super.getInventory();
    }

    @Override
    public AnvilView getView() {
        return (AnvilView) super.getView();
    }

    public BlockData getBlockData() {
        return blockData;
    }

    public boolean isBreaking() {
        return breaking;
    }

    public void setBreaking(boolean breaking) {
        this.breaking = breaking;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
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
