// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    UUID getOwner();

    UUID getThrower();
}
