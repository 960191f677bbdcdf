// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasEnchant(Enchantment enchantment);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent component);

    ItemMeta clone();
}
