// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block.data;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.SoundGroup;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

public interface BlockData extends Cloneable {
    Material getMaterial();

    SoundGroup getSoundGroup();

    Color getMapColor();

    boolean isFaceSturdy(BlockFace face, BlockSupport support);

    BlockData clone();
}
