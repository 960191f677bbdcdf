// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit;

public enum Particle {
    POOF,
    EXPLOSION,
    FLAME,
    SMALL_FLAME,
    SMOKE,
    LARGE_SMOKE,
    CRIT,
    ENCHANT,
    HAPPY_VILLAGER,
    HEART,
    END_ROD,
    DRAGON_BREATH,
    SWEEP_ATTACK,
    FALLING_HONEY,
    REVERSE_PORTAL,
    ELECTRIC_SPARK,
    BLOCK
}
