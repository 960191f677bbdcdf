package local.blockintegrations;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs automatic vacuums on their own.
 *
 * <p>One repeating task walks the set of automatic vacuums from {@link ComboManager#automaticVacuums()},
 * keeps when each vacuum is next due, and spends at most a configured time budget (default
 * {@value #DEFAULT_BUDGET_MILLIS} ms) and at most {@value #MAX_RUNS_PER_TICK} runs per tick. A cursor
 * carries over from one tick to the next, so a vacuum that did not fit into the budget runs on a
 * later tick.
 */
final class VacuumAutomation {

    /** The smallest interval between two runs of one vacuum, whatever the config says. */
    static final long MIN_INTERVAL_TICKS = 20L;
    /**
     * The largest interval between two runs of one vacuum: 12,000 ticks, ten minutes at 20 ticks a
     * second.
     */
    static final long MAX_INTERVAL_TICKS = 12_000L;
    /** Default cadence: each vacuum runs once per 100 ticks (five seconds). */
    static final long DEFAULT_INTERVAL_TICKS = 100L;
    /** Default number of automatic vacuums a player may own. */
    static final int DEFAULT_MAX_PER_PLAYER = 5;
    /** A tick does 16 runs at most even if the budget would allow more. */
    static final int MAX_RUNS_PER_TICK = 16;
    /** Default time budget per tick, in milliseconds. */
    static final double DEFAULT_BUDGET_MILLIS = 2.0;
    /** How long a vacuum reuses the container positions it found. */
    static final long CHEST_CACHE_TICKS = 20L * 30;
    /** The active set is re-read from the index at least this often. */
    static final long REBUILD_TICKS = 200L;

    /** The destination-container cache of one vacuum, rebuilt when {@link #CHEST_CACHE_TICKS} passed. */
    static final class Chests {
        /**
         * Long.MIN_VALUE keeps fresh false until the first store, so a new cache always searches
         * once.
         */
        long until = Long.MIN_VALUE;
        List<Block> blocks = List.of();
        boolean fresh(long now) {
            return now < until;
        }
        void store(List<Block> found, long now) {
            // An unmodifiable copy, so later changes to the caller's list do not reach the cache.
            // Stored at tick 1,000, the blocks are reused up to tick 1,599.
            blocks = List.copyOf(found);
            until = now + CHEST_CACHE_TICKS;
        }
    }

    /**
     * Who runs when: a vacuum never runs before it is due and runs at most once per interval; the
     * first due tick of each vacuum is staggered over the interval.
     */
    static final class Schedule {
        private final Map<BlockKey, Long> due = new HashMap<>();

        /**
         * Mixes the coordinates and the world into an offset within the interval, so vacuums that
         * appear at the same tick do not all run together.
         */
        static long stagger(BlockKey key, long interval) {
            long h = key.x() * 73856093L
                    ^ key.y() * 19349663L
                    ^ key.z() * 83492791L
                    ^ key.worldId().hashCode();
            // floorMod keeps the offset in [0, interval) even for a negative hash, and the max
            // guards against a zero interval. With the default 100, a vacuum is first due 0 to 99
            // ticks after it is first seen.
            return Math.floorMod(h, Math.max(1L, interval));
        }

        /** The tick this key is next due; the first time it is asked, now plus its stagger. */
        long dueOf(BlockKey key, long now, long interval) {
            // Only the first call sets the due tick; later calls return the booked value whatever
            // now is.
            return due.computeIfAbsent(key, k -> now + stagger(k, interval));
        }

        /** Books the next run one interval after this one. */
        void ran(BlockKey key, long now, long interval) {
            due.put(key, now + interval);
        }

        /** Anything not in the active set has no interval to wait out and no history to keep. */
        void retain(Set<BlockKey> keys) {
            due.keySet().retainAll(keys);
        }

        void clear() {
            due.clear();
        }
    }

    /**
     * What one run does. The default calls {@link BlockIntegrations#vacuumAutomatic}.
     */
    interface Runner {
        int run(Combo vacuum, Block plate, Chests chests, long now);
    }

    private final BlockIntegrations plugin;
    private final ComboManager combos;
    private final Schedule schedule = new Schedule();
    /**
     * The per-vacuum cache of destination containers. Dropped with the combo so a removed vacuum
     * leaves nothing behind.
     */
    private final Map<BlockKey, Chests> chestCaches = new HashMap<>();

    private Runner runner;
    private LongSupplier clock = System::nanoTime;
    private LongSupplier ticks;

    private BukkitTask task;
    private boolean configured;
    private long intervalTicks = DEFAULT_INTERVAL_TICKS;
    private int maxPerPlayer = DEFAULT_MAX_PER_PLAYER;
    private double playerDistance;
    private long budgetNanos = (long) (DEFAULT_BUDGET_MILLIS * 1_000_000);

    // The active set, rebuilt when marked changed and periodically.
    private List<Combo> active = List.of();
    private boolean dirty = true;
    private long rebuiltAt = Long.MIN_VALUE;

    private int cursor;

    // Counters read by the accessors below.
    private long runs;
    private long moved;
    private long deferred;
    private long noPlayer;
    private long unloaded;
    private long nanos;
    private long maxNanos;

    VacuumAutomation(BlockIntegrations plugin, ComboManager combos) {
        this.plugin = plugin;
        this.combos = combos;
        // The vacuum works on the block below the plate, within the range the combo manager gives
        // for it.
        this.runner = (vacuum, plate, chests, now) ->
                plugin.vacuumAutomatic(plate.getRelative(0, -1, 0),
                        combos.range(plate, ComboType.VACUUM, plugin.comboBaseRange(ComboType.VACUUM)),
                        vacuum.owner(), chests, now);
        this.ticks = () -> plugin.core().compat().platform().getCurrentTick();
    }

    /** Replaces the runner, the clock and the tick counter. */
    void replace(Runner runner, LongSupplier clock, LongSupplier ticks) {
        this.runner = runner;
        this.clock = clock;
        this.ticks = ticks;
    }

    boolean on() {
        return BlockIntegrations.enabled(plugin, Feature.VACUUM_AUTO);
    }

    long intervalTicks() { return intervalTicks; }
    int maxPerPlayer() { return maxPerPlayer; }
    double playerDistance() { return playerDistance; }
    long budgetNanos() { return budgetNanos; }

    /**
     * Whether a player owning {@code ownedAutomatic} automatic vacuums may not turn on another.
     * Admins are exempt, and 0 disables the limit.
     */
    boolean limitReached(boolean admin, long ownedAutomatic) {
        // With the default 5, an owner of 4 may turn on a fifth; an owner of 5 may not.
        return !admin && maxPerPlayer > 0 && ownedAutomatic >= maxPerPlayer;
    }

    /**
     * Reads the tunables from the config, clamped to their allowed ranges.
     */
    void readSettings(ConfigurationSection cfg) {
        configured = true;
        // Out-of-range values are clamped: 5 becomes 20 and 50,000 becomes 12,000.
        intervalTicks = boundedInterval(cfg.getLong("vacuum.automatic.interval-ticks", DEFAULT_INTERVAL_TICKS));
        maxPerPlayer = Math.max(0, Math.min(1000, cfg.getInt("vacuum.automatic.max-per-player",
                DEFAULT_MAX_PER_PLAYER)));
        // 0 turns the player check off; runOne checks only when the distance is above zero.
        playerDistance = Math.max(0.0, Math.min(256.0,
                cfg.getDouble("vacuum.automatic.player-distance", 0.0)));
        double millis = Math.max(0.1, Math.min(20.0,
                cfg.getDouble("vacuum.automatic.max-millis-per-tick", DEFAULT_BUDGET_MILLIS)));
        // The default 2.0 ms gives 2,000,000 ns.
        budgetNanos = (long) (millis * 1_000_000);
    }

    static long boundedInterval(long ticks) {
        return Math.max(MIN_INTERVAL_TICKS, Math.min(MAX_INTERVAL_TICKS, ticks));
    }

    /** Reads the settings and starts the timer; ticks do nothing while the feature is off. */
    void start(TaskGroup tasks) {
        readSettings(plugin.getConfig());
        restart(tasks);
    }

    /** Reload re-reads the settings and restarts the timer. */
    void reload(TaskGroup tasks) {
        readSettings(plugin.getConfig());
        restart(tasks);
    }

    private void restart(TaskGroup tasks) {
        // Cancelling the old timer first keeps a reload from leaving two timers ticking the same
        // set.
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Cleared so every vacuum is staggered again from the first tick after the restart.
        schedule.clear();
        chestCaches.clear();
        dirty = true;
        task = tasks.timer(20L, 1L, this::tick);
    }

    /** Anything that changed the active set calls this; far cheaper than re-reading it per tick. */
    void changed() {
        dirty = true;
    }

    /** One scheduler tick. */
    void tick() {
        // configured stays false until readSettings has run, so a tick before that does nothing.
        if (!on() || !configured) {
            return;
        }
        long now = ticks.getAsLong();
        // Rebuilt when marked changed, and at least every REBUILD_TICKS ticks.
        if (dirty || now - rebuiltAt >= REBUILD_TICKS) {
            rebuild(now);
        }
        int n = active.size();
        if (n == 0) {
            return;
        }
        long started = clock.getAsLong();
        int thisTick = 0;
        // floorMod keeps the cursor in range after a rebuild shrank the set.
        int index = Math.floorMod(cursor, n);
        for (int scanned = 0; scanned < n; scanned++, index = (index + 1) % n) {
            Combo vacuum = active.get(index);
            // The snapshot is up to a rebuild old: a plate removed or replaced since is skipped here.
            if (!vacuum.automatic() || combos.combo(vacuum.key) != vacuum) {
                continue;
            }
            // Vacuums not yet due cost no budget and do not count toward the run limit.
            if (now < schedule.dueOf(vacuum.key, now, intervalTicks)) {
                continue;
            }
            // Checked before each run, so the first run of a tick always goes ahead and one slow
            // run can overshoot the budget. deferred counts ticks cut short, not vacuums left
            // waiting.
            if (thisTick >= MAX_RUNS_PER_TICK
                    || clock.getAsLong() - started >= budgetNanos) {
                deferred++;
                // The vacuum that did not fit is the first one looked at on the next tick.
                cursor = index;
                return;
            }
            // Booked before the run, so a failing run still waits a full interval.
            schedule.ran(vacuum.key, now, intervalTicks);
            runOne(vacuum, now);
            thisTick++;
        }
        // After a full pass the index has wrapped to where it started, so the cursor stays put.
        cursor = index;
    }

    private void rebuild(long now) {
        active = new ArrayList<>(combos.automaticVacuums());
        // A stable order for the cursor to walk, independent of the order the index returns.
        active.sort(Comparator.comparing(c -> c.key.serialize()));
        Set<BlockKey> keys = new HashSet<>();
        for (Combo v : active) {
            keys.add(v.key);
        }
        // Anything that left the set takes its interval and its container snapshot with it.
        schedule.retain(keys);
        chestCaches.keySet().retainAll(keys);
        dirty = false;
        rebuiltAt = now;
    }

    private void runOne(Combo vacuum, long now) {
        // The plate must be loaded and still be a vacuum.
        Block plate = combos.loadedBlock(vacuum.key);
        // Skipped runs were already booked in tick, so the vacuum waits a full interval before it
        // is tried again.
        if (plate == null || !ComboType.VACUUM.matches(plate)) {
            unloaded++;
            return;
        }
        if (playerDistance > 0 && !playerNear(plate, playerDistance)) {
            noPlayer++;
            return;
        }
        // The cost covers the flag check and the run, not the loading and player checks above.
        long started = clock.getAsLong();
        // A region may ban vacuums absolutely — the toggle is a preference, not a permit.
        if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.VACUUM, plate.getLocation())) {
            // A denied run counts as neither a run nor a skip, and autoRan is not called.
            return;
        }
        int count;
        try {
            count = runner.run(vacuum, plate,
                    chestCaches.computeIfAbsent(vacuum.key, k -> new Chests()), now);
        } catch (RuntimeException e) {
            // One vacuum's bad run must not kill the shared tick that serves the whole set; the
            // run is booked (see tick) and the next interval tries again.
            DebugMessages.high("[BlockIntegrations] Automatic vacuum run failed at "
                    + vacuum.key.serialize() + ": " + e);
            count = 0;
        }
        long cost = clock.getAsLong() - started;
        runs++;
        moved += count;
        nanos += cost;
        maxNanos = Math.max(maxNanos, cost);
        // Records the game time and the number of items of this run.
        vacuum.autoRan(plate.getWorld().getGameTime(), count);
    }

    /**
     * Whether any player in the plate's world stands within {@code distance} blocks of the plate
     * centre.
     */
    static boolean playerNear(Block plate, double distance) {
        World world = plate.getWorld();
        Location centre = plate.getLocation().add(0.5, 0.5, 0.5);
        // Compared squared, with no square root: a distance of 16 gives a limit of 256.
        double limit = distance * distance;
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(centre) <= limit) {
                return true;
            }
        }
        return false;
    }

    int activeCount() { return active.size(); }
    long runs() { return runs; }
    long moved() { return moved; }
    long deferred() { return deferred; }
    long skippedNoPlayer() { return noPlayer; }
    long skippedUnloaded() { return unloaded; }
    /**
     * Zero runs reports 0 instead of dividing by zero; the integer division drops fractions of a
     * microsecond.
     */
    long averageMicros() { return runs == 0 ? 0 : nanos / runs / 1000; }
    long maxMicros() { return maxNanos / 1000; }
}
