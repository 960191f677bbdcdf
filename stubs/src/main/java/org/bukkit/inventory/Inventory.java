// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    int getMaxStackSize();

    ItemStack getItem(int index);

    int firstEmpty();

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    boolean containsAtLeast(ItemStack item, int amount);

    void clear();

    boolean isEmpty();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();

    Location getLocation();
}
