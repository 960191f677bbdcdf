/*
 * Maps a harvest profile setting to the crop materials a harvester may take. The groups are
 * replantable crops (those Harvester.seed returns a seed for), melons and pumpkins, or sugar cane
 * and bamboo.
 */
package local.blockintegrations;

import org.bukkit.Material;

enum HarvestProfile {
    ALL("all"),
    REPLANTED("replanted"),
    FRUIT("fruit"),
    STALKS("stalks"),
    PAUSED("paused");

    final String key;
    HarvestProfile(String key) { this.key = key; }

    String nameKey() { return "harvest-profile.names." + key; }

    boolean accepts(Material material) {
        boolean replant = Harvester.seed(material) != null;
        boolean fruit = material == Material.MELON || material == Material.PUMPKIN;
        boolean stalk = material == Material.SUGAR_CANE || material == Material.BAMBOO;
        return switch (this) {
            case ALL -> replant || fruit || stalk;
            case REPLANTED -> replant;
            case FRUIT -> fruit;
            case STALKS -> stalk;
            case PAUSED -> false;
        };
    }

    static HarvestProfile parse(String key) {
        for (HarvestProfile profile : values()) {
            if (profile.key.equals(key)) return profile;
        }
        // Unknown or null keys fall back to ALL, so a bad config value still harvests every
        // accepted crop.
        return ALL;
    }
}
