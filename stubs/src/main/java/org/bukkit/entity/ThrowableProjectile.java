// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ThrowableProjectile extends Projectile {
    ItemStack getItem();

    void setItem(ItemStack item);
}
