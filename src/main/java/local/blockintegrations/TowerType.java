/*
 * Defines seven tower designs, each with a config key, a display color and the materials of its
 * core, pedestal, foundation and ring. Each also holds an attack style, whether it can be
 * upgraded, and default damage, range and cooldown ticks. matches checks the build around a core
 * block: the pedestal one block below, the foundation two below, and ring blocks on the
 * foundation's four horizontal sides. detect, byCore and byConfigKey scan the constants in
 * declaration order and return the first match or null. friendly builds player-facing labels from
 * material names.
 */
package local.blockintegrations;

import java.util.Arrays;
import java.util.Locale;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * The immutable design definition of one player defense style.
 */
enum TowerType {
    /**
     * The last three arguments are default damage, range and cooldown in ticks; 30 ticks is 1.5
     * seconds at the usual 20 ticks per second.
     */
    ZOMBIE_STARTER("zombie-starter", NamedTextColor.DARK_GREEN, Material.ZOMBIE_HEAD,
            Material.CRAFTING_TABLE, Material.COBBLESTONE, Material.OAK_PLANKS,
            AttackStyle.PRECISION, false, 2.0, 8.0, 30),
    PLAYER_STARTER("player-starter", NamedTextColor.AQUA, Material.PLAYER_HEAD,
            Material.BARREL, Material.STONE, Material.COBBLESTONE,
            AttackStyle.PRECISION, false, 3.0, 9.0, 26),
    ARCHER("archer", NamedTextColor.GREEN, Material.SKELETON_SKULL, Material.FLETCHING_TABLE,
            /* Foundation is material-class based; Material here is only the advertised default. */
            Material.COPPER_BLOCK, Material.STONE_BRICKS,
            AttackStyle.PRECISION, true, 4.0, 14.0, 20),
    CANNON("cannon", NamedTextColor.GOLD, Material.CREEPER_HEAD, Material.DISPENSER,
            Material.BLAST_FURNACE, Material.OBSIDIAN,
            AttackStyle.AREA, true, 8.0, 11.0, 40),
    FLAME("flame", NamedTextColor.RED, Material.WITHER_SKELETON_SKULL, Material.MAGMA_BLOCK,
            Material.NETHER_BRICKS, Material.POLISHED_BLACKSTONE_BRICKS,
            AttackStyle.FIRE, true, 5.0, 10.0, 24),
    PIGLIN("piglin", NamedTextColor.YELLOW, Material.PIGLIN_HEAD, Material.SMITHING_TABLE,
            Material.GOLD_BLOCK, Material.POLISHED_BLACKSTONE_BRICKS,
            AttackStyle.PRECISION, true, 6.0, 12.0, 16),
    DRAGON("dragon", NamedTextColor.LIGHT_PURPLE, Material.DRAGON_HEAD, Material.RESPAWN_ANCHOR,
            Material.PURPUR_BLOCK, Material.END_STONE_BRICKS,
            AttackStyle.AREA, true, 12.0, 16.0, 50);

    final String configKey;
    final NamedTextColor color;
    final Material core;
    final Material pedestal;
    final Material foundation;
    final Material ring;
    final AttackStyle attackStyle;
    final boolean upgradeable;
    final double defaultDamage;
    final double defaultRange;
    final int defaultCooldownTicks;

    TowerType(String configKey, NamedTextColor color, Material core, Material pedestal,
              Material foundation, Material ring, AttackStyle attackStyle, boolean upgradeable,
              double defaultDamage, double defaultRange, int defaultCooldownTicks) {
        this.configKey = configKey;
        this.color = color;
        this.core = core;
        this.pedestal = pedestal;
        this.foundation = foundation;
        this.ring = ring;
        this.attackStyle = attackStyle;
        this.upgradeable = upgradeable;
        this.defaultDamage = defaultDamage;
        this.defaultRange = defaultRange;
        this.defaultCooldownTicks = defaultCooldownTicks;
    }

    /**
     * face is the core block: for a CANNON the blast furnace sits two below the creeper head, with
     * obsidian touching it north, south, east and west.
     */
    boolean matches(Block face) {
        if (face.getType() != core) return false;
        if (face.getRelative(0, -1, 0).getType() != pedestal) return false;
        if (!acceptsFoundation(face.getRelative(0, -2, 0).getType())) return false;
        return face.getRelative( 1, -2,  0).getType() == ring
            && face.getRelative(-1, -2,  0).getType() == ring
            && face.getRelative( 0, -2,  1).getType() == ring
            && face.getRelative( 0, -2, -1).getType() == ring;
    }

    String nameKey() { return "tower." + configKey + ".name"; }

    /**
     * The Archer foundation accepts any full copper building block, so it is not an exact-material check.
     */
    boolean acceptsFoundation(Material block) {
        return this == ARCHER ? CopperMaterials.isFullBuildingBlock(block) : block == foundation;
    }

    static TowerType detect(Block face) {
        // If two designs matched the same build, the earlier constant would win.
        return Arrays.stream(values()).filter(type -> type.matches(face)).findFirst().orElse(null);
    }

    static boolean isCore(Material type) {
        return Arrays.stream(values()).anyMatch(tower -> tower.core == type);
    }

    /** Returns the first tower type whose core is the given material, or null. */
    static TowerType byCore(Material type) {
        return Arrays.stream(values()).filter(tower -> tower.core == type).findFirst().orElse(null);
    }

    static TowerType byConfigKey(String key) {
        // The match ignores case, so "ARCHER" finds ARCHER; a null key matches nothing and gives
        // null.
        return Arrays.stream(values()).filter(tower -> tower.configKey.equalsIgnoreCase(key))
                .findFirst().orElse(null);
    }

    /** Player-facing label from a material name, e.g. OAK_PLANKS becomes "Oak Planks". */
    static String friendly(Material material) {
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }

    /**
     * AREA also picks the impact ring in TowerEffects, which FLAME gets by name.
     */
    enum AttackStyle { PRECISION, AREA, FIRE }
}
