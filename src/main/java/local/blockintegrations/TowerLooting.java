package local.blockintegrations;

/** Pure Looting probability semantics, kept separate from Bukkit inventory mutation. */
final class TowerLooting {
    private TowerLooting() {}

    /** Bonus item count for a Looting level, drawn uniformly from 0..level by a roll in [0, 1). */
    static int bonusAmount(int level, double unitRandom) {
        // Level is held to 0..3, the LOOTING maximum.
        int actualLevel = Math.max(0, Math.min(TowerUpgrade.LOOTING.maximumLevel, level));
        if (actualLevel == 0 || !Double.isFinite(unitRandom)) return 0;
        // Capping just below 1.0 keeps the floor at most equal to the level; level 3 with a roll
        // of 0.6 gives floor(2.4) = 2.
        double draw = Math.max(0, Math.min(Math.nextDown(1.0), unitRandom));
        return Math.min(actualLevel, (int) Math.floor(draw * (actualLevel + 1)));
    }
}
