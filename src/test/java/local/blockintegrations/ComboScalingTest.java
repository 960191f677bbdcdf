/*
 * Checks ComboScaling's arithmetic with fixed input and output pairs: range, power, duration and
 * cooldown growth by level, and the tooClose distance check. The cases cover the clamps and what
 * happens with negative levels, amounts or minimums.
 */
package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComboScalingTest {

    @Test
    void rangeAddsBlocksPerLevelWithinOneToThirtyTwo() {
        // Base 4 plus 3 levels of 2 blocks gives 10.
        assertEquals(10, ComboScaling.range(4, 3, 2));
        assertEquals(4, ComboScaling.range(4, -3, 2));
        assertEquals(4, ComboScaling.range(4, 3, -2));
        // 30 + 2 × 2 = 34 is capped at 32.
        assertEquals(32, ComboScaling.range(30, 2, 2));
        // A negative base with no levels still gives the lower bound of 1.
        assertEquals(1, ComboScaling.range(-5, 0, 0));
    }

    @Test
    void powerIgnoresNegativeLevelsAndAmountsAndStaysAtLeastOneTenth() {
        // Two levels of 0.5 on a base of 1.0 give 2.0.
        assertEquals(2.0, ComboScaling.power(1.0, 2, 0.5), 1e-9);
        assertEquals(1.0, ComboScaling.power(1.0, -2, 0.5), 1e-9);
        assertEquals(1.0, ComboScaling.power(1.0, 2, -0.5), 1e-9);
        // A negative base is raised to the floor of 0.1.
        assertEquals(0.1, ComboScaling.power(-3.0, 2, 0.5), 1e-9);
    }

    @Test
    void durationIgnoresNegativeLevelsAndStepsAndLastsAtLeastOneTick() {
        // 20 ticks plus 2 levels of 10 gives 40.
        assertEquals(40, ComboScaling.duration(20, 2, 10));
        assertEquals(20, ComboScaling.duration(20, -2, 10));
        assertEquals(20, ComboScaling.duration(20, 2, -10));
        assertEquals(1, ComboScaling.duration(0, 0, 0));
    }

    @Test
    void cooldownShrinksByAFractionPerLevelDownToTheFloor() {
        // Each level takes a quarter of the base off: 100 × (1 − 2 × 0.25) = 50.
        assertEquals(50, ComboScaling.cooldown(100, 2, 0.25, 0));
        assertEquals(60, ComboScaling.cooldown(100, 2, 0.25, 60));
        // Ten levels would take 250 % off; the result stops at the floor of 0.
        assertEquals(0, ComboScaling.cooldown(100, 10, 0.25, 0));
        assertEquals(100, ComboScaling.cooldown(100, -2, 0.25, 0));
        assertEquals(100, ComboScaling.cooldown(100, 2, -0.25, 0));
        // 7.5 ticks round to 8.
        assertEquals(8, ComboScaling.cooldown(10, 1, 0.25, 0));
    }

    @Test
    void tooCloseIsStrictAndTreatsMinimumsBelowOneAsOne() {
        // The points (0,0,0) and (3,4,0) are exactly 5 apart, which is not closer than 5.
        assertFalse(ComboScaling.tooClose(0, 0, 0, 3, 4, 0, 5));
        // (3,3,0) is about 4.24 away, below the minimum of 5.
        assertTrue(ComboScaling.tooClose(0, 0, 0, 3, 3, 0, 5));
        assertTrue(ComboScaling.tooClose(7, 7, 7, 7, 7, 7, 0));
        // A minimum of −4 counts as 1, and a distance of exactly 1 is not too close.
        assertFalse(ComboScaling.tooClose(0, 0, 0, 1, 0, 0, -4));
        // 3 billion apart: an int difference would wrap to about -1.3 billion and look close.
        assertFalse(ComboScaling.tooClose(1_500_000_000, 0, 0, -1_500_000_000, 0, 0, Integer.MAX_VALUE));
    }
}
