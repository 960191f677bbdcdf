package local.blockintegrations;

import org.bukkit.Material;

/** Copper material families used by contraption structures. */
final class CopperMaterials {
    private CopperMaterials() {}

    /** Whether a material is a placeable full block made from any variant of copper. */
    static boolean isFullBuildingBlock(Material material) {
        String name = material.name();
        // Waxed variants are reduced to their unwaxed name so they match the same way.
        if (name.startsWith("WAXED_")) name = name.substring("WAXED_".length());
        return switch (name) {
            case "COPPER_BLOCK", "RAW_COPPER_BLOCK" -> true;
            // The names must end exactly in COPPER or COPPER_BULB. OXIDIZED_CUT_COPPER and
            // WEATHERED_COPPER_BULB match, but slabs, stairs and doors do not.
            default -> name.matches("(?:(?:EXPOSED|WEATHERED|OXIDIZED)_)?(?:(?:CUT|CHISELED)_)?COPPER")
                    || name.matches("(?:(?:EXPOSED|WEATHERED|OXIDIZED)_)?COPPER_BULB");
        };
    }
}
