// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block;

import java.util.Collection;
import java.util.List;
import org.bukkit.block.spawner.SpawnerEntry;
import org.bukkit.entity.EntitySnapshot;
import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType creatureType);

    int getDelay();

    void setDelay(int delay);

    int getMinSpawnDelay();

    void setMinSpawnDelay(int delay);

    int getMaxSpawnDelay();

    void setMaxSpawnDelay(int delay);

    int getSpawnCount();

    void setSpawnCount(int spawnCount);

    int getMaxNearbyEntities();

    void setMaxNearbyEntities(int maxNearbyEntities);

    int getRequiredPlayerRange();

    void setRequiredPlayerRange(int requiredPlayerRange);

    int getSpawnRange();

    void setSpawnRange(int spawnRange);

    EntitySnapshot getSpawnedEntity();

    void setSpawnedEntity(EntitySnapshot snapshot);

    List<SpawnerEntry> getPotentialSpawns();

    void setPotentialSpawns(Collection<SpawnerEntry> entries);
}
