// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.potion;

import java.util.List;

public enum PotionType {
    WATER(null, 0, 0),
    MUNDANE(null, 0, 0),
    THICK(null, 0, 0),
    AWKWARD(null, 0, 0),
    SWIFTNESS(PotionEffectType.SPEED, 3600, 0),
    LONG_SWIFTNESS(PotionEffectType.SPEED, 9600, 0),
    STRONG_SWIFTNESS(PotionEffectType.SPEED, 1800, 1),
    LEAPING(PotionEffectType.JUMP_BOOST, 3600, 0),
    REGENERATION(PotionEffectType.REGENERATION, 900, 0),
    FIRE_RESISTANCE(PotionEffectType.FIRE_RESISTANCE, 3600, 0),
    WATER_BREATHING(PotionEffectType.WATER_BREATHING, 3600, 0),
    NIGHT_VISION(PotionEffectType.NIGHT_VISION, 3600, 0),
    SLOWNESS(PotionEffectType.SLOWNESS, 1800, 0);

    private final PotionEffectType effect;
    private final int duration;
    private final int amplifier;

    PotionType(PotionEffectType effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public List<PotionEffect> getPotionEffects() {
        return effect == null ? List.of() : List.of(new PotionEffect(effect, duration, amplifier));
    }
}
