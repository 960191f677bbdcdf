/*
 * Rolls one-time random bonuses onto brewed potions and marks each rolled result with a persistent
 * byte flag so it is never rolled again. The apply method merges the base potion type's effects
 * and custom effects, then may raise every amplifier in one roll, lengthens non-instant durations,
 * and may add one extra effect. Chance and duration are the helpers it uses for each upgrade
 * level.
 */
package local.blockintegrations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.random.RandomGenerator;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class BrewingBonuses {
    static final NamespacedKey ROLLED = new NamespacedKey("blockintegrations", "brewing_bonus_rolled");

    /**
     * Extra is clamped to level 0..5 at one percent each, any other upgrade to 0..10 at ten
     * percent each: level 3 gives 0.03 for extra and 0.3 for strength.
     */
    static double chance(String upgrade, int level) {
        return upgrade.equals("extra") ? Math.clamp(level, 0, 5) / 100D : Math.clamp(level, 0, 10) / 10D;
    }

    /**
     * Adds 500 ticks per clamped level in long arithmetic, capped at Integer.MAX_VALUE: 3600 ticks
     * at level 2 gives 4600; instant or negative durations come back unchanged.
     */
    static int duration(int ticks, boolean instant, int level) {
        if (instant || ticks < 0) return ticks;
        return (int) Math.min(Integer.MAX_VALUE,
                ticks + 500L * Math.clamp(level, 0, 10));
    }

    static boolean rolled(ItemStack item) {
        return item != null && item.getItemMeta() instanceof PotionMeta meta
                && meta.getPersistentDataContainer().has(ROLLED, PersistentDataType.BYTE);
    }

    static ItemStack apply(
            ItemStack source, ItemStack output, int extra, int strength,
            int duration, RandomGenerator random
    ) {
        if (output == null || !(output.getItemMeta() instanceof PotionMeta original)) return output;
        if (rolled(output)) return output;
        // A result brewed from an already rolled source only inherits the flag, with no new roll.
        if (rolled(source)) {
            ItemStack result = output.clone();
            ItemMeta meta = result.getItemMeta();
            meta.getPersistentDataContainer().set(ROLLED, PersistentDataType.BYTE, (byte) 1);
            result.setItemMeta(meta);
            return result;
        }
        // With every level at zero the output stays unflagged, so a later brew with levels can
        // still roll.
        if (extra + strength + duration <= 0) return output;
        // Custom effects are put after base effects and replace one of the same type; insertion
        // order is kept.
        Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
        if (original.getBasePotionType() != null)
            for (PotionEffect effect : original.getBasePotionType().getPotionEffects())
                effects.put(effect.getType(), effect);
        for (PotionEffect effect : original.getCustomEffects())
            effects.put(effect.getType(), effect);
        if (effects.isEmpty()) return output;
        ItemStack result = output.clone();
        PotionMeta meta = (PotionMeta) result.getItemMeta();
        // One roll decides for all effects at once, and amplifiers are capped at 255.
        boolean stronger = random.nextDouble() < chance("strength", strength);
        for (PotionEffect effect : effects.values()) {
            int amplifier = stronger ? Math.min(255, effect.getAmplifier() + 1) : effect.getAmplifier();
            meta.addCustomEffect(new PotionEffect(effect.getType(),
                    duration(effect.getDuration(), effect.getType().isInstant(), duration),
                    amplifier, effect.isAmbient(), effect.hasParticles(), effect.hasIcon()), true);
        }
        if (random.nextDouble() < chance("extra", extra)) {
            ArrayList<PotionEffectType> candidates = new ArrayList<>(List.of(
                    PotionEffectType.SPEED, PotionEffectType.REGENERATION,
                    PotionEffectType.FIRE_RESISTANCE, PotionEffectType.WATER_BREATHING,
                    PotionEffectType.NIGHT_VISION, PotionEffectType.JUMP_BOOST,
                    PotionEffectType.RESISTANCE));
            // The extra effect is only drawn from types the potion lacks, and is skipped if none
            // remain.
            candidates.removeAll(effects.keySet());
            if (!candidates.isEmpty())
                meta.addCustomEffect(new PotionEffect(candidates.get(random.nextInt(candidates.size())),
                        duration(600, false, duration), 0), true);
        }
        meta.getPersistentDataContainer().set(ROLLED, PersistentDataType.BYTE, (byte) 1);
        result.setItemMeta(meta);
        return result;
    }
}
