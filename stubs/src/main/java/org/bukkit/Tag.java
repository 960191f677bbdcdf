// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    String REGISTRY_BLOCKS = "blocks";

    Tag<Material> REPLACEABLE = materials("replaceable",
            "air", "water", "lava", "short_grass", "fern", "dead_bush", "bush", "seagrass", "tall_seagrass",
            "fire", "soul_fire", "snow", "vine", "glow_lichen", "resin_clump", "light", "tall_grass",
            "large_fern", "structure_void", "void_air", "cave_air", "bubble_column", "warped_roots",
            "nether_sprouts", "crimson_roots", "leaf_litter", "hanging_roots");
    Tag<Material> SMALL_FLOWERS = materials("small_flowers",
            "dandelion", "open_eyeblossom", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip",
            "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley",
            "wither_rose", "torchflower", "closed_eyeblossom");
    Tag<Material> SAPLINGS = materials("saplings",
            "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling", "acacia_sapling",
            "dark_oak_sapling", "pale_oak_sapling", "azalea", "flowering_azalea", "mangrove_propagule",
            "cherry_sapling");

    boolean isTagged(T item);

    Set<T> getValues();

    /**
     * Bukkit looks these tags up in the server's tag registry. This stub fixes each set at class
     * load from the listed names matched against Material keys, and silently drops any name with
     * no Material.
     */
    private static Tag<Material> materials(String name, String... keys) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        Set<Material> values = EnumSet.noneOf(Material.class);
        Set<String> names = Set.copyOf(Arrays.asList(keys));
        for (Material material : Material.values()) {
            if (names.contains(material.getKey().getKey())) {
                values.add(material);
            }
        }
        Set<Material> frozen = java.util.Collections.unmodifiableSet(values);
        return new Tag<>() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public boolean isTagged(Material item) {
                return frozen.contains(item);
            }

            @Override
            public Set<Material> getValues() {
                return frozen;
            }

            @Override
            public String toString() {
                return "Tag{" + key + "}";
            }
        };
    }
}
