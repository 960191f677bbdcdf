// Stand-in for the core plug-in: managed chest inventories behind API.gui().createInventory(...).
package Vystorm.vystorm_core._uiMethods.autoGui;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Inventories created for plug-ins; the events of their views are routed to the callbacks. */
public class ManagedInventories implements Listener {
    private record Managed(Plugin plugin, UUID owner, GuiCallbacks callbacks) {}

    private final Map<Inventory, Managed> managed = new ConcurrentHashMap<>();

    /** Starts routing inventory events; called once by the core on enable. */
    public void listen(Plugin core) {
        Bukkit.getPluginManager().registerEvent(InventoryClickEvent.class, this, EventPriority.NORMAL,
                (listener, event) -> {
                    if (event instanceof InventoryClickEvent click) route(click.getView().getTopInventory(), m -> m.callbacks().click(click));
                }, core, false);
        Bukkit.getPluginManager().registerEvent(InventoryDragEvent.class, this, EventPriority.NORMAL,
                (listener, event) -> {
                    if (event instanceof InventoryDragEvent drag) route(drag.getView().getTopInventory(), m -> m.callbacks().drag(drag));
                }, core, false);
        Bukkit.getPluginManager().registerEvent(InventoryCloseEvent.class, this, EventPriority.NORMAL,
                (listener, event) -> {
                    if (event instanceof InventoryCloseEvent close) route(close.getView().getTopInventory(), m -> m.callbacks().close(close));
                }, core, false);
    }

    /** A chest inventory of {@code size} slots (rounded up to whole rows of 9, at most 54). */
    public Inventory create(Plugin plugin, InventoryHolder holder, UUID owner, int size, String title, GuiCallbacks callbacks) {
        int slots = Math.min(54, Math.max(9, (size + 8) / 9 * 9));
        Inventory inventory = Bukkit.createInventory(holder, slots, title == null ? "" : title);
        managed.put(inventory, new Managed(plugin, owner, callbacks == null ? new GuiCallbacks() {} : callbacks));
        return inventory;
    }

    /** Stops routing and closes the inventory for everybody still viewing it. */
    public void release(Inventory inventory) {
        if (inventory == null || managed.remove(inventory) == null) return;
        for (HumanEntity viewer : new ArrayList<>(inventory.getViewers())) viewer.closeInventory();
    }

    /** Stops routing without touching the viewers. */
    public void forget(Inventory inventory) {
        if (inventory != null) managed.remove(inventory);
    }

    public boolean isManaged(Inventory inventory) {
        return inventory != null && managed.containsKey(inventory);
    }

    /** Releases every inventory of a plug-in. */
    public void releaseAll(Plugin plugin) {
        for (Map.Entry<Inventory, Managed> entry : new ArrayList<>(managed.entrySet()))
            if (java.util.Objects.equals(entry.getValue().plugin(), plugin)) release(entry.getKey());
    }

    private void route(Inventory top, java.util.function.Consumer<Managed> call) {
        Managed target = top == null ? null : managed.get(top);
        if (target != null) call.accept(target);
    }
}
