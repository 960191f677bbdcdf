// Stand-in for the server API: in-memory item meta and persistent data behind ItemStack.
package standin.server;

import java.util.Set;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Picks the kind of meta an item type carries, and moves meta between item types. */
public final class SimpleItemFactory {
    private static final Set<String> POTIONS = Set.of("POTION", "SPLASH_POTION", "LINGERING_POTION", "TIPPED_ARROW");
    private static final Set<String> BLOCK_STATES = Set.of("SPAWNER", "TRIAL_SPAWNER", "CHEST", "TRAPPED_CHEST",
            "BARREL", "FURNACE", "BLAST_FURNACE", "SMOKER", "HOPPER", "DISPENSER", "DROPPER", "CRAFTER",
            "BREWING_STAND", "BEEHIVE", "BEE_NEST", "CAMPFIRE", "SOUL_CAMPFIRE", "LECTERN", "JUKEBOX", "BEACON",
            "ENCHANTING_TABLE", "CHISELED_BOOKSHELF", "DECORATED_POT");

    private SimpleItemFactory() {
    }

    /** A fresh, empty meta for the type, or null for air. */
    public static ItemMeta forType(Material type) {
        if (type.isAir()) {
            return null;
        }
        String name = type.name();
        if (POTIONS.contains(name)) {
            return new SimplePotionMeta();
        }
        if (name.equals("ENCHANTED_BOOK")) {
            return new SimpleEnchantmentStorageMeta();
        }
        if (name.equals("BUNDLE") || name.endsWith("_BUNDLE")) {
            return new SimpleBundleMeta();
        }
        if (BLOCK_STATES.contains(name) || name.endsWith("SHULKER_BOX")) {
            return new SimpleBlockStateMeta();
        }
        return new SimpleItemMeta();
    }

    /** Whether the meta can go on an item of the type: plain meta fits any item, special meta only its own kind. */
    public static boolean isApplicable(ItemMeta meta, Material type) {
        ItemMeta fresh = forType(type);
        return fresh != null && (meta.getClass() == SimpleItemMeta.class || meta.getClass() == fresh.getClass());
    }

    /** A copy of the meta in the kind the type carries; fields the new kind lacks are dropped. */
    public static ItemMeta asMetaFor(ItemMeta meta, Material type) {
        ItemMeta fresh = forType(type);
        if (fresh == null) {
            return null;
        }
        if (fresh.getClass() == meta.getClass()) {
            return meta.clone();
        }
        return switch (fresh) {
            case SimplePotionMeta ignored -> new SimplePotionMeta(meta);
            case SimpleEnchantmentStorageMeta ignored -> new SimpleEnchantmentStorageMeta(meta);
            case SimpleBundleMeta ignored -> new SimpleBundleMeta(meta);
            case SimpleBlockStateMeta ignored -> new SimpleBlockStateMeta(meta);
            default -> new SimpleItemMeta(meta);
        };
    }

    /** True when the meta holds nothing, so the item counts as having no meta. */
    public static boolean isEmpty(ItemMeta meta) {
        return meta instanceof SimpleItemMeta simple && simple.isEmpty();
    }
}
