// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public interface Block {
    BlockData getBlockData();

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Material getType();

    byte getLightLevel();

    byte getLightFromBlocks();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Chunk getChunk();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockState getState();

    BlockState getState(boolean useSnapshot);

    boolean isBlockPowered();

    boolean isBlockIndirectlyPowered();

    int getBlockPower();

    boolean isEmpty();

    boolean isLiquid();

    boolean applyBoneMeal(BlockFace face);

    boolean isPassable();

    Collection<ItemStack> getDrops();

    Collection<ItemStack> getDrops(ItemStack tool);
}
