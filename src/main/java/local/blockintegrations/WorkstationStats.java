/*
 * Static helpers decide which workstation blocks take upgrades and which upgrades each offers,
 * then turn a level clamped to 0–10 into shorter process times, longer fuel, a yield chance and a
 * squared cost.
 */
package local.blockintegrations;

import org.bukkit.Material;

final class WorkstationStats {
    static boolean supports(Material type) {
        return type == Material.BREWING_STAND || type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE;
    }

    static java.util.List<String> upgrades(Material type) {
        return type == Material.BREWING_STAND
                ? java.util.List.of("speed", "fuel", "extra", "strength", "duration")
                : java.util.List.of("speed", "yield");
    }

    static int maximum(String upgrade) {
        return upgrade.equals("extra") ? 5 : 10;
    }

    static int level(int value) {
        return Math.clamp(value, 0, 10);
    }

    // Each level speeds the process up by 12%, never below one tick
    static int ticks(int original, int level) {
        // Zero or negative times pass through unchanged; 200 ticks at level 5 gives ceil(200 /
        // 1.6) = 125.
        return original <= 0 ? original : Math.max(1, (int) Math.ceil(original / (1.0 + 0.12 * level(level))));
    }

    static int fuel(int original, int level) {
        // Each level adds 10%, so a 20-tick burn at level 10 becomes 40.
        return original <= 0 ? original
                : (int) Math.min(Integer.MAX_VALUE, Math.round(original * (1.0 + 0.10 * level(level))));
    }

    static double yieldChance(int level) {
        // Level 10 gives a 0.25 chance.
        return 0.025 * level(level);
    }

    // Cost grows with the square of the next level
    static int cost(int currentLevel, int baseCost) {
        // Multiplying in long avoids int overflow; base 100 at level 2 costs 100 × 3 × 3 = 900.
        return (int) Math.min(Integer.MAX_VALUE,
                (long) baseCost * (level(currentLevel) + 1) * (level(currentLevel) + 1));
    }
}
