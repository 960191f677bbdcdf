// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void openInventory(InventoryView view);

    InventoryView openAnvil(Location location, boolean force);

    void closeInventory();

    GameMode getGameMode();

    int getExpToLevel();

    int discoverRecipes(Collection<NamespacedKey> recipes);
}
