// Stand-in for the server: block data, with the data interfaces that fit each material.
package standin.server;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundGroup;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Piston;
import org.bukkit.block.data.type.RespawnAnchor;

/**
 * The data of one block: its material and the plain properties of its data interfaces (Age, Level,
 * Facing, Type, Waterlogged, Charges, Extended, AttachedFace), kept in the property bag.
 */
public class StandinBlockData extends Standin.Backing {
    private static final Map<Material, Integer> MAX_AGE = new EnumMap<>(Material.class);
    private static final Map<Material, Integer> MAX_LEVEL = new EnumMap<>(Material.class);
    private static final Map<Material, Integer> MAP_COLORS = new EnumMap<>(Material.class);

    static {
        for (Material m : List.of(Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.MELON_STEM,
                Material.PUMPKIN_STEM)) {
            MAX_AGE.put(m, 7);
        }
        for (Material m : List.of(Material.BEETROOTS, Material.NETHER_WART, Material.SWEET_BERRY_BUSH)) {
            MAX_AGE.put(m, 3);
        }
        MAX_AGE.put(Material.COCOA, 2);
        MAX_AGE.put(Material.SUGAR_CANE, 15);
        MAX_AGE.put(Material.FIRE, 15);
        MAX_AGE.put(Material.BAMBOO, 1);
        MAX_AGE.put(Material.TORCHFLOWER_CROP, 1);
        MAX_AGE.put(Material.PITCHER_CROP, 4);

        MAX_LEVEL.put(Material.WATER, 15);
        MAX_LEVEL.put(Material.LAVA, 15);
        MAX_LEVEL.put(Material.WATER_CAULDRON, 3);
        MAX_LEVEL.put(Material.POWDER_SNOW_CAULDRON, 3);
        MAX_LEVEL.put(Material.COMPOSTER, 8);

        colors(0x7FB238, "GRASS_BLOCK", "SLIME_BLOCK");
        colors(0xF7E9A3, "SAND", "SANDSTONE", "GLOWSTONE", "END_STONE", "END_STONE_BRICKS");
        colors(0xC7C7C7, "COBWEB");
        colors(0xFF0000, "LAVA", "LAVA_CAULDRON", "TNT", "FIRE", "REDSTONE_BLOCK");
        colors(0xA0A0FF, "ICE", "PACKED_ICE", "BLUE_ICE");
        colors(0xA7A7A7, "IRON_BLOCK", "IRON_BARS", "ANVIL", "CHIPPED_ANVIL", "DAMAGED_ANVIL", "BREWING_STAND",
                "CHAIN", "GRINDSTONE", "HEAVY_WEIGHTED_PRESSURE_PLATE", "LODESTONE");
        colors(0x007C00, "WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "SUGAR_CANE", "DANDELION", "WITHER_ROSE",
                "MELON_STEM", "PUMPKIN_STEM", "ATTACHED_MELON_STEM", "ATTACHED_PUMPKIN_STEM", "SWEET_BERRY_BUSH",
                "TORCHFLOWER_CROP", "PITCHER_CROP", "BAMBOO", "COCOA");
        colors(0xFFFFFF, "SNOW_BLOCK", "POWDER_SNOW", "POWDER_SNOW_CAULDRON");
        colors(0xA4A8B8, "CLAY");
        colors(0x976D4D, "DIRT", "COARSE_DIRT", "FARMLAND", "DIRT_PATH", "GRANITE", "ROOTED_DIRT");
        colors(0x707070, "STONE", "COBBLESTONE", "ANDESITE", "BEDROCK", "FURNACE", "BLAST_FURNACE", "SMOKER",
                "DISPENSER", "HOPPER", "SPAWNER", "STONE_BRICKS", "STONE_BUTTON", "COAL_ORE", "IRON_ORE", "GOLD_ORE",
                "COPPER_ORE", "DIAMOND_ORE", "EMERALD_ORE", "LAPIS_ORE", "REDSTONE_ORE", "CAULDRON",
                "WATER_CAULDRON", "PISTON", "STICKY_PISTON", "GRAVEL");
        colors(0x4040FF, "WATER", "BUBBLE_COLUMN");
        colors(0x8F7748, "OAK_PLANKS", "CHEST", "TRAPPED_CHEST", "BARREL", "BOOKSHELF", "CRAFTING_TABLE",
                "COMPOSTER", "BEEHIVE", "FLETCHING_TABLE", "SMITHING_TABLE", "CAMPFIRE", "SOUL_CAMPFIRE");
        colors(0xFFFCF5, "DIORITE");
        colors(0xD87F33, "PUMPKIN", "RED_SAND", "RED_SANDSTONE", "TERRACOTTA", "HONEY_BLOCK", "COPPER_BLOCK",
                "CUT_COPPER", "CHISELED_COPPER", "COPPER_BULB", "WAXED_COPPER_BLOCK", "WAXED_CUT_COPPER",
                "LIGHTNING_ROD");
        colors(0xB24CD8, "PURPUR_BLOCK");
        colors(0xE5E533, "HAY_BLOCK", "BEE_NEST");
        colors(0x7FCC19, "MELON");
        colors(0x7F3FB2, "MYCELIUM");
        colors(0x664C33, "SOUL_SAND", "SOUL_SOIL");
        colors(0x667F33, "MOSS_BLOCK");
        colors(0x993333, "NETHER_WART", "ENCHANTING_TABLE");
        colors(0x191919, "OBSIDIAN", "CRYING_OBSIDIAN", "RESPAWN_ANCHOR", "END_GATEWAY",
                "END_PORTAL", "POLISHED_BLACKSTONE_BRICKS");
        colors(0xFAEE4D, "GOLD_BLOCK", "LIGHT_WEIGHTED_PRESSURE_PLATE");
        colors(0x5CDBD5, "DIAMOND_BLOCK");
        colors(0x4A80FF, "LAPIS_BLOCK");
        colors(0x815631, "PODZOL");
        colors(0x700200, "NETHERRACK", "NETHER_BRICKS", "NETHER_QUARTZ_ORE", "NETHER_GOLD_ORE", "MAGMA_BLOCK");
        colors(0xD1B1A1, "WHITE_TERRACOTTA", "CALCITE");
        colors(0xA05325, "ORANGE_TERRACOTTA");
        colors(0xBA8524, "YELLOW_TERRACOTTA");
        colors(0x876B62, "LIGHT_GRAY_TERRACOTTA");
        colors(0x4C3223, "BROWN_TERRACOTTA", "DRIPSTONE_BLOCK");
        colors(0x8E3C2E, "RED_TERRACOTTA");
        colors(0x392923, "TUFF");
        colors(0x646464, "DEEPSLATE", "DEEPSLATE_COAL_ORE", "DEEPSLATE_COPPER_ORE", "DEEPSLATE_DIAMOND_ORE",
                "DEEPSLATE_EMERALD_ORE", "DEEPSLATE_GOLD_ORE", "DEEPSLATE_IRON_ORE", "DEEPSLATE_LAPIS_ORE",
                "DEEPSLATE_REDSTONE_ORE");
        colors(0xD8AF93, "RAW_COPPER_BLOCK");
        colors(0x999999, "LIGHT_GRAY_STAINED_GLASS_PANE");
        colors(0x575C5C, "MUD");
        colors(0x876B62, "EXPOSED_COPPER", "EXPOSED_CUT_COPPER", "EXPOSED_CHISELED_COPPER", "EXPOSED_COPPER_BULB",
                "WAXED_EXPOSED_COPPER", "WAXED_EXPOSED_CUT_COPPER");
        colors(0x3A8E8C, "WEATHERED_COPPER", "WEATHERED_CUT_COPPER", "WEATHERED_CHISELED_COPPER",
                "WEATHERED_COPPER_BULB", "WAXED_WEATHERED_COPPER", "WAXED_WEATHERED_CUT_COPPER");
        colors(0x167E86, "OXIDIZED_COPPER", "OXIDIZED_CUT_COPPER", "OXIDIZED_CHISELED_COPPER",
                "OXIDIZED_COPPER_BULB", "WAXED_OXIDIZED_COPPER", "WAXED_OXIDIZED_CUT_COPPER");
    }

    private static void colors(int rgb, String... names) {
        for (String name : names) {
            Material material = Material.getMaterial(name);
            if (material != null) MAP_COLORS.put(material, rgb);
        }
    }

    private final Material material;
    private final Class<?>[] types;

    private StandinBlockData(Material material, Class<?>[] types) {
        this.material = material;
        this.types = types;
    }

    /** New block data of the material with its default property values. */
    public static BlockData create(Material material) {
        Objects.requireNonNull(material, "material");
        Class<?>[] types = interfaces(material);
        StandinBlockData backing = new StandinBlockData(material, types);
        BlockData data = make(backing);
        Map<String, Object> p = backing.properties();
        if (data instanceof Ageable) p.put("Age", 0);
        if (data instanceof Levelled) p.put("Level", MAX_LEVEL.get(material) == 3 ? 1 : 0);
        if (data instanceof Directional) {
            p.put("Facing", material == Material.HOPPER ? BlockFace.DOWN
                    : material == Material.LIGHTNING_ROD ? BlockFace.UP : BlockFace.NORTH);
        }
        if (data instanceof Waterlogged) p.put("Waterlogged", false);
        if (data instanceof Chest) p.put("Type", Chest.Type.SINGLE);
        if (data instanceof Piston) p.put("Extended", false);
        if (data instanceof RespawnAnchor) p.put("Charges", 0);
        if (data instanceof FaceAttachable) p.put("AttachedFace", FaceAttachable.AttachedFace.WALL);
        return data;
    }

    private static BlockData make(StandinBlockData backing) {
        Class<?>[] types = backing.types;
        Class<?>[] more = new Class<?>[types.length - 1];
        System.arraycopy(types, 1, more, 0, more.length);
        return (BlockData) Standin.of(types[0], backing, more);
    }

    /** The data interfaces that fit a material, the most specific first. */
    static Class<?>[] interfaces(Material material) {
        return switch (material) {
            case CHEST, TRAPPED_CHEST -> new Class<?>[] {Chest.class};
            case PISTON, STICKY_PISTON -> new Class<?>[] {Piston.class};
            case RESPAWN_ANCHOR -> new Class<?>[] {RespawnAnchor.class};
            case STONE_BUTTON, GRINDSTONE -> new Class<?>[] {FaceAttachable.class, Directional.class};
            case LIGHTNING_ROD, CAMPFIRE, SOUL_CAMPFIRE -> new Class<?>[] {Directional.class, Waterlogged.class};
            case COCOA -> new Class<?>[] {Ageable.class, Directional.class};
            case FURNACE, BLAST_FURNACE, SMOKER, HOPPER, DISPENSER, BARREL, BEEHIVE, BEE_NEST, ANVIL, CHIPPED_ANVIL,
                    DAMAGED_ANVIL, ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM -> new Class<?>[] {Directional.class};
            case CHAIN, IRON_BARS, LIGHT_GRAY_STAINED_GLASS_PANE -> new Class<?>[] {Waterlogged.class};
            // Materials not matched above get plain BlockData here, or only Ageable or Levelled
            // from the two tables, so stairs, slabs, doors and the like lack the data interfaces
            // the server gives them, and the matched materials carry only the interfaces listed,
            // where the server's data for a furnace, for instance, is also Lightable.
            default -> MAX_AGE.containsKey(material) ? new Class<?>[] {Ageable.class}
                    : MAX_LEVEL.containsKey(material) ? new Class<?>[] {Levelled.class}
                    : new Class<?>[] {BlockData.class};
        };
    }

    public Material getMaterial() {
        return material;
    }

    public int getMaximumAge() {
        return MAX_AGE.getOrDefault(material, 0);
    }

    public void setAge(int age) {
        if (age < 0 || age > getMaximumAge()) {
            throw new IllegalArgumentException("age must be between 0 and " + getMaximumAge() + ": " + age);
        }
        properties().put("Age", age);
    }

    public int getMaximumLevel() {
        return MAX_LEVEL.getOrDefault(material, 0);
    }

    public void setLevel(int level) {
        int min = getMaximumLevel() == 3 ? 1 : 0;
        if (level < min || level > getMaximumLevel()) {
            throw new IllegalArgumentException("level must be between " + min + " and " + getMaximumLevel() + ": " + level);
        }
        properties().put("Level", level);
    }

    public void setCharges(int charges) {
        if (charges < 0 || charges > 4) throw new IllegalArgumentException("charges must be between 0 and 4: " + charges);
        properties().put("Charges", charges);
    }

    /** Sets a property directly, e.g. {@code set("Facing", BlockFace.EAST)}. */
    public void set(String property, Object value) {
        properties().put(property, value);
    }

    public SoundGroup getSoundGroup() {
        Sound place = wooden() ? Sound.BLOCK_WOOD_PLACE : null;
        return () -> place;
    }

    private boolean wooden() {
        return switch (material) {
            case OAK_PLANKS, CHEST, TRAPPED_CHEST, BARREL, BOOKSHELF, CRAFTING_TABLE, COMPOSTER, BEEHIVE,
                    FLETCHING_TABLE, SMITHING_TABLE, CAMPFIRE, SOUL_CAMPFIRE -> true;
            default -> false;
        };
    }

    public Color getMapColor() {
        // A material missing from MAP_COLORS gives black (0) in this stub, whereas the server
        // takes the colour from the block's own map colour.
        return Color.fromRGB(MAP_COLORS.getOrDefault(material, 0));
    }

    /** Full, occluding cubes (and the few clear full cubes) are sturdy on every face. */
    public boolean isFaceSturdy(BlockFace face, BlockSupport support) {
        // The face and support arguments are ignored here, so one answer holds for all faces,
        // while the server checks the given face and support type, so a block can be sturdy on
        // some faces only.
        return material.isOccluding() || switch (material) {
            case ICE, BARRIER, SLIME_BLOCK, SPAWNER -> true;
            default -> false;
        };
    }

    @Override
    public BlockData clone() {
        StandinBlockData copy = new StandinBlockData(material, types);
        BlockData data = make(copy);
        properties().forEach((key, value) -> copy.properties().put(key, copyOf(value)));
        return data;
    }

    private static Object copyOf(Object value) {
        if (value instanceof List<?> list) return new ArrayList<>(list);
        if (value instanceof Map<?, ?> map) return new HashMap<>(map);
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandinBlockData data && material == data.material
                && properties().equals(data.properties());
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }

    /** The data as the server writes it, e.g. {@code minecraft:chest[facing=north,type=single,waterlogged=false]}. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(material.getKey().toString());
        Map<String, Object> states = new TreeMap<>();
        properties().forEach((key, value) -> states.put(stateName(key), value));
        if (!states.isEmpty()) {
            StringBuilder list = new StringBuilder();
            states.forEach((key, value) -> list.append(list.isEmpty() ? "" : ",").append(key).append('=')
                    .append(String.valueOf(value).toLowerCase(Locale.ROOT)));
            text.append('[').append(list).append(']');
        }
        return text.toString();
    }

    private static String stateName(String property) {
        if (property.equals("AttachedFace")) return "face";
        StringBuilder name = new StringBuilder();
        for (char c : property.toCharArray()) {
            if (Character.isUpperCase(c) && !name.isEmpty()) name.append('_');
            name.append(Character.toLowerCase(c));
        }
        return name.toString();
    }
}
