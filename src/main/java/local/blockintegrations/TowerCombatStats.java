/*
 * Derives per-level damage, range and attack cooldown from base values: damage and range grow
 * linearly, cooldown scales geometrically.
 */
package local.blockintegrations;

/** Pure progression math for tower combat. */
record TowerCombatStats(double baseDamage, double damagePerLevel,
                        double baseRange, double rangePerLevel,
                        int baseCooldownTicks, double speedMultiplierPerLevel,
                        double areaRadius, int fireTicks) {
    double damage(int level) {
        return baseDamage + damagePerLevel * level;
    }

    double range(int level) {
        return baseRange + rangePerLevel * level;
    }

    int cooldownTicks(int level) {
        // Never below 2 ticks between attacks.
        return Math.max(2,
                (int) Math.round(baseCooldownTicks
                        * Math.pow(speedMultiplierPerLevel, level)));
    }
}
