/*
 * Turns upgrade levels into clamped gameplay values, treating negative levels or per-level amounts
 * as zero. It also tests whether two block positions are closer than a minimum distance.
 */
package local.blockintegrations;

final class ComboScaling {
    private ComboScaling() {}

    /**
     * Kept within 1..32: base 4, level 3, 5 per level gives 19.
     */
    static int range(int base, int level, int blocksPerLevel) {
        return Math.max(1, Math.min(32,
                base + Math.max(0, level) * Math.max(0, blocksPerLevel)));
    }

    static double power(double base, int level, double amountPerLevel) {
        return Math.max(0.1D,
                base + Math.max(0, level) * Math.max(0D, amountPerLevel));
    }

    static int duration(int baseTicks, int level, int ticksPerLevel) {
        return Math.max(1, baseTicks + Math.max(0, level) * Math.max(0, ticksPerLevel));
    }

    /**
     * The multiplier falls by the reduction per level and stops at zero; the result never drops
     * below the minimum: base 200, level 3, reduction 0.1 gives 140.
     */
    static long cooldown(
            long baseTicks, int level, double reductionPerLevel, long minimumTicks
    ) {
        double multiplier = Math.max(0D,
                1D - Math.max(0, level) * Math.max(0D, reductionPerLevel));
        return Math.max(Math.max(0L, minimumTicks),
                Math.round(Math.max(0L, baseTicks) * multiplier));
    }

    static boolean tooClose(
            int firstX, int firstY, int firstZ, int secondX, int secondY,
            int secondZ, int minimumDistance
    ) {
        // Differences are taken in long so extreme coordinates cannot overflow, and a minimum
        // under 1 becomes 1, so identical positions always count as too close.
        long x = firstX - (long) secondX;
        long y = firstY - (long) secondY;
        long z = firstZ - (long) secondZ;
        long minimum = Math.max(1, minimumDistance);
        return x * x + y * y + z * z < minimum * minimum;
    }
}
