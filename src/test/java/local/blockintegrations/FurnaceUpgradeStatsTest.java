/*
 * Checks the three FurnaceUpgradeStats formulas: cook time is divided by a per-level speed factor
 * and rounded with a one-tick floor, the fuel multiplier grows per level, and yield chance is
 * clamped to 0..1. Negative levels count as zero throughout.
 */
package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FurnaceUpgradeStatsTest {
    private final FurnaceUpgradeStats stats = new FurnaceUpgradeStats(0.25, 0.5, 0.1);

    @Test
    void cookTimeDividesBySpeedRoundsAndKeepsAtLeastOneTick() {
        // With 0.25 per level, level 4 gives a speed of 1 + 0.25 * 4 = 2, so 200 ticks become 100;
        // level -4 leaves 200 unchanged.
        assertEquals(100, stats.cookTime(200, 4));
        assertEquals(200, stats.cookTime(200, -4));
        // 100 / 1.5 = 66.7 rounds to 67.
        assertEquals(67, new FurnaceUpgradeStats(0.5, 0, 0).cookTime(100, 1));
        assertEquals(1, stats.cookTime(1, 8));
    }

    @Test
    void fuelMultiplierGrowsPerLevelAndIgnoresNegativeLevels() {
        // 1 + 0.5 * 3 = 2.5. The chance cases work the same way: 0.1 * 2 = 0.2, while 0.1 * 15 =
        // 1.5 is capped at 1.0.
        assertEquals(2.5, stats.fuelMultiplier(3), 1e-9);
        assertEquals(1.0, stats.fuelMultiplier(-3), 1e-9);
    }

    @Test
    void yieldChanceIsAProbability() {
        assertEquals(0.2, stats.yieldChance(2), 1e-9);
        assertEquals(1.0, stats.yieldChance(15), 1e-9);
        FurnaceUpgradeStats negative = new FurnaceUpgradeStats(0, 0, -0.1);
        assertEquals(0.0, negative.yieldChance(3), 1e-9);
        assertEquals(0.0, negative.yieldChance(-3), 1e-9);
    }
}
