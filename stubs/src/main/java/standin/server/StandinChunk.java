// Stand-in for the server: a chunk of an in-memory world, holding its blocks and persistent data.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

/** Backing of a {@link Chunk}: the blocks of a 16 by 16 column that are not air, and the chunk's data. */
public class StandinChunk extends Standin.Backing {
    /** A block position. */
    record Pos(int x, int y, int z) {
    }

    /** What is stored at one position: its data, its block entity (if the type has one) and its redstone power. */
    static final class Cell {
        final Pos pos;
        BlockData data;
        StandinBlockState tile;
        int power;

        Cell(Pos pos, BlockData data) {
            this.pos = pos;
            this.data = data;
        }
    }

    private final StandinWorld world;
    private final int x;
    private final int z;
    private final PersistentDataContainer data = new SimplePersistentData();
    final Map<Pos, Cell> cells = new LinkedHashMap<>();
    boolean loaded;
    boolean generated;

    StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        Standin.of(Chunk.class, this);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world.world();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public Entity[] getEntities() {
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            Location at = entity.getLocation();
            if (at != null && at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) inside.add(entity);
        }
        return inside.toArray(new Entity[0]);
    }

    /** Snapshots of the block entities in this chunk. */
    public BlockState[] getTileEntities() {
        return getTileEntities(block -> true, true).toArray(new BlockState[0]);
    }

    public Collection<BlockState> getTileEntities(Predicate<? super Block> blockPredicate, boolean useSnapshot) {
        world.loadChunk(x, z);
        List<BlockState> states = new ArrayList<>();
        for (Cell cell : new ArrayList<>(cells.values())) {
            if (cell.tile == null) continue;
            Block block = world.getBlockAt(cell.pos.x(), cell.pos.y(), cell.pos.z());
            if (blockPredicate.test(block)) states.add(block.getState(useSnapshot));
        }
        return states;
    }

    @Override
    public String toString() {
        return "StandinChunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}";
    }
}
