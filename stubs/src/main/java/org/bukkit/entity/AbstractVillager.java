// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface AbstractVillager extends Mob, InventoryHolder {
}
