// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block.spawner;

import java.util.Objects;
import org.bukkit.entity.EntitySnapshot;

public class SpawnerEntry {
    private final EntitySnapshot snapshot;
    private final int spawnWeight;

    public SpawnerEntry(EntitySnapshot snapshot, int spawnWeight) {
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
        this.spawnWeight = spawnWeight;
    }

    public EntitySnapshot getSnapshot() {
        return snapshot;
    }

    public int getSpawnWeight() {
        return spawnWeight;
    }
}
