// Stand-in for the server: block states, live block entities and their snapshots.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Beehive;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Furnace;
import org.bukkit.block.Hopper;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Backing of a {@link BlockState}. A block with a block entity (chest, furnace, spawner...) keeps
 * one live state: its property bag, persistent data and inventory are the block entity's. The
 * block's {@code getState()} copies the properties and persistent data into a snapshot, which
 * {@link #update(boolean, boolean)} writes back; the inventory is always the live one. Blocks
 * without a block entity answer plain snapshots of their type and data.
 */
public class StandinBlockState extends Standin.Backing {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;
    private final Class<?> kind;
    /** The live state this snapshot was taken from; null for the live state itself and plain states. */
    private final StandinBlockState live;
    private Material type;
    private BlockData data;
    private PersistentDataContainer pdc;
    private Inventory inventory;

    private StandinBlockState(StandinWorld world, int x, int y, int z, Class<?> kind, StandinBlockState live,
            Material type, BlockData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.kind = kind;
        this.live = live;
        this.type = type;
        this.data = data;
    }

    /** The state interface of a material's block entity, or null when it has none. */
    static Class<?> kindOf(Material material) {
        return switch (material) {
            case CHEST, TRAPPED_CHEST -> Chest.class;
            case BARREL, BREWING_STAND -> Container.class;
            case HOPPER -> Hopper.class;
            case DISPENSER -> Dispenser.class;
            case FURNACE, BLAST_FURNACE, SMOKER -> Furnace.class;
            case BEEHIVE, BEE_NEST -> Beehive.class;
            case SPAWNER -> CreatureSpawner.class;
            case PLAYER_HEAD, CREEPER_HEAD, ZOMBIE_HEAD, DRAGON_HEAD, PIGLIN_HEAD, SKELETON_SKULL,
                    WITHER_SKELETON_SKULL, CAMPFIRE, SOUL_CAMPFIRE, ENCHANTING_TABLE, END_GATEWAY, END_PORTAL ->
                    TileState.class;
            default -> null;
        };
    }

    /** The live block entity for a newly placed block of this material, or null when the material has none. */
    static StandinBlockState tile(StandinWorld world, int x, int y, int z, Material material) {
        Class<?> kind = kindOf(material);
        if (kind == null) return null;
        StandinBlockState state = new StandinBlockState(world, x, y, z, kind, null, null, null);
        InventoryHolder holder = proxy(state, kind) instanceof InventoryHolder owner ? owner : null;
        state.pdc = new SimplePersistentData();
        state.inventory = switch (material) {
            case CHEST, TRAPPED_CHEST -> StandinInventory.create(holder, InventoryType.CHEST, 27, null);
            case BARREL -> StandinInventory.create(holder, InventoryType.BARREL);
            case HOPPER -> StandinInventory.create(holder, InventoryType.HOPPER);
            case DISPENSER -> StandinInventory.create(holder, InventoryType.DISPENSER);
            case FURNACE -> StandinInventory.create(holder, InventoryType.FURNACE);
            case BLAST_FURNACE -> StandinInventory.create(holder, InventoryType.BLAST_FURNACE);
            case SMOKER -> StandinInventory.create(holder, InventoryType.SMOKER);
            case BREWING_STAND -> StandinInventory.create(holder, InventoryType.BREWING);
            default -> null;
        };
        Map<String, Object> p = state.properties();
        if (kind == CreatureSpawner.class) {
            p.put("Delay", 20);
            p.put("MinSpawnDelay", 200);
            p.put("MaxSpawnDelay", 800);
            p.put("SpawnCount", 4);
            p.put("MaxNearbyEntities", 6);
            p.put("RequiredPlayerRange", 16);
            p.put("SpawnRange", 4);
        }
        if (kind == Beehive.class) p.put("EntityCount", 0);
        return state;
    }

    /** A state of a block without a block entity: its type and a copy of its data. */
    static BlockState plain(StandinWorld world, int x, int y, int z, BlockData data) {
        StandinBlockState state = new StandinBlockState(world, x, y, z, BlockState.class, null,
                data.getMaterial(), data.clone());
        return proxy(state, BlockState.class);
    }

    /** A state that belongs to no block (as items carry), with the material's default data. */
    public static BlockState create(Material material) {
        Class<?> kind = kindOf(material);
        StandinBlockState state = new StandinBlockState(null, 0, 0, 0, kind == null ? BlockState.class : kind,
                null, material, StandinBlockData.create(material));
        BlockState proxy = proxy(state, state.kind);
        if (kind != null) {
            StandinBlockState defaults = tile(null, 0, 0, 0, material);
            state.pdc = new SimplePersistentData();
            state.inventory = defaults.inventory;
            state.properties().putAll(defaults.properties());
        }
        return proxy;
    }

    private static BlockState proxy(StandinBlockState state, Class<?> kind) {
        return (BlockState) Standin.of(kind, state);
    }

    /** The backing of a stand-in block state. */
    public static StandinBlockState of(BlockState state) {
        return Standin.backing(state);
    }

    /** The live state, handed out as it is now (for {@code getState(false)}). */
    BlockState live() {
        type = null;
        data = null;
        return self();
    }

    /** A snapshot of this live state: type, data, properties and persistent data copied. */
    BlockState snapshot() {
        StandinBlockState copy = new StandinBlockState(world, x, y, z, kind, this, getType(), getBlockData());
        BlockState proxy = proxy(copy, kind);
        copy.pdc = new SimplePersistentData();
        pdc.copyTo(copy.pdc, true);
        copy.inventory = inventory;
        copyProperties(this, copy);
        return proxy;
    }

    private static void copyProperties(StandinBlockState from, StandinBlockState to) {
        Map<String, Object> target = to.properties();
        target.clear();
        from.properties().forEach((key, value) -> target.put(key, value instanceof List<?> list ? new ArrayList<>(list)
                : value instanceof Map<?, ?> map ? new HashMap<>(map) : value));
    }

    private boolean placed() {
        return world != null;
    }

    // Position

    public Block getBlock() {
        if (!placed()) throw new IllegalStateException("The state is not placed");
        return world.getBlockAt(x, y, z);
    }

    public World getWorld() {
        return placed() ? world.world() : null;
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

    // Type and data

    public Material getType() {
        if (type != null || !placed()) return type;
        return world.typeAt(x, y, z);
    }

    public void setType(Material type) {
        if (!type.isBlock()) throw new IllegalArgumentException("Material must be a block: " + type);
        if (getType() != type) {
            this.type = type;
            this.data = StandinBlockData.create(type);
        }
    }

    public BlockData getBlockData() {
        if (data != null) return data.clone();
        StandinChunk.Cell cell = world.cell(x, y, z);
        return cell == null ? StandinBlockData.create(Material.AIR) : cell.data.clone();
    }

    public void setBlockData(BlockData data) {
        this.type = data.getMaterial();
        this.data = data.clone();
    }

    /**
     * Writes the state to its block: fails when the block's type changed and {@code force} is
     * false; otherwise sets the type and data, and the properties and persistent data of a block
     * entity of the same kind.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!placed()) return true;
        world.loadChunk(x >> 4, z >> 4);
        Material mine = getType();
        if (world.typeAt(x, y, z) != mine && !force) return false;
        StandinBlock.put(world, x, y, z, getBlockData());
        StandinChunk.Cell cell = world.cell(x, y, z);
        StandinBlockState target = cell == null ? null : cell.tile;
        if (target != null && target != this && target.kind == kind && pdc != null) {
            copyProperties(this, target);
            ((SimplePersistentData) target.pdc).values.clear();
            pdc.copyTo(target.pdc, true);
        }
        if (live == null && kind != BlockState.class) {
            type = null;
            data = null;
        }
        return true;
    }

    public boolean update(boolean force) {
        return update(force, true);
    }

    public boolean update() {
        return update(false, true);
    }

    // Block entity

    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    /** The inventory; a chest joined to its neighbour answers the large chest's inventory. */
    public Inventory getInventory() {
        if (kind == Chest.class && placed()) {
            Inventory pair = doubleChest();
            if (pair != null) return pair;
        }
        return inventory;
    }

    private Inventory doubleChest() {
        StandinChunk.Cell cell = world.cell(x, y, z);
        if (cell == null || !(cell.data instanceof org.bukkit.block.data.type.Chest own)
                || own.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) {
            return null;
        }
        boolean left = own.getType() == org.bukkit.block.data.type.Chest.Type.LEFT;
        BlockFace side = left ? clockwise(own.getFacing()) : clockwise(own.getFacing()).getOppositeFace();
        StandinChunk.Cell other = world.cell(x + side.getModX(), y, z + side.getModZ());
        if (other == null || other.tile == null || other.data.getMaterial() != cell.data.getMaterial()
                || !(other.data instanceof org.bukkit.block.data.type.Chest partner)
                || partner.getFacing() != own.getFacing() || partner.getType() == own.getType()
                || partner.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) {
            return null;
        }
        StandinBlockState mine = cell.tile;
        StandinBlockState theirs = other.tile;
        // The right half holds the first 27 slots of a large chest.
        StandinBlockState first = left ? theirs : mine;
        StandinBlockState second = left ? mine : theirs;
        return StandinInventory.doubleChest(first.self(), first.inventory, second.inventory);
    }

    private static BlockFace clockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            default -> face;
        };
    }

    // Beehives

    /** Releases the bees resting in the hive in front of it; they know this hive as theirs. */
    public List<Bee> releaseEntities() {
        StandinBlockState hive = live != null ? live : this;
        List<Bee> bees = new ArrayList<>();
        if (!placed()) return bees;
        int count = hive.properties().get("EntityCount") instanceof Integer n ? n : 0;
        BlockFace front = getBlockData() instanceof Directional directional ? directional.getFacing() : BlockFace.UP;
        Location home = getLocation();
        Location out = home.clone().add(0.5 + front.getModX(), front.getModY(), 0.5 + front.getModZ());
        for (int i = 0; i < count; i++) {
            Bee bee = StandinEntity.spawn(world.world(), out, Bee.class);
            bee.setHive(home.clone());
            bees.add(bee);
        }
        hive.properties().put("EntityCount", 0);
        properties().put("EntityCount", 0);
        return bees;
    }

    /** Takes a bee into the hive: the entity is removed and counted among the residents. */
    public void addEntity(Entity entity) {
        StandinBlockState hive = live != null ? live : this;
        int count = hive.properties().get("EntityCount") instanceof Integer n ? n : 0;
        hive.properties().put("EntityCount", count + 1);
        if (hive != this) properties().put("EntityCount", count + 1);
        entity.remove();
    }

    @Override
    public String toString() {
        return "StandinBlockState{" + getType() + (placed() ? " at " + world.getName() + "," + x + "," + y + "," + z : "")
                + (live == null && kind != BlockState.class ? ", live" : "") + "}";
    }
}
