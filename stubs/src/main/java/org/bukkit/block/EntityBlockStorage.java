// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block;

import java.util.List;
import org.bukkit.entity.Entity;

public interface EntityBlockStorage<T extends Entity> extends TileState {
    int getEntityCount();

    List<T> releaseEntities();
}
