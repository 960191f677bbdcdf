/*
 * Carries a trap activation as a cancellable Bukkit event naming the trap block, the entity it
 * targets and the owner's UUID, which listeners can cancel through setCancelled.
 */
package local.blockintegrations;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class TrapTriggerEvent extends Event implements Cancellable {
    /**
     * Bukkit finds listeners through the static getHandlerList, so it and getHandlers return this
     * one list shared by every instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block trap;
    private final LivingEntity target;
    private final UUID owner;
    private boolean cancelled;

    public TrapTriggerEvent(Block trap, LivingEntity target, UUID owner) {
        this.trap = trap;
        this.target = target;
        this.owner = owner;
    }

    public Block getTrap() { return trap; }
    public LivingEntity getTarget() { return target; }
    public UUID getOwner() { return owner; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
