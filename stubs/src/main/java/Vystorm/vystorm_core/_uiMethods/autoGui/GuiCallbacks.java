// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._uiMethods.autoGui;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/** Receives the events of a core-managed inventory; override what you need. */
public interface GuiCallbacks {

    default void click(InventoryClickEvent event) {}

    default void drag(InventoryDragEvent event) {}

    default void close(InventoryCloseEvent event) {}
}
