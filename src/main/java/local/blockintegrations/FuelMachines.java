/*
 * Runs three experience-driven block machines (a chunk loader, a mega torch and an XP burner) from
 * a set of timed passes that all share one map of per-machine runtime state keyed by block. A
 * once-a-second pass burns fuel for loaders and torches, asks ChunkTickets for the loader's square
 * of chunks and rebuilds the torch index that spawn handlers use to cancel mobs. A per-tick pass
 * turns items in the burner's input storage into banked XP, an eight-tick pass pulls items from
 * adjacent hoppers, and a gated pass spawns tagged mobs in chunks held by loaders in player mode.
 * Dialog buttons, deposits and withdrawals change the same state, and every change calls
 * queueSave, which folds bursts into one asynchronous write that revision numbers keep in order.
 * start must run first: it reads the settings, then loads the saved state, before any handler or
 * timer is registered.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.dataStorage.methods.DataEncoder;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;

/**
 * Machines that run on experience: the chunk loader and the mega torch burn XP from a fuel tank filled
 * through their fuel storage, hoppers or deposits, while the XP burner turns priced items into stored XP.
 * Each machine shows its status and controls in a dialog.
 *
 * <p>The three features have their own config switches; a machine whose feature is off stops working
 * until it is switched back on.</p>
 */
final class FuelMachines implements Listener {

	static final int STATE_SCHEMA = 1;
	/**
	 * Distance in blocks from the block's centre within which mayUseStorage lets a player use a
	 * machine's storage; it is compared squared, so 10.0 means at most 100 squared blocks.
	 */
	static final double STORAGE_REACH = 10.0;
	/**
	 * Faces checked for a feeding hopper, in this order; DOWN is absent, so a hopper below the
	 * machine never feeds it.
	 */
	private static final BlockFace[] FEED_FACES = {BlockFace.UP, BlockFace.NORTH, BlockFace.SOUTH,
		BlockFace.EAST, BlockFace.WEST};
	/** Persisted form of one machine's state. */
	record Record(Double storedXp, String burning, Integer side, Boolean paused, Boolean playerMode,
		Double xp, List<String> skip, XpBurner.Progress progress) {
	}

	/**
	 * Whole file contents: machine records and the two storages, each keyed by a serialized block
	 * key; the storage maps go from slot index to an encoded item string.
	 */
	record FileState(Map<String, Record> machines, Map<String, Map<Integer, String>> fuel,
			Map<String, Map<Integer, String>> input) {

		/**
		 * A section missing from the file arrives as null and becomes an empty map; Map.copyOf
		 * makes the maps unmodifiable and rejects null keys or values.
		 */
		FileState {
			machines = machines == null ? Map.of() : Map.copyOf(machines);
			fuel = fuel == null ? Map.of() : Map.copyOf(fuel);
			input = input == null ? Map.of() : Map.copyOf(input);
		}

		/**
		 * Supplied to the StateFile as the default when there is nothing to load.
		 */
		static FileState empty() {
			return new FileState(Map.of(), Map.of(), Map.of());
		}
	}

	/** Runtime state of one machine. */
	static final class State {
		/**
		 * Fuel for the loader and the torch: the XP left and the material being burned.
		 */
		final FuelTank tank = new FuelTank();
		/**
		 * Side length of the loaded square in chunks, kept odd so the machine's chunk is the
		 * centre; 1 loads only that chunk.
		 */
		int side = 1;
		boolean paused;
		boolean playerMode;
		double xp;            // XP banked by the burner
		/**
		 * Partial burn of the burner's current item, saved so a restart does not lose it.
		 */
		XpBurner.Progress progress;
		/**
		 * Offsets "dx,dz" from the centre chunk that the loader leaves out of its square;
		 * insertion order is kept so the saved list stays stable.
		 */
		Set<String> skip = new LinkedHashSet<>();
		/**
		 * Value of burnerTick at or after which burnerPass looks at this burner again.
		 */
		long nextCycle;
		/**
		 * Chunk list last requested from ChunkTickets; setting it empty forces a new request on
		 * the next second.
		 */
		List<ChunkTickets.ChunkRef> wanted = List.of();
		/**
		 * Whether the torch currently blocks spawns; only set by the torch passes and the cauldron
		 * and break handlers.
		 */
		boolean torchActive;
		/**
		 * One-word key shown as "chunk-loader.status." plus this value and tested as "running" or
		 * "capped" by the particle and player-mode passes.
		 */
		String status = "idle";
	}

	private final BlockIntegrations plugin;
	private final ComboManager combos;
	private final TaskGroup tasks;
	private final StateFile<FileState> file;
	private final HarvesterStorage fuelStore;
	private final HarvesterStorage inputStore;
	/**
	 * Runtime state of every machine seen this session, shared by all passes, dialogs and
	 * persistence; entries are removed only in removed and cleared in load.
	 */
	private final Map<BlockKey, State> states = new HashMap<>();
	/**
	 * Adds and removes plugin chunk tickets for loaders, a limited number per tick, under a
	 * server-wide chunk cap.
	 */
	private final ChunkTickets tickets;
	/**
	 * Spatial index of active torch areas queried for every spawn; rebuilt only when the area list
	 * changes.
	 */
	private final TorchIndex torches = new TorchIndex();
	/**
	 * Persistent-data key marking mobs spawned by player mode; its value is the owning loader's
	 * serialized block key.
	 */
	private final NamespacedKey spawnedTag;
	private final Random random = new Random();
	/**
	 * Area list last handed to the torch index, compared against each new list so an unchanged set
	 * does not rebuild it.
	 */
	private List<TorchIndex.Area> lastAreas = List.of();
	/**
	 * True while a delayed save is pending, so further changes in that window add no second task.
	 */
	private boolean saveQueued;
	/**
	 * Counter stamped on each snapshot; a write only happens when its stamp exceeds written.
	 */
	private long revision;
	/**
	 * Highest revision saved so far; read and set under the object's lock by the synchronized
	 * write and recoverStorage.
	 */
	private long written;

	private double xpPerChunkMinute;
	private double torchXpPerMinute;
	private int loaderBaseCapacity;
	private int loaderCapacityPerLevel;
	private boolean loaderOn;
	private boolean playerModeOn;
	private boolean burnerOn;
	private boolean torchOn;
	private int loaderMaxPerPlayer;
	private int loaderMaxSide;
	private int ticketsPerTick;
	private double efficiencyStep;
	private double efficiencyFloor;
	private boolean loaderParticles;
	private double playerModeFactor;
	private int playerModeUnlockCost;
	private int playerModePerPlayer;
	private int playerModeServerCap;
	private int playerModeMobsPerChunk;
	private int playerModeMaxMobs;
	private int playerModeAttempts;
	private int playerModeSpawnsPerPass;
	private long playerModeInterval;
	private Map<World.Environment, List<LoaderSpawns.Weighted>> playerModeMobs = Map.of();
	private XpBurner.Settings burner;
	private boolean burnerParticles;
	private long burnerTick;
	private int torchBaseRadius;
	private int torchRadiusPerLevel;
	private int torchMaxRadius;
	private int torchMaxPerPlayer;
	private boolean torchNeedsFuel;
	private boolean torchAnimals;
	private Set<String> torchReasons = TorchIndex.DEFAULT_REASONS;
	/**
	 * Counters reported by statusLine and counters for diagnostics; never reset here.
	 */
	private long torchBlocked;
	private long playerModeSpawned;
	private long playerModePasses;
	private long playerModeNanos;
	private long hopperFeeds;
	private long playerModeTorchSkips;
	/**
	 * Coordinates of the last spawns from player mode, at most 32, oldest dropped first.
	 */
	private final ArrayDeque<String> lastSpawns = new ArrayDeque<>();
	/**
	 * Ticks seen by playerModeTick while player mode and the loader are on; a pass runs when it is
	 * a multiple of playerModeInterval.
	 */
	private long playerModeClock;

	/**
	 * Wires the state file, both storages and the ticket adapter; nothing here touches the config,
	 * so the settings stay unset until start calls loadSettings.
	 */
	FuelMachines(BlockIntegrations plugin, ComboManager combos, TaskGroup tasks) {
		this.plugin = plugin;
		this.combos = combos;
		this.tasks = tasks;
		this.spawnedTag = new NamespacedKey("blockintegrations", "loader-mob");
		// JSON state file in the plugin folder; FileState::empty supplies the contents when
		// nothing can be loaded.
		this.file = new StateFile<>(new File(plugin.getDataFolder(), "fuel-machines.json").toPath(),
				"BlockIntegrations/FuelMachines", FileState.class, 1, Map.of(),
				FileState::empty, plugin.core().data().files());
		// Storage inventories are created and released through the core GUI, which routes their
		// clicks to the supplied callbacks.
		HarvesterStorage.Inventories inventories = new HarvesterStorage.Inventories() {
			public Inventory create(InventoryHolder holder, int size, String title,
					GuiCallbacks callbacks) {
				return plugin.core().gui().createInventory(plugin.host(), holder, null, size, title, callbacks);
			}

			public void release(Inventory inventory) {
				plugin.core().gui().releaseInventory(inventory);
			}
		};
		// Both storages start with nine slots; loadSettings resizes the fuel store from the
		// config, and the input store's size comes from the per-key function below.
		this.fuelStore = new HarvesterStorage(inventories, this::mayUseStorage, this::queueSave, 9);
		this.inputStore = new HarvesterStorage(inventories, this::mayUseStorage, this::queueSave, 9);
		// The slot count reads the burner field when called, so a reload's new settings apply; a
		// key without a combo gets level 0, and items priced at 0 or less are refused with a
		// message naming the item.
		inputStore.configureInput(key -> {
			Combo combo = combos.combo(key);
			return XpBurner.slots(burner, combo == null ? 0 : combos.effectiveLevel(combo, ComboUpgrade.RANGE));
		}, item -> XpBurner.value(burner, item) > 0.0,
				(player, item) -> plugin.lang().send(player, "xp-burner.refused",
						"item", item.getType().name()));
		// Ticket adapter: add reports false and places nothing while the world is not loaded or
		// the plugin is disabled; remove does nothing in those cases.
		this.tickets = new ChunkTickets(new ChunkTickets.Server() {
			public boolean add(ChunkTickets.ChunkRef chunk) {
				World world = Bukkit.getWorld(chunk.world());
				if (world == null || !plugin.isEnabled()) {
					return false;
				}
				world.addPluginChunkTicket(chunk.x(), chunk.z(), plugin.host());
				return true;
			}

			public void remove(ChunkTickets.ChunkRef chunk) {
				World world = Bukkit.getWorld(chunk.world());
				if (world != null && plugin.isEnabled()) {
					world.removePluginChunkTicket(chunk.x(), chunk.z(), plugin.host());
				}
			}
		}, 200);
	}

	/**
	 * Settings come before load, and load reads combos.fuelCombos to match saved storage to
	 * existing machines, so the combo manager must already hold its combos.
	 */
	void start() {
		loadSettings();
		load();
		plugin.getServer().getPluginManager().registerEvents(this, plugin.host());
		// charged-anchor protection runs through the core's staged event handling
		plugin.core().priority().stages()
				.handle(plugin.host(), PlayerInteractEvent.class,
						EventStage.ADJUST, this::onAnchorUse);
		plugin.core().priority().stages()
				.handle(plugin.host(), BlockBreakEvent.class,
						EventStage.OBSERVE,
						this::onTorchPartBreak);
		// Paper's pre-spawn event lets a torch refuse a mob before it exists; where the class is missing,
		// the spawn event handler below covers torches alone.
		registerPreSpawn();
		// start delays are offset so the passes do not all land in the same tick
		tasks.timer(1L, 1L, () -> tickets.tick(ticketsPerTick));
		// Loader and torch fuel are charged once per call to everySecond, so its period sets how
		// much XP one call takes.
		tasks.timer(40L, 20L, this::everySecond);
		tasks.timer(45L, 1L, this::burnerPass);
		tasks.timer(50L, 8L, this::hopperPass);
		tasks.timer(60L, 40L, this::effects);
		tasks.timer(80L, 1L, this::playerModeTick);  // gated cheaply inside; the interval lives in config
		FuelMachinesDebug.registerIfAsked(plugin, this);
	}

	/**
	 * Replaces the in-memory state from a recovered file, only while the state file is read-only;
	 * the recovered data is checked before anything is loaded.
	 */
	synchronized void recoverStorage(List<String> results) {
		if (!file.readOnly()) {
			return;
		}
		// queued older writes cannot overwrite recovered data
		written = revision;
		// The first callback reports whether memory holds no machine state and no stored items;
		// the second rejects any saved machine that is not a current fuel combo and any invalid
		// storage entry, then loads the state.
		file.recover(results, () -> states.isEmpty() && fuelStore.keysWithItems().isEmpty()
				&& inputStore.keysWithItems().isEmpty(), state -> {
			Set<BlockKey> known = combos.fuelCombos().stream().map(combo -> combo.key)
					.collect(Collectors.toSet());
			for (String key : state.machines().keySet()) {
				if (!known.contains(BlockKey.parse(key))) {
					throw new IllegalArgumentException("unknown fuel machine");
				}
			}
			HarvesterStorage.validate(new HarvesterStorage.State(state.fuel()), codec(), known);
			HarvesterStorage.validate(new HarvesterStorage.State(state.input()), codec(), known);
			load(state);
		});
	}

	/**
	 * Open storage views are closed before their slot counts may change; states survive, and
	 * emptying each wanted list makes loaderSecond request chunks again under the new limits.
	 */
	void reload() {
		fuelStore.closeAll();
		inputStore.closeAll();
		loadSettings();
		for (State state : states.values()) {
			state.wanted = List.of();   // re-derived on the next second
		}
	}

	/**
	 * Storages close before the snapshot so it captures their final contents; tickets are released
	 * and the state is written on the calling thread rather than queued.
	 */
	void shutdown() {
		fuelStore.closeAll();
		inputStore.closeAll();
		tickets.releaseAll();
		write(snapshot());
	}

	/**
	 * Reads every setting and clamps it to a fixed range, so a bad config value takes the nearest
	 * limit instead of failing.
	 */
	private void loadSettings() {
		FileConfiguration config = plugin.getConfig();
		fuelStore.slots(config.getInt("chunk-loader.fuel-slots", 9));
		xpPerChunkMinute = bounded(config.getDouble("chunk-loader.xp-per-chunk-minute", 0.1), 0.0001, 1000.0);
		loaderBaseCapacity = Math.max(1, Math.min(1000000, config.getInt("chunk-loader.capacity", 100)));
		loaderCapacityPerLevel = Math.max(0,
				Math.min(1000000, config.getInt("chunk-loader.capacity-per-level", 100)));
		loaderOn = BlockIntegrations.enabled(plugin, Feature.CHUNK_LOADER);
		playerModeOn = BlockIntegrations.enabled(plugin, Feature.CHUNK_LOADER_PLAYER_MODE);
		burnerOn = BlockIntegrations.enabled(plugin, Feature.XP_BURNER);
		torchOn = BlockIntegrations.enabled(plugin, Feature.MEGA_TORCH);
		loaderMaxPerPlayer = Math.max(0, Math.min(100, config.getInt("chunk-loader.max-per-player", 2)));
		// OR-ing with 1 makes the side odd: a configured 4 becomes 5, while 5 and 9 stay as they
		// are.
		loaderMaxSide = Math.max(1, Math.min(9, config.getInt("chunk-loader.max-range", 5))) | 1;
		tickets.cap(Math.max(0, Math.min(10000, config.getInt("chunk-loader.server-chunk-cap", 200))));
		ticketsPerTick = Math.max(1, Math.min(64, config.getInt("chunk-loader.tickets-per-tick", 2)));
		// Fuel saving per POWER level and the lowest multiplier it may reach; levelCap derives the
		// POWER cap from these two.
		efficiencyStep = bounded(config.getDouble("chunk-loader.efficiency-per-level", 0.04), 0.0, 0.1);
		efficiencyFloor = bounded(config.getDouble("chunk-loader.efficiency-floor", 0.6), 0.1, 1.0);
		loaderParticles = config.getBoolean("chunk-loader.play-particles", true);
		playerModeFactor = bounded(config.getDouble("chunk-loader.player-mode.fuel-factor", 10.0), 1.0, 1000.0);
		playerModeUnlockCost = Math.max(0, Math.min(1000000,
				config.getInt("chunk-loader.player-mode.unlock-cost", 3000)));
		playerModePerPlayer = Math.max(0, Math.min(100,
				config.getInt("chunk-loader.player-mode.max-per-player", 1)));
		playerModeServerCap = Math.max(0, Math.min(1000,
				config.getInt("chunk-loader.player-mode.server-cap", 10)));
		playerModeMobsPerChunk = Math.max(0, Math.min(16,
				config.getInt("chunk-loader.player-mode.mobs-per-chunk", 3)));
		playerModeMaxMobs = Math.max(0, Math.min(200,
				config.getInt("chunk-loader.player-mode.max-mobs", 24)));
		playerModeAttempts = Math.max(1, Math.min(64,
				config.getInt("chunk-loader.player-mode.attempts-per-pass", 6)));
		playerModeSpawnsPerPass = Math.max(1, Math.min(16,
				config.getInt("chunk-loader.player-mode.spawns-per-pass", 2)));
		playerModeInterval = Math.max(10, Math.min(1200,
				config.getLong("chunk-loader.player-mode.interval-ticks", 40)));
		// Spawnable mobs for player mode, read per world environment.
		playerModeMobs = LoaderSpawns.read(config.getConfigurationSection(
				"chunk-loader.player-mode.mobs"));
		// Burner settings are rebuilt as one object, which configureInput's slot function and
		// every burner pass read afresh.
		burner = new XpBurner.Settings(MaterialValues.read(config.getConfigurationSection("xp-burner.values"),
				XpBurner.DEFAULT_VALUES),
				bounded(config.getDouble("xp-burner.default-value", 0.0), 0.0, 10.0),
				bounded(config.getDouble("xp-burner.enchantment-bonus-per-level", 0.25), 0.0, 10.0),
				bounded(config.getDouble("xp-burner.enchantment-bonus-max", 3.0), 0.0, 100.0),
				Math.max(1, Math.min(1200, config.getLong("xp-burner.cycle-ticks", 40))),
				bounded(config.getDouble("xp-burner.xp-per-cycle", 1.28), 0.0001, 1.0e6),
				bounded(config.getDouble("xp-burner.xp-per-cycle-per-level", 1.28), 0.0, 1.0e6),
				Math.max(10, Math.min(1000000, config.getInt("xp-burner.capacity", 1000))),
				Math.max(0, Math.min(1000000, config.getInt("xp-burner.capacity-per-level", 1000))),
				HarvesterStorage.boundedSlots(Math.min(54, config.getInt("xp-burner.input-slots", 9))),
				Math.clamp(config.getInt("xp-burner.input-slots-per-level", 9), 0, 54));
		burnerParticles = config.getBoolean("xp-burner.play-particles", true);
		torchBaseRadius = Math.max(1, Math.min(128, config.getInt("mega-torch.radius", 32)));
		torchRadiusPerLevel = Math.max(0, Math.min(32, config.getInt("mega-torch.radius-per-level", 4)));
		// The maximum radius never falls below the base radius, so levelCap's torch arithmetic
		// never goes negative.
		torchMaxRadius = Math.max(torchBaseRadius, Math.min(128, config.getInt("mega-torch.max-radius", 64)));
		torchMaxPerPlayer = Math.max(0, Math.min(100, config.getInt("mega-torch.max-per-player", 3)));
		torchNeedsFuel = config.getBoolean("mega-torch.needs-fuel", false);
		torchXpPerMinute = bounded(config.getDouble("mega-torch.xp-per-minute", 0.1), 0.0001, 1000.0);
		torchAnimals = config.getBoolean("mega-torch.block-animals", false);
		torchReasons = TorchIndex.reasons(config.getStringList("mega-torch.spawn-reasons"));
		// Storage titles are set in the console's language; openStore retitles the open view in
		// the viewer's own language.
		if (plugin.lang() != null) {
			CommandSender console = Bukkit.getConsoleSender();
			fuelStore.title(plugin.lang().text(console, "fuel-machines.fuel-title"));
			inputStore.title(plugin.lang().text(console, "fuel-machines.input-title"));
		}
	}

	/** Moves the old xp-burner.parallel settings to xp-per-cycle. */
	static boolean migrateParallel(FileConfiguration config) {
		// Handles the base key and its per-level key; an old key is always removed, and the new
		// key is written only when absent, as 1.28 times the old count clamped to 1..64 (0..64 for
		// the per-level key); parallel: 3 becomes 3.84. Returns whether the config changed.
		boolean migrated = false;
		for (String suffix : List.of("", "-per-level")) {
			String old = "xp-burner.parallel" + suffix;
			if (!config.contains(old, true)) {
				continue;
			}
			String key = "xp-burner.xp-per-cycle" + suffix;
			if (!config.contains(key, true)) {
				config.set(key, 1.28
						* Math.clamp(config.getInt(old, 1), suffix.isEmpty() ? 1 : 0, 64));
			}
			config.set(old, null);
			migrated = true;
		}
		return migrated;
	}

	/**
	 * NaN would survive Math.max and Math.min, so it is mapped to the minimum instead.
	 */
	private static double bounded(double value, double min, double max) {
		return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
	}

	// --- per-type gates and levels --------------------------------------------------------------------

	/** Is this machine's own feature switched on in the config? */
	boolean featureOn(ComboType type) {
		// Types other than the three machines report on, so callers need not check the type first.
		return switch (type) {
			case CHUNK_LOADER -> loaderOn;
			case XP_BURNER -> burnerOn;
			case MEGA_TORCH -> torchOn;
			default -> true;
		};
	}

	/** The level cap for one of a machine's upgrades under the current config. */
	int levelCap(ComboType type, ComboUpgrade upgrade, int max) {
		// Caps a level where further levels would add nothing under the current settings, and
		// never above max.
		return switch (type) {
			case CHUNK_LOADER -> switch (upgrade) {
				// With a maximum side of 5 the cap is 2: levels 0, 1 and 2 give sides 1, 3 and 5.
				case RANGE -> Math.min(max, (loaderMaxSide - 1) / 2);
				// Levels needed to go from 1.0 down to the floor: with floor 0.6 and step 0.04
				// that is 0.4 / 0.04 = 10; the small subtraction keeps a quotient such as
				// 10.000000000000002 from rounding up to 11.
				case POWER -> Math.min(max, efficiencyStep <= 0.0 ? 0
						: (int) Math.ceil((1.0 - efficiencyFloor) / efficiencyStep - 1e-9));
				case DURATION -> Math.min(max, 1); // player mode: a single acquirable step
				default -> max;
			};
			// Radius levels until the maximum is reached, rounded up: base 32, max 64, 4 per level
			// gives (32 + 3) / 4 = 8.
			case MEGA_TORCH -> upgrade == ComboUpgrade.RANGE
					? Math.min(max, torchRadiusPerLevel <= 0 ? 0
					: (torchMaxRadius - torchBaseRadius + torchRadiusPerLevel - 1) / torchRadiusPerLevel)
					: max;
			// Slot levels rounded up: base 9 and 9 per level give ceilDiv(37, 9) = 5, for 9 + 5 ×
			// 9 = 54 slots.
			case XP_BURNER -> upgrade == ComboUpgrade.RANGE && burner != null
					? Math.min(max, burner.slotsPerLevel() == 0 ? 0
					: Math.max(0, Math.ceilDiv(46 - burner.baseSlots(),
							burner.slotsPerLevel())))
					: max;
			default -> max;
		};
	}

	/** Permanent unlock cost for an upgrade (-1: ordinary levelling). */
	int specialCost(ComboType type, ComboUpgrade upgrade) {
		// Only the loader's DURATION upgrade is a one-time unlock; it stands for player mode.
		return type == ComboType.CHUNK_LOADER && upgrade == ComboUpgrade.DURATION
				? playerModeUnlockCost : -1;
	}

	/** A machine upgrade value in the viewer's language. */
	String upgradeValue(String language, ComboType type, ComboUpgrade upgrade, int level) {
		Lang lang = plugin.lang();
		// Upgrade slots mean different things per machine: for the loader COOLDOWN shows its XP
		// capacity and DURATION whether player mode is unlocked; for the burner RANGE shows input
		// slots and DURATION its capacity.
		return switch (type) {
			case CHUNK_LOADER -> switch (upgrade) {
				case RANGE -> lang.plain(language, "combo.value.chunks", "side", allowedSide(level));
				case POWER -> lang.plain(language, "combo.value.fuel-percent", "percent",
						Math.round(FuelTank.efficiency(level, efficiencyStep, efficiencyFloor) * 100));
				case DURATION -> lang.plain(language,
						level > 0 ? "combo.value.unlocked" : "combo.value.locked");
				case COOLDOWN -> lang.plain(language, "combo.value.xp", "points",
						loaderCapacity(level));
				default -> "-";
			};
			case XP_BURNER -> switch (upgrade) {
				case RANGE -> lang.plain(language, "xp-burner.slots", "slots",
						XpBurner.slots(burner, level));
				case POWER -> lang.plain(language, "combo.value.xp", "points",
						plugin.number(language, "%.2f",
						XpBurner.budget(burner, level)));
				case DURATION -> lang.plain(language, "combo.value.xp", "points",
						XpBurner.capacity(burner, level));
				case COOLDOWN -> lang.plain(language, "combo.value.seconds", "value",
						plugin.number(language, "%.2f", cycleTicks(level) / 20.0));
				default -> "-";
			};
			case MEGA_TORCH -> lang.plain(language, "combo.value.blocks", "blocks", torchRadius(level));
			default -> "-";
		};
	}

	/** Loaded side length (always odd) for a level, capped by the config maximum. */
	int allowedSide(int rangeLevel) {
		// Level 2 gives 1 + 4 = 5 chunks; negative levels count as 0, and the result never exceeds
		// the configured odd maximum, so it stays odd.
		return Math.min(loaderMaxSide, 1 + 2 * Math.max(0, rangeLevel));
	}

	/** Burner cycle length for a level. */
	long cycleTicks(int speedLevel) {
		// The base cycle comes from the burner settings; how COOLDOWN levels shorten it is decided
		// by the combo manager.
		return combos.cooldownFor(ComboType.XP_BURNER, speedLevel, burner.baseCycleTicks());
	}

	/** Torch radius in blocks. */
	int torchRadius(int level) {
		// Base 32 at level 3 with 4 per level gives 44, capped at the maximum radius.
		return Math.min(torchMaxRadius, torchBaseRadius + Math.max(0, level) * torchRadiusPerLevel);
	}

	/** Has this player reached the per-player limit for this type (admins never do)? */
	boolean limitReached(Player player, ComboType type) {
		// A limit of 0 or less means no limit, and the owned count is then not even computed.
		int max = limit(type);
		return overLimit(max, player.hasPermission("blockintegrations.admin"),
				max <= 0 ? 0 : combos.countOwned(player.getUniqueId(), type));
	}

	/**
	 * max 2, not admin, owned 2 gives true, so a third machine is refused; max 0 always gives
	 * false.
	 */
	static boolean overLimit(int max, boolean admin, long owned) {
		return max > 0 && !admin && owned >= max;
	}

	/**
	 * The burner has no per-player limit.
	 */
	int limit(ComboType type) {
		return type == ComboType.CHUNK_LOADER ? loaderMaxPerPlayer
				: type == ComboType.MEGA_TORCH ? torchMaxPerPlayer : 0;
	}

	/**
	 * Creates an empty state on first access; read-only callers such as the dashboard use
	 * states.get so looking never creates one.
	 */
	private State state(BlockKey key) {
		return states.computeIfAbsent(key, ignored -> new State());
	}

	// --- 1 s: fuel consumption (loader, torch), ticket (re)application, mob lifecycle -----------------

	private void everySecond() {
		// Walks every fuel combo once, collecting active torch areas and the set of machine keys
		// still present.
		List<TorchIndex.Area> areas = new ArrayList<>();
		Set<BlockKey> present = new HashSet<>();
		for (Combo combo : combos.fuelCombos()) {
			present.add(combo.key);
			if (combo.type == ComboType.CHUNK_LOADER) {
				loaderSecond(combo);
			} else if (combo.type == ComboType.MEGA_TORCH) {
				TorchIndex.Area area = torchSecond(combo);
				if (area != null) {
					areas.add(area);
				}
			}
		}
		// a machine that vanished without its removal hook releases its tickets here — they would
		// otherwise never be dropped
		for (BlockKey loader : tickets.loaders()) {
			// Mobs are released before the tickets because endPlayerMobs finds the loader's chunks
			// through the tickets it still holds.
			if (!present.contains(loader)) {
				endPlayerMobs(loader, false);
				tickets.release(loader);
			}
		}
		// The index is rebuilt only when the set of areas changed, since every spawn event reads
		// it.
		if (!areas.equals(lastAreas)) {
			lastAreas = List.copyOf(areas);
			torches.rebuild(areas);
		}
	}

	/**
	 * Counts the burning tank first and otherwise priced items waiting in fuel storage, so a
	 * loader with an empty tank but full storage still starts.
	 */
	private boolean hasFuel(BlockKey key, State state) {
		return state.tank.left > 0.0
				|| FuelTank.stored(fuelStore.contents(key), this::xpValue) > 0.0;
	}

	/** XpBurner's priced item value — the same number its input-slot check accepts or refuses an item by. */
	double xpValue(ItemStack item) {
		return XpBurner.value(burner, item);
	}

	/** One chunk loader's XP capacity at its capacity level. */
	int loaderCapacity(int level) {
		// Capacity grows with the loader's COOLDOWN level, which the dialog and deposit both use.
		return XpCollector.capacity(loaderBaseCapacity, loaderCapacityPerLevel, level);
	}

	/** Player mode is active when it is switched on, the permanent upgrade is bought, and the feature is on. */
	boolean playerModeActive(Combo combo, State state) {
		// The DURATION level stands for the bought unlock; the stored flag is the owner's switch.
		return playerModeOn && state.playerMode
				&& combos.effectiveLevel(combo, ComboUpgrade.DURATION) > 0;
	}

	/**
	 * One second of one chunk loader: pick a reason to stay off, or request its chunk square and
	 * burn twenty ticks of fuel for the chunks actually held.
	 */
	private void loaderSecond(Combo combo) {
		BlockKey key = combo.key;
		State state = state(key);
		Block control = combos.loadedBlock(key);
		// A loaded block of the wrong type means the machine was taken apart; validation is left
		// to the combo manager and nothing else runs this second.
		if (control != null && !ComboType.CHUNK_LOADER.isControl(control.getType())) {
			combos.valid(key);   // the control block is gone: re-validate the combo
			return;
		}
		// a switched-off feature is a pause with a fuel bar: nothing burns, the chunks stop being held
		String why = !loaderOn || !BlockIntegrations.flags(plugin)
				.allowed(PluginFlags.Key.CHUNK_LOADER, key) ? "switched-off"
				: control != null && !ComboType.CHUNK_LOADER.matches(control) ? "incomplete"
				: control != null && charged(control) ? "charged"
				: combo.owner() == null ? "no-owner"
				: state.paused ? "paused" : !hasFuel(key, state) ? "fuel" : null;
		// The reason chain above is ordered: the first reason that applies becomes the status, so
		// a switched-off feature reads "switched-off" even when the tank is also empty.
		if (why != null) {
			// Releasing and saving happen only on the step from holding to not holding, not every
			// idle second.
			if (tickets.holds(key)) {
				endPlayerMobs(key, true);
				tickets.release(key);
				queueSave();
			}
			state.status = why;
			state.wanted = List.of();
			return;
		}
		// The stored side may be larger than the current range level allows, so it is clamped each
		// second.
		int side = Math.min(state.side, allowedSide(combos.effectiveLevel(combo, ComboUpgrade.RANGE)));
		List<ChunkTickets.ChunkRef> wanted = ChunkTickets.square(key.worldId(), key.chunkX(), key.chunkZ(),
				side, state.skip);
		// A new request is made when the square or skip list changed, or when the tickets were
		// released, such as after running out of fuel.
		if (!wanted.equals(state.wanted) || !tickets.holds(key)) {
			tickets.request(key, wanted);
			state.wanted = wanted;
		}
		// Held chunks, not wanted ones, set the fuel cost, so a loader under the server cap pays
		// only for what it gets.
		int held = tickets.chunks(key).size();
		ChunkTickets.ChunkRef centre = new ChunkTickets.ChunkRef(key.worldId(), key.chunkX(), key.chunkZ());
		if (held == 0) {
			// no chunk granted (server cap reached): nothing burns
			state.status = "capped";
			return;
		}
		// fuel burns only once the machine's own chunk holds its ticket and the control block is loaded
		if (!tickets.placed(centre) || control == null) {
			state.status = "starting";
			return;
		}
		// Player mode costs the raised factor only when mobs could actually spawn; in peaceful or
		// with monsters disallowed the normal rate applies.
		boolean player = playerModeActive(combo, state) && playerModeOn
				&& control.getWorld().getDifficulty() != Difficulty.PEACEFUL
				&& control.getWorld().getAllowMonsters();
		// XP per tick: held chunks, scaled by the POWER efficiency and the player-mode factor,
		// times the per-chunk rate derived from the per-minute setting.
		double perTick = FuelTank.perTick(held,
				FuelTank.efficiency(combos.effectiveLevel(combo, ComboUpgrade.POWER),
						efficiencyStep, efficiencyFloor), player ? playerModeFactor : 1.0)
				* FuelTank.xpPerChunkTick(xpPerChunkMinute);
		Inventory inventory = fuelStore.inventory(key);
		// This pass runs once a second, so twenty ticks of fuel are consumed at once; the fuel
		// storage inventory is passed along for topping up the tank.
		if (state.tank.consume(perTick * 20.0,
				FuelTank.inventory(inventory, this::xpValue, state.tank))) {
			// Fewer held chunks than wanted means the server cap is limiting this loader.
			state.status = held < wanted.size() ? "capped" : "running";
		} else {
			// out of fuel: release the chunks and the mobs until the tank is refilled
			endPlayerMobs(key, true);
			tickets.release(key);
			state.status = "fuel";
			state.wanted = List.of();
			DebugMessages.low(
					"[FuelMachines] Chunk loader out of fuel at " + key.serialize());
		}
		queueSave();
	}

	/**
	 * One second of one torch: returns its area when it is lit, null otherwise, and burns fuel
	 * only when fuel is required.
	 */
	private TorchIndex.Area torchSecond(Combo combo) {
		BlockKey key = combo.key;
		State state = state(key);
		Block control = combos.loadedBlock(key);
		if (control != null && !ComboType.MEGA_TORCH.isControl(control.getType())) {
			// the control block is gone: re-validate the combo
			combos.valid(key);
			return null;
		}
		if (!torchOn || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.MEGA_TORCH, key)) {
			// a switched-off torch neither burns fuel nor blocks spawns
			state.torchActive = false;
			return null;
		}
		// A loaded torch is checked against its shape and, if fuel is required, burns one second
		// of fuel; while unloaded and needing fuel it burns nothing and keeps its last lit state.
		if (control != null) {
			boolean complete = ComboType.MEGA_TORCH.matches(control);
			if (!complete) {
				state.torchActive = false;
			} else if (!torchNeedsFuel) {
				state.torchActive = true;
			} else {
				// Twenty ticks of the torch's per-minute rate, charged as one chunk.
				state.torchActive = state.tank.consume(20.0 * FuelTank.xpPerChunkTick(torchXpPerMinute),
						FuelTank.inventory(fuelStore.inventory(key), this::xpValue, state.tank));
				queueSave();
			}
		} else if (!torchNeedsFuel) {
			// an unloaded torch that needs no fuel stays lit
			state.torchActive = true;
		}
		// Returns the torch's key with its radius at the current RANGE level.
		return state.torchActive ? new TorchIndex.Area(key,
				torchRadius(combos.effectiveLevel(combo, ComboUpgrade.RANGE))) : null;
	}

	// --- 1/t: the burner — one cycle per interval, input value -> stored XP ---------------------------

	private void burnerPass() {
		// The burner's clock only advances while the feature is on, so cycles resume where they
		// paused after a switch-off.
		if (!burnerOn) {
			return;
		}
		// A private tick counter rather than world time, compared against each burner's nextCycle.
		long now = ++burnerTick;
		for (Combo combo : combos.fuelCombos()) {
			if (combo.type != ComboType.XP_BURNER) {
				continue;
			}
			BlockKey key = combo.key;
			State state = state(key);
			if (now < state.nextCycle) {
				continue;
			}
			state.nextCycle = now + 5L;   // check again a quarter second later
			Block control = combos.loadedBlock(key);
			if (control != null && !ComboType.XP_BURNER.isControl(control.getType())) {
				combos.valid(key);   // the control block is gone: re-validate the combo
				continue;
			}
			if (!inputStore.hasItems(key)) {
				continue;   // nothing to burn
			}
			if (control == null || !ComboType.XP_BURNER.matches(control)
					|| !BlockIntegrations.flags(plugin)
					.allowed(PluginFlags.Key.XP_BURNER, control.getLocation())) {
				continue;   // unloaded, incomplete or not allowed here
			}
			// A burner that actually cycles waits a full cycle length instead of the
			// quarter-second retry set above.
			state.nextCycle = now + cycleTicks(combos.effectiveLevel(combo, ComboUpgrade.COOLDOWN));
			int capacity = XpBurner.capacity(burner,
					combos.effectiveLevel(combo, ComboUpgrade.DURATION));
			double before = state.xp;
			XpBurner.Progress previous = state.progress;
			// One cycle burns input worth up to the POWER budget into the state's XP, capped at
			// the DURATION capacity.
			XpBurner.cycle(burner, inputStore.inventory(key), state,
					XpBurner.budget(burner, combos.effectiveLevel(combo, ComboUpgrade.POWER)), capacity);
			// "full" is what dashboardState reports as "output".
			state.status = state.xp >= capacity ? "full" : "running";
			// Saving and effects happen only when the cycle changed the banked XP or the partial
			// progress, so a full burner stays quiet.
			if (state.xp != before || !Objects.equals(previous, state.progress)) {
				queueSave();
				if (burnerParticles) {
					Location at = control.getLocation().add(0.5, 1.0, 0.5);
					plugin.core().particle().spawn(Particle.ENCHANT, at, 4, 0.2, 0.2, 0.2, 0.4, null);
					// the grindstone sound marks a whole XP point gained, not the fractions between
					if (XpBurner.whole(state.xp) > XpBurner.whole(before)) {
						control.getWorld().playSound(at, Sound.BLOCK_GRINDSTONE_USE, 0.25F, 1.4F);
					}
				}
			}
		}
	}

	// --- 1/8 t: hoppers above and around feed the different fuel/input slots directly -----------------

	private void hopperPass() {
		// Loaders always take fuel while their feature is on; torches only when fuel is required;
		// burners take input.
		for (Combo combo : combos.fuelCombos()) {
			boolean usesFuel = combo.type == ComboType.CHUNK_LOADER && loaderOn
					|| combo.type == ComboType.MEGA_TORCH && torchOn && torchNeedsFuel;
			boolean usesInput = combo.type == ComboType.XP_BURNER && burnerOn;
			if (!usesFuel && !usesInput) {
				continue;
			}
			Block control = combos.loadedBlock(combo.key);
			if (control != null && combo.type.matches(control)) {
				// Each machine's own flag must allow it at the control block; burners use the XP
				// burner flag.
				PluginFlags.Key flag = usesInput ? PluginFlags.Key.XP_BURNER
						: combo.type == ComboType.CHUNK_LOADER ? PluginFlags.Key.CHUNK_LOADER
						: PluginFlags.Key.MEGA_TORCH;
				if (!BlockIntegrations.flags(plugin).allowed(flag, control.getLocation())) {
					continue;
				}
				// Both storages accept only items with a positive burner price, so hoppers never
				// push unpriced items into the fuel slots either.
				if (feed(combo, control, usesFuel ? fuelStore : inputStore,
						item -> XpBurner.value(burner, item) > 0.0)) {
					// Counts passes in which a machine received at least one item, not items
					// moved.
					hopperFeeds++;
					queueSave();
				}
			}
		}
	}

	/** Pulls at most one item from each accessible hopper over/around the machine. */
	private boolean feed(Combo combo, Block control, HarvesterStorage store, Predicate<ItemStack> accept) {
		// Moves at most one item per hopper per call; the region lookup is built lazily once, and
		// only when some hopper passes the cheap checks.
		MachineReach reach = null;
		boolean moved = false;
		for (BlockFace face : FEED_FACES) {
			Block spot = control.getRelative(face);
			// A hopper must feed toward the machine and not be redstone-powered, as a powered
			// hopper is locked in the game.
			if (!MachineHoppers.feedsInto(spot, face)
					|| spot.isBlockPowered() || spot.isBlockIndirectlyPowered()
					|| !(plugin.core().compat().platform().getState(spot,
					false) instanceof Hopper hopper)) {
				continue;
			}
			// the hopper must share the machine's city, lie outside shut regions, and be allowed
			// for the owner
			if (reach == null) {
				reach = new MachineReach(plugin.core().area().regions(),
						control.getLocation());
			}
			List<Region> here = reach.at(spot.getLocation());
			if (!MachineReach.city(here).equals(reach.city()) || reach.shut(here)
					|| combo.owner() != null
					&& !ChestAccess.cityAllows(combo.owner(), spot.getLocation())) {
				continue;
			}
			// The storage inventory is fetched per hopper; when it is null nothing more can move
			// this pass.
			Inventory target = store.inventory(combo.key);
			if (target == null) {
				return moved;
			}
			// Reports success if any hopper moved an item, so hopperPass saves once per machine.
			if (Harvester.pullOne(hopper.getInventory(), target, accept)) {
				moved = true;
			}
		}
		return moved;
	}

	// --- 0.5 Hz: particles while something burns ------------------------------------------------------

	private void effects() {
		// Particles mark loaders that currently hold tickets and are running or capped.
		if (!loaderParticles || !loaderOn) {
			return;
		}
		for (BlockKey key : tickets.loaders()) {
			State state = states.get(key);
			// States that were never created, or loaders that are starting, paused or out of fuel,
			// show nothing.
			if (state == null || !("running".equals(state.status) || "capped".equals(state.status))) {
				continue;
			}
			Block control = combos.loadedBlock(key);
			if (control != null) {
				plugin.core().particle().spawn(Particle.REVERSE_PORTAL,
						control.getLocation().add(0.5, 1.1, 0.5), 6, 0.25, 0.2, 0.25, 0.01, null);
			}
		}
	}

	// --- player mode: real mob spawning in the held chunks (opt-in, single-shot purchase) -------------

	private void playerModeTick() {
		if (!playerModeOn || !loaderOn) {
			return;
		}
		// This runs every tick but does work only every interval ticks: with 40, passes fall on
		// clock values 40, 80, 120 and so on.
		if (++playerModeClock % playerModeInterval != 0) {
			return;
		}
		// The time spent in passes is summed into playerModeNanos for the counters report.
		long start = System.nanoTime();
		for (BlockKey key : tickets.loaders()) {
			Combo combo = combos.combo(key);
			State state = states.get(key);
			if (combo == null || state == null || !playerModeActive(combo, state)) {
				continue;
			}
			if (!("running".equals(state.status) || "capped".equals(state.status))) {
				continue;   // only while the loader runs
			}
			if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.CHUNK_LOADER, key)) {
				continue;
			}
			spawnPass(key, tickets.chunks(key));
		}
		playerModeNanos += System.nanoTime() - start;
	}

	/**
	 * Tries to spawn a few mobs from the environment's weighted list in this loader's held chunks,
	 * within a per-chunk and overall cap on living hostiles.
	 */
	private void spawnPass(BlockKey key, List<ChunkTickets.ChunkRef> held) {
		World world = Bukkit.getWorld(key.worldId());
		if (world == null || held.isEmpty() || world.getDifficulty() == Difficulty.PEACEFUL
				|| !world.getAllowMonsters()) {
			return;
		}
		// The game rule is read on every pass, so turning mob spawning off stops player mode
		// without a reload.
		if (!mobSpawningRule(world)) {
			return;
		}
		List<LoaderSpawns.Weighted> list = playerModeMobs.getOrDefault(
				world.getEnvironment(), List.of());
		if (list.isEmpty()) {
			return;
		}
		// Only chunks whose ticket is placed and which are loaded take spawns.
		List<ChunkTickets.ChunkRef> ready = new ArrayList<>();
		for (ChunkTickets.ChunkRef chunk : held) {
			if (tickets.placed(chunk) && world.isChunkLoaded(chunk.x(), chunk.z())) {
				ready.add(chunk);
			}
		}
		if (ready.isEmpty()) {
			return;
		}
		playerModePasses++;
		// The cap depends on how many chunks are ready, so a capped loader gets fewer mobs.
		int cap = LoaderSpawns.cap(ready.size(), playerModeMobsPerChunk, playerModeMaxMobs);
		int alive = hostilesIn(world, ready);
		if (alive >= cap) {
			return;
		}
		int spawned = 0;
		// Stops at whichever comes first: attempts, spawns per pass, or the cap; with 6 attempts
		// and 2 spawns per pass at most two mobs appear even if more spots qualify.
		for (int attempt = 0; attempt < playerModeAttempts && spawned < playerModeSpawnsPerPass
				&& alive + spawned < cap; attempt++) {
			ChunkTickets.ChunkRef chunk = ready.get(random.nextInt(ready.size()));
			// Shifting a chunk coordinate left by four gives the block coordinate of its west or
			// north edge; adding 0..15 picks a column inside the chunk.
			Block feet = LoaderSpawns.spot(world, (chunk.x() << 4) + random.nextInt(16),
					(chunk.z() << 4) + random.nextInt(16), random);
			if (feet == null
					|| !LoaderSpawns.dark(feet.getLightFromBlocks(),
							feet.getLightLevel(), random.nextInt(8))) {
				continue;
			}
			Location at = feet.getLocation().add(0.5, 0.0, 0.5);
			if (LoaderSpawns.playerNear(world, at, 24.0)) {
				continue;
			}
			if (coveringTorch(at) != null) {
				playerModeTorchSkips++;
				continue;
			}
			if (protectedArea(at)) {
				continue;
			}
			// nextInt(Integer.MAX_VALUE) is a non-negative roll handed to the weighted pick.
			EntityType type = LoaderSpawns.pick(list, random.nextInt(Integer.MAX_VALUE));
			if (type == null) {
				continue;
			}
			// The tag names the loader so its mobs can be released when it stops; the callback
			// receives the created entity.
			String tag = key.serialize();
			Entity entity = LoaderSpawns.spawn(world, at, type, created -> {
				if (created instanceof LivingEntity living) {
					living.setRemoveWhenFarAway(false);   // permanence is the tag, not the server's distance gate
				}
				created.getPersistentDataContainer().set(spawnedTag, PersistentDataType.STRING, tag);
			});
			if (entity != null && entity.isValid()) {
				spawned++;
				playerModeSpawned++;
				// Keeps the last 32 spawn spots for the counters report.
				if (lastSpawns.size() >= 32) {
					lastSpawns.pollFirst();
				}
				lastSpawns.add(at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ());
			}
		}
	}

	/**
	 * For each rule name, asks the world through the string-based method first and then through
	 * the GameRule lookup, all by reflection so either kind of server works; the first non-blank
	 * value decides, and only "false" (any case) turns spawning off.
	 */
	private static boolean mobSpawningRule(World world) {
		for (String name : new String[]{"doMobSpawning", "spawn_mobs"}) {
			Object value = null;
			// Any failure here, including a missing method, falls through to the GameRule lookup.
			try {
				value = World.class.getMethod("getGameRuleValue", String.class).invoke(world, name);
			} catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
				try {
					Class<?> rules = Class.forName("org.bukkit.GameRule");
					Object rule = rules.getMethod("getByName", String.class).invoke(null, name);
					if (rule != null) {
						value = World.class.getMethod("getGameRuleValue", rules).invoke(world, rule);
					}
				} catch (ReflectiveOperationException | RuntimeException | LinkageError none) {}
			}
			// A rule that could not be read leaves value null and the next name is tried.
			if (value != null && !String.valueOf(value).isBlank()) {
				return !String.valueOf(value).equalsIgnoreCase("false");
			}
		}
		// the rule could not be read: assume spawning is on
		return true;
	}

	/**
	 * Player mode never spawns in a region that MachineReach reports as guarded.
	 */
	private boolean protectedArea(Location at) {
		for (Region region : plugin.core().area().regions().at(at)) {
			if (MachineReach.guards(region)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts living hostiles in the rectangle around all given chunks, full world height; chunks
	 * held by x −1..1 give blocks −16 up to 32 on that axis, including any skipped chunks inside
	 * the rectangle.
	 */
	private int hostilesIn(World world, List<ChunkTickets.ChunkRef> chunks) {
		int minX = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (ChunkTickets.ChunkRef chunk : chunks) {
			minX = Math.min(minX, chunk.x());
			maxX = Math.max(maxX, chunk.x());
			minZ = Math.min(minZ, chunk.z());
			maxZ = Math.max(maxZ, chunk.z());
		}
		// Chunk edges shifted by four become block edges; the max edge is one chunk past the last
		// so the whole last chunk is inside.
		BoundingBox box = new BoundingBox(minX << 4, world.getMinHeight(), minZ << 4,
				(maxX + 1) << 4, world.getMaxHeight(), (maxZ + 1) << 4);
		int count = 0;
		for (Entity ignored : world.getNearbyEntities(box,
				candidate -> candidate instanceof LivingEntity
						&& MobKinds.hostile(candidate.getType()))) {
			count++;
		}
		return count;
	}

	/** Releases the mobs one loader spawned in its loaded chunks back to normal despawning. */
	private void endPlayerMobs(BlockKey loader, boolean loadedOnly) {
		// Only loaded chunks are scanned; tagged mobs in unloaded chunks are released by
		// onEntitiesLoad when they load.
		World world = Bukkit.getWorld(loader.worldId());
		if (world == null) {
			return;
		}
		String tag = loader.serialize();
		// The chunk list comes from the tickets, so callers must release the tickets only after
		// this.
		for (ChunkTickets.ChunkRef ref : tickets.chunks(loader)) {
			if (!world.isChunkLoaded(ref.x(), ref.z())) {
				continue;
			}
			Chunk chunk = world.getChunkAt(ref.x(), ref.z());
			for (Entity entity : chunk.getEntities()) {
				release(entity, tag);
			}
		}
	}

	/**
	 * A null tag releases any tagged entity; otherwise only entities tagged for this loader.
	 */
	private void release(Entity entity, String tag) {
		String own = entity.getPersistentDataContainer().get(spawnedTag,
				PersistentDataType.STRING);
		// Untagged entities and other loaders' mobs are left alone.
		if (own == null || tag != null && !tag.equals(own)) {
			return;
		}
		entity.getPersistentDataContainer().remove(spawnedTag);
		if (entity instanceof LivingEntity living) {
			living.setRemoveWhenFarAway(true);
		}
	}

	/** Loader mobs whose loader no longer runs player mode are released as they load. */
	@EventHandler
	public void onEntitiesLoad(EntitiesLoadEvent event) {
		// Releases each loaded mob whose tag cannot be parsed, or whose loader is gone, lacks
		// state, has player mode off or holds no tickets.
		for (Entity entity : event.getEntities()) {
			String own = entity.getPersistentDataContainer().get(spawnedTag,
					PersistentDataType.STRING);
			if (own == null) {
				continue;
			}
			BlockKey key;
			// A tag that is not a valid block key cannot be matched to a loader, so the mob is
			// released.
			try {
				key = BlockKey.parse(own);
			} catch (RuntimeException broken) {
				release(entity, null);
				continue;
			}
			Combo combo = combos.combo(key);
			State state = states.get(key);
			// State is absent until the loader is first touched after a start, so mobs loading
			// early are released.
			if (combo == null || state == null || !playerModeActive(combo, state)
					|| !tickets.holds(key)) {
				release(entity, null);
			}
		}
	}

	/** Cancels spawns inside an active mega torch's area. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onCreatureSpawn(CreatureSpawnEvent event) {
		// Returns at once when no torch is lit, so ordinary spawns pay nothing.
		if (!torchOn || torches.size() == 0) {
			return;
		}
		if (blocksSpawn(event.getLocation(), event.getSpawnReason().name(), event.getEntityType())) {
			event.setCancelled(true);
		}
	}

	/**
	 * Whether a mega torch blocks this spawn: the reason and mob kind must be covered, an active torch must
	 * cover the location, and the location must not be shut off from the torch by regions.
	 */
	boolean blocksSpawn(Location at, String reason, EntityType type) {
		// Counts each spawn it blocks in torchBlocked; a null location, world or type never
		// blocks.
		if (at == null || at.getWorld() == null || type == null) {
			return false;
		}
		// the cheap reason and mob-kind check comes before the index and region lookups
		if (!TorchIndex.blocks(torchReasons, reason,
				MobKinds.hostile(type),
				MobKinds.animal(type),
				torchAnimals)) {
			return false;
		}
		TorchIndex.Area area = coveringTorch(at);
		if (area == null) {
			return false;   // nothing guarded here
		}
		// regions shut off from the torch's position let the spawn through
		Location origin = new Location(at.getWorld(), area.key().x() + 0.5, area.key().y() + 0.5,
				area.key().z() + 0.5);
		// The reach is measured from the torch block's centre.
		if (new MachineReach(plugin.core().area().regions(), origin).shut(at)) {
			return false;
		}
		// Only spawns that are actually blocked reach the counter.
		torchBlocked++;
		return true;
	}

	/** First active torch area covering the location, or null. */
	private TorchIndex.Area coveringTorch(Location at) {
		// Torches whose flag is denied at their own position are skipped by the index query.
		return torches.covering(at.getWorld().getUID(), at.getX(), at.getY(), at.getZ(),
				key -> BlockIntegrations.flags(plugin)
						.allowed(PluginFlags.Key.MEGA_TORCH, key));
	}

	/** Paper's cancellable pre-spawn event, when the server has it (registered reflectively). */
	private void registerPreSpawn() {
		// Looks up the event class and its three getters once; the executor then calls them on
		// each event.
		Class<? extends Event> type;
		try {
			type = Class.forName(
					"com.destroystokyo.paper.event.entity.PreCreatureSpawnEvent")
					.asSubclass(Event.class);
		} catch (ClassNotFoundException | LinkageError absent) {
			return;
		}
		// A missing getter leaves the spawn event handler as the only torch check.
		try {
			Method location = type.getMethod("getSpawnLocation");
			Method entity = type.getMethod("getType");
			Method reason = type.getMethod("getReason");
			// ignoreCancelled is true, so already cancelled events are not delivered; the executor
			// still checks the type and the cancelled state itself.
			plugin.getServer().getPluginManager().registerEvent(type, this,
					EventPriority.LOW, (listener, event) -> {
				// The same quick exit as the spawn handler when torches are off or none is lit.
				if (!type.isInstance(event) || !torchOn || torches.size() == 0) {
					return;
				}
				// A failed reflective call lets the spawn through.
				try {
					if (!(event instanceof Cancellable cancellable)
							|| cancellable.isCancelled()) {
						return;
					}
					if (blocksSpawn((Location) location.invoke(event),
							String.valueOf(reason.invoke(event)),
							(EntityType) entity.invoke(event))) {
						cancellable.setCancelled(true);
					}
				} catch (ReflectiveOperationException ignored) {
				}
			}, plugin.host(), true);
		} catch (NoSuchMethodException changed) {
			// the spawn event handler still covers torches
			DebugMessages.mid(
					"[FuelMachines] PreCreatureSpawnEvent has other methods; mega torches use the spawn event only");
		}
	}

	// --- checks before a combo forms ------------------------------------------------------------------

	static String formingProblem(ComboType type, Block control) {
		// A charged respawn anchor cannot become a chunk loader.
		return type == ComboType.CHUNK_LOADER && charged(control) ? "chunk-loader.charged" : null;
	}

	/**
	 * Returns true when forming must stop, after telling the player why.
	 */
	boolean refuseForming(Player player, ComboType type, Block control) {
		String problem = formingProblem(type, control);
		if (problem == null) {
			return false;
		}
		plugin.lang().send(player, problem);
		return true;
	}

	/**
	 * Any block whose data is not a respawn anchor counts as uncharged.
	 */
	static boolean charged(Block block) {
		return block.getBlockData() instanceof RespawnAnchor anchor && anchor.getCharges() > 0;
	}

	// --- the chunk loader's anchor ----------------------------------------------------------------------

	/**
	 * Right-clicking a chunk loader's anchor does not use it as a respawn anchor, and glowstone cannot
	 * charge it.
	 */
	void onAnchorUse(PlayerInteractEvent event) {
		// Registered at the ADJUST stage of the core's event staging.
		if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
			return;
		}
		Block block = event.getClickedBlock();
		if (block.getType() != Material.RESPAWN_ANCHOR) {
			return;
		}
		// Only anchors that are a chunk loader's control block are handled; other anchors behave
		// as usual.
		Combo combo = combos.combo(BlockKey.of(block));
		if (combo == null || combo.type != ComboType.CHUNK_LOADER) {
			return;
		}
		Player player = event.getPlayer();
		// sneaking with an empty main hand is left alone
		if (event.getHand() == EquipmentSlot.HAND && player.isSneaking()
				&& VanillaClicks.empty(player.getInventory().getItemInMainHand())) {
			return;
		}
		// Denying the block use stops the anchor acting as a respawn anchor; holding glowstone
		// also denies the item, so the anchor cannot be charged.
		event.setUseInteractedBlock(Event.Result.DENY);
		ItemStack item = event.getItem();
		if (item != null && item.getType() == Material.GLOWSTONE) {
			event.setUseItemInHand(Event.Result.DENY);
			plugin.lang().send(player, "chunk-loader.no-charge");
		}
	}

	/** The mega torch whose control block this is, or null. */
	private Combo torchAt(Block block) {
		// A combo at this block of any other type gives null.
		Combo combo = combos.combo(BlockKey.of(block));
		return combo != null && combo.type == ComboType.MEGA_TORCH ? combo : null;
	}

	/**
	 * Filling a cauldron that would complete a mega torch needs the combos flag, and only the owner,
	 * admins and players who may build there may change an existing torch's lava.
	 */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onCauldronChange(CauldronLevelChangeEvent event) {
		Block block = event.getBlock();
		Combo torch = torchAt(block);
		// A player filling a cauldron with lava that, with the two blocks below it, would form a
		// mega torch is stopped when the combos flag check refuses the builder there.
		if (BlockIntegrations.enabled(plugin, Feature.BLOCKS)
				&& BlockIntegrations.flags(plugin) != PluginFlags.NONE
				&& torch == null
				&& event.getEntity() instanceof Player builder
				&& event.getNewState().getType()
						== Material.LAVA_CAULDRON
				&& ComboType.MEGA_TORCH.matches(Material.LAVA_CAULDRON,
						block.getRelative(0, -1, 0).getType(),
						block.getRelative(0, -2, 0).getType())
				&& !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, builder,
						block.getLocation())) {
			event.setCancelled(true);
			return;
		}
		// An existing torch's lava may then only be changed by its owner, an admin, or someone who
		// may build there.
		if (torch == null || !(event.getEntity() instanceof Player player)) {
			return;   // natural fill and dripstone are not anyone's act
		}
		if (!mayChangeLava(player, torch, block)) {
			event.setCancelled(true);
			plugin.lang().send(player, "mega-torch.lava-protected");
		}
	}

	/**
	 * The owner and admins pass at once; everyone else is decided by a build probe.
	 */
	private boolean mayChangeLava(Player player, Combo torch, Block block) {
		if (player.getUniqueId().equals(torch.owner()) || player.hasPermission("blockintegrations.admin")) {
			return true;
		}
		// the protection plugins decide the rest
		return BuildProbeEvent.mayBuild(player, block);
	}

	/**
	 * After a cauldron change: a torch whose lava is gone switches off, and a player filling the last
	 * cauldron forms a new torch.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onCauldronChanged(CauldronLevelChangeEvent event) {
		Block block = event.getBlock();
		Combo torch = torchAt(block);
		boolean known = torch != null;
		// A known torch whose cauldron loses its lava goes dark at once.
		Player player = event.getEntity() instanceof Player p ? p : null;
		// a cauldron without lava no longer lights the torch
		if (known && event.getNewState().getType() != Material.LAVA_CAULDRON) {
			switchOff(torch);
		}
		// Unknown cauldrons matter only when a player turns them into lava, so player is never
		// null inside the task below when the torch was not known.
		if (!known && (player == null || event.getNewState().getType()
				!= Material.LAVA_CAULDRON)) {
			return;
		}
		// Bukkit fires this event before the cauldron changes, so the shape check and the refresh
		// are handed to tasks.now rather than run inline.
		tasks.now(() -> {
			if (!known && player.isOnline()
					&& ComboType.MEGA_TORCH.matches(block)) {
				combos.playerFormed(player, block);
			}
			refreshTorches();
		});
	}

	/** Breaking a diamond block or cauldron switches off a torch built on it. */
	void onTorchPartBreak(BlockBreakEvent event) {
		Material type = event.getBlock().getType();
		// Only diamond blocks and cauldrons can be torch parts, and with no lit torch there is
		// nothing to switch off.
		if (type != Material.DIAMOND_BLOCK
				&& !ComboType.isCauldron(type) || lastAreas.isEmpty()) {
			return;   // nothing here can be part of a lit torch
		}
		// the torch's control block may be up to two blocks above the broken part
		Block block = event.getBlock();
		for (int up = 0; up <= 2; up++) {
			Combo torch = torchAt(block.getRelative(0, up, 0));
			if (torch != null) {
				switchOff(torch);
			}
		}
		// The block is still in place at this stage, so the refresh is handed to tasks.now.
		tasks.now(this::refreshTorches);
	}

	/** Switches one torch off, both on the live state and in the index. */
	private void switchOff(Combo torch) {
		State state = state(torch.key);
		// A torch already dark leaves the index as it is.
		if (!state.torchActive) {
			return;
		}
		state.torchActive = false;
		// Removing the area and rebuilding at once means spawns stop being blocked before the next
		// second's pass.
		List<TorchIndex.Area> areas = new ArrayList<>();
		for (TorchIndex.Area area : lastAreas) {
			if (!area.key().equals(torch.key)) {
				areas.add(area);
			}
		}
		lastAreas = List.copyOf(areas);
		torches.rebuild(areas);
	}

	/** Recomputes the active torch areas. */
	void refreshTorches() {
		// Recomputes lit areas without burning fuel: a loaded, complete torch that needs no fuel
		// is lit, a loaded broken one is dark, and a fuel torch keeps its last state.
		List<TorchIndex.Area> areas = new ArrayList<>();
		for (Combo combo : combos.fuelCombos()) {
			if (combo.type != ComboType.MEGA_TORCH) {
				continue;
			}
			State state = state(combo.key);
			Block control = combos.loadedBlock(combo.key);
			// An unloaded control block leaves torchActive as it was.
			if (control != null && !ComboType.MEGA_TORCH.matches(control)) {
				state.torchActive = false;
			} else if (control != null && torchOn && !torchNeedsFuel) {
				state.torchActive = true;
			}
			// The feature and the torch flag are checked here as well, so a lit state alone does
			// not add an area.
			if (torchOn && state.torchActive
					&& BlockIntegrations.flags(plugin)
					.allowed(PluginFlags.Key.MEGA_TORCH, combo.key)) {
				areas.add(new TorchIndex.Area(combo.key,
						torchRadius(combos.effectiveLevel(combo, ComboUpgrade.RANGE))));
			}
		}
		if (!areas.equals(lastAreas)) {
			lastAreas = List.copyOf(areas);
			torches.rebuild(areas);
		}
	}

	/** Dispensers must not charge a chunk loader's anchor with glowstone. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onDispense(BlockDispenseEvent event) {
		if (event.getItem().getType() != Material.GLOWSTONE) {
			return;
		}
		// Only a dispenser or other directional block facing a loader's anchor is stopped.
		if (!(event.getBlock().getBlockData() instanceof Directional facing)) {
			return;
		}
		Block target = event.getBlock().getRelative(facing.getFacing());
		if (target.getType() != Material.RESPAWN_ANCHOR) {
			return;
		}
		Combo combo = combos.combo(BlockKey.of(target));
		if (combo != null && combo.type == ComboType.CHUNK_LOADER) {
			event.setCancelled(true);
		}
	}

	// --- lifecycle hooks from ComboManager ------------------------------------------------------------

	/** A machine is gone: drop its storage contents and stored XP, release its tickets and mobs, forget its state. */
	void removed(Combo combo, Block control) {
		// Order matters: mobs are released while the tickets still list the chunks, then tickets
		// released, then state and stored items taken.
		if (!combo.type.fuelMachine()) {
			return;
		}
		BlockKey key = combo.key;
		// Storage contents are dropped only when the control block is known; otherwise they are
		// still taken out and lost.
		endPlayerMobs(key, true);
		tickets.release(key);
		// The removed state supplies the XP to spill; a machine never touched this session spills
		// none.
		State state = states.remove(key);
		// Burner XP 12.7 and tank 3.4 spill 12 + 3 = 15 points, as whole drops the fraction.
		List<ItemStack> items = new ArrayList<>(fuelStore.takeAll(key));
		items.addAll(inputStore.takeAll(key));
		if (control != null) {
			Location at = control.getLocation().add(0.5, 0.5, 0.5);
			for (ItemStack item : items) {
				control.getWorld().dropItemNaturally(at, item);
			}
			// broken machines drop whole XP points, the fraction is lost
			int spill = state == null ? 0 : XpBurner.whole(state.xp) + XpBurner.whole(state.tank.left);
			if (spill > 0) {
				XpCollector.spillAt(control.getLocation().add(0.5, 1.0, 0.5), spill);
			}
		}
		queueSave();
	}

	// --- the dashboard pages ---------------------------------------------------------------------------

	/** Adds a machine's lines and buttons to its dialog. */
	void addMenu(Player player, Combo combo, List<DialogBody> body, List<DialogButton> buttons) {
		Lang lang = plugin.lang();
		BlockKey key = combo.key;
		State state = state(key);
		// manage decides which controls appear; other viewers see the status lines only.
		boolean manage = combos.manages(player, combo);
		switch (combo.type) {
			case CHUNK_LOADER -> {
				// The shown side is clamped to the current RANGE level, as loaderSecond does.
				int levelSide = allowedSide(combos.effectiveLevel(combo, ComboUpgrade.RANGE));
				int side = Math.min(state.side, levelSide);
				int held = tickets.chunks(key).size();
				// Wanted is the square minus skipped offsets inside it; side 3 with one skipped
				// ring chunk shows 8.
				body.add(DialogBody.plainMessage(lang.component(player, "chunk-loader.status." + state.status,
						"held", held, "wanted", side * side - countSkipped(state, side))));
				// The fuel estimate uses held chunks, or the full square while none are held, and
				// at least one.
				body.add(DialogBody.plainMessage(fuelLine(player, combo, state, Math.max(1, held == 0
						? side * side : held))));
				if (playerModeOn && combos.effectiveLevel(combo, ComboUpgrade.DURATION) > 0) {
					body.add(DialogBody.plainMessage(lang.component(player, state.playerMode
							? "chunk-loader.player-mode.line-on" : "chunk-loader.player-mode.line-off",
							"factor", plugin.number(player, "%.0f", playerModeFactor))));
				}
				body.add(DialogBody.plainMessage(lang.component(player, "chunk-loader.ticking-note")));
				if (manage) {
					// Buttons go in by index, so later inserts push earlier ones right; the final
					// order is fuel, range, pause, player mode, deposit a level, deposit all, then
					// the caller's buttons.
					buttons.add(0, fuelButton(player, key));
					int capacity = loaderCapacity(combos.effectiveLevel(combo,
							ComboUpgrade.COOLDOWN));
					body.add(DialogBody.plainMessage(lang.component(player, "chunk-loader.xp-line",
							"xp", plugin.number(player, "%.1f", state.tank.left), "capacity",
							capacity)));
					// Deposit buttons are offered only while the tank has room for more than one
					// point.
					if (state.tank.left < capacity - 1) {
						buttons.add(1, new DialogButton(
								lang.component(player, "chunk-loader.deposit-level"),
								lang.component(player, "chunk-loader.deposit-tooltip"),
								(p, r) -> deposit(p, key, false)));
						buttons.add(2, new DialogButton(
								lang.component(player, "chunk-loader.deposit-all"),
								lang.component(player, "chunk-loader.deposit-tooltip"),
								(p, r) -> deposit(p, key, true)));
					}
					// The stepper cycles 1, 3, 5 up to the level's maximum and back to 1.
					int next = nextSide(side, levelSide);
					buttons.add(1, new DialogButton(
							lang.component(player, "chunk-loader.range-button",
									"side", side, "next", next),
							lang.component(player, "chunk-loader.range-tooltip", "max", levelSide),
							(p, r) -> {
								setRange(p, key, next);
								combos.reopen(p, key);
							}));
					buttons.add(2, new DialogButton(
							lang.component(player, state.paused
									? "chunk-loader.turn-on" : "chunk-loader.turn-off"),
							(p, r) -> {
								// The click reads the state at click time, since the captured
								// state may have been replaced by a load.
								setPaused(p, key, !state(key).paused);
								combos.reopen(p, key);
							}));
					if (playerModeOn && combos.effectiveLevel(combo, ComboUpgrade.DURATION) > 0) {
						buttons.add(3, new DialogButton(
								lang.component(player, state.playerMode
										? "chunk-loader.player-mode.turn-off"
										: "chunk-loader.player-mode.turn-on"),
								lang.component(player, "chunk-loader.player-mode.tooltip",
										"factor", plugin.number(player, "%.0f", playerModeFactor),
										"max", playerModePerPlayer <= 0 ? "∞"
												: Integer.toString(playerModePerPlayer)),
								(p, r) -> {
									setPlayerMode(p, key, !state(key).playerMode);
									combos.reopen(p, key);
								}));
					}
				} else {
					body.add(DialogBody.plainMessage(lang.component(player, "fuel-machines.owner-only")));
				}
			}
			case XP_BURNER -> {
				int capacity = XpBurner.capacity(burner,
						combos.effectiveLevel(combo, ComboUpgrade.DURATION));
				body.add(DialogBody.plainMessage(lang.component(player, "xp-burner.stored",
						"stored", XpBurner.whole(state.xp),
						"fraction", plugin.number(player, "%.2f", state.xp),
						"capacity", capacity)));
				body.add(DialogBody.plainMessage(lang.component(player, "xp-burner.slots",
						"slots", inputStore.sizeFor(key))));
				ItemStack[] contents = inputStore.contents(key);
				// The index of the slot being burned; negative when there is none.
				int current = XpBurner.first(burner, contents);
				if (current >= 0) {
					ItemStack item = contents[current];
					double price = XpBurner.value(burner, item);
					// progress is the part of the item's price already applied; 0.5 of a price of
					// 2.0 shows 25 percent.
					double progress = state.progress == null ? 0.0
							: state.progress.applied(current, item, price);
					// A full burner shows a rate of 0; otherwise the rate uses at most one stack
					// of the current item.
					double rate = state.xp >= capacity ? 0.0 : XpBurner.xpPerMinute(price,
							Math.min(item.getAmount(), item.getMaxStackSize()),
							XpBurner.budget(burner,
									combos.effectiveLevel(combo, ComboUpgrade.POWER)),
							cycleTicks(combos.effectiveLevel(combo, ComboUpgrade.COOLDOWN)));
					// The percentage is truncated to a whole number.
					body.add(DialogBody.plainMessage(lang.component(player, "xp-burner.rate",
							"item", item.getType().name(), "percent", (int) (progress * 100 / price),
							"rate", plugin.number(player, "%.2f", rate))));
				}
				// items the burner refuses stay in their slots; name them
				LinkedHashSet<String> refused = new LinkedHashSet<>();
				for (ItemStack item : contents) {
					if (!HarvesterStorage.empty(item) && XpBurner.value(burner, item) <= 0.0) {
						refused.add(item.getType().name());
					}
				}
				if (!refused.isEmpty()) {
					body.add(DialogBody.plainMessage(lang.component(player, "xp-burner.refused",
							"item", String.join(", ", refused))));
				}
				if (state.xp >= capacity) {
					body.add(DialogBody.plainMessage(lang.component(player, "xp-burner.full")));
				}
				// The take buttons are shown to everyone; takeXp checks management itself.
				buttons.add(0, new DialogButton(
						lang.component(player, "combo.xp-collector.dialog.take-level"),
						(p, r) -> takeXp(p, key, false)));
				buttons.add(1, new DialogButton(
						lang.component(player, "combo.xp-collector.dialog.take-all", "stored",
								XpBurner.whole(state.xp)), (p, r) -> takeXp(p, key, true)));
				// The input button goes ahead of the take buttons.
				if (manage) {
					buttons.add(0, new DialogButton(
							lang.component(player, "xp-burner.input-button",
									"used", inputStore.used(key), "slots", inputStore.sizeFor(key)),
							lang.component(player, "xp-burner.input-tooltip"),
							(p, r) -> openStore(p, key, inputStore)));
				} else {
					body.add(DialogBody.plainMessage(lang.component(player, "xp-burner.take-owner-only")));
				}
			}
			case MEGA_TORCH -> {
				int radius = torchRadius(combos.effectiveLevel(combo, ComboUpgrade.RANGE));
				body.add(DialogBody.plainMessage(lang.component(player,
						state.torchActive ? "mega-torch.active" : "mega-torch.inactive", "radius", radius)));
				body.add(DialogBody.plainMessage(lang.component(player, "mega-torch.note")));
				if (torchNeedsFuel) {
					body.add(DialogBody.plainMessage(torchFuelLine(player, key, state)));
					if (manage) {
						buttons.add(0, fuelButton(player, key));
					}
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Counts skip offsets inside the current radius; side 3 (radius 1) with skips "2,0" and "1,-1"
	 * counts 1. Malformed entries are ignored.
	 */
	private int countSkipped(State state, int side) {
		int radius = (side - 1) / 2;
		int skipped = 0;
		for (String offset : state.skip) {
			String[] parts = offset.split(",");
			try {
				if (Math.abs(Integer.parseInt(parts[0])) <= radius
						&& Math.abs(Integer.parseInt(parts[1])) <= radius) {
					skipped++;
				}
			} catch (RuntimeException ignored) {
			}
		}
		return skipped;
	}

	/** The side-length stepper: two more up to the maximum, then back to 1. */
	static int nextSide(int side, int max) {
		// Side 3 with max 5 gives 5; side 5 gives 1.
		int next = side + 2;
		return next > max ? 1 : next;
	}

	/**
	 * Shows used and total fuel slots and opens the fuel storage on click.
	 */
	private DialogButton fuelButton(Player player, BlockKey key) {
		Lang lang = plugin.lang();
		return new DialogButton(
				lang.component(player, "fuel-machines.fuel-button",
						"used", fuelStore.used(key), "slots", fuelStore.sizeFor(key)),
				lang.component(player, "fuel-machines.fuel-tooltip"),
				(p, r) -> openStore(p, key, fuelStore));
	}

	/**
	 * Estimates remaining time from the tank plus the priced items in storage at the rate
	 * loaderSecond would charge for the given chunk count.
	 */
	private Component fuelLine(CommandSender viewer, Combo combo, State state, int chunks) {
		Lang lang = plugin.lang();
		double perTick = FuelTank.perTick(chunks,
				FuelTank.efficiency(combos.effectiveLevel(combo, ComboUpgrade.POWER),
						efficiencyStep, efficiencyFloor),
				playerModeActive(combo, state) ? playerModeFactor : 1.0)
				* FuelTank.xpPerChunkTick(xpPerChunkMinute);
		// Time left is what the tank and the stored fuel together last at perTick XP per tick.
		long ticks = FuelTank.ticksLeft(state.tank.left,
				FuelTank.stored(fuelStore.contents(combo.key), this::xpValue), perTick);
		return lang.component(viewer, "fuel-machines.fuel-line",
				"time", duration(viewer, ticks),
				"chunks", chunks,
				"burning", state.tank.burning == null || state.tank.left <= 0.0
						? lang.plain(viewer, "fuel-machines.nothing")
						: TowerType.friendly(state.tank.burning),
				"used", fuelStore.used(combo.key),
				"slots", fuelStore.sizeFor(combo.key));
	}

	/**
	 * The torch burns one chunk's worth of its own per-minute rate.
	 */
	private Component torchFuelLine(CommandSender viewer, BlockKey key, State state) {
		long ticks = FuelTank.ticksLeft(state.tank.left,
				FuelTank.stored(fuelStore.contents(key), this::xpValue),
				FuelTank.xpPerChunkTick(torchXpPerMinute));
		return plugin.lang().component(viewer, "fuel-machines.fuel-line",
				"time", duration(viewer, ticks), "chunks", 1,
				"burning", state.tank.burning == null || state.tank.left <= 0.0
						? plugin.lang().plain(viewer, "fuel-machines.nothing")
						: TowerType.friendly(state.tank.burning),
				"used", fuelStore.used(key), "slots", fuelStore.sizeFor(key));
	}

	/**
	 * Zero or negative ticks read as no time; 90000 ticks = 4500 s = 1 h 15 min, and 1200 ticks =
	 * 1 min 0 s.
	 */
	String duration(CommandSender viewer, long ticks) {
		Lang lang = plugin.lang();
		if (ticks <= 0) {
			return lang.plain(viewer, "fuel-machines.time-none");
		}
		// Seconds are truncated, and hours take over the display once there is at least one.
		long seconds = ticks / 20;
		long hours = seconds / 3600;
		long minutes = seconds % 3600 / 60;
		if (hours > 0) {
			return lang.plain(viewer, "fuel-machines.time-hours", "hours", hours, "minutes", minutes);
		}
		return lang.plain(viewer, "fuel-machines.time-minutes",
				"minutes", minutes, "seconds", seconds % 60);
	}

	// --- storage menus ----------------------------------------------------------------------------------

	private boolean mayUseStorage(Player player, BlockKey key) {
		// Access callback for both storages: the player must be online, allowed to open, in the
		// same world and within STORAGE_REACH of the block's centre; the burner additionally needs
		// its flag.
		Combo combo = combos.combo(key);
		if (combo == null || !player.isOnline() || !mayOpen(player, combo)) {
			return false;
		}
		// A player in another world is refused before any distance is computed.
		Location at = player.getLocation();
		if (at.getWorld() == null || !key.worldId().equals(at.getWorld().getUID())) {
			return false;
		}
		// Distances are taken from the block's centre and compared squared, saving a square root.
		double dx = key.x() + 0.5 - at.getX();
		double dy = key.y() + 0.5 - at.getY();
		double dz = key.z() + 0.5 - at.getZ();
		return dx * dx + dy * dy + dz * dz <= STORAGE_REACH * STORAGE_REACH
				// the XP burner's flag also guards its storage
				&& (combo.type != ComboType.XP_BURNER
					|| BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.XP_BURNER, player,
						new Location(at.getWorld(), key.x(), key.y(), key.z())));
	}

	/** Owner, warp guests and admins may open a machine's storage. */
	private boolean mayOpen(Player player, Combo combo) {
		// Needs the combos permission; the rest (owner, admin, warp guest) is decided by
		// HarvesterStorage; an ownerless machine has no guests.
		return player.hasPermission("blockintegrations.combos") && HarvesterStorage.mayOpen(player.getUniqueId(),
				player.hasPermission("blockintegrations.admin"), combo.owner(),
				combo.owner() == null ? Set.of() : combos.warpGuests(combo.owner()));
	}

	/**
	 * Checks the combo, the burner flag, the opener and the distance, then opens the inventory
	 * through tasks.now and checks again there.
	 */
	private void openStore(Player player, BlockKey key, HarvesterStorage store) {
		Lang lang = plugin.lang();
		Combo combo = combos.valid(key);   // re-validates: a destroyed machine answers "no" instead of storing items it no longer owns
		if (combo == null || !combo.type.fuelMachine()) {
			lang.send(player, "combo.incomplete");
			return;
		}
		if (combo.type == ComboType.XP_BURNER
				&& !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.XP_BURNER, player, key)) {
			return;
		}
		if (!mayOpen(player, combo)) {
			lang.send(player, "fuel-machines.owner-only");
			return;
		}
		// the player must stand near the machine
		if (!ChatLinks.near(plugin, player, key, "chat.too-far.combo")) {
			return;
		}
		// The machine is rechecked inside the task; valid(key) must return the same combo object,
		// so a machine rebuilt at the same spot in between does not open.
		tasks.now(() -> {
			Inventory inventory = store.inventory(key);
			// A storage with no inventory, or a player who left, ends the task quietly.
			if (!player.isOnline() || inventory == null || combos.valid(key) != combo) {
				return;
			}
			InventoryView view = player.openInventory(inventory);
			if (view == null) {
				return;
			}
			// title in the viewer's language; a failure leaves the inventory open with its default title
			try {
				PlatformAccess.title(view, lang.text(player,
						store == fuelStore ? "fuel-machines.fuel-title" : "fuel-machines.input-title"));
			} catch (RuntimeException ignored) {
			}
		});
	}

	// --- controls ---------------------------------------------------------------------------------------

	/** Sets the loaded side length (an odd number); chunks in shut regions or where the player may not build are left out. */
	boolean setRange(Player player, BlockKey key, int side) {
		// Only managers of a valid loader may change the range.
		Combo combo = combos.valid(key);
		if (combo == null || combo.type != ComboType.CHUNK_LOADER || !combos.manages(player, combo)) {
			return false;
		}
		State state = state(key);
		int max = allowedSide(combos.effectiveLevel(combo, ComboUpgrade.RANGE));
		// Requests become odd and fall within 1..max: 4 with max 5 becomes 5, and 7 with max 5
		// becomes 5.
		state.side = Math.max(1, Math.min(max, side | 1));
		// Skips are recomputed for the new side with the clicking player's rights.
		state.skip = forbiddenChunks(player, key, state.side);
		state.wanted = List.of();   // force re-derivation on the next second
		if (!state.skip.isEmpty()) {
			// tell the owner how many chunks were left out
			plugin.lang().send(player, "chunk-loader.skipped", "count", state.skip.size());
		}
		queueSave();
		return true;
	}

	/** Ring offsets ("dx,dz") whose middle lies in a region shut off from the machine or where the player may not build. */
	private Set<String> forbiddenChunks(Player player, BlockKey key, int side) {
		// Builds the skip set for one square; an unloaded world gives an empty set.
		Set<String> skip = new LinkedHashSet<>();
		World world = Bukkit.getWorld(key.worldId());
		if (world == null) {
			return skip;
		}
		MachineReach reach = new MachineReach(plugin.core().area().regions(),
				new Location(world, key.x() + 0.5, key.y(), key.z() + 0.5));
		// Side 5 gives radius 2, offsets −2..2 on each axis.
		int radius = (side - 1) / 2;
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				if (dx == 0 && dz == 0) {
					continue;   // the machine's own chunk always loads
				}
				int cx = key.chunkX() + dx;
				int cz = key.chunkZ() + dz;
				// the chunk's middle stands for the whole chunk
				Location middle = new Location(world, (cx << 4) + 8.5,
						key.y(), (cz << 4) + 8.5);
				// Chunks not loaded are only checked against regions, since the build probe runs
				// in loaded chunks alone.
				boolean denied = reach.shut(middle);
				if (!denied && world.isChunkLoaded(cx, cz)
						&& !player.hasPermission("blockintegrations.admin")) {
					// build check in loaded chunks; admins skip it
					denied = !BuildProbeEvent.mayBuild(player, world.getBlockAt(middle));
				}
				if (denied) {
					skip.add(dx + "," + dz);
				}
			}
		}
		return skip;
	}

	/**
	 * Only managers of a valid loader may pause it; the effect comes on the next second.
	 */
	boolean setPaused(Player player, BlockKey key, boolean paused) {
		Combo combo = combos.valid(key);
		if (combo == null || combo.type != ComboType.CHUNK_LOADER || !combos.manages(player, combo)) {
			return false;
		}
		state(key).paused = paused;
		queueSave();
		return true;
	}

	/** Turns player mode on or off, at the purchased level and within the configured limits. */
	boolean setPlayerMode(Player player, BlockKey key, boolean on) {
		Lang lang = plugin.lang();
		Combo combo = combos.valid(key);
		if (combo == null || combo.type != ComboType.CHUNK_LOADER || !combos.manages(player, combo)) {
			return false;
		}
		State state = state(key);
		// Setting the current value again succeeds without checks.
		if (state.playerMode == on) {
			return true;
		}
		if (on) {
			if (!playerModeOn
					|| combos.effectiveLevel(combo, ComboUpgrade.DURATION) <= 0) {
				lang.send(player, "feature-off");
				return false;
			}
			boolean admin = player.hasPermission("blockintegrations.admin");
			// The per-player limit counts loaders of the combo's owner, not of the clicking
			// player; admins skip it.
			if (!admin && playerModePerPlayer > 0
					&& playerModeCount(combo.owner()) >= playerModePerPlayer) {
				lang.send(player, "chunk-loader.player-mode.limit",
						"max", playerModePerPlayer);
				return false;
			}
			// The server cap applies to admins too.
			if (playerModeServerCap > 0
					&& playerModeCount(null) >= playerModeServerCap) {
				lang.send(player, "chunk-loader.player-mode.server-cap",
						"max", playerModeServerCap);
				return false;
			}
		} else {
			// releasing the mobs must not wait for the next tick
			endPlayerMobs(key, true);
		}
		state.playerMode = on;
		queueSave();
		return true;
	}

	/**
	 * A null owner counts every loader on the server with player mode on.
	 */
	int playerModeCount(UUID owner) {
		int count = 0;
		for (Combo combo : combos.fuelCombos()) {
			if (combo.type == ComboType.CHUNK_LOADER && (owner == null
					|| owner.equals(combo.owner()))) {
				State state = states.get(combo.key);
				if (state != null && state.playerMode) {
					count++;
				}
			}
		}
		return count;
	}

	/** Moves XP from the depositor into the machine — XP only moves, never more than the player has. */
	void deposit(Player player, BlockKey key, boolean all) {
		Lang lang = plugin.lang();
		Combo combo = combos.valid(key);
		if (combo == null || combo.type != ComboType.CHUNK_LOADER) {
			lang.send(player, "combo.incomplete");
			return;
		}
		if (!combos.manages(player, combo)) {
			lang.send(player, "fuel-machines.owner-only");
			return;
		}
		if (!ChatLinks.near(plugin, player, key, "chat.too-far.combo")) {
			return;
		}
		// Takes XP from the player into the loader's tank, a level's worth or everything, within
		// the tank's capacity.
		State state = state(key);
		// have is the player's total points, worked out from level and progress.
		int have = playerPoints(player);
		// one level: the progress in the current level, or the whole previous level when there is none
		int progress = Math.round(player.getExp() * pointsOfLevel(player.getLevel()));
		// One level means the progress in this level, or the whole previous level at zero
		// progress: level 5 at 0.5 gives round(0.5 × 17) = 9, and level 5 at 0 gives
		// pointsOfLevel(4) = 15.
		int wanted = all ? have : Math.min(have, progress > 0 ? progress
				: pointsOfLevel(player.getLevel() - 1));
		// deposit gives back the points it took, limited by room under the capacity.
		int taken = state.tank.deposit(wanted, loaderCapacity(
				combos.effectiveLevel(combo, ComboUpgrade.COOLDOWN)));
		if (taken <= 0) {
			lang.send(player, have <= 0 ? "chunk-loader.deposit-none"
					: "chunk-loader.deposit-full");
			return;
		}
		// the withdrawal failed: take the deposit back out of the tank
		if (!plugin.core().player().withdrawExperience(player, taken)) {
			state.tank.left -= taken;
			lang.send(player, "chunk-loader.deposit-none");
			return;
		}
		state.tank.burning = null;   // plain raw XP replaces any old fuel marker; real fuel may set it again
		queueSave();
		player.playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.4F, 1.6F);
		lang.send(player, "chunk-loader.deposited", "points", taken,
				"stored", plugin.number(player, "%.1f", state.tank.left));
		combos.reopen(player, key);
	}

	/** Total points belonging to someone's current experience state. */
	static int playerPoints(Player player) {
		// Level 2 at 0.5 progress: 7 + 9 = 16 for the finished levels plus round(0.5 × 11) = 6,
		// total 22.
		int level = player.getLevel();
		return totalPoints(level) + Math.round(player.getExp() * pointsOfLevel(level));
	}

	/** @return experience points required to level up from {@code level} to {@code level + 1}. */
	static int pointsOfLevel(int level) {
		// The game's per-level costs: 2L + 7 below 15, 5L − 38 from 15, 9L − 158 from 30; level 30
		// needs 112.
		if (level < 0) {
			return 0;
		}
		if (level >= 30) {
			return 112 + (level - 30) * 9;
		}
		if (level >= 15) {
			return 37 + (level - 15) * 5;
		}
		return 7 + level * 2;
	}

	/** Total point cost from level zero to {@code level}. */
	static int totalPoints(int level) {
		// Sums the costs of levels 0 up to level − 1: totalPoints(3) = 7 + 9 + 11 = 27.
		int total = 0;
		for (int l = 0; l < level; l++) {
			total += pointsOfLevel(l);
		}
		return total;
	}

	/** Collector-family take path: a level of XP at most, or the whole stored amount. */
	private void takeXp(Player player, BlockKey key, boolean all) {
		Lang lang = plugin.lang();
		// The flag check runs first and reports to the player; a missing or wrong combo then gets
		// the incomplete message.
		Combo combo = combos.valid(key);
		if (combo != null && combo.type == ComboType.XP_BURNER
				&& !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.XP_BURNER,
					player, key)) {
			return;
		}
		if (combo == null || combo.type != ComboType.XP_BURNER) {
			lang.send(player, "combo.incomplete");
			return;
		}
		if (!combos.manages(player, combo)) {
			lang.send(player, "xp-burner.take-owner-only");
			return;
		}
		if (!ChatLinks.near(plugin, player, key, "chat.too-far.combo")) {
			return;
		}
		State state = state(key);
		// Only whole points can be taken; a fraction stays stored.
		int stored = XpBurner.whole(state.xp);
		if (stored == 0) {
			lang.send(player, "xp-burner.nothing-to-take", "fraction",
					plugin.number(player, "%.2f", state.xp));
			return;
		}
		// One level means the points still needed to reach the next level.
		int wanted = all ? stored : XpCollector.pointsToNextLevel(player.getExpToLevel(),
				player.getExp());
		// 4 stored points against 9 wanted pay out 4.
		int payout = Math.min(stored, wanted);
		plugin.core().player().giveExperience(player, payout);
		// Subtracting the payout keeps the fraction, so 4.7 less 4 leaves 0.7.
		state.xp = Math.max(0, state.xp - payout);
		queueSave();
		player.playSound(player.getLocation(), "minecraft:entity.player.levelup", 0.5F, 1.4F);
		lang.send(player, "combo.xp-collector.taken", "points", payout, "left", XpBurner.whole(state.xp));
		combos.reopen(player, key);
	}

	// --- dashboard rows ----------------------------------------------------------------------------------

	/** The dashboard's one-word state for a fuel machine. */
	String dashboardState(Combo combo) {
		State state = states.get(combo.key);
		// Loader: "fuel" when it has no state or is out of fuel, "paused" when paused, null
		// otherwise; burner: "output" when full; torch: "fuel" when fuel is required and it is
		// dark.
		return switch (combo.type) {
			case CHUNK_LOADER -> state != null && !"fuel".equals(state.status)
					? state.paused ? "paused" : null
					: "fuel";
			case XP_BURNER -> state != null && "full".equals(state.status) ? "output" : null;
			case MEGA_TORCH -> torchNeedsFuel && (state == null || !state.torchActive) ? "fuel" : null;
			default -> null;
		};
	}

	/**
	 * No state yet gives no lines.
	 */
	List<Component> dashboardLines(CommandSender viewer, Combo combo) {
		Lang lang = plugin.lang();
		State state = states.get(combo.key);
		if (state == null) {
			return List.of();
		}
		return switch (combo.type) {
			// Here the wanted count is the stored side squared, without clamping or skipped
			// chunks.
			case CHUNK_LOADER -> List.of(
					lang.component(viewer, "chunk-loader.status." + state.status, "held",
							tickets.chunks(combo.key).size(), "wanted", state.side * state.side),
					fuelLine(viewer, combo, state, Math.max(1, tickets.chunks(combo.key).size())));
			case XP_BURNER -> List.of(lang.component(viewer, "xp-burner.stored",
					"stored", XpBurner.whole(state.xp),
					"fraction", plugin.number(viewer, "%.2f", state.xp),
					"capacity", XpBurner.capacity(burner,
							combos.effectiveLevel(combo, ComboUpgrade.DURATION))));
			case MEGA_TORCH -> List.of(lang.component(viewer,
					state.torchActive ? "mega-torch.active" : "mega-torch.inactive", "radius",
					torchRadius(combos.effectiveLevel(combo, ComboUpgrade.RANGE))));
			default -> List.of();
		};
	}

	// --- guide notes and status --------------------------------------------------------------------------

	String guideNote(String language, ComboType type) {
		// Unlimited per-player counts are shown as the infinity sign.
		Lang lang = plugin.lang();
		return switch (type) {
			case CHUNK_LOADER -> lang.plain(language, "combo.guide.chunk-loader",
					"max", loaderMaxPerPlayer <= 0 ? "∞" : Integer.toString(loaderMaxPerPlayer),
					"side", loaderMaxSide);
			case XP_BURNER -> lang.plain(language, "combo.guide.xp-burner");
			case MEGA_TORCH -> lang.plain(language, torchNeedsFuel
					? "combo.guide.mega-torch-fuel" : "combo.guide.mega-torch",
					"radius", torchBaseRadius, "max", torchMaxRadius);
			default -> null;
		};
	}

	/** A mega torch's current radius. */
	int torchRadiusOf(Combo combo) {
		// Radius at the torch's current RANGE level.
		return torchRadius(combos.effectiveLevel(combo, ComboUpgrade.RANGE));
	}

	/** Status line: held chunks, ticket cap and queue, torch and spawn counters. */
	Component statusLine(CommandSender viewer) {
		// Summarises ticket use, the torch count and the blocked and spawned counters.
		return plugin.lang().component(viewer, "fuel-machines.status",
				"chunks", tickets.heldChunks(), "cap", tickets.cap(),
				"pending", tickets.pendingTickets(), "torches", torches.size(),
				"blocked", torchBlocked, "spawned", playerModeSpawned);
	}

	// --- persistence ------------------------------------------------------------------------------------

	private HarvesterStorage.Codec codec() {
		// Adapts the core's item encoder to the storage codec used for loading, checking and
		// snapshotting.
		DataEncoder encoder = plugin.core().data().dataEncoder();
		return new HarvesterStorage.Codec() {
			public String encode(ItemStack item) {
				return encoder.encodeItem(item);
			}

			public ItemStack decode(String text) {
				return encoder.decodeItem(text);
			}
		};
	}

	/**
	 * Reads the state file, then replaces everything in memory.
	 */
	private void load() {
		load(file.load());
	}

	/**
	 * Clears all states first, then rebuilds them from saved records; storage entries are kept
	 * only for keys of current fuel combos.
	 */
	private void load(FileState loaded) {
		states.clear();
		Set<BlockKey> known = new HashSet<>();
		for (Combo combo : combos.fuelCombos()) {
			known.add(combo.key);
		}
		// A bad entry is logged and skipped, leaving the others to load.
		for (Map.Entry<String, Record> entry : loaded.machines().entrySet()) {
			try {
				BlockKey key = BlockKey.parse(entry.getKey());
				Record record = entry.getValue();
				if (record == null) {
					continue;
				}
				State state = state(key);
				state.tank.left = record.storedXp() == null ? 0.0 : Math.max(0.0, record.storedXp());
				state.tank.burning = record.burning() == null ? null : Material.getMaterial(record.burning());
				// Saved sides are forced odd and at least 1; loaderSecond clamps them to the range
				// level later.
				state.side = record.side() == null ? 1 : Math.max(1, record.side() | 1);
				state.paused = Boolean.TRUE.equals(record.paused());
				state.playerMode = Boolean.TRUE.equals(record.playerMode());
				state.xp = record.xp() == null ? 0.0 : Math.max(0.0, record.xp());
				state.progress = record.progress();
				if (record.skip() != null) {
					state.skip = new LinkedHashSet<>(record.skip());
				}
			} catch (RuntimeException broken) {
				// one broken entry must not break the load of everything else
				DebugMessages.mid(
						"[BlockIntegrations/FuelMachines] Invalid entry in fuel-machines.json: " + entry.getKey());
			}
		}
		// Items saved for machines that no longer exist are counted and left out, with one
		// warning.
		int orphans = fuelStore.load(new HarvesterStorage.State(loaded.fuel()), codec(), known)
			+ inputStore.load(new HarvesterStorage.State(loaded.input()), codec(), known);
		if (orphans > 0) {
			plugin.getLogger().warning(orphans + " item stack(s) in fuel-machines.json belong to machines "
					+ "that no longer exist; they are left out.");
		}
	}

	private FileState snapshot() {
		// A TreeMap keeps keys sorted, so unchanged state writes the same file.
		Map<String, Record> machines = new TreeMap<>();
		for (Combo combo : combos.fuelCombos()) {
			State state = states.get(combo.key);
			if (state == null) {
				continue;
			}
			// Default values are written as null so they stay out of the file; load maps each null
			// back to its default.
			machines.put(combo.key.serialize(), new Record(
					state.tank.left > 0 ? state.tank.left : null,
					state.tank.burning == null || state.tank.left <= 0 ? null : state.tank.burning.name(),
					state.side > 1 ? state.side : null,
					state.paused ? Boolean.TRUE : null,
					state.playerMode ? Boolean.TRUE : null,
					state.xp > 0 ? state.xp : null,
					state.skip.isEmpty() ? null : List.copyOf(state.skip),
					state.progress));
		}
		return new FileState(machines, fuelStore.snapshot(codec()).storage(),
				inputStore.snapshot(codec()).storage());
	}

	/** Coalesced background save: bursts of changes fold into one write a moment later. */
	private void queueSave() {
		// While a save is pending, or after the plugin is disabled, further calls add nothing.
		if (saveQueued || !plugin.isEnabled()) {
			return;
		}
		saveQueued = true;
		// The snapshot is taken on the scheduler's thread 40 ticks later and only the file write
		// runs asynchronously.
		tasks.later(40L, () -> {
			saveQueued = false;
			FileState state = snapshot();
			// The revision is taken when the snapshot is made, so a later snapshot always outranks
			// an earlier one.
			long mine = ++revision;
			tasks.async(() -> write(mine, state));
		});
	}

	/**
	 * Writes on the calling thread with a fresh revision, outranking any queued write.
	 */
	private void write(FileState state) {
		write(++revision, state);
	}

	/**
	 * Synchronized with recoverStorage; a revision not above the last written one is dropped, so
	 * an async write for revision 5 that arrives after shutdown wrote 6 does nothing.
	 */
	private synchronized void write(long mine, FileState state) {
		if (mine <= written) {
			return;
		}
		written = mine;
		file.save(state);
	}

	/**
	 * Registers the state file's diagnostics with the core admin tools.
	 */
	void registerDiagnostics() {
		file.registerDiagnostics(plugin.core().admin().diagnostics(), plugin.host());
	}

	// --- diagnostic hooks --------------------------------------------------------------------------------

	ChunkTickets tickets() {
		return tickets;
	}

	TorchIndex torches() {
		return torches;
	}

	/**
	 * Returns null for a machine with no state, without creating one.
	 */
	State stateOf(BlockKey key) {
		return states.get(key);
	}

	/** The runtime state of a machine (created on first use) — for diagnostics. */
	State stateFor(BlockKey key) {
		return state(key);
	}

	HarvesterStorage fuelStore() {
		return fuelStore;
	}

	HarvesterStorage inputStore() {
		return inputStore;
	}

	XpBurner.Settings burnerSettings() {
		return burner;
	}

	/** Writes the current state right away. */
	void saveNow() {
		write(snapshot());
	}

	/** Counters for diagnostics. */
	String counters() {
		// Nanoseconds are shown as milliseconds with three decimals, formatted in Locale.ROOT so
		// the decimal mark is always a dot.
		return "torchBlocked=" + torchBlocked + " playerModeSpawned=" + playerModeSpawned
			+ " playerModePasses=" + playerModePasses + " playerModeMillis="
			+ String.format(Locale.ROOT, "%.3f", playerModeNanos / 1_000_000.0)
			+ " hopperFeeds=" + hopperFeeds + " torchSkips=" + playerModeTorchSkips
			+ " lastSpawns=" + lastSpawns;
	}
}
