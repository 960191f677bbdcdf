// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    int getExperience();

    void setExperience(int value);

    int getCount();

    void setCount(int count);

    SpawnReason getSpawnReason();

    enum SpawnReason {
        PLAYER_DEATH,
        ENTITY_DEATH,
        FURNACE,
        BREED,
        VILLAGER_TRADE,
        FISHING,
        BLOCK_BREAK,
        CUSTOM,
        EXP_BOTTLE,
        GRINDSTONE,
        UNKNOWN
    }
}
