// Stand-in for the server: a block of an in-memory world, seen at one position.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Backing of a {@link Block}: a position in a world. Everything it answers is read from the world
 * when asked, so two blocks at the same position are equal and see the same changes. Reading or
 * changing the block loads its chunk.
 */
public class StandinBlock extends Standin.Backing {
    private static final BlockFace[] FACES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST,
            BlockFace.UP, BlockFace.DOWN};
    private static final Map<Material, Integer> LIGHT = new EnumMap<>(Material.class);

    static {
        for (Material m : List.of(Material.GLOWSTONE, Material.LAVA, Material.LAVA_CAULDRON, Material.FIRE,
                Material.CAMPFIRE, Material.END_GATEWAY, Material.END_PORTAL)) {
            LIGHT.put(m, 15);
        }
        LIGHT.put(Material.TORCH, 14);
        LIGHT.put(Material.NETHER_PORTAL, 11);
        LIGHT.put(Material.SOUL_FIRE, 10);
        LIGHT.put(Material.SOUL_CAMPFIRE, 10);
        LIGHT.put(Material.CRYING_OBSIDIAN, 10);
        LIGHT.put(Material.ENCHANTING_TABLE, 7);
        LIGHT.put(Material.MAGMA_BLOCK, 3);
        LIGHT.put(Material.BREWING_STAND, 1);
    }

    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    private StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static Block create(StandinWorld world, int x, int y, int z) {
        return Standin.of(Block.class, new StandinBlock(world, x, y, z));
    }

    /**
     * Stores block data at a position. The block entity stays while the material stays the same;
     * a new material gets a new block entity (or none), and the old one's contents are gone.
     */
    static void put(StandinWorld world, int x, int y, int z, BlockData data) {
        world.loadChunk(x >> 4, z >> 4);
        StandinChunk chunk = world.chunk(x >> 4, z >> 4);
        StandinChunk.Pos pos = new StandinChunk.Pos(x, y, z);
        StandinChunk.Cell cell = chunk.cells.get(pos);
        Material before = cell == null ? Material.AIR : cell.data.getMaterial();
        Material after = data.getMaterial();
        if (cell == null) {
            if (after.isAir()) return;
            cell = new StandinChunk.Cell(pos, data.clone());
            chunk.cells.put(pos, cell);
        } else {
            cell.data = data.clone();
        }
        if (before != after) cell.tile = StandinBlockState.tile(world, x, y, z, after);
        if (after.isAir() && cell.power == 0) chunk.cells.remove(pos);
    }

    private StandinChunk.Cell cell() {
        world.loadChunk(x >> 4, z >> 4);
        return world.cell(x, y, z);
    }

    // Position

    public World getWorld() {
        return world.world();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(getWorld(), x, y, z);
    }

    public Chunk getChunk() {
        return getWorld().getChunkAt(x >> 4, z >> 4);
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return create(world, x + modX, y + modY, z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    // Type and data

    public Material getType() {
        StandinChunk.Cell cell = cell();
        return cell == null ? Material.AIR : cell.data.getMaterial();
    }

    /** A copy of the block's data: changing it changes nothing until {@link #setBlockData(BlockData)}. */
    public BlockData getBlockData() {
        StandinChunk.Cell cell = cell();
        return cell == null ? StandinBlockData.create(Material.AIR) : cell.data.clone();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    public void setType(Material type, boolean applyPhysics) {
        if (!type.isBlock()) throw new IllegalArgumentException("Material must be a block: " + type);
        put(world, x, y, z, StandinBlockData.create(type));
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        put(world, x, y, z, Objects.requireNonNull(data, "data"));
    }

    public BlockState getState() {
        return getState(true);
    }

    /** A snapshot of the block; without {@code useSnapshot} a block entity's live state. */
    public BlockState getState(boolean useSnapshot) {
        StandinChunk.Cell cell = cell();
        if (cell != null && cell.tile != null) return useSnapshot ? cell.tile.snapshot() : cell.tile.live();
        return StandinBlockState.plain(world, x, y, z, cell == null ? StandinBlockData.create(Material.AIR) : cell.data);
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    // Drops

    /** The block's own item; crops give their produce when ripe and their seed. */
    public Collection<ItemStack> getDrops() {
        List<ItemStack> drops = new ArrayList<>();
        BlockData data = getBlockData();
        Material type = data.getMaterial();
        boolean ripe = data instanceof Ageable age && age.getAge() >= age.getMaximumAge();
        switch (type) {
            case WHEAT -> {
                if (ripe) drops.add(new ItemStack(Material.WHEAT));
                drops.add(new ItemStack(Material.WHEAT_SEEDS));
            }
            case CARROTS -> drops.add(new ItemStack(Material.CARROT, ripe ? 2 : 1));
            case POTATOES -> drops.add(new ItemStack(Material.POTATO, ripe ? 2 : 1));
            case BEETROOTS -> drops.add(new ItemStack(Material.BEETROOT_SEEDS));
            case NETHER_WART -> drops.add(new ItemStack(Material.NETHER_WART, ripe ? 2 : 1));
            case COCOA -> drops.add(new ItemStack(Material.COCOA_BEANS, ripe ? 2 : 1));
            case WATER_CAULDRON, LAVA_CAULDRON, POWDER_SNOW_CAULDRON -> drops.add(new ItemStack(Material.CAULDRON));
            default -> {
                if (!type.isAir() && type.isItem()) drops.add(new ItemStack(type));
            }
        }
        return drops;
    }

    public Collection<ItemStack> getDrops(ItemStack tool) {
        return getDrops();
    }

    /**
     * Bone meal raises a crop's age by one. The change is offered to listeners as a
     * BlockFertilizeEvent first; a cancelled event leaves the block as it is.
     */
    public boolean applyBoneMeal(BlockFace face) {
        BlockData data = getBlockData();
        if (!fertilizable(data.getMaterial()) || !(data instanceof Ageable age) || age.getAge() >= age.getMaximumAge()) {
            return false;
        }
        BlockState grown = getState();
        age.setAge(age.getAge() + 1);
        StandinBlockState.of(grown).setBlockData(age);
        List<BlockState> changes = new ArrayList<>(List.of(grown));
        BlockFertilizeEvent event = new BlockFertilizeEvent(self(), null, changes);
        world.call(event);
        if (event.isCancelled()) return false;
        for (BlockState change : changes) change.update(true);
        return true;
    }

    private static boolean fertilizable(Material type) {
        return switch (type) {
            case WHEAT, CARROTS, POTATOES, BEETROOTS, MELON_STEM, PUMPKIN_STEM, COCOA, SWEET_BERRY_BUSH,
                    TORCHFLOWER_CROP, PITCHER_CROP -> true;
            default -> false;
        };
    }

    // Light

    /** Light from glowing blocks: each one's level less the distance to it (walls do not block it). */
    public byte getLightFromBlocks() {
        cell();
        int best = 0;
        for (int cx = (x - 15) >> 4; cx <= (x + 15) >> 4; cx++) {
            for (int cz = (z - 15) >> 4; cz <= (z + 15) >> 4; cz++) {
                StandinChunk chunk = world.existing(cx, cz);
                if (chunk == null) continue;
                for (StandinChunk.Cell cell : chunk.cells.values()) {
                    int level = emission(cell.data);
                    if (level <= best) continue;
                    StandinChunk.Pos p = cell.pos;
                    int lit = level - Math.abs(p.x() - x) - Math.abs(p.y() - y) - Math.abs(p.z() - z);
                    if (lit > best) best = lit;
                }
            }
        }
        return (byte) best;
    }

    private static int emission(BlockData data) {
        if (data instanceof RespawnAnchor anchor) return anchor.getCharges() == 0 ? 0 : anchor.getCharges() * 4 - 1;
        return LIGHT.getOrDefault(data.getMaterial(), 0);
    }

    /** Sky light is full where no occluding block stands above; the block light counts where it is more. */
    public byte getLightLevel() {
        int block = getLightFromBlocks();
        StandinChunk chunk = world.chunk(x >> 4, z >> 4);
        for (StandinChunk.Cell cell : chunk.cells.values()) {
            StandinChunk.Pos p = cell.pos;
            if (p.x() == x && p.z() == z && p.y() > y && cell.data.getMaterial().isOccluding()) return (byte) block;
        }
        return 15;
    }

    // Redstone

    /** Sets the redstone power this block receives (0 to 15), as a wire or lever next to it would. */
    public void setPower(int power) {
        if (power < 0 || power > 15) throw new IllegalArgumentException("power must be between 0 and 15: " + power);
        world.loadChunk(x >> 4, z >> 4);
        StandinChunk chunk = world.chunk(x >> 4, z >> 4);
        StandinChunk.Pos pos = new StandinChunk.Pos(x, y, z);
        StandinChunk.Cell cell = chunk.cells.get(pos);
        if (cell == null) {
            if (power == 0) return;
            cell = new StandinChunk.Cell(pos, StandinBlockData.create(Material.AIR));
            chunk.cells.put(pos, cell);
        }
        cell.power = power;
        if (power == 0 && cell.data.getMaterial().isAir()) chunk.cells.remove(pos);
    }

    /** The power this block receives: its own setting, or 15 from a redstone block beside it. */
    public int getBlockPower() {
        return received(x, y, z);
    }

    private int received(int bx, int by, int bz) {
        StandinChunk.Cell own = world.cell(bx, by, bz);
        int power = own == null ? 0 : own.power;
        for (BlockFace face : FACES) {
            if (world.typeAt(bx + face.getModX(), by + face.getModY(), bz + face.getModZ()) == Material.REDSTONE_BLOCK) {
                return 15;
            }
        }
        return power;
    }

    public boolean isBlockPowered() {
        cell();
        return received(x, y, z) > 0;
    }

    /** Powered, or next to an occluding block that is powered. */
    public boolean isBlockIndirectlyPowered() {
        if (isBlockPowered()) return true;
        for (BlockFace face : FACES) {
            int bx = x + face.getModX(), by = y + face.getModY(), bz = z + face.getModZ();
            if (world.typeAt(bx, by, bz).isOccluding() && received(bx, by, bz) > 0) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandinBlock block && block.world == world && block.x == x && block.y == y
                && block.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + "," + x + "," + y + "," + z + "}";
    }
}
