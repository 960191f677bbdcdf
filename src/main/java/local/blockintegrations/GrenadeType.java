package local.blockintegrations;

import java.util.Locale;

import org.bukkit.Material;

/** Every grenade type: what it does, what it is made from, what it places, and the
 *  block textures its model is drawn with. */
enum GrenadeType {

    /**
     * Arguments in order: kind, ingredient, block placed, then the side, top and bottom textures,
     * then the plant texture or null for a fuse.
     */
    FILL_DIRT(Kind.FILL, Material.DIRT, Material.DIRT,           "dirt", "dirt", "dirt", null),
    FILL_SAND(Kind.FILL, Material.SAND, Material.SAND,           "sand", "sand", "sand", null),
    FILL_STONE(Kind.FILL, Material.STONE, Material.STONE,        "stone", "stone", "stone", null),
    FILL_DEEPSLATE(Kind.FILL, Material.DEEPSLATE, Material.DEEPSLATE, "deepslate", "deepslate_top", "deepslate_top", null),
    /**
     * This type is drawn as a grass block but places dirt.
     */
    FILL_GRASS(Kind.FILL, Material.GRASS_BLOCK, Material.DIRT,   "grass_block_side", "grass_block_top", "dirt", null),

    /**
     * DIG and GROWTH place nothing, so their material is AIR.
     */
    DIG(Kind.DIG, Material.FLINT, Material.AIR,                  "gravel", "gravel", "gravel", null),

    GROWTH(Kind.GROWTH, Material.BONE_MEAL, Material.AIR,        "moss_block", "moss_block", "moss_block", "dandelion"),

    /**
     * Each ingredient is the seed item, and each material is the crop block. For carrots and
     * potatoes these differ, for example CARROT versus CARROTS.
     */
    SEED_WHEAT(Kind.SEED, Material.WHEAT_SEEDS, Material.WHEAT,       "dirt", "farmland_moist", "dirt", "wheat_stage7"),
    SEED_CARROT(Kind.SEED, Material.CARROT, Material.CARROTS,         "dirt", "farmland_moist", "dirt", "carrots_stage3"),
    SEED_POTATO(Kind.SEED, Material.POTATO, Material.POTATOES,        "dirt", "farmland_moist", "dirt", "potatoes_stage3"),
    SEED_BEETROOT(Kind.SEED, Material.BEETROOT_SEEDS, Material.BEETROOTS, "dirt", "farmland_moist", "dirt", "beetroots_stage3"),

    LIGHT(Kind.LIGHT, Material.TORCH, Material.TORCH,            "glowstone", "glowstone", "glowstone", "torch");

    /** What a grenade does where it lands. */
    enum Kind {
        FILL, DIG, GROWTH, SEED, LIGHT;

        /** The config and language section this kind's values sit in. */
        String section() {
            // SEED maps to "seeds", not "seed". The other kinds use their lowercase name, so
            // SEED's lore key is grenade.lore.seeds.
            return this == SEED ? "seeds" : name().toLowerCase(Locale.ROOT);
        }

        /** The feature that enables this kind. */
        Feature feature() {
            // The switch covers every kind, so adding a Kind does not compile until it is mapped
            // here.
            return switch (this) {
                case FILL   -> Feature.GRENADES_FILL;
                case DIG    -> Feature.GRENADES_DIG;
                case GROWTH -> Feature.GRENADES_GROWTH;
                case SEED   -> Feature.GRENADES_SEEDS;
                case LIGHT  -> Feature.GRENADES_LIGHT;
            };
        }
    }

    final Kind kind;
    final Material ingredient;
    final Material material;
    /** Block textures for the model's sides, top and bottom. */
    final String side;
    final String top;
    final String bottom;
    /** Block texture of the plant drawn on top of the model, or null for a fuse. */
    final String plant;

    GrenadeType(Kind kind, Material ingredient, Material material,
                String side, String top, String bottom, String plant) {
        this.kind = kind;
        this.ingredient = ingredient;
        this.material = material;
        this.side = side;
        this.top = top;
        this.bottom = bottom;
        this.plant = plant;
    }

    /** The lowercase id of this type. */
    String id() {
        // This id feeds the pack paths and the custom model data strings. Renaming a constant
        // changes both, and items carrying the old string fall back to the plain snowball look.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The display-name key: {@code FILL_GRASS} becomes {@code grenade.name.fill-grass}. */
    String nameKey() {
        return "grenade.name." + id().replace('_', '-');
    }

    /** This kind's lore key. */
    String loreKey() {
        return "grenade.lore." + kind.section();
    }

    /** The type with this id, or {@code null}. */
    static GrenadeType byId(String id) {
        // A null id returns null instead of throwing. Matching is exact and case-sensitive:
        // "FILL_DIRT" finds nothing.
        if (id == null) return null;
        for (GrenadeType type : values()) {
            if (type.id().equals(id)) return type;
        }
        return null;
    }
}
