/*
 * Reads and writes a set of locked materials under one key in a persistent data container, stored
 * as enum names joined by commas. read decodes the value leniently, and toggle rewrites the whole
 * string from the decoded set. canSort checks an item against a set such as one returned by read.
 */
package local.blockintegrations;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Stores per-material sort locks as a comma-separated list of material names
 * in a persistent data container.
 */
final class SortItemLocks {
    private final NamespacedKey key;

    SortItemLocks(NamespacedKey key) {
        this.key = key;
    }

    /**
     * Returns an empty set when the stored value cannot be read as a string, which makes get throw
     * IllegalArgumentException. Unknown names and air or legacy materials are dropped, so
     * "STONE,BOGUS,AIR" yields {STONE}. The TreeSet keeps the materials in enum declaration order.
     */
    Set<Material> read(PersistentDataContainer data) {
        String stored;
        try {
            stored = data.get(key, PersistentDataType.STRING);
        } catch (IllegalArgumentException malformed) {
            return Set.of();
        }
        Set<Material> result = new TreeSet<>();
        if (stored != null) {
            for (String name : stored.split(",")) {
                try {
                    Material material = Material.valueOf(name);
                    if (usable(material)) result.add(material);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns true when the material is locked after the call. A false result from remove means
     * the material was absent, so it is added. An empty set removes the key instead of storing an
     * empty string. Because the string is rebuilt from read, entries that read dropped also
     * disappear.
     */
    boolean toggle(PersistentDataContainer data, Material material) {
        if (!usable(material)) throw new IllegalArgumentException("an item material is required");
        Set<Material> updated = new TreeSet<>(read(data));
        boolean locked = !updated.remove(material);
        if (locked) updated.add(material);
        if (updated.isEmpty()) clear(data);
        else data.set(key, PersistentDataType.STRING, updated.stream()
                .map(Enum::name).collect(Collectors.joining(",")));
        return locked;
    }

    void clear(PersistentDataContainer data) {
        data.remove(key);
    }

    /**
     * An item is sortable only if it is non-null, not air or legacy, has a positive amount and its
     * material is not in the locked set.
     */
    static boolean canSort(ItemStack item, Set<Material> locked) {
        return item != null && usable(item.getType()) && item.getAmount() > 0
                && !locked.contains(item.getType());
    }

    private static boolean usable(Material material) {
        return material != null && material != Material.AIR && material != Material.CAVE_AIR
                && material != Material.VOID_AIR && !material.isLegacy();
    }
}
