// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {
    BlockData getBlock();

    void setBlock(BlockData block);
}
