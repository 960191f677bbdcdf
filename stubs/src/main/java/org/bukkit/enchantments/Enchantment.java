// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.enchantments;

import java.util.Set;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    public static final Enchantment SILK_TOUCH = of("silk_touch", 1, "fortune");

    public abstract int getMaxLevel();

    public abstract boolean conflictsWith(Enchantment other);

    private static Enchantment of(String key, int maxLevel, String... conflicts) {
        NamespacedKey namespaced = NamespacedKey.minecraft(key);
        Set<String> exclusive = Set.of(conflicts);
        return new Enchantment() {
            @Override
            public NamespacedKey getKey() {
                return namespaced;
            }

            @Override
            public int getMaxLevel() {
                return maxLevel;
            }

            @Override
            public boolean conflictsWith(Enchantment other) {
                return other == this || NamespacedKey.MINECRAFT.equals(other.getKey().getNamespace())
                        && exclusive.contains(other.getKey().getKey());
            }
        };
    }

    @Override
    public String toString() {
        return "Enchantment[" + getKey() + "]";
    }
}
