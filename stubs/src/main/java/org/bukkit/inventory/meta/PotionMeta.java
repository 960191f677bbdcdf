// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);

    List<PotionEffect> getCustomEffects();

    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    @Override
    PotionMeta clone();
}
