/*
 * Describes each combo as a fixed stack of blocks with a control block on top, plus the upgrades
 * each type offers. Detection is two-stage: isControl is a cheap material check on the top block,
 * and matches then reads the control block and the one or two blocks beneath it. detect tries
 * types in declaration order and returns the first match, or null. layout gives one concrete
 * material list per type for building or showing a stack, while upgradeNameKey and nameKey turn
 * types and upgrades into translation keys.
 */
package local.blockintegrations;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * The combo types, each a control block stacked on top of one or two body blocks.
 *
 * <p>{@link #height} is the number of blocks in the stack, control block included.
 * Upgrade availability is per type.
 */
enum ComboType {
    /**
     * Declaration order matters: detect and byConfigKey return the first constant that matches, so
     * if two patterns ever overlapped, the earlier constant would win.
     */
    SORTER("sorter", NamedTextColor.GOLD, Material.LIGHT_WEIGHTED_PRESSURE_PLATE, 2,
            EnumSet.of(ComboUpgrade.RANGE, ComboUpgrade.COOLDOWN)),
    VACUUM("vacuum", NamedTextColor.GRAY, Material.HEAVY_WEIGHTED_PRESSURE_PLATE, 2,
            EnumSet.of(ComboUpgrade.RANGE, ComboUpgrade.COOLDOWN)),
    LAUNCHER("launcher", NamedTextColor.GREEN, Material.SLIME_BLOCK, 2,
            EnumSet.of(ComboUpgrade.POWER, ComboUpgrade.COOLDOWN)),
    BOOSTER("booster", NamedTextColor.AQUA, Material.BLUE_ICE, 2,
            EnumSet.of(ComboUpgrade.POWER, ComboUpgrade.COOLDOWN)),
    /**
     * Height 3 means the pattern also uses the base block two below the control; the check is
     * delegated to FloatLauncherStructure.
     */
    FLOAT_LAUNCHER("float-launcher", NamedTextColor.WHITE, Material.WHITE_TERRACOTTA, 3,
            EnumSet.of(ComboUpgrade.POWER, ComboUpgrade.DURATION, ComboUpgrade.COOLDOWN)),
    HEAL("heal", NamedTextColor.LIGHT_PURPLE, Material.HONEY_BLOCK, 2,
            EnumSet.of(ComboUpgrade.RANGE, ComboUpgrade.POWER, ComboUpgrade.COOLDOWN)),
    HARVESTER("harvester", NamedTextColor.YELLOW, Material.COMPOSTER, 2,
            EnumSet.of(ComboUpgrade.RANGE, ComboUpgrade.COOLDOWN)),
    WARP_PAD("warp-pad", NamedTextColor.DARK_PURPLE, Material.LODESTONE, 2,
            EnumSet.of(ComboUpgrade.RANGE, ComboUpgrade.COOLDOWN)),
    XP_COLLECTOR("xp-collector", NamedTextColor.GREEN, Material.ENCHANTING_TABLE, 2,
            EnumSet.of(ComboUpgrade.RANGE, ComboUpgrade.POWER)),
    CHUNK_LOADER("chunk-loader", NamedTextColor.DARK_AQUA, Material.RESPAWN_ANCHOR, 2,
            EnumSet.of(ComboUpgrade.RANGE, ComboUpgrade.POWER, ComboUpgrade.DURATION, ComboUpgrade.COOLDOWN)),
    XP_BURNER("xp-burner", NamedTextColor.DARK_GREEN, Material.GRINDSTONE, 2,
            EnumSet.of(ComboUpgrade.RANGE, ComboUpgrade.POWER, ComboUpgrade.COOLDOWN, ComboUpgrade.DURATION)),
    /**
     * isControl accepts any cauldron here, but matches requires a lava cauldron. A water cauldron
     * on two diamond blocks therefore passes the prefilter and then fails the full check.
     */
    MEGA_TORCH("mega-torch", NamedTextColor.GOLD, Material.LAVA_CAULDRON, 3,
            EnumSet.of(ComboUpgrade.RANGE)),
    /**
     * The icon comes from Chains rather than a Material constant, and both the prefilter and the
     * pattern check go through Chains.is instead of comparing against this icon.
     */
    ITEM_LIFT("item-lift", NamedTextColor.GRAY, Chains.IRON, 2,
            EnumSet.of(ComboUpgrade.POWER, ComboUpgrade.COOLDOWN)),
    MOB_GRIPPER("mob-gripper", NamedTextColor.RED, Material.LIGHTNING_ROD, 2,
            EnumSet.of(ComboUpgrade.RANGE, ComboUpgrade.POWER));

    /**
     * Used to build translation keys in nameKey and for the case-insensitive lookup in
     * byConfigKey.
     */
    final String configKey;
    final NamedTextColor color;
    final Material icon;
    final int height;
    private final Set<ComboUpgrade> upgrades;

    ComboType(String configKey, NamedTextColor color, Material icon, int height, Set<ComboUpgrade> upgrades) {
        this.configKey = configKey;
        this.color = color;
        this.icon = icon;
        this.height = height;
        // Set.copyOf stores an unmodifiable copy, so supports always answers from the set given at
        // construction.
        this.upgrades = Set.copyOf(upgrades);
    }

    /** Does this combo type expose the given upgrade? */
    boolean supports(ComboUpgrade upgrade) {
        return upgrades.contains(upgrade);
    }

    /** Is this material a control block of this combo type (detection prefilter)? */
    boolean isControl(Material material) {
        // The special cases must come before the final icon comparison. Mega torch, item lift and
        // booster accept a family of materials, not just their single icon.
        if (this == MEGA_TORCH) return ComboType.isCauldron(material);
        if (this == ITEM_LIFT) return Chains.is(material);
        return this == BOOSTER ? anyIce(material) : material == icon;
    }

    /** Verify this combo's full pattern with the control block standing on top of it. */
    boolean matches(Block control) {
        // The base block is read for every type, but only the three-block patterns (float launcher
        // and mega torch, as far as shown) consult it.
        Material body = control.getRelative(0, -1, 0).getType();
        Material base = control.getRelative(0, -2, 0).getType();
        return matches(control.getType(), body, base);
    }

    /** Material-only form of {@link #matches(Block)}. */
    boolean matches(Material control, Material body, Material base) {
        // A switch expression with no default must cover every constant. Adding a ComboType
        // without a case here fails to compile instead of silently never matching.
        return switch (this) {
            // Any full copper building block counts as the body, so layout's COPPER_BLOCK is only
            // one of the accepted bodies.
            case SORTER -> control == Material.LIGHT_WEIGHTED_PRESSURE_PLATE
                    && CopperMaterials.isFullBuildingBlock(body);
            case VACUUM -> control == Material.HEAVY_WEIGHTED_PRESSURE_PLATE
                    && CopperMaterials.isFullBuildingBlock(body);
            case LAUNCHER -> control == Material.SLIME_BLOCK && body == Material.REDSTONE_BLOCK;
            case BOOSTER -> anyIce(control) && body == Material.REDSTONE_BLOCK;
            case FLOAT_LAUNCHER -> FloatLauncherStructure.matches(control, body, base);
            case HEAL -> control == Material.HONEY_BLOCK && body == Material.REDSTONE_BLOCK;
            case HARVESTER -> control == Material.COMPOSTER && body == Material.HAY_BLOCK;
            case WARP_PAD -> control == Material.LODESTONE && body == Material.CRYING_OBSIDIAN;
            case XP_COLLECTOR -> control == Material.ENCHANTING_TABLE && body == Material.LAPIS_BLOCK;
            case CHUNK_LOADER -> control == Material.RESPAWN_ANCHOR && body == Material.CRYING_OBSIDIAN;
            case XP_BURNER -> control == Material.GRINDSTONE && body == Material.LAPIS_BLOCK;
            case MEGA_TORCH -> control == Material.LAVA_CAULDRON
                    && body == Material.DIAMOND_BLOCK && base == Material.DIAMOND_BLOCK;
            case ITEM_LIFT -> Chains.is(control) && body == Material.BARREL;
            case MOB_GRIPPER -> control == Material.LIGHTNING_ROD && body == Material.LODESTONE;
        };
    }

    /** The stack's materials, top to bottom, starting with the control block. */
    Material[] layout() {
        // Each call builds a new array, so a caller can change the result without affecting later
        // calls. Entries run top to bottom, and the array length equals height for every constant.
        return switch (this) {
            case SORTER -> new Material[]{Material.LIGHT_WEIGHTED_PRESSURE_PLATE, Material.COPPER_BLOCK};
            case VACUUM -> new Material[]{Material.HEAVY_WEIGHTED_PRESSURE_PLATE, Material.COPPER_BLOCK};
            case LAUNCHER -> new Material[]{Material.SLIME_BLOCK, Material.REDSTONE_BLOCK};
            case BOOSTER -> new Material[]{Material.BLUE_ICE, Material.REDSTONE_BLOCK};
            case FLOAT_LAUNCHER -> new Material[]{
                    Material.WHITE_TERRACOTTA, Material.COPPER_BLOCK, Material.REDSTONE_BLOCK};
            case HEAL -> new Material[]{Material.HONEY_BLOCK, Material.REDSTONE_BLOCK};
            case HARVESTER -> new Material[]{Material.COMPOSTER, Material.HAY_BLOCK};
            case WARP_PAD -> new Material[]{Material.LODESTONE, Material.CRYING_OBSIDIAN};
            case XP_COLLECTOR -> new Material[]{Material.ENCHANTING_TABLE, Material.LAPIS_BLOCK};
            case CHUNK_LOADER -> new Material[]{Material.RESPAWN_ANCHOR, Material.CRYING_OBSIDIAN};
            case XP_BURNER -> new Material[]{Material.GRINDSTONE, Material.LAPIS_BLOCK};
            case MEGA_TORCH -> new Material[]{
                    Material.LAVA_CAULDRON, Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK};
            case ITEM_LIFT -> new Material[]{Chains.IRON, Material.BARREL};
            case MOB_GRIPPER -> new Material[]{Material.LIGHTNING_ROD, Material.LODESTONE};
        };
    }

    /**
     * Accepts ice, packed ice or blue ice; layout lists blue ice as the booster's single
     * representative.
     */
    static boolean anyIce(Material material) { return ComboType.isBoosterIce(material); }

    /**
     * For example, FLOAT_LAUNCHER gives "combo.float-launcher.name".
     */
    String nameKey() { return "combo." + configKey + ".name"; }

    /**
     * Type-specific overrides are checked first, and any pair not listed falls back to the
     * upgrade's own key. For example, WARP_PAD with RANGE gives "combo-upgrade.distance", while
     * SORTER with RANGE gives upgrade.nameKey().
     */
    String upgradeNameKey(ComboUpgrade upgrade) {
        if (this == WARP_PAD && upgrade == ComboUpgrade.RANGE) return "combo-upgrade.distance";
        if (this == XP_COLLECTOR && upgrade == ComboUpgrade.POWER) return "combo-upgrade.capacity";
        if (this == CHUNK_LOADER && upgrade == ComboUpgrade.POWER) return "combo-upgrade.efficiency";
        // DURATION names the player mode, COOLDOWN the chunk capacity
        if (this == CHUNK_LOADER && upgrade == ComboUpgrade.DURATION) return "combo-upgrade.player-mode";
        // The same "combo-upgrade.capacity" key is also returned for XP_COLLECTOR POWER and
        // XP_BURNER DURATION, so one label covers three different upgrades.
        if (this == CHUNK_LOADER && upgrade == ComboUpgrade.COOLDOWN) return "combo-upgrade.capacity";
        if (this == XP_BURNER && upgrade == ComboUpgrade.POWER) return "combo-upgrade.throughput";
        if (this == XP_BURNER && upgrade == ComboUpgrade.RANGE) return "combo-upgrade.inventory";
        if (this == XP_BURNER && upgrade == ComboUpgrade.COOLDOWN) return "combo-upgrade.speed";
        if (this == XP_BURNER && upgrade == ComboUpgrade.DURATION) return "combo-upgrade.capacity";
        if (this == ITEM_LIFT && upgrade == ComboUpgrade.POWER) return "combo-upgrade.items-per-trip";
        if (this == ITEM_LIFT && upgrade == ComboUpgrade.COOLDOWN) return "combo-upgrade.speed";
        if (this == MOB_GRIPPER && upgrade == ComboUpgrade.POWER) return "combo-upgrade.strength";
        return upgrade.nameKey();
    }

    /**
     * Runs the full block check for every type in order without the isControl prefilter, and
     * returns null when nothing matches.
     */
    static ComboType detect(Block control) {
        return Arrays.stream(values())
                .filter(type -> type.matches(control)).findFirst().orElse(null);
    }

    /**
     * Matching ignores case, so "Warp-Pad" finds WARP_PAD. An unknown or null key yields null,
     * because equalsIgnoreCase(null) is false.
     */
    static ComboType byConfigKey(String key) {
        return Arrays.stream(values())
                .filter(type -> type.configKey.equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    /**
     * Covers all four cauldron states, so the mega torch's control block is recognised by the
     * prefilter whether it is empty or filled.
     */
    static boolean isCauldron(Material m) {
        return m == Material.CAULDRON || m == Material.LAVA_CAULDRON
                || m == Material.WATER_CAULDRON || m == Material.POWDER_SNOW_CAULDRON;
    }

    boolean liftOrGripper() { return this == ITEM_LIFT || this == MOB_GRIPPER; }

    /** The machine-block family: chunk loader / xp burner / mega torch. */
    boolean fuelMachine() {
        return this == CHUNK_LOADER || this == XP_BURNER || this == MEGA_TORCH;
    }

    private static boolean isBoosterIce(Material m) {
        return m == Material.ICE || m == Material.PACKED_ICE || m == Material.BLUE_ICE;
    }
}
