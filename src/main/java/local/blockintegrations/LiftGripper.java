/*
 * Moves items up chain columns and pulls mobs toward gripper blocks, both on repeating timers.
 * start reads the settings, registers the chunk-unload listener, and schedules liftPass every 5
 * ticks and gripperTick every tick; reload only rereads settings. Each lift keeps its state in
 * lifts under the control block key, and items in flight exist only in that state until they are
 * delivered or handed back by returnAll on a column change, chunk unload, removal or shutdown. The
 * gripper works in two halves: grip rebuilds a candidate list per combo in targets once every 20
 * ticks, and push applies velocity to that list every fifth tick. The menu, dashboard and counter
 * methods only read this shared state.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Boss;
import org.bukkit.entity.ElderGuardian;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * The item lift and the mob gripper combos.
 */
final class LiftGripper implements Listener {
    /**
     * Source of the config, the language files, the core services and the host plugin the listener
     * is registered with.
     */
    private final BlockIntegrations plugin;
    private final ComboManager combos;
    /**
     * Scheduler group that owns both repeating timers started in start.
     */
    private final TaskGroup tasks;

    /**
     * Items on the way up. They exist nowhere else while they move: they
     * are gone from the source inventory and not yet in the target one.
     * {@code height} is the height of the column they started at; it is
     * what the travel time is measured against.
     */
    static final class Packet {
        /**
         * The stack in flight; its amount never exceeds itemsPerTrip. Delivery passes a clone to
         * addItem, so this amount stays available for the delivered tally.
         */
        final ItemStack items;
        /**
         * World game time in ticks at which the packet may land, compared against getGameTime in
         * liftPass.
         */
        final long arrival;
        final int height;

        Packet(ItemStack items, long arrival, int height) {
            this.items = items;
            this.arrival = arrival;
            this.height = height;
        }
    }

    /** Working state of one lift, kept until the combo is gone. */
    static final class LiftState {
        /**
         * Packets in insertion order; every pass checks each one against the current time, so they
         * do not need to arrive in order.
         */
        final List<Packet> transit = new ArrayList<>();
        /** Earliest world time for the next trip. */
        long nextTrip;
        /** Height of the column they were measured at; a change empties the packets. */
        int height;
        /** Status word for the menu and the dashboard. */
        String status = "idle";
        /**
         * Items actually placed into the target; leftovers returned to the barrel are not counted.
         */
        long delivered;
    }

    /**
     * Entries are created lazily in liftPass. They are dropped by removed, by shutdown, or by the
     * end-of-pass sweep once the combo is gone and nothing is in flight.
     */
    private final Map<BlockKey, LiftState> lifts = new HashMap<>();
    private long clock;

    // Settings, read on start and on reload.
    private boolean liftOn;
    private boolean gripperOn;
    private int liftMaxHeight;
    private int liftBaseItems;
    private int liftItemsPerLevel;
    private int liftMaxPerPlayer;
    private long liftTripTicks;
    private long liftTicksPerBlock;
    private boolean liftParticles;

    private int gripperRadius;
    private int gripperRadiusPerLevel;
    private int gripperMaxRadius;
    private int gripperMaxPerPlayer;
    private int gripperPlayerDistance;
    private double gripperStrength;
    private double gripperStrengthPerLevel;
    private double gripperMaxUp;
    private boolean gripperAnimals;

    /** Counters, reported by {@link #counters()}. */
    long liftTrips, liftItems, liftReturned;
    long gripperPulls, gripperNanos, gripperPasses;
    private long gripClock;

    LiftGripper(BlockIntegrations plugin, ComboManager combos, TaskGroup tasks) {
        this.plugin = plugin;
        this.combos = combos;
        this.tasks = tasks;
    }

    void start() {
        loadSettings();
        plugin.getServer().getPluginManager().registerEvents(this, plugin.host());
        tasks.timer(41L, 5L, this::liftPass);
        tasks.timer(43L, 1L, this::gripperTick);
    }

    void reload() {
        loadSettings();
    }

    void shutdown() {
        // Packets may not be lost on a restart either: whatever is in flight
        // goes back to the source barrel.
        for (var entry : lifts.entrySet()) {
            returnAll(entry.getKey(), entry.getValue(), true);
        }
        lifts.clear();
    }

    private void loadSettings() {
        FileConfiguration c = plugin.getConfig();
        liftOn = BlockIntegrations.enabled(plugin, Feature.ITEM_LIFT);
        gripperOn = BlockIntegrations.enabled(plugin, Feature.MOB_GRIPPER);
        // Each setting is clamped to a fixed range: a configured max-height of 300 becomes 256,
        // and 0 becomes 1.
        liftMaxHeight = Math.max(1, Math.min(256, c.getInt("item-lift.max-height", 64)));
        liftBaseItems = Math.max(1, Math.min(64, c.getInt("item-lift.items-per-trip", 8)));
        liftItemsPerLevel = Math.max(0, Math.min(64, c.getInt("item-lift.items-per-level", 8)));
        // At least one tick between trips, so a lift can start at most one packet per trip time.
        liftTripTicks = Math.max(1L, Math.min(1200L, c.getLong("item-lift.trip-ticks", 20)));
        liftTicksPerBlock = Math.max(0L, Math.min(100L, c.getLong("item-lift.ticks-per-block", 2)));
        liftMaxPerPlayer = Math.max(0, Math.min(1000, c.getInt("item-lift.max-per-player", 10)));
        liftParticles = c.getBoolean("item-lift.play-particles", true);

        gripperRadius = Math.max(1, Math.min(64, c.getInt("mob-gripper.radius", 12)));
        gripperRadiusPerLevel = Math.max(0, Math.min(16, c.getInt("mob-gripper.radius-per-level", 2)));
        // The maximum is raised to at least the base radius: radius 30 with max-radius 24 gives a
        // maximum of 30.
        gripperMaxRadius = Math.max(gripperRadius, Math.min(64, c.getInt("mob-gripper.max-radius", 24)));
        // bounded also maps NaN to the minimum, so a malformed double cannot reach the pull math.
        gripperStrength = bounded(c.getDouble("mob-gripper.strength", 0.2), 0.01, 2);
        gripperStrengthPerLevel = bounded(c.getDouble("mob-gripper.strength-per-level", 0.02), 0, 1);
        gripperMaxUp = bounded(c.getDouble("mob-gripper.max-upward", 0.1), 0, 1);
        gripperAnimals = c.getBoolean("mob-gripper.pull-animals", false);
        gripperMaxPerPlayer = Math.max(0, Math.min(100, c.getInt("mob-gripper.max-per-player", 2)));
        gripperPlayerDistance = Math.max(0, Math.min(512, c.getInt("mob-gripper.player-distance", 64)));

        FloatLauncherStructure.chainVariant = c.getBoolean("float-launcher.chain-variant", true);
    }

    private static double bounded(double value, double min, double max) {
        // Math.max and Math.min pass NaN through, which is why NaN is tested first.
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    boolean featureOn(ComboType type) {
        // Types other than these two are always reported as on.
        return type == ComboType.ITEM_LIFT ? liftOn : type != ComboType.MOB_GRIPPER || gripperOn;
    }

    /**
     * Types other than these two get 0, and limitReached then skips the ownership count for them.
     */
    int limit(ComboType type) {
        return type == ComboType.ITEM_LIFT ? liftMaxPerPlayer
                : type == ComboType.MOB_GRIPPER ? gripperMaxPerPlayer : 0;
    }

    boolean limitReached(Player owner, ComboType type) {
        int cap = limit(type);
        boolean admin = owner.hasPermission("blockintegrations.admin");
        // The ownership count is only queried when a positive cap exists; otherwise 0 is passed.
        return FuelMachines.overLimit(cap, admin,
                cap <= 0 ? 0L : combos.countOwned(owner.getUniqueId(), type));
    }

    /** Highest level an upgrade of this combo may reach - no level that does nothing. */
    int levelCap(ComboType type, ComboUpgrade upgrade, int configured) {
        // Ceiling division gives the fewest levels that reach the maximum. Radius 12, max 24 and 2
        // per level give (24-12+1)/2 = 6, and level 6 yields 24. With 5 per level, (12+4)/5 = 3,
        // and level 3 yields 27, which gripperRadius caps to 24. With 0 per level no level is
        // allowed.
        if (type == ComboType.MOB_GRIPPER && upgrade == ComboUpgrade.RANGE) {
            return Math.min(configured, gripperRadiusPerLevel <= 0 ? 0
                    : (gripperMaxRadius - gripperRadius + gripperRadiusPerLevel - 1) / gripperRadiusPerLevel);
        }
        if (type == ComboType.ITEM_LIFT && upgrade == ComboUpgrade.POWER) {
            // 64 is one full stack per trip; beyond that the value changes nothing.
            return Math.min(configured, liftItemsPerLevel <= 0 ? 0
                    : (64 - liftBaseItems + liftItemsPerLevel - 1) / liftItemsPerLevel);
        }
        return configured;
    }

    // ---- numbers behind each upgrade -------------------------------------

    /** What one level means in numbers. */
    String upgradeValue(String language, ComboType type, ComboUpgrade upgrade, int level) {
        Lang lang = plugin.lang();
        if (type == ComboType.ITEM_LIFT && upgrade == ComboUpgrade.POWER) {
            return lang.plain(language, "combo.value.items-trip", "items", itemsPerTrip(level));
        }
        if (type == ComboType.ITEM_LIFT && upgrade == ComboUpgrade.COOLDOWN) {
            // Ticks divided by 20 become seconds for display.
            return lang.plain(language, "combo.value.lift-speed",
                    "seconds", plugin.number(language, "%.2f", tripTicks(level) / 20.0),
                    "block", plugin.number(language, "%.2f", ticksPerBlock(level) / 20.0));
        }
        if (type == ComboType.MOB_GRIPPER && upgrade == ComboUpgrade.RANGE) {
            return lang.plain(language, "combo.value.blocks", "blocks", gripperRadius(level));
        }
        if (type == ComboType.MOB_GRIPPER && upgrade == ComboUpgrade.POWER) {
            return lang.plain(language, "combo.value.pull",
                    "value", plugin.number(language, "%.2f", gripperStrength(level)));
        }
        // Combos and upgrades without a numeric meaning show a dash.
        return "-";
    }

    int itemsPerTrip(int level) {
        // Base 8 and 8 per level: level 3 gives 32, and level 10 gives 88, capped to 64. Negative
        // levels count as 0.
        return Math.min(64, liftBaseItems + Math.max(0, level) * liftItemsPerLevel);
    }

    long tripTicks(int level) {
        return combos.cooldownFor(ComboType.ITEM_LIFT, level, liftTripTicks);
    }

    long ticksPerBlock(int level) {
        // A configured ticks-per-block of 0 stays 0 at every level without consulting the cooldown
        // scaling.
        return liftTicksPerBlock <= 0 ? 0 : combos.cooldownFor(ComboType.ITEM_LIFT, level, liftTicksPerBlock);
    }

    int gripperRadius(int level) {
        // Radius 12 and 2 per level at level 10 gives 32, capped to the maximum of 24.
        return Math.min(gripperMaxRadius, gripperRadius + Math.max(0, level) * gripperRadiusPerLevel);
    }

    double gripperStrength(int level) {
        // No upper cap is applied here: 0.2 plus 3 levels of 0.02 gives 0.26.
        return gripperStrength + Math.max(0, level) * gripperStrengthPerLevel;
    }

    // ---- lift structure ---------------------------------------------------

    /**
     * The height of the lift column: contiguous chains from the lowest block
     * upwards, capped at {@code max}.
     */
    static int columnHeight(Block lowest, int max) {
        int height = 0;
        Block block = lowest;
        // Counting starts at lowest itself, so a non-chain lowest block gives 0. Three chains
        // topped by stone give 3.
        while (height < max && Chains.is(block.getType())) {
            height++;
            block = block.getRelative(0, 1, 0);
        }
        return height;
    }

    /** Room left in a storage for the sample item, by the item's stack size. */
    static int room(ItemStack[] storage, ItemStack sample) {
        // The floor of 1 keeps an item that reports a zero stack size from yielding no room at
        // all.
        int stack = Math.max(1, sample.getMaxStackSize());
        int free = 0;
        for (ItemStack slot : storage) {
            // An empty slot offers a full stack, and a similar partial stack offers its gap. For a
            // 64-stack item, an empty slot, a slot with 40 of the same item and a slot with 10 of
            // another item give 64 + 24 = 88.
            if (HarvesterStorage.empty(slot)) {
                free += stack;
            } else if (slot.isSimilar(sample)) {
                free += Math.max(0, stack - slot.getAmount());
            }
        }
        return free;
    }

    /** Ticks a trip up a column of {@code height} blocks takes; never less than one. */
    static long travelTicks(int height, long ticksPerBlock) {
        // Height 10 at 2 ticks per block takes 20 ticks, while height 10 at 0 ticks per block
        // takes 1. A negative rate counts as 0.
        return Math.max(1, height * Math.max(0, ticksPerBlock));
    }

    // ---- plumbing ---------------------------------------------------------

    private Inventory container(Block block) {
        Object state = plugin.core().compat().platform().getState(block, false);
        // Anything that is not a container yields null, and liftPass treats null as a missing end.
        return state instanceof Container cont ? cont.getInventory() : null;
    }

    /** Same city and no closed region; with an owner the chest rule decides as well. */
    private boolean mayUse(Combo building, Block control, Block storage) {
        // Regions are resolved around the control block, and the storage location is compared
        // against that.
        MachineReach reach = new MachineReach(plugin.core().area().regions(), control.getLocation());
        // Another city or a closed region stops the trip.
        List<Region> here = reach.at(storage.getLocation());
        // The storage must lie in the same city as the control block and in no closed region.
        if (!MachineReach.city(here).equals(reach.city()) || reach.shut(here)) {
            return false;
        }
        // Without an owner, the region checks alone decide.
        return building.owner() == null || ChestAccess.cityAllows(building.owner(), storage.getLocation());
    }

    // ---- item lift --------------------------------------------------------

    private void liftPass() {
        clock += 5;
        for (Combo building : combos.newCombos()) {
            if (building.type != ComboType.ITEM_LIFT) {
                continue;
            }
            var key = building.key;
            // State is created before the loaded check, so an unloaded lift still appears in lifts
            // and keeps its packets.
            LiftState state = lifts.computeIfAbsent(key, k -> new LiftState());
            Block control = combos.loadedBlock(key);
            // While unloaded nothing moves. Because arrival is in world time, packets that came
            // due meanwhile land on the first pass after loading.
            if (control == null) {
                continue;
            }
            // The control block has changed type: the key goes to combos.valid and the lift is
            // skipped this pass.
            if (!ComboType.ITEM_LIFT.isControl(control.getType())) {
                combos.valid(key);
                continue;
            }
            // The source barrel sits directly under the control block.
            Block source = control.getRelative(0, -1, 0);
            // The column is measured upward from the control block itself on every pass.
            int height = columnHeight(control, liftMaxHeight);
            boolean ready = liftOn && source.getType() == Material.BARREL
                    && BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.ITEM_LIFT, control.getLocation());
            // The column changed or the lift is no longer complete: the
            // packets in flight have to come back out.
            if (!state.transit.isEmpty() && (height != state.height || !ready)) {
                returnAll(key, state, false);
            }
            // Stored after the check, so the next pass compares against this measurement.
            state.height = height;
            if (!ready) {
                state.status = liftOn ? "incomplete" : "off";
                continue;
            }
            // The target is the first block above the column: with height 5 it is 5 blocks above
            // the control block.
            Block target = control.getRelative(0, height, 0);
            Inventory top = container(target);
            Inventory bottom = container(source);
            // Because && binds tighter than ||, the chain test applies only when the column
            // reached the cap. A chain still sitting at the target then means the column is longer
            // than allowed, so it has no valid top.
            if (top == null || bottom == null
                    || height >= liftMaxHeight && Chains.is(target.getType())) {
                state.status = "no-target";
                continue;
            }
            // Both ends are checked against the control block's city and regions.
            if (!mayUse(building, control, target) || !mayUse(building, control, source)) {
                state.status = "denied";
                continue;
            }
            // Arrivals and trip cooldowns are measured in world game time.
            long now = control.getWorld().getGameTime();
            // Deliver first: arrivals land in the target or, if it is full,
            // go back to the source barrel.
            for (Iterator<Packet> it = state.transit.iterator(); it.hasNext();) {
                Packet packet = it.next();
                if (now < packet.arrival) {
                    continue;
                }
                it.remove();
                // addItem returns what did not fit, keyed by index.
                java.util.Map<Integer, ItemStack> left = top.addItem(packet.items.clone());
                int stayed = 0;
                for (ItemStack rest : left.values()) {
                    stayed += rest.getAmount();
                }
                // Only the part that was actually placed counts as delivered.
                liftItems += packet.items.getAmount() - stayed;
                state.delivered += packet.items.getAmount() - stayed;
                // Leftovers go back through giveBack, which adds them to liftReturned.
                for (ItemStack rest : left.values()) {
                    giveBack(source, bottom, rest);
                }
            }
            // At most one packet starts per trip: the loop breaks after the first slot that moves
            // anything.
            if (now >= state.nextTrip) {
                int level = combos.effectiveLevel(building, ComboUpgrade.POWER);
                int want = itemsPerTrip(level);
                // The status stays waiting if the barrel has nothing to send, and becomes full if
                // stacks were found but none had room.
                state.status = "waiting";
                ItemStack[] contents = bottom.getContents();
                for (int slot = 0; slot < contents.length; slot++) {
                    ItemStack stack = contents[slot];
                    if (HarvesterStorage.empty(stack)) {
                        continue;
                    }
                    // Room already promised to other packets is not room.
                    int pending = 0;
                    // Example: the target has room for 64 cobblestone and 32 cobblestone are in
                    // flight, so free is 32.
                    for (Packet packet : state.transit) {
                        if (packet.items.isSimilar(stack)) {
                            pending += packet.items.getAmount();
                        }
                    }
                    int free = room(top.getStorageContents(), stack) - pending;
                    // Wanting 16 from a stack of 10 with 32 free moves 10.
                    int move = Math.min(want, Math.min(stack.getAmount(), free));
                    if (move <= 0) {
                        state.status = "full";
                        continue;
                    }
                    ItemStack moving = stack.clone();
                    moving.setAmount(move);
                    // Taking the whole stack clears the slot. Otherwise the reduced stack is
                    // written back.
                    if (stack.getAmount() <= move) {
                        bottom.setItem(slot, null);
                    } else {
                        stack.setAmount(stack.getAmount() - move);
                        bottom.setItem(slot, stack);
                    }
                    int speed = combos.effectiveLevel(building, ComboUpgrade.COOLDOWN);
                    // Height 10 at 2 ticks per block arrives at now + 20. The next trip waits
                    // separately, for tripTicks at the same cooldown level.
                    state.transit.add(new Packet(moving, now + travelTicks(height, ticksPerBlock(speed)), height));
                    state.nextTrip = now + tripTicks(speed);
                    state.status = "running";
                    liftTrips++;
                    break;
                }
            }
            if (liftParticles && !state.transit.isEmpty()) {
                // Each packet shows one particle at its own progress up the column.
                long travel = ticksPerBlock(combos.effectiveLevel(building, ComboUpgrade.COOLDOWN));
                for (Packet packet : state.transit) {
                    double progress = 1 - Math.min(1, Math.max(0,
                            (double) (packet.arrival - now) / travelTicks(packet.height, travel)));
                    plugin.core().particle().spawn(Particle.END_ROD,
                            control.getLocation().add(0.5, progress * packet.height, 0.5), 1, 0.05, 0.05, 0.05, 0, null);
                }
            }
        }
        // Lifts whose combo is gone are forgotten only once nothing is in flight; states still
        // holding packets stay until returnAll empties them.
        lifts.keySet().removeIf(key -> combos.combo(key) == null && lifts.get(key).transit.isEmpty());
    }

    /** Puts an item back into the source barrel and drops what remains. */
    private void giveBack(Block source, Inventory bottom, ItemStack items) {
        // Without a barrel inventory, everything counts as leftover and is dropped.
        java.util.Map<Integer, ItemStack> left = bottom == null ? java.util.Map.of(0, items)
                : bottom.addItem(items);
        for (ItemStack rest : left.values()) {
            // Leftovers drop centred one block above the source block.
            source.getWorld().dropItemNaturally(source.getLocation().add(0.5, 1, 0.5), rest);
        }
        // The full amount is counted, whether it went into the barrel or onto the ground.
        liftReturned += items.getAmount();
    }

    /**
     * Items in flight go back into the source barrel, or are dropped beside
     * it. Without the loaded chunk they wait, unless {@code ignoreChunks}.
     */
    private void returnAll(BlockKey key, LiftState state, boolean ignoreChunks) {
        if (state.transit.isEmpty()) {
            return;
        }
        World world = Bukkit.getWorld(key.worldId());
        // With the world unloaded there is nowhere to put the items, and the packets are cleared.
        if (world == null) {
            state.transit.clear();
            return; // the world is gone with them
        }
        // With the chunk unloaded and ignoreChunks false, the packets stay in state.transit for a
        // later call.
        if (!ignoreChunks && !world.isChunkLoaded(key.chunkX(), key.chunkZ())) {
            return;
        }
        // The source position comes from the key: one block below the control block.
        Block source = world.getBlockAt(key.x(), key.y() - 1, key.z());
        // If the block below is no longer a barrel, everything is dropped beside it.
        Inventory bottom = source.getType() == Material.BARREL ? container(source) : null;
        for (Packet packet : state.transit) {
            giveBack(source, bottom, packet.items);
        }
        state.transit.clear();
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Cheap exit so that chunk unloads cost nothing when no lift exists.
        if (lifts.isEmpty()) {
            return;
        }
        UUID world = event.getWorld().getUID();
        int cx = event.getChunk().getX();
        int cz = event.getChunk().getZ();
        for (var entry : lifts.entrySet()) {
            var key = entry.getKey();
            // Every lift whose control block lies in the unloading chunk hands its packets back.
            if (key.worldId().equals(world) && key.chunkX() == cx && key.chunkZ() == cz) {
                returnAll(key, entry.getValue(), false);
            }
        }
    }

    // ---- mob gripper ------------------------------------------------------

    /**
     * A mob may be pulled when it is not a player or villager, not tamed,
     * not named, not a boss, not riding something and not leashed. Hostile
     * mobs always, animals only when that is switched on.
     */
    static boolean pullable(boolean hostile, boolean animal, boolean animals,
            boolean player, boolean tamed, boolean named, boolean boss, boolean vehicle, boolean leashed) {
        // Any single exclusion wins, even for hostile mobs.
        if (player || tamed || named || boss || vehicle || leashed) {
            return false;
        }
        // Evaluated as hostile || (animals && animal).
        return hostile || animals && animal;
    }

    /**
     * Pull towards the centre with the given strength, the upward part
     * capped at {@code maxUp}.
     */
    static Vector pull(double fromX, double fromY, double fromZ,
            double toX, double toY, double toZ, double strength, double maxUp) {
        Vector force = new Vector(toX - fromX, toY - fromY, toZ - fromZ);
        double length = force.lengthSquared();
        // A squared length under 1e-6 means the points lie within 0.001 blocks of each other, and
        // a zero vector cannot be normalized.
        if (length < 1e-6) {
            return new Vector();
        }
        // From (10, 64, 0) toward (0, 64, 0) with strength 0.2, the pull is (-0.2, 0, 0). Only a
        // positive y is capped; downward pull is left as it is.
        force.normalize().multiply(strength);
        if (force.getY() > maxUp) {
            force.setY(maxUp);
        }
        return force;
    }

    private void gripperTick() {
        // The clock advances even while the feature is off, so the bucket schedule keeps its
        // phase.
        gripClock++;
        if (!gripperOn) {
            return;
        }
        long began = System.nanoTime();
        boolean worked = false;
        for (Combo building : combos.newCombos()) {
            if (building.type != ComboType.MOB_GRIPPER) {
                continue;
            }
            // floorMod keeps negative hashes in 0..19: a hash of -7 gives bucket 13.
            int bucket = Math.floorMod(building.key.hashCode(), 20);
            // The entity query is the expensive half: each gripper rebuilds
            // its candidates once every 20 ticks.
            if (bucket == Math.floorMod(gripClock, 20)) {
                worked = true;
                grip(building);
            }
            // The pull itself runs every fifth tick.
            if (bucket % 5 == Math.floorMod(gripClock, 20) % 5) {
                worked = true;
                push(building);
            }
        }
        // Snapshots of combos that no longer exist are discarded.
        targets.keySet().removeIf(key -> combos.combo(key) == null);
        // Timing is recorded only on ticks where at least one gripper did work.
        if (worked) {
            gripperNanos += System.nanoTime() - began;
            gripperPasses++;
        }
    }

    /** Per-combo candidate snapshot, rebuilt by the slow half of the gripper. */
    private final Map<BlockKey, List<LivingEntity>> targets = new HashMap<>();

    private void grip(Combo building) {
        Block control = combos.loadedBlock(building.key);
        // Unloaded, changed or flagged-off grippers lose their candidate list, and push then does
        // nothing.
        if (control == null || !ComboType.MOB_GRIPPER.matches(control)
                || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.MOB_GRIPPER,
                control.getLocation())) {
            targets.remove(building.key);
            return;
        }
        // Near players only: a gripper nobody is close to does no work.
        World world = control.getWorld();
        Location center = control.getLocation().add(0.5, 0.5, 0.5);
        // A distance of 0 turns off the nearby-player requirement.
        if (gripperPlayerDistance > 0 && !playerWithin(world, center, gripperPlayerDistance)) {
            targets.remove(building.key);
            return;
        }
        // Despite its name, lift holds the gripper radius here.
        int lift = gripperRadius(combos.effectiveLevel(building, ComboUpgrade.RANGE));
        // The regions are loaded at most once, and only when a candidate is found.
        MachineReach reach = null;
        java.util.List<LivingEntity> picked = new java.util.ArrayList<>();
        // The query covers a cube with half-size lift; the next check trims it to a sphere.
        for (Entity nearby : world.getNearbyEntities(center, lift, lift, lift,
                entity -> entity instanceof LivingEntity)) {
            LivingEntity mob = (LivingEntity) nearby;
            Location at = mob.getLocation();
            // Only mobs in a shell are kept. At radius 12, a mob 13 blocks away is skipped, and
            // one within 1.5 blocks of the centre is skipped too.
            if (at.distanceSquared(center) > (double) lift * lift
                    || at.distanceSquared(center) < 1.5 * 1.5) {
                continue;
            }
            if (pullable(MobKinds.hostile(mob.getType()), MobKinds.animal(mob.getType()), gripperAnimals,
                    mob instanceof Player || mob instanceof AbstractVillager,
                    mob instanceof Tameable pet && pet.isTamed(),
                    mob.getCustomName() != null, isBoss(mob),
                    mob.isInsideVehicle(), mob.isLeashed())) {
                // Mobs standing in a closed region stay where they are.
                if (reach == null) {
                    reach = new MachineReach(plugin.core().area().regions(), center);
                }
                if (reach.shut(at)) {
                    continue;
                }
                picked.add(mob);
            }
        }
        // The previous list is replaced, even by an empty one.
        targets.put(building.key, picked);
    }

    /** Applies the pull to the gripper's current candidates. */
    private void push(Combo building) {
        // These entity references can be up to 20 ticks old, so each is rechecked below.
        var selection = targets.get(building.key);
        if (selection == null || selection.isEmpty()) {
            return;
        }
        // Same validity check as in grip.
        Block control = combos.loadedBlock(building.key);
        if (control == null || !ComboType.MOB_GRIPPER.matches(control)
                || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.MOB_GRIPPER,
                control.getLocation())) {
            targets.remove(building.key);
            return;
        }
        Location center = control.getLocation().add(0.5, 0.5, 0.5);
        double strength = gripperStrength(combos.effectiveLevel(building, ComboUpgrade.POWER));
        for (LivingEntity mob : selection) {
            // Entities that died, were removed or changed world since the snapshot are skipped.
            if (!mob.isValid() || !mob.getWorld().equals(center.getWorld())) {
                continue;
            }
            Location at = mob.getLocation();
            // Mobs already inside the inner 1.5-block zone receive no pull.
            if (at.distanceSquared(center) < 1.5 * 1.5) {
                continue;
            }
            Vector pull = pull(at.getX(), at.getY(), at.getZ(),
                    center.getX(), center.getY(), center.getZ(), strength, gripperMaxUp);
            // The pull is added to the current velocity, so repeated pushes build up momentum.
            mob.setVelocity(mob.getVelocity().add(pull));
            gripperPulls++;
        }
    }

    /** Bosses are never pulled. */
    private static boolean isBoss(LivingEntity mob) {
        return mob instanceof Boss
                || mob instanceof ElderGuardian
                || mob instanceof Warden;
    }

    private static boolean playerWithin(World world, Location near, int blocks) {
        // Squared distances avoid a square root for each player.
        double limit = (double) blocks * blocks;
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(near) <= limit) {
                return true;
            }
        }
        return false;
    }

    // ---- menu & dashboard ---------------------------------------------------

    int gripperRadiusOf(Combo building) {
        return gripperRadius(combos.effectiveLevel(building, ComboUpgrade.RANGE));
    }

    void removed(Combo building) {
        // The state leaves lifts first. Its packets are then returned only if the chunk is loaded.
        LiftState state = lifts.remove(building.key);
        if (state != null) {
            returnAll(building.key, state, false);
        }
    }

    void addMenu(Player player, Combo building, List<DialogBody> body, List<DialogButton> buttons) {
        Lang lang = plugin.lang();
        if (building.type == ComboType.ITEM_LIFT) {
            LiftState state = lifts.get(building.key);
            // A lift without state yet shows idle with zero height, packets and deliveries.
            String status = state == null ? "idle" : state.status;
            body.add(DialogBody.plainMessage(lang.component(player, "item-lift.status." + status,
                    "height", state == null ? 0 : state.height,
                    "moving", state == null ? 0 : state.transit.size(),
                    "delivered", state == null ? 0L : state.delivered)));
            body.add(DialogBody.plainMessage(
                    lang.component(player, "item-lift.note", "max", liftMaxHeight)));
        } else if (building.type == ComboType.MOB_GRIPPER) {
            body.add(DialogBody.plainMessage(lang.component(player, "mob-gripper.line",
                    "radius", gripperRadiusOf(building),
                    "distance", gripperPlayerDistance)));
            body.add(DialogBody.plainMessage(lang.component(player, "mob-gripper.note")));
        }
    }

    List<Component> dashboardLines(CommandSender viewer, Combo building) {
        // Only item lifts report dashboard lines.
        if (building.type != ComboType.ITEM_LIFT) {
            return List.of();
        }
        LiftState state = lifts.get(building.key);
        if (state == null) {
            return List.of();
        }
        return List.of(plugin.lang().component(viewer, "item-lift.status." + state.status,
                "height", state.height, "moving", state.transit.size(), "delivered", state.delivered));
    }

    /** Guide text for a combo type, from the configured numbers. */
    String guideNote(String language, ComboType type) {
        Lang lang = plugin.lang();
        return switch (type) {
            case ITEM_LIFT -> lang.plain(language, "combo.guide.item-lift", "max", liftMaxHeight);
            case MOB_GRIPPER -> lang.plain(language, "combo.guide.mob-gripper",
                    "radius", gripperRadius, "max", gripperMaxRadius);
            // Other combo types have no guide note and yield null.
            default -> null;
        };
    }

    LiftState liftState(BlockKey lift) {
        return lifts.get(lift);
    }

    /** "output" for a lift whose target is full, otherwise nothing. */
    String dashboardState(Combo building) {
        LiftState state = lifts.get(building.key);
        // full is the status liftPass sets when a stack was found but the target had no room for
        // it.
        return building.type == ComboType.ITEM_LIFT && state != null && "full".equals(state.status)
                ? "output" : null;
    }

    String counters() {
        return "liftTrips=" + liftTrips + " liftItems=" + liftItems + " liftReturned=" + liftReturned
                + " gripperPulls=" + gripperPulls + " gripperPasses=" + gripperPasses
                + " gripperMillis=" + String.format(Locale.ROOT, "%.3f", gripperNanos / 1_000_000.0);
    }
}
