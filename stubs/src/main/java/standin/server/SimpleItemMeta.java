// Stand-in for the server API: in-memory item meta and persistent data behind ItemStack.
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** Item meta kept in memory: name, lore, enchantments, model data and persistent data. */
public class SimpleItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    SimpleCustomModelData customModelData;
    private SimplePersistentData data = new SimplePersistentData();

    public SimpleItemMeta() {
    }

    /** Copies the common fields of another meta, as when meta moves to an item of another kind. */
    public SimpleItemMeta(ItemMeta other) {
        if (other instanceof SimpleItemMeta from) {
            displayName = from.displayName;
            lore = from.lore == null ? null : new ArrayList<>(from.lore);
            enchants = new LinkedHashMap<>(from.enchants);
            customModelData = from.customModelData == null ? null : from.customModelData.copy();
            data = from.data.copy();
        }
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public List<String> getLore() {
        if (lore == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (Component line : lore) {
            lines.add(plain(line));
        }
        return lines;
    }

    @Override
    public void setLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            this.lore = null;
            return;
        }
        List<Component> lines = new ArrayList<>();
        for (String line : lore) {
            lines.add(Component.text(line == null ? "" : line));
        }
        this.lore = lines;
    }

    @Override
    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return putEnchant(enchants, enchantment, level, ignoreLevelRestriction);
    }

    static boolean putEnchant(Map<Enchantment, Integer> map, Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(enchantment, "Enchantment cannot be null");
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = map.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return customModelData == null ? new SimpleCustomModelData() : customModelData.copy();
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        if (component == null) {
            customModelData = null;
            return;
        }
        // Only the strings list of the given component is copied; its floats, flags and colors are
        // not, unlike the server's item meta, which keeps all four lists of custom model data.
        SimpleCustomModelData copy = new SimpleCustomModelData();
        copy.setStrings(component.getStrings());
        customModelData = copy;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** True when nothing is set, so the item counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && customModelData == null && data.isEmpty();
    }

    @Override
    public SimpleItemMeta clone() {
        try {
            SimpleItemMeta copy = (SimpleItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.customModelData = customModelData == null ? null : customModelData.copy();
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SimpleItemMeta other && getClass() == other.getClass()
                && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && enchants.equals(other.enchants) && Objects.equals(customModelData, other.customModelData)
                && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, customModelData, data);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('{');
        if (displayName != null) {
            text.append("name=").append(plain(displayName)).append(' ');
        }
        if (lore != null) {
            text.append("lore=").append(getLore()).append(' ');
        }
        if (!enchants.isEmpty()) {
            text.append("enchants=").append(enchants).append(' ');
        }
        if (customModelData != null) {
            text.append("model=").append(customModelData.getStrings()).append(' ');
        }
        if (!data.isEmpty()) {
            text.append("data=").append(data);
        }
        return text.toString().strip() + '}';
    }
}
