/*
 * Marks an inventory as the loot store of the tower at key; getInventory returns null until
 * setInventory has been called.
 */
package local.blockintegrations;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Identifies an inventory backed by a tower block. */
final class TowerLootHolder implements InventoryHolder {
    final BlockKey key;
    private Inventory inventory;

    TowerLootHolder(BlockKey key) { this.key = key; }
    void setInventory(Inventory inventory) { this.inventory = inventory; }
    @Override public Inventory getInventory() { return inventory; }
}
