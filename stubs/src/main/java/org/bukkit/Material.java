// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.block.data.BlockData;

public enum Material implements Keyed {
    AIR, ANDESITE, ANVIL, ARROW, ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM, BAMBOO, BARREL, BARRIER,
    BEDROCK, BEEHIVE, BEETROOTS, BEETROOT_SEEDS, BEE_NEST, BLAST_FURNACE, BLAZE_ROD, BLUE_ICE, BONE, BONE_MEAL, BOOK,
    BOOKSHELF, BREWING_STAND, BROWN_TERRACOTTA, BUBBLE_COLUMN, CALCITE, CAMPFIRE, CARROT, CARROTS, CAULDRON,
    CAVE_AIR, CHAIN, CHEST, CHEST_MINECART, CHIPPED_ANVIL, CHISELED_COPPER, CLAY, COAL_ORE, COARSE_DIRT,
    COBBLESTONE, COBWEB, COCOA, COCOA_BEANS, COMPOSTER, COPPER_BLOCK, COPPER_BULB, COPPER_ORE,
    CRAFTING_TABLE, CREEPER_HEAD, CREEPER_SPAWN_EGG, CRYING_OBSIDIAN, CUT_COPPER, DAMAGED_ANVIL, DANDELION,
    DEEPSLATE, DEEPSLATE_COAL_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE,
    DEEPSLATE_GOLD_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_LAPIS_ORE, DEEPSLATE_REDSTONE_ORE, DIAMOND_BLOCK,
    DIAMOND_ORE, DIORITE, DIRT, DIRT_PATH, DISPENSER, DRAGON_HEAD, DRIPSTONE_BLOCK, EMERALD, EMERALD_ORE,
    ENCHANTING_TABLE, ENDER_DRAGON_SPAWN_EGG, ENDER_PEARL, END_GATEWAY, END_PORTAL, END_STONE, END_STONE_BRICKS,
    EXPERIENCE_BOTTLE, EXPOSED_CHISELED_COPPER, EXPOSED_COPPER, EXPOSED_COPPER_BULB, EXPOSED_CUT_COPPER, FARMLAND, FEATHER, FIRE,
    FLETCHING_TABLE, FLINT, FURNACE, GHAST_TEAR, GLOWSTONE, GOLD_BLOCK, GOLD_ORE, GRANITE, GRASS_BLOCK, GRAVEL,
    GRINDSTONE, GUNPOWDER, HAY_BLOCK, HEAVY_WEIGHTED_PRESSURE_PLATE, HONEY_BLOCK, HOPPER, ICE, IRON_BARS, IRON_BLOCK,
    IRON_ORE, IRON_PICKAXE, IRON_SHOVEL, LAPIS_BLOCK, LAPIS_ORE, LAVA, LAVA_BUCKET, LAVA_CAULDRON,
    LEATHER, LIGHTNING_ROD, LIGHT_GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_TERRACOTTA, LIGHT_WEIGHTED_PRESSURE_PLATE,
    LINGERING_POTION, LODESTONE, MAGMA_BLOCK, MAGMA_CREAM, MELON, MELON_STEM, MOSS_BLOCK, MUD, MYCELIUM, NETHERRACK, NETHER_BRICKS,
    NETHER_GOLD_ORE, NETHER_PORTAL, NETHER_QUARTZ_ORE, NETHER_WART, OAK_PLANKS, OBSIDIAN, ORANGE_TERRACOTTA,
    OXIDIZED_CHISELED_COPPER, OXIDIZED_COPPER, OXIDIZED_COPPER_BULB, OXIDIZED_CUT_COPPER, PACKED_ICE, PAPER,
    PHANTOM_MEMBRANE, PIGLIN_HEAD, PIGLIN_SPAWN_EGG, PISTON, PITCHER_CROP, PLAYER_HEAD, PODZOL, POLISHED_BLACKSTONE_BRICKS,
    POTATO, POTATOES, POTION, POWDER_SNOW, POWDER_SNOW_CAULDRON, PUMPKIN, PUMPKIN_STEM, PURPUR_BLOCK,
    RAW_COPPER_BLOCK, REDSTONE, REDSTONE_BLOCK, REDSTONE_ORE, RED_SAND, RED_SANDSTONE, RED_TERRACOTTA,
    RESPAWN_ANCHOR, ROOTED_DIRT, ROTTEN_FLESH, SAND, SANDSTONE, SKELETON_SKULL, SKELETON_SPAWN_EGG, SLIME_BALL, SLIME_BLOCK,
    SMITHING_TABLE, SMOKER, SNOWBALL, SNOW_BLOCK, SOUL_CAMPFIRE, SOUL_FIRE, SOUL_SAND, SOUL_SOIL, SPAWNER, SPIDER_EYE, SPLASH_POTION,
    STICKY_PISTON, STONE, STONE_BRICKS, STONE_BUTTON, STRING, SUGAR_CANE, SWEET_BERRY_BUSH, TERRACOTTA, TNT, TORCH,
    TORCHFLOWER_CROP, TRAPPED_CHEST, TUFF, VOID_AIR, WATER, WATER_CAULDRON, WAXED_COPPER_BLOCK,
    WAXED_CUT_COPPER, WAXED_EXPOSED_COPPER, WAXED_EXPOSED_CUT_COPPER, WAXED_OXIDIZED_COPPER,
    WAXED_OXIDIZED_CUT_COPPER, WAXED_WEATHERED_COPPER, WAXED_WEATHERED_CUT_COPPER, WEATHERED_CHISELED_COPPER,
    WEATHERED_COPPER, WEATHERED_COPPER_BULB, WEATHERED_CUT_COPPER, WHEAT, WHEAT_SEEDS, WHITE_TERRACOTTA,
    WITHER_ROSE, WITHER_SKELETON_SKULL, WITHER_SKELETON_SPAWN_EGG, YELLOW_TERRACOTTA, ZOMBIE_HEAD,
    ZOMBIE_SPAWN_EGG;

    public static final String LEGACY_PREFIX = "LEGACY_";

    private static final Map<String, Material> BY_NAME = new HashMap<>();
    private static final Set<Material> AIRS = EnumSet.of(AIR, CAVE_AIR, VOID_AIR);
    // Items that have no block form.
    private static final Set<Material> NOT_BLOCKS = EnumSet.of(
            ARROW, BEETROOT_SEEDS, BONE_MEAL, BOOK, CARROT, CHEST_MINECART, COCOA_BEANS, EMERALD, FLINT,
            IRON_PICKAXE, IRON_SHOVEL, LAVA_BUCKET, PAPER, POTATO, REDSTONE, SNOWBALL, WHEAT_SEEDS,
            BLAZE_ROD, BONE, ENDER_PEARL, EXPERIENCE_BOTTLE, FEATHER, GHAST_TEAR, GUNPOWDER, LEATHER, MAGMA_CREAM,
            PHANTOM_MEMBRANE, ROTTEN_FLESH, SLIME_BALL, SPIDER_EYE, STRING, POTION, SPLASH_POTION, LINGERING_POTION);
    // Blocks that have no item form.
    private static final Set<Material> NOT_ITEMS = EnumSet.of(
            ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM, BEETROOTS, BUBBLE_COLUMN, CARROTS, CAVE_AIR, COCOA,
            END_GATEWAY, END_PORTAL, FIRE, LAVA, LAVA_CAULDRON, MELON_STEM, NETHER_PORTAL, PITCHER_CROP,
            POTATOES, POWDER_SNOW, POWDER_SNOW_CAULDRON, PUMPKIN_STEM, SOUL_FIRE, SWEET_BERRY_BUSH,
            TORCHFLOWER_CROP, VOID_AIR, WATER, WATER_CAULDRON);
    // Blocks without a collision box.
    private static final Set<Material> NOT_SOLID = EnumSet.of(
            AIR, ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM, BEETROOTS, BUBBLE_COLUMN, CARROTS, CAVE_AIR,
            COBWEB, DANDELION, END_GATEWAY, END_PORTAL, FIRE, HEAVY_WEIGHTED_PRESSURE_PLATE, LAVA,
            LIGHT_WEIGHTED_PRESSURE_PLATE, MELON_STEM, NETHER_PORTAL, NETHER_WART, PITCHER_CROP, POTATOES,
            POWDER_SNOW, PUMPKIN_STEM, SOUL_FIRE, STONE_BUTTON, SUGAR_CANE, SWEET_BERRY_BUSH, TORCH,
            TORCHFLOWER_CROP, VOID_AIR, WATER, WHEAT, WITHER_ROSE);
    // Solid blocks that do not fully block light and vision.
    private static final Set<Material> NOT_OCCLUDING = EnumSet.of(
            ANVIL, BAMBOO, BARRIER, BREWING_STAND, CAMPFIRE, CAULDRON, CHAIN, CHEST, CHIPPED_ANVIL, COCOA,
            COMPOSTER, CREEPER_HEAD, DAMAGED_ANVIL, DIRT_PATH, DRAGON_HEAD, ENCHANTING_TABLE, FARMLAND,
            GRINDSTONE, HONEY_BLOCK, HOPPER, ICE, IRON_BARS, LAVA_CAULDRON, LIGHT_GRAY_STAINED_GLASS_PANE,
            LIGHTNING_ROD, PIGLIN_HEAD, PLAYER_HEAD, POWDER_SNOW_CAULDRON, SKELETON_SKULL, SLIME_BLOCK,
            SOUL_CAMPFIRE, SPAWNER, TRAPPED_CHEST, WATER_CAULDRON, WITHER_SKELETON_SKULL, ZOMBIE_HEAD);
    // Items whose name comes from the item, not from the block they place.
    private static final Set<Material> ITEM_NAMED = EnumSet.of(NETHER_WART, WHEAT);

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    public boolean isLegacy() {
        // No constant here has the LEGACY_ prefix, so this is false for every value and getKey
        // never throws, while Bukkit's enum has legacy constants for which both differ.
        return name().startsWith(LEGACY_PREFIX);
    }

    @Override
    public NamespacedKey getKey() {
        if (isLegacy()) {
            throw new IllegalArgumentException("Cannot get key of Legacy Material");
        }
        return key;
    }

    public int getMaxStackSize() {
        if (AIRS.contains(this)) {
            return 0;
        }
        String name = name();
        if (name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL") || name.endsWith("_AXE") || name.endsWith("_HOE")
                || name.endsWith("_SWORD") || name.endsWith("_BUCKET") || name.endsWith("_MINECART")
                || name.endsWith("POTION")) {
            return 1;
        }
        // Stack sizes here come only from name suffixes plus this one case, so ENDER_PEARL gets
        // 64, where the game and Bukkit give it 16.
        if (this == SNOWBALL) {
            return 16;
        }
        return 64;
    }

    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }

    public boolean isBlock() {
        return !NOT_BLOCKS.contains(this) && !name().endsWith("_SPAWN_EGG");
    }

    public boolean isItem() {
        return !NOT_ITEMS.contains(this);
    }

    public boolean isAir() {
        return AIRS.contains(this);
    }

    public boolean isSolid() {
        return isBlock() && !NOT_SOLID.contains(this);
    }

    public boolean isOccluding() {
        return isSolid() && !NOT_OCCLUDING.contains(this);
    }

    public String getTranslationKey() {
        String kind = isBlock() && !ITEM_NAMED.contains(this) ? "block" : "item";
        return kind + "." + key.getNamespace() + "." + key.getKey();
    }

    public static Material getMaterial(String name) {
        return BY_NAME.get(name);
    }

    public static Material matchMaterial(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        String filtered = name;
        if (filtered.startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring((NamespacedKey.MINECRAFT + ":").length());
        }
        filtered = filtered.toUpperCase(Locale.ENGLISH);
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
