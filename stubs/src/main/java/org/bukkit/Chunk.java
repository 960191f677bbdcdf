// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataHolder;

public interface Chunk extends PersistentDataHolder {
    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();

    BlockState[] getTileEntities();

    Collection<BlockState> getTileEntities(Predicate<? super Block> blockPredicate, boolean useSnapshot);

    boolean isLoaded();
}
