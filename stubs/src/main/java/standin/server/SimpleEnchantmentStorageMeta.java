// Stand-in for the server API: in-memory item meta and persistent data behind ItemStack.
package standin.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Meta of enchanted books: enchantments stored in the book. */
public class SimpleEnchantmentStorageMeta extends SimpleItemMeta implements EnchantmentStorageMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    public SimpleEnchantmentStorageMeta() {
    }

    public SimpleEnchantmentStorageMeta(ItemMeta other) {
        super(other);
        if (other instanceof SimpleEnchantmentStorageMeta from) {
            stored = new LinkedHashMap<>(from.stored);
        }
    }

    @Override
    public Map<Enchantment, Integer> getStoredEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(stored));
    }

    @Override
    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return putEnchant(stored, enchantment, level, ignoreLevelRestriction);
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && stored.isEmpty();
    }

    @Override
    public SimpleEnchantmentStorageMeta clone() {
        SimpleEnchantmentStorageMeta copy = (SimpleEnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof SimpleEnchantmentStorageMeta other && stored.equals(other.stored);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), stored);
    }
}
