/*
 * Turns per-level config rates into linear speed, fuel and yield effects, with negative levels
 * treated as zero.
 */
package local.blockintegrations;

/**
 * Pure effect curves that keep furnace upgrades deterministic and inexpensive.
 */
record FurnaceUpgradeStats(
        double speedPerLevel,
        double fuelEfficiencyPerLevel,
        double yieldChancePerLevel) {

    double speedMultiplier(int speedLevel) {
        return 1.0D + Math.max(0, speedLevel) * speedPerLevel;
    }

    int cookTime(int vanillaTicks, int speedLevel) {
        // Dividing by the multiplier shortens cooking: 200 ticks at level 4 with 0.25 per level is
        // 200 / 2.0 = 100, never below 1 tick.
        return Math.max(1, (int) Math.round(vanillaTicks / speedMultiplier(speedLevel)));
    }

    double fuelMultiplier(int fuelLevel) {
        return 1.0D + Math.max(0, fuelLevel) * fuelEfficiencyPerLevel;
    }

    double yieldChance(int yieldLevel) {
        return Math.max(0.0D, Math.min(1.0D, Math.max(0, yieldLevel) * yieldChancePerLevel));
    }
}
