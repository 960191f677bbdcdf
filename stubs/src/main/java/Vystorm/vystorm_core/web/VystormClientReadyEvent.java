// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a player's Vystorm client bridge is ready, with the capability bits it reported. */
public class VystormClientReadyEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final int capabilities;

    public VystormClientReadyEvent(Player player, int capabilities) {
        this.player = player;
        this.capabilities = capabilities;
    }

    public Player getPlayer() {
        return player;
    }

    public int getCapabilities() {
        return capabilities;
    }

    /** Whether the client has every capability bit in the mask. */
    public boolean has(int capability) {
        return (capabilities & capability) == capability;
    }

    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
