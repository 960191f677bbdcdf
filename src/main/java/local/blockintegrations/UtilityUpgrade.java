/*
 * Maps block types to upgradeable utilities, each with a feature and a base cost, and derives
 * per-tier values from the tier number.
 */
package local.blockintegrations;

import org.bukkit.Material;

enum UtilityUpgrade {
    HIVE(Feature.HIVE, 100), PLANTER(Feature.PLANTER, 100),
    TABLE(Feature.ENCHANTING, 250), SPAWNER(Feature.SPAWNER, 1_000);

    static final int MAX_TIER = 2;
    final Feature feature;
    final int baseCost;
    UtilityUpgrade(Feature feature, int baseCost) {
        this.feature = feature;
        this.baseCost = baseCost;
    }

    /**
     * The cost grows with the square of (tier + 1): a TABLE costs 250 at tier 0 and 1,000 at tier
     * 1.
     */
    int cost(int tier) { return baseCost * (tier + 1) * (tier + 1); }
    static UtilityUpgrade forBlock(Material type) {
        return switch (type) {
            case BEE_NEST, BEEHIVE -> HIVE; case DISPENSER -> PLANTER;
            case ENCHANTING_TABLE -> TABLE; case SPAWNER -> SPAWNER;
            default -> null;
        };
    }

    static int guardRadius(int tier) { return 6 * tier; }
    static Material crop(int tier, Material seed) {
        if (tier < 1) return null;
        return switch (seed) {
        case WHEAT_SEEDS -> Material.WHEAT;
        // Wheat is available from tier 1; carrots, potatoes and beetroots need tier 2.
        case CARROT -> tier >= 2 ? Material.CARROTS : null;
        case POTATO -> tier >= 2 ? Material.POTATOES : null;
        case BEETROOT_SEEDS -> tier >= 2 ? Material.BEETROOTS : null;
        default -> null; }; }
    static int offer(int vanilla, int tier, int extraShelves) {
        // Tier 1 caps the offer at 50 and tier 2 at 100, but it never drops below vanilla. For
        // example, vanilla 30 with 5 extra shelves gives min(50, 55) = 50.
        return tier == 0 ? vanilla : Math.max(vanilla, Math.min(tier == 1 ? 50 : 100, vanilla + extraShelves * 5));
    }
    static boolean portable(int tier) { return tier == 2; }
}
