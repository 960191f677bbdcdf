// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

public interface Container extends TileState, BlockInventoryHolder, Lockable {
    @Override
    Inventory getInventory();
}
