// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = of("speed", false);
    public static final PotionEffectType SLOWNESS = of("slowness", false);
    public static final PotionEffectType JUMP_BOOST = of("jump_boost", false);
    public static final PotionEffectType REGENERATION = of("regeneration", false);
    public static final PotionEffectType RESISTANCE = of("resistance", false);
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance", false);
    public static final PotionEffectType WATER_BREATHING = of("water_breathing", false);
    public static final PotionEffectType NIGHT_VISION = of("night_vision", false);
    public static final PotionEffectType LEVITATION = of("levitation", false);

    public abstract boolean isInstant();

    private static PotionEffectType of(String key, boolean instant) {
        NamespacedKey namespaced = NamespacedKey.minecraft(key);
        return new PotionEffectType() {
            @Override
            public NamespacedKey getKey() {
                return namespaced;
            }

            @Override
            public boolean isInstant() {
                return instant;
            }
        };
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + getKey() + "]";
    }
}
