/*
 * Gives every material the guide draws a map colour, and turns map colours back into RGB. id picks
 * a base colour id from PICTURE, then BASE, then CHOSEN. shade turns that id into base id * 4 +
 * shade and passes the result through kept, which swaps any colour listed in KEPT for its
 * replacement. rgb scales a BASE_RGB entry by the shade's multiplier, and edge uses the weighted
 * brightness of the base RGB to choose an outline colour. The state is static tables that this
 * code only reads, so the calls may come in any order.
 */
package local.blockintegrations;

import java.util.Map;

import org.bukkit.Material;

final class GuideColors {
    private GuideColors() {
    }

    // Base map colour id of each material the guide draws.
    static final Map<Material, Integer> BASE = Map.ofEntries(
            Map.entry(Material.LIGHT_WEIGHTED_PRESSURE_PLATE, 30),
            Map.entry(Material.HEAVY_WEIGHTED_PRESSURE_PLATE, 6),
            Map.entry(Material.COPPER_BLOCK, 15),
            Map.entry(Material.SLIME_BLOCK, 1),
            Map.entry(Material.REDSTONE_BLOCK, 4),
            Map.entry(Material.BLUE_ICE, 5),
            Map.entry(Material.WHITE_TERRACOTTA, 36),
            Map.entry(Material.HONEY_BLOCK, 15),
            Map.entry(Material.COMPOSTER, 13),
            Map.entry(Material.HAY_BLOCK, 18),
            Map.entry(Material.LODESTONE, 6),
            Map.entry(Material.CRYING_OBSIDIAN, 29),
            Map.entry(Material.ENCHANTING_TABLE, 28),
            Map.entry(Material.LAPIS_BLOCK, 32),
            Map.entry(Material.CRAFTING_TABLE, 13),
            Map.entry(Material.COBBLESTONE, 11),
            Map.entry(Material.OAK_PLANKS, 13),
            Map.entry(Material.BARREL, 13),
            Map.entry(Material.STONE, 11),
            Map.entry(Material.FLETCHING_TABLE, 13),
            Map.entry(Material.STONE_BRICKS, 11),
            Map.entry(Material.DISPENSER, 11),
            Map.entry(Material.BLAST_FURNACE, 11),
            Map.entry(Material.OBSIDIAN, 29),
            Map.entry(Material.MAGMA_BLOCK, 35),
            Map.entry(Material.NETHER_BRICKS, 35),
            Map.entry(Material.POLISHED_BLACKSTONE_BRICKS, 29),
            Map.entry(Material.SMITHING_TABLE, 13),
            Map.entry(Material.GOLD_BLOCK, 30),
            Map.entry(Material.RESPAWN_ANCHOR, 29),
            Map.entry(Material.PURPUR_BLOCK, 16),
            Map.entry(Material.END_STONE_BRICKS, 2),
            Map.entry(Material.PISTON, 11),
            Map.entry(Material.IRON_BLOCK, 6),
            Map.entry(Material.GRINDSTONE, 6),
            Map.entry(Material.LAVA_CAULDRON, 11),
            Map.entry(Material.LIGHTNING_ROD, 15),
            Map.entry(Material.CHEST, 13),
            Map.entry(Material.DIAMOND_BLOCK, 31));

    // Further materials outside BASE: heads, the stone button and the iron chain.
    static final Map<Material, Integer> CHOSEN = Map.ofEntries(
            Map.entry(Material.ZOMBIE_HEAD, 27),
            Map.entry(Material.PLAYER_HEAD, 10),
            Map.entry(Material.SKELETON_SKULL, 14),
            Map.entry(Material.CREEPER_HEAD, 19),
            Map.entry(Material.WITHER_SKELETON_SKULL, 59),
            Map.entry(Material.PIGLIN_HEAD, 20),
            Map.entry(Material.DRAGON_HEAD, 21),
            Map.entry(Material.STONE_BUTTON, 26),
            Map.entry(Chains.IRON, 6));

    // A map colour is a base id's 4 shades: base id * 4 + shade.
    static final int BACKGROUND = 159;
    static final int NUMBER = 34;
    /**
     * Shade indices select an entry of SHADE_MULTIPLIER, so right faces are drawn at 180/255 of
     * the base colour, left faces at 220/255, top faces at full strength and edges at 135/255.
     */
    static final int SHADE_RIGHT = 0;
    static final int SHADE_LEFT = 1;
    static final int SHADE_TOP = 2;
    static final int SHADE_EDGE = 3;
    private static final int[] SHADE_MULTIPLIER = {
            180, 220, 255, 135
           };

    // Overrides, looked up before BASE and CHOSEN.
    static final Map<Material, Integer> PICTURE = Map.of(
            Material.RESPAWN_ANCHOR, 24,
            Material.LAVA_CAULDRON, 15,
            Material.CHEST, 10,
            Material.CRAFTING_TABLE, 26,
            Material.STONE, 22,
            Material.BLAST_FURNACE, 59,
            Material.MAGMA_BLOCK, 15,
            Material.HONEY_BLOCK, 30);

    // Base colour id of a material: PICTURE first, then BASE, then CHOSEN.
    static int id(Material material) {
        // A PICTURE entry wins over the same material's BASE entry, so STONE gives 22 here and not
        // its BASE id 11.
        Integer id = PICTURE.get(material);
        if (id == null)
            id = BASE.get(material);
        if (id == null)
            id = CHOSEN.get(material);
        // A material found in none of the three tables is an error, not a default colour, so each
        // new block the guide draws needs an entry.
        if (id == null)
            throw new IllegalArgumentException("No guide picture colour for " + material.name());
        return id;
    }

    /**
     * Example: COBBLESTONE has id 11, so its top shade is 11 * 4 + 2 = 46, and KEPT then replaces
     * that with 24.
     */
    static int shade(Material material, int shade) {
        return kept(id(material) * 4 + shade);
    }

    // Map colours swapped for another one when drawn.
    static final Map<Integer, Integer> KEPT = Map.ofEntries(
            Map.entry(27, 182), Map.entry(44, 86), Map.entry(45, 238),
            Map.entry(46, 24), Map.entry(59, 89), Map.entry(84, 239),
            Map.entry(85, 236), Map.entry(87, 183), Map.entry(116, 117),
            Map.entry(91, 237), Map.entry(104, 194));

    /**
     * Colours that are not keys of KEPT pass through unchanged.
     */
    static int kept(int mapColour) {
        return KEPT.getOrDefault(mapColour, mapColour);
    }

    // Edge colour: very dark materials get a fixed colour, the rest their edge shade.
    static int edge(Material material) {
        int base = BASE_RGB[id(material)];
        // Brightness comes from the unshaded base RGB, weighting red 3, green 6 and blue 1 out of
        // 10. Channels of 40, 40, 40 give (120 + 240 + 40) / 10 = 40, which is under 48, so such a
        // material gets the fixed colour 86 instead of a darker shade of itself.
        int luma = (((base >> 16) & 255) * 3 + ((base >> 8) & 255) * 6 + (base & 255)) / 10;
        return luma < 48 ? kept(86) : shade(material, SHADE_EDGE);
    }

    // A map colour's real colour, for measuring.
    static int rgb(int mapColour) {
        // The upper bits of a map colour index BASE_RGB and the low two bits pick the multiplier,
        // so a map colour must be below BASE_RGB.length * 4 or the lookup throws.
        int base = BASE_RGB[mapColour >> 2];
        int m = SHADE_MULTIPLIER[mapColour & 3];
        // Each channel is scaled and then truncated: shade 3 turns a channel of 200 into 200 * 135
        // / 255 = 105, while shade 2 leaves it unchanged.
        int r = ((base >> 16) & 255) * m / 255;
        int g = ((base >> 8) & 255) * m / 255;
        int b = (base & 255) * m / 255;
        return (r << 16) | (g << 8) | b;
    }

    // RGB of each base map colour id.
    static final int[] BASE_RGB = {
            0, 8368696, 16247203, 13092807, 16711680, 10526975,
            10987431, 31744, 16777215, 10791096, 9923917, 7368816,
            4210943, 9402184, 16776437, 14188339, 11685080, 6724056,
            15066419, 8375321, 15892389, 5000268, 10066329, 5013401,
            8339378, 3361970, 6704179, 6717235, 10040115, 1644825,
            16445005, 6085589, 4882687, 55610, 8476209, 7340544,
            13742497, 10441252, 9787244, 7367818, 12223780, 6780213,
            10505550, 3746083, 8874850, 5725276, 8014168, 4996700,
            4993571, 5001770, 9321518, 2430480, 12398641, 9715553,
            6035741, 1474182, 3837580, 5647422, 1356933, 6579300,
            14200723, 8365974
    };
}
