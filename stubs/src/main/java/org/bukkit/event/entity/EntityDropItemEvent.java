// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDropItemEvent extends EntityEvent implements Cancellable {
    private final Item drop;

    public EntityDropItemEvent(Entity entity, Item drop) {
        super(entity);
        this.drop = drop;
    }

    public Item getItemDrop() {
        return drop;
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
