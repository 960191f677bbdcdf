/*
 * Keeps a registry of upgradeable combo blocks, keyed by the position of each control block, and
 * saves it to combos.json. Harvester item storage is saved separately to harvester-storage.json.
 * Staged and direct event handlers form, claim, restore, protect and remove combos when blocks are
 * placed, broken, dropped or right-clicked, and timers heal players, run harvests, feed stored
 * items into hoppers and gather XP orbs. Dialog menus send clicks back into applyUpgrade,
 * blueprints, warp-pad sharing, storage and XP payout, and these re-check the combo through
 * validCombo before acting. Shared state is the combos map, per-player tick maps and save flags
 * that merge many changes into one write. start must run before any event is handled, and shutdown
 * closes the task group before the final synchronous saves.
 */
package local.blockintegrations;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import java.util.LinkedHashSet;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.compat.dialog.DialogResponseView;
import com.google.gson.Gson;
import java.util.function.BiConsumer;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.Particle;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import Vystorm.vystorm_core._coreMethods.dataStorage.methods.DataEncoder;
import Vystorm.vystorm_core.region.Region;
import java.util.HashSet;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.Levelled;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.InventoryView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Collections;
import java.util.Locale;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.player.PlayerTeleportEvent;

final class ComboManager implements Listener {
    /**
     * The form written to and read from combos.json: combo records keyed by serialized block key,
     * plus owner UUID strings mapped to the guest UUIDs allowed on all of that owner's warp pads.
     * The compact constructor turns a null map into an empty one and copies the others into
     * unmodifiable maps, so a field missing from the file never reaches the loaders as null.
     */
    record CombosState(Map<String, ComboRecord> combos, Map<String, List<String>> warpAccess) {
        CombosState {
            combos = combos == null ? Map.of() : Map.copyOf(combos);
            warpAccess = warpAccess == null ? Map.of() : Map.copyOf(warpAccess);
        }

        /**
         * Shortcut for a state that has combos but no owner-wide warp access entries.
         */
        CombosState(Map<String, ComboRecord> combos) {
            this(combos, Map.of());
        }

        /**
         * Factory handed to the combos StateFile in the constructor as the state to use when there
         * is nothing to load.
         */
        static CombosState empty() {
            return new CombosState(Map.of());
        }
    }

    private final BlockIntegrations plugin;
    /**
     * File-backed store for CombosState, schema version 1. Its readOnly flag also blocks upgrades
     * and makes ownershipGone report false.
     */
    private final StateFile<CombosState> store;
    /**
     * Registers both state files and the fuel-machine storage with the admin diagnostics. It reads
     * fields set in the constructor, so it can only run after the manager has been built.
     */
    void registerStorageDiagnostics() {
        store.registerDiagnostics(plugin.core().admin().diagnostics(), plugin.host());
        storageFile.registerDiagnostics(plugin.core().admin().diagnostics(), plugin.host());
        fuelMachines.registerDiagnostics();
    }
    /**
     * The live registry: one Combo per control block position. Nearly every method reads it.
     * Removal always goes through a path that also spills the combo's contents and queues a save,
     * so stored items and XP are not lost silently. Timers iterate a copy of its values, because
     * validCombo can remove entries during a pass.
     */
    private final Map<BlockKey, Combo> combos = new HashMap<>();
    /**
     * Experience cost per level for each upgrade path, filled by loadSettings. Index n is the cost
     * of going from level n to n+1, and levels past the end reuse the last entry.
     */
    private final Map<ComboUpgrade, List<Integer>> upgradeCosts = new EnumMap<>(ComboUpgrade.class);
    /**
     * Extra power per level for each type. Only launcher, booster, float launcher and heal get an
     * entry; every reader uses getOrDefault with 0, so other types gain no power from levels.
     */
    private final Map<ComboType, Double> powerPerLevel = new EnumMap<>(ComboType.class);
    /**
     * Server tick of the last real damage each player took. healPlayers waits out the damage
     * cooldown measured from this tick.
     */
    private final Map<UUID, Long> lastDamageTick = new HashMap<>();
    /**
     * Server tick of the last heal pulse each player received. healPlayers uses it to space pulses
     * by the pulse cooldown.
     */
    private final Map<UUID, Long> lastHealTick = new HashMap<>();
    /**
     * enabled gates the upgrade system: with it off, level() and effectiveLevel() report 0.
     * tracking gates forming, claiming and removal of combos in every event handler. healEnabled
     * and harvesterEnabled gate those features. tracking, healEnabled and harvesterEnabled start
     * true until loadSettings reads the config.
     */
    private boolean enabled, tracking = true, healEnabled = true, harvesterEnabled = true;
    /**
     * Upgrade limits read from config: maximumLevel is clamped to 1..10, range gain to 0..5 blocks
     * per level, and duration gain to 0..200 ticks per level.
     */
    private int maximumLevel, rangeBlocksPerLevel, durationTicksPerLevel;
    /**
     * Share of cooldown removed per level, clamped to 0..0.10. It is passed to
     * ComboScaling.cooldown together with minimumCooldownTicks as a floor.
     */
    private double cooldownReductionPerLevel;
    private long minimumCooldownTicks;
    /**
     * Heal settings: health per pulse, aura radius, pulse and damage cooldowns, the minimum
     * spacing between heal blocks, and the heal timer period, each clamped in loadSettings.
     */
    private double healAmount;
    private int healAuraRadius;
    private long healPulseCooldownTicks;
    private long healDamageCooldownTicks;
    private int healMinimumDistance;
    private long healTaskPeriodTicks;
    private boolean healParticles, healSound;
    /**
     * Task group owned by this manager. Every timer and deferred step is scheduled through it, and
     * shutdown closes it before saving.
     */
    private final TaskGroup tasks;
    /**
     * Handles of the running heal and harvest timers. They are kept so a reload can cancel the old
     * timer before starting a new one.
     */
    private BukkitTask healTask, harvestTask;
    /**
     * Tick at which each harvester may run again. It is cleared on every restart of the harvest
     * task and pruned to live combos after each pass.
     */
    private final Map<BlockKey, Long> nextHarvest = new HashMap<>();
    /**
     * True while a combos save is scheduled but has not run yet, so a burst of changes produces a
     * single write.
     */
    private boolean saveQueued;
    private BukkitTask xpTask;
    /**
     * Records where and when players died, so XP collectors can treat orbs near a death spot
     * differently from ordinary orbs.
     */
    private final DeathOrbGuard deathOrbs = new DeathOrbGuard();
    /**
     * Separate coalescing flag for XP changes, which are saved after a 100-tick delay rather than
     * on the next task run.
     */
    private boolean xpSaveQueued;
    /**
     * Owner UUID to the guests allowed on all of that owner's pads. shareWarpPads removes an
     * owner's entry once its set is empty, and only non-empty sets are saved.
     */
    private final Map<UUID, Set<UUID>> warpGuests = new HashMap<>();
    /**
     * Tick at which each player may warp again. The stored value also acts as a token for a
     * pending asynchronous warp: the async steps only go on while their own deadline is still the
     * value stored here.
     */
    private final Map<UUID, Long> nextWarp = new HashMap<>();
    /**
     * Tick before which sneaking on a pad does not open the warp dialog again. Each opening sets
     * it 20 ticks ahead.
     */
    private final Map<UUID, Long> nextWarpPrompt = new HashMap<>();
    private boolean warpPadsEnabled;
    /**
     * Warp pad reach settings (base distance and added distance per range level) and the
     * per-player pad limit, where 0 means no limit.
     */
    private int warpBaseDistance, warpDistancePerLevel, warpMaxPerPlayer;
    private boolean warpPublicOn;
    /**
     * Cap on public pads per player. -1 means unlimited and is shown as ∞ in the menu tooltip.
     */
    private int warpPublicPerPlayer;
    private boolean warpParticles;
    private boolean xpCollectorsEnabled;
    /**
     * XP collector capacity at level 0 and the capacity added per power level.
     */
    private int xpBaseCapacity, xpCapacityPerLevel;
    private double xpPlayerSafeRadius;
    private boolean xpParticles;
    /**
     * Item storage of each harvester. It opens inventories through the core GUI, asks
     * mayUseStorage whether a viewer may keep using it, and calls queueStorageSave on changes.
     */
    private final HarvesterStorage storage;
    private final StateFile<HarvesterStorage.State> storageFile;
    private boolean storageSaveQueued;
    /**
     * storageRevision is increased for every snapshot. storageWritten is the newest revision
     * already written, so an older snapshot that finishes later can never overwrite a newer file.
     */
    private long storageRevision, storageWritten;
    private BukkitTask drainTask;
    /**
     * Position in the storage key list where the next drain pass starts, so passes take turns
     * across harvesters.
     */
    private int drainCursor;
    /**
     * Running count of stacks moved from harvester storage into hoppers, exposed through
     * hopperMoves().
     */
    private long hopperMoves;
    private final VacuumAutomation automation;
    private final LiftGripper liftGripper;

    /**
     * Builds the task group, the two state files (schema 1, with empty-state factories) and the
     * harvester storage with 27 slots until loadSettings applies the configured size. The helpers
     * are built last and receive this manager, plus the task group where they need it.
     */
    ComboManager(BlockIntegrations plugin) {
        this.plugin = plugin;
        tasks = plugin.core().tasks().of(plugin.host(), "BlockIntegrations/ComboManager");
        store = new StateFile<>(new java.io.File(plugin.getDataFolder(), "combos.json").toPath(), "BlockIntegrations/ComboManager", CombosState.class, 1, Map.of(), CombosState::empty, plugin.core().data().files());
        storageFile = new StateFile<>(new java.io.File(plugin.getDataFolder(), "harvester-storage.json").toPath(), "BlockIntegrations/ComboManager", HarvesterStorage.State.class, 1, Map.of(), HarvesterStorage.State::empty, plugin.core().data().files());
        // The inventory adapter routes creation and release of storage inventories through the
        // core GUI, so the storage itself never talks to the platform.
        storage = new HarvesterStorage(new HarvesterStorage.Inventories() {
            @Override public Inventory create(org.bukkit.inventory.InventoryHolder holder, int size, String title, GuiCallbacks callbacks) {
                return plugin.core().gui().createInventory(plugin.host(), holder, null, size, title, callbacks);
            }
            @Override public void release(Inventory inventory) { plugin.core().gui().releaseInventory(inventory); }
        }, this::mayUseStorage, this::queueStorageSave, 27);
        automation = new VacuumAutomation(plugin, this);
        fuelMachines = new FuelMachines(plugin, this, tasks);
        liftGripper = new LiftGripper(plugin, this, tasks);
    }
    private final FuelMachines fuelMachines;
    LiftGripper liftGripper() {
        return liftGripper;
    }
    /**
     * Returns only lift and gripper combos, in the map's own order.
     */
    List<Combo> newCombos() {
        List<Combo> out = new ArrayList<>();
        for (Combo combo : combos.values()) if (combo.type.liftOrGripper()) out.add(combo);
        return out;
    }
    FuelMachines fuelMachines() { return fuelMachines; }

    /**
     * Interact handling runs at the ACT stage, while damage and death only observe and never
     * cancel.
     */
    void handleSharedEvents(EventStages stages) {
        stages.handle(plugin.host(), PlayerInteractEvent.class, EventStage.ACT, this::onComboInteract);
        stages.handle(plugin.host(), EntityDamageEvent.class, EventStage.OBSERVE, this::onPlayerDamaged);
        stages.handle(plugin.host(), PlayerDeathEvent.class, EventStage.OBSERVE, this::onPlayerDeath);
    }

    /**
     * Order matters: settings come first because task periods, limits and slot counts depend on
     * them, and combos are loaded before storage because loadStorage keeps only items whose key
     * belongs to a loaded harvester. Listeners and timers start only after both are loaded.
     */
    void start() {
        loadSettings();
        loadCombos();
        loadStorage();
        plugin.getServer().getPluginManager().registerEvents(this, plugin.host());
        handleBlockEvents(plugin.core().priority().stages());
        handleSharedEvents(plugin.core().priority().stages());
        startHealTask();
        startHarvestTask();
        startXpTask();
        automation.start(tasks);
        fuelMachines.start();
        liftGripper.start();
    }

    /**
     * The task group is closed first so no queued save or timer runs during shutdown. Open storage
     * inventories are closed before the storage is written synchronously (async false), and the
     * combos are saved last.
     */
    void shutdown() {
        tasks.close();
        fuelMachines.shutdown();
        liftGripper.shutdown();
        healTask = null;
        storage.closeAll();
        saveStorage(false);
        saveCombos();
    }

    /**
     * Synchronized on the same lock as writeStorage, so a recovered storage state cannot
     * interleave with a background write. The validator parses every owner, guest, key and type,
     * and any exception rejects the recovered combos state before loadCombos replaces the live
     * data.
     */
    synchronized void recoverStorage(java.util.List<String> results) {
        store.recover(results, () -> combos.isEmpty() && warpGuests.isEmpty(), state -> {
            state.warpAccess().forEach((owner, guests) -> { UUID.fromString(owner); guests.forEach(UUID::fromString); });
            state.combos().forEach((key, record) -> {
                BlockKey.parse(key);
                if (ComboType.byConfigKey(record.type()) == null) throw new IllegalArgumentException("unknown combo");
                if (record.owner() != null && !record.owner().isBlank()) UUID.fromString(record.owner());
                if (record.guests() != null) record.guests().forEach(UUID::fromString);
            });
            loadCombos(state);
        });
        // Harvester storage is only recovered when its file is read-only. storageWritten is first
        // raised to the current revision, so a snapshot already queued for writing is dropped
        // instead of overwriting the recovered file.
        if (storageFile.readOnly()) {
            storageWritten = storageRevision;
            storageFile.recover(results, () -> !store.readOnly() && storage.keysWithItems().isEmpty(), state -> {
                // Storage is checked against the set of harvester keys as it stands after the
                // combos recovery above.
                HarvesterStorage.validate(state, codec(), combos.values().stream().filter(c -> c.type == ComboType.HARVESTER).map(c -> c.key).collect(java.util.stream.Collectors.toSet()));
                loadStorage(state);
            });
        }
        fuelMachines.recoverStorage(results);
    }

    /**
     * Open storage inventories are closed first because the configured slot count may change.
     * Combos whose control block is now a different material are dropped before the timers restart
     * with the new periods.
     */
    void reloadSettings() {
        storage.closeAll();
        loadSettings();
        validateLoadedCombos();
        startHealTask();
        startHarvestTask();
        startXpTask();
        automation.reload(tasks);
        fuelMachines.reload();
        liftGripper.reload();
    }

    /**
     * Whether a type is recognized at all. Only warp pads and XP collectors can be switched off
     * here; every other type is always recognized.
     */
    boolean typeEnabled(ComboType type) {
        return switch (type) {
            case WARP_PAD -> warpPadsEnabled;
            case XP_COLLECTOR -> xpCollectorsEnabled;
            default -> true;
        };
    }

    /**
     * Whether the type's behaviour and menu are offered. The switch covers every ComboType without
     * a default, so a new type will not compile until it is handled here.
     */
    boolean featureOn(ComboType type) {
        return switch (type) {
            case SORTER -> BlockIntegrations.enabled(plugin, Feature.SORTER);
            case VACUUM -> BlockIntegrations.enabled(plugin, Feature.VACUUM);
            case LAUNCHER -> BlockIntegrations.enabled(plugin, Feature.LAUNCHER);
            case BOOSTER -> BlockIntegrations.enabled(plugin, Feature.BOOSTER);
            case FLOAT_LAUNCHER -> BlockIntegrations.enabled(plugin, Feature.FLOAT_LIFT);
            case HEAL -> healEnabled;
            case HARVESTER -> harvesterEnabled;
            case CHUNK_LOADER, XP_BURNER, MEGA_TORCH -> fuelMachines.featureOn(type);
            case ITEM_LIFT, MOB_GRIPPER -> liftGripper.featureOn(type);
            case WARP_PAD -> warpPadsEnabled;
            case XP_COLLECTOR -> xpCollectorsEnabled;
        };
    }

    /**
     * Types whose dialog has content besides upgrades. With upgrades turned off, their menu still
     * opens.
     */
    static boolean ownMenu(ComboType type) {
        return type == ComboType.HARVESTER || type == ComboType.WARP_PAD || type == ComboType.XP_COLLECTOR || type.fuelMachine() || type == ComboType.ITEM_LIFT;
    }

    /**
     * Lift, gripper and fuel machine types take their cap from their helper classes. Range on
     * other types is capped so the range never goes past 32 blocks. Example: heal radius 3 with 1
     * block per level gives ceilDiv(29, 1) = 29, limited to maximumLevel 10. A base of 30 with 2
     * blocks per level gives ceilDiv(2, 2) = 1. A base of 32 or more, or 0 blocks per level, gives
     * 0, and the menu then hides the path.
     */
    int maxLevel(ComboType type, ComboUpgrade upgrade) {
        if (type.liftOrGripper()) return liftGripper.levelCap(type, upgrade, maximumLevel);
        if (upgrade == ComboUpgrade.RANGE && !type.fuelMachine() && type != ComboType.WARP_PAD && type.supports(upgrade)) {
            // The heal aura uses its own configured radius as the base; other types use the
            // plugin's base range for that type.
            int base = type == ComboType.HEAL ? healAuraRadius : plugin.comboBaseRange(type);
            // Range upgrades stop once the range would pass 32 blocks.
            return rangeBlocksPerLevel <= 0 ? 0 : Math.min(maximumLevel, Math.ceilDiv(32 - base, rangeBlocksPerLevel));
        }
        return type.fuelMachine() ? fuelMachines.levelCap(type, upgrade, maximumLevel) : maximumLevel;
    }

    /**
     * A booster cooldown level that no longer shortens the cooldown costs 0. Example: if the
     * minimum floor already holds at levels 6 and 7, level 6 to 7 is free. Fuel machines may
     * return their own cost, and -1 from them means use the normal table.
     */
    int upgradeCost(ComboType type, ComboUpgrade upgrade, int currentLevel) {
        if (type == ComboType.BOOSTER && upgrade == ComboUpgrade.COOLDOWN) {
            long base = plugin.comboBaseCooldown(type);
            if (ComboScaling.cooldown(base, currentLevel, cooldownReductionPerLevel, minimumCooldownTicks)
                    == ComboScaling.cooldown(base, currentLevel + 1, cooldownReductionPerLevel, minimumCooldownTicks)) return 0;
        }
        int special = type.fuelMachine() ? fuelMachines.specialCost(type, upgrade) : -1;
        return special >= 0 ? special : upgradeCost(upgrade, currentLevel);
    }
    /**
     * Returns every fuel machine combo for FuelMachines, in the map's own order.
     */
    List<Combo> fuelCombos() {
        List<Combo> out = new ArrayList<>();
        for (Combo combo : combos.values()) if (combo.type.fuelMachine()) out.add(combo);
        return out;
    }

    /**
     * Package-level wrappers that give helper classes the private validation, management check and
     * menu reopening.
     */
    Combo valid(BlockKey key) { return validCombo(key); }
    boolean manages(Player player, Combo combo) { return mayManage(player, combo); }
    /**
     * Reopens only when the combo is still valid and the player is still online, so a stale
     * callback does nothing.
     */
    void reopen(Player player, BlockKey key) {
        Combo combo = validCombo(key);
        if (combo != null && player.isOnline()) openMenu(player, combo);
    }

    /**
     * Reports 0 while upgrades are off or the path is unsupported. Otherwise the stored level is
     * clamped to the current cap, so lowering maximum-level takes effect without rewriting saved
     * levels: stored 8 with a cap of 5 acts as 5.
     */
    int effectiveLevel(Combo combo, ComboUpgrade upgrade) {
        return enabled && combo.type.supports(upgrade) ? Math.min(combo.level(upgrade), maxLevel(combo.type, upgrade)) : 0;
    }

    long cooldownFor(ComboType type, int level, long baseTicks) {
        return ComboScaling.cooldown(baseTicks, level, cooldownReductionPerLevel, minimumCooldownTicks);
    }

    /**
     * The owner must not be null, because the comparison is called on it. Unowned combos are never
     * counted.
     */
    long countOwned(UUID owner, ComboType type) {
        return combos.values().stream().filter(c -> c.type == type && owner.equals(c.owner())).count();
    }

    /**
     * Refuses to register when FuelMachines reports a forming problem for the block. It sets the
     * given owner even on an already owned combo and saves at once instead of queueing.
     */
    Combo debugRecognize(Block control, UUID owner) {
        if (FuelMachines.formingProblem(ComboType.detect(control), control) != null) return null;
        Combo combo = recognize(control);
        if (combo != null && owner != null) combo.owner(owner);
        saveCombos();
        return combo;
    }

    /**
     * Forming entry point used outside the place handler. Limits apply only when the position is
     * not yet registered, and an owner is set only on an unowned combo.
     */
    void playerFormed(Player player, Block control) {
        if (!tracking) return;
        ComboType detected = ComboType.detect(control);
        if (detected == null || !typeEnabled(detected)) return;
        BlockKey key = BlockKey.of(control);
        // Computed before recognize, because recognize inserts the new combo and this would then
        // always be false.
        boolean created = !combos.containsKey(key);
        if (created && ((detected.fuelMachine() && fuelMachines.limitReached(player, detected))
                || (detected.liftOrGripper() && liftGripper.limitReached(player, detected)))) {
            plugin.lang().send(player, "fuel-machines.limit",
                    "name", plugin.lang().plain(player, detected.nameKey()),
                    "max", detected.liftOrGripper() ? liftGripper.limit(detected) : fuelMachines.limit(detected));
            return;
        }
        // May return an existing combo, a fresh one, or null when the structure is not complete.
        Combo recognized = recognize(control);
        if (recognized == null) return;
        if (recognized.owner() == null) {
            recognized.owner(player.getUniqueId());
            queueSave();
            plugin.structuresChanged(player.getUniqueId());
        }
        // The chat message with its upgrades button is sent only for newly registered combos whose
        // feature is on.
        if (created && featureOn(detected)) {
            Lang lang = plugin.lang();
            plugin.core().compat().platform().sendMessage(player, lang.component(player, "combo.recognized",
                    "name", lang.plain(player, detected.nameKey())).append(plugin.core().message().chat().button(lang.plain(player, "chat.upgrades"),
                    lang.plain(player, "chat.upgrades-hover"), p -> openComboFromChat(p, key))));
        }
    }

    void debugSave() { saveCombos(); }

    private boolean hasOwnMenu(ComboType type) { return ownMenu(type) || type == ComboType.VACUUM && automation.on(); }

    int maximumLevel() { return maximumLevel; }

    int comboCount() { return combos.size(); }

    /**
     * Each scaling helper uses level(), which gives 0 unless the registered combo at this block
     * has the expected type and a matching structure, so an incomplete structure always acts at
     * base values.
     */
    int range(Block control, ComboType type, int base) {
        return ComboScaling.range(base, level(control, type, ComboUpgrade.RANGE), rangeBlocksPerLevel);
    }

    /**
     * Types without a configured power step get 0 added per level.
     */
    double power(Block control, ComboType type, double base) {
        return ComboScaling.power(base, level(control, type, ComboUpgrade.POWER),
                powerPerLevel.getOrDefault(type, 0d));
    }

    int duration(Block control, ComboType type, int baseTicks) {
        return ComboScaling.duration(baseTicks, level(control, type, ComboUpgrade.DURATION), durationTicksPerLevel);
    }

    long cooldown(Block control, ComboType type, long baseTicks) {
        return ComboScaling.cooldown(baseTicks, level(control, type, ComboUpgrade.COOLDOWN), cooldownReductionPerLevel, minimumCooldownTicks);
    }

    void sendGuide(CommandSender sender) {
        guideLines(sender).forEach(line -> plugin.core().compat().platform().sendMessage(sender, line));
    }

    /**
     * Builds the /guide lines: one structure line and one legend line per type, followed by notes
     * that depend on the features switched on.
     */
    List<Component> guideLines(CommandSender viewer) {
        Lang lang = plugin.lang();
        List<Component> lines = new ArrayList<>();
        lines.add(lang.component(viewer, "combo.guide.header"));
        lines.add(lang.component(viewer, "combo.guide.open"));
        for (ComboType type : ComboType.values()) {
            lines.add(lang.component(viewer, "combo.guide.structure", "name", name(viewer, type),
                    "structure", lang.component(viewer, "combo." + type.configKey + ".structure")));
            lines.add(GuideLegend.line(lang, viewer, GuideLegend.of(type)));
        }
        lines.add(lang.component(viewer, "combo.guide.paths", "max", maximumLevel));
        lines.add(lang.component(viewer, "combo.guide.float"));
        lines.add(lang.component(viewer, "combo.guide.heal",
                "seconds", decimal(viewer, healDamageCooldownTicks / 20d),
                "distance", healMinimumDistance));
        if (warpPadsEnabled) lines.add(lang.component(viewer, "combo.guide.warp"));
        if (xpCollectorsEnabled) lines.add(lang.component(viewer, "combo.guide.xp"));
        if (harvesterEnabled && storage.enabled()) lines.add(lang.component(viewer, "combo.guide.harvester-storage", "slots", storage.slots()));
        // A per-player maximum of 0 or less is shown as unlimited.
        if (automation.on()) lines.add(lang.component(viewer, "combo.guide.vacuum-automatic",
                "seconds", decimal(viewer, automation.intervalTicks() / 20d),
                "max", automation.maxPerPlayer() <= 0 ? "∞" : Integer.toString(automation.maxPerPlayer())));
        return lines;
    }

    /**
     * Lists the player's own combos, nearest first, MINE_LIMIT per page, with a location link when
     * the position resolves.
     */
    void sendOwnCombos(Player player, int requested) {
        Lang lang = plugin.lang();
        org.bukkit.Location at = player.getLocation();
        // Combos in the player's world are sorted by distance; those in other worlds follow in
        // owner order.
        List<Combo> own = nearestFirst(combosOwnedBy(player.getUniqueId()), player.getWorld().getUID(), at.getX(), at.getY(), at.getZ());
        lang.send(player, "combo.mine.header", "count", own.size());
        if (own.isEmpty()) lang.send(player, "combo.mine.empty");
        // ChatPage works out the from/to bounds of the requested page inside the list.
        ChatPage page = ChatPage.of(requested, own.size(), MINE_LIMIT);
        for (Combo combo : own.subList(page.from(), page.to())) {
            org.bukkit.Location location = ChatLinks.location(combo.key);
            Component line;
            if (location != null && location.getWorld().equals(player.getWorld())) {
                line = lang.component(player, "combo.mine.entry-here",
                        "name", name(player, combo.type), "x", combo.key.x(), "y", combo.key.y(), "z", combo.key.z(),
                        "blocks", (int) Math.round(Math.sqrt(distanceSquared(combo.key, at.getX(), at.getY(), at.getZ()))));
            } else {
                line = lang.component(player, "combo.mine.entry-elsewhere",
                        "name", name(player, combo.type), "world", location == null ? "?" : location.getWorld().getName(),
                        "x", combo.key.x(), "y", combo.key.y(), "z", combo.key.z());
            }
            // A location link is appended only when the combo's location resolves.
            plugin.core().compat().platform().sendMessage(player, location == null ? line
                    : line.append(net.kyori.adventure.text.Component.space())
                            .append(plugin.core().message().chat().location(location)));
        }
        // Adds page navigation links that rerun the command with other page numbers.
        page.links(plugin, player, "/bi combos mine");
        lang.send(player, "combo.mine.hint");
    }

    /** Combos in the given world first, nearest first; combos in other worlds after, in their given order. */
    static List<Combo> nearestFirst(List<Combo> combos, java.util.UUID world, double x, double y, double z) {
        List<Combo> here = new ArrayList<>();
        List<Combo> elsewhere = new ArrayList<>();
        // Splits the list by world. List.sort is stable, so combos at equal distance keep their
        // given order.
        for (Combo combo : combos) (world.equals(combo.key.worldId()) ? here : elsewhere).add(combo);
        here.sort(Comparator.comparingDouble(c -> distanceSquared(c.key, x, y, z)));
        here.addAll(elsewhere);
        return here;
    }

    private static double distanceSquared(BlockKey key, double x, double y, double z) {
        // Adding 0.5 measures to the block's centre. Key 0,0,0 against point 0.5,0.5,2.5 gives 0 +
        // 0 + 4 = 4.
        double dx = key.x() + 0.5 - x, dy = key.y() + 0.5 - y, dz = key.z() + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Number of combos shown per chat page in sendOwnCombos.
     */
    static final int MINE_LIMIT = 20;
    static final int STATE_SCHEMA = 1;
    /**
     * At most this many harvester storages are drained per timer run; the drain timer runs every
     * HOPPER_PERIOD_TICKS ticks.
     */
    static final int DRAIN_PER_RUN = 64;
    static final long HOPPER_PERIOD_TICKS = 8L;
    static final double STORAGE_REACH = 10.0;
    static final String WARP_PERMISSION = "blockintegrations.warppads";


    /**
     * Fixed listing order for owner and admin lists: world id as text, then x, then z, then y, so
     * output does not depend on hash order.
     */
    private static final Comparator<Combo> COMBO_ORDER =
            Comparator.comparing((Combo combo) -> combo.key.worldId().toString())
                    .thenComparingInt(combo -> combo.key.x())
                    .thenComparingInt(combo -> combo.key.z())
                    .thenComparingInt(combo -> combo.key.y());

    /**
     * Uses the type's colour only where the translated name has none of its own.
     */
    private Component name(CommandSender viewer, ComboType type) {
        return plugin.lang().component(viewer, type.nameKey()).colorIfAbsent(type.color);
    }

    /**
     * Heal spacing checks run at ADJUST so they can cancel a placement before OBSERVE forms
     * combos. Both break guards run at PROTECT so a cancellation is in place before onBlockBreak
     * observes the break.
     */
    void handleBlockEvents(EventStages stages) {
        stages.handle(plugin.host(), BlockPlaceEvent.class, EventStage.ADJUST, this::onHealBlockPlace);
        stages.handle(plugin.host(), BlockPlaceEvent.class, EventStage.OBSERVE, this::onBlockPlace);
        stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.OBSERVE, this::onBlockBreak);
        stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.PROTECT, this::protectPortableDrop);
        stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.PROTECT, this::onPublicPadBreak);
    }

    /**
     * Stops a normal break of an upgraded booster-type control that would lose its levels: without
     * silk touch the block's drop cannot carry the upgrade data. Sneaking lets the player break it
     * anyway.
     */
    private void protectPortableDrop(BlockBreakEvent event) {
        if (!tracking || event.isCancelled() || event.getPlayer().isSneaking()) return;
        Material type = event.getBlock().getType();
        // Cheap material test first, so most breaks never touch the map.
        if (!ComboType.BOOSTER.isControl(type)) return;
        Combo combo = combos.get(BlockKey.of(event.getBlock()));
        if (combo == null || !combo.type.isControl(type) || event.getPlayer().getInventory()
                .getItemInMainHand().containsEnchantment(Enchantment.SILK_TOUCH)) return;
        // Any path above level 0 counts as upgraded.
        for (ComboUpgrade path : ComboUpgrade.values())
            if (combo.level(path) > 0) {
                event.setCancelled(true);
                plugin.lang().send(event.getPlayer(), "break-upgraded");
                return;
            }
    }

    /**
     * Runs three placement checks. Area flags can forbid completing any combo structure. A
     * portable combo item can be refused in a forbidden area. A heal block may not be completed
     * too close to another.
     */
    public void onHealBlockPlace(BlockPlaceEvent event) {
        // A build probe is not a real placement.
        if (event instanceof BuildProbeEvent) return;
        if (tracking && BlockIntegrations.flags(plugin) != PluginFlags.NONE)
            for (int up = 0; up <= 2; up++) {
                Block control = up == 0 ? event.getBlockPlaced() : event.getBlockPlaced().getRelative(0, up, 0);
                ComboType type = ComboType.detect(control);
                if (type == null || up >= type.height || !typeEnabled(type)) continue;
                if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, event.getPlayer(), control.getLocation())) {
                    event.setCancelled(true);
                    return;
                }
            }
        // A portable combo item is checked separately, since the block it places may not complete
        // a structure yet.
        if (tracking && BlockIntegrations.flags(plugin) != PluginFlags.NONE) {
            PortableBlockData.State portable = plugin.portableBlocks().read(event.getItemInHand());
            if (portable != null && portable.kind().equals("combo")
                    && !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, event.getPlayer(), event.getBlockPlaced().getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
        if (!healEnabled) return;
        // Only a placement that completes a heal structure, as the control or directly below it,
        // is checked for spacing.
        Block control = completedHealControl(event.getBlockPlaced());
        if (control == null
                || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.HEAL_BLOCK, control.getLocation())
                || !hasNearbyHealBlock(control)) return;
        event.setCancelled(true);
        plugin.lang().send(event.getPlayer(), "combo.heal-too-close",
                "distance", healMinimumDistance);
    }

    // ---- combination lifecycle ------------------------------------------------

    public void onBlockPlace(BlockPlaceEvent event) {
        // A build probe is not a real placement and must not form a combo.
        if (event instanceof BuildProbeEvent) return;
        // Skipped when the placement was already refused, so cancelled placements never form a
        // combo.
        if (!tracking || event.isCancelled() || !event.canBuild()) return;
        // The hand stack is cloned and the position is saved as plain values, because the rest
        // runs later through the task group and must not depend on the event's live objects.
        ItemStack placedItem      = event.getItemInHand().clone();
        UUID                   worldId         = event.getBlockPlaced().getWorld().getUID();
        int                               bx              = event.getBlockPlaced().getX();
        int                               by              = event.getBlockPlaced().getY();
        int                               bz              = event.getBlockPlaced().getZ();
        UUID                   playerUuid      = event.getPlayer().getUniqueId();
        BlockKey placedKey = BlockKey.of(event.getBlockPlaced());
        // The combo previously stored at this position is kept so it can be put back if the
        // placement ends up cancelled.
        Combo previous = combos.get(placedKey);
        // A portable item's combo is restored at once, before later handlers decide. The deferred
        // step undoes this if the event is cancelled.
        Combo restored = restorePortable(event.getBlockPlaced(), placedItem);
        // The remaining steps run through the task group, where the event's final cancelled state
        // can be checked.
        tasks.now(() -> {
            World world  = Bukkit.getWorld(worldId);
            Player player = Bukkit.getPlayer(playerUuid);
            if (event.isCancelled() || !event.canBuild()) {
                // remove(key, value) only removes the exact restored object, so a combo formed or
                // replaced in the meantime is kept.
                if (restored != null && combos.remove(placedKey, restored)) {
                    if (previous != null) combos.put(placedKey, previous);
                    queueSave();
                }
                return;
            }
            if (world == null) return;

            // Checks the placed block and the two above it. The first position that detects a type
            // ends the loop, whatever happens next.
            for (int up = 0; up <= 2; up++) {
                Block candidate = world.getBlockAt(bx, by + up, bz);
                ComboType detected = ComboType.detect(candidate);
                if (detected == null) continue;

                BlockKey comboKey = BlockKey.of(candidate);
                boolean created = !combos.containsKey(comboKey);
                // A disabled type ends processing here instead of trying the next height.
                if (!typeEnabled(detected)) return;
                if (created && detected == ComboType.WARP_PAD && player != null && warpLimitReached(player)) {
                    plugin.lang().send(player, "combo.warp-pad.limit", "max", warpMaxPerPlayer);
                    return;
                }
                if (created && player != null && (detected.fuelMachine()
                                && fuelMachines.limitReached(player, detected)
                                || detected.liftOrGripper() && liftGripper.limitReached(player, detected))) {
                    plugin.lang().send(player, "fuel-machines.limit",
                            "name", plugin.lang().plain(player, detected.nameKey()),
                            "max", detected.liftOrGripper() ? liftGripper.limit(detected)
                                    : fuelMachines.limit(detected));
                    return;
                }
                // Fuel machines can refuse to form at this spot for their own reasons, checked
                // only for new registrations.
                if (created && player != null && detected.fuelMachine()
                        && fuelMachines.refuseForming(player, detected, candidate)) return;
                Combo recognized = recognize(candidate);
                if (recognized != null && recognized.owner() == null && player != null) {
                    recognized.owner(playerUuid);
                    // Sharing stored on a portable warp pad item is offered back only for the pad
                    // just restored from that item.
                    if (recognized == restored && restored.type == ComboType.WARP_PAD)
                        reviewGuests(player, restored, placedItem);
                    queueSave();
                    plugin.structuresChanged(playerUuid);
                }
                // The button is sent only when upgrades are on or the type has its own menu, so it
                // never leads to an empty dialog.
                if (created && player != null && featureOn(detected)
                        && (enabled || hasOwnMenu(detected))) {
                    Lang lang = plugin.lang();
                    plugin.core().compat().platform().sendMessage(player,
                            lang.component(player, "combo.recognized",
                                    "name", lang.plain(player, detected.nameKey()))
                                    .append(plugin.core().message().chat().button(
                                            lang.plain(player, "chat.upgrades"),
                                            lang.plain(player, "chat.upgrades-hover"),
                                            p -> openComboFromChat(p, comboKey))));
                }
                return;
            }
        });
    }

    /**
     * Removal is deferred. It only removes when the event is still not cancelled and the same
     * combo object is still registered, so a later PROTECT-stage cancel or an earlier removal by
     * onBlockDrop prevents a second spill.
     */
    public void onBlockBreak(BlockBreakEvent event) {
        if (!tracking || event.isCancelled()) return;
        BlockKey key = BlockKey.of(event.getBlock());
        Combo broken = combos.get(key);
        if (broken == null) return;
        tasks.now(() -> {
            if (!event.isCancelled() && combos.remove(key, broken)) {
                spillContents(broken);
                queueSave();
                plugin.structuresChanged(broken.owner());
            }
        });
    }

    /**
     * Runs at lowest priority so the dropped item is rewritten before later handlers see it.
     * Cancelled drops are skipped twice: by the annotation and again by the check below.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockDrop(BlockDropItemEvent event) {
        if (!tracking || event.isCancelled()) return;
        BlockKey key = BlockKey.of(event.getBlock());
        Combo combo = combos.get(key);
        // Only a drop of the control material itself carries combo data; other blocks of the
        // structure drop normally.
        if (combo == null || !combo.type.isControl(event.getBlockState().getType())) return;
        // Levels are stored by config key and only for paths the type supports, matching what
        // restorePortable reads back.
        Map<String, Integer> levels = new HashMap<>();
        for (ComboUpgrade upgrade : ComboUpgrade.values())
            if (combo.type.supports(upgrade)) levels.put(upgrade.configKey, combo.level(upgrade));
        for (Item drop : event.getItems()) {
            ItemStack item = drop.getItemStack();
            // Only the first single item of the control material becomes the portable copy. The
            // break after the write makes sure one drop carries the data.
            if (item.getType() != event.getBlockState().getType() || item.getAmount() != 1) continue;
            ItemStack portable = plugin.portableBlocks().write(item, event.getPlayer(), "combo",
                    combo.type.configKey, levels, null, 0.0);
            if (combo.type == ComboType.HARVESTER)
                plugin.portableBlocks().setting(portable, "harvest_profile", combo.harvestProfile().key);
            if (combo.type == ComboType.WARP_PAD)
                plugin.portableBlocks().setting(portable, "pad_name", combo.name());
            // Sharing is written only for an owned pad that is public or has guests. reviewGuests
            // later offers it back only to that same owner.
            if (combo.type == ComboType.WARP_PAD && combo.owner() != null
                    && (combo.publicPad() || !combo.padGuests().isEmpty())) {
                plugin.portableBlocks().setting(portable, "sharing_owner", combo.owner().toString());
                plugin.portableBlocks().setting(portable, "pad_guests",
                        String.join(",", combo.padGuests().stream().map(UUID::toString).toList()));
                plugin.portableBlocks().setting(portable, "pad_public", Boolean.toString(combo.publicPad()));
            }
            drop.setItemStack(portable);
            DebugMessages.low("[ComboManager] Combination stored on the item: " + combo.type.configKey);
            break;
        }
        // The combo is removed here as well. Whichever of this and the deferred break removal runs
        // second finds the entry gone, so contents spill only once.
        if (combos.remove(key, combo)) {
            spillContents(combo);
            queueSave();
            plugin.structuresChanged(combo.owner());
        }
    }

    /**
     * Cancels physics on a registered Sorter or Vacuum control whose
     * structure no longer matches.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onControlPhysics(BlockPhysicsEvent event) {
        if (!tracking || combos.isEmpty()) return;
        Material type = event.getBlock().getType();
        if (!ComboType.SORTER.isControl(type) && !ComboType.VACUUM.isControl(type)) return;
        Combo combo = combos.get(BlockKey.of(event.getBlock()));
        // Physics is cancelled only for a registered sorter or vacuum whose control block is still
        // the right material but whose structure no longer matches.
        if (tracking && combo != null && (combo.type == ComboType.SORTER || combo.type == ComboType.VACUUM)
                && combo.type.isControl(event.getBlock().getType()) && !combo.type.matches(event.getBlock()))
            event.setCancelled(true);
    }

    /**
     * Offers to restore a pad's stored sharing after it was moved. It applies only when the placer
     * is the owner recorded on the item; stored data that is too long, malformed, has more than 32
     * guests, or has nothing to restore is ignored without a message.
     */
    private void reviewGuests(Player player, Combo pad, ItemStack item) {
        if (!player.getUniqueId().toString().equals(plugin.portableBlocks().setting(item, "sharing_owner"))) return;
        boolean makePublic = Boolean.parseBoolean(plugin.portableBlocks().setting(item, "pad_public"));
        String ids = plugin.portableBlocks().setting(item, "pad_guests");
        if (ids == null || ids.length() > 1184) return;
        Set<UUID> guests = new LinkedHashSet<>();
        try {
            if (!ids.isEmpty()) for (String id : ids.split(",")) guests.add(UUID.fromString(id));
        } catch (IllegalArgumentException invalid) { return; }
        if (guests.size() > 32 || (guests.isEmpty() && !makePublic)) return;
        // Guest names for the confirmation; an unknown name falls back to the first 8 characters
        // of the UUID.
        List<String> details = new ArrayList<>(guests.stream().map(ComboManager::ownerName).toList());
        if (makePublic)
            details.add(plugin.lang().plain(player, "combo.warp-pad.public.now-public",
                    "name", warpName(player, pad)));
        // The confirmation re-checks everything when clicked: the pad is still this object, still
        // owned by the clicker, the permission and area flag still hold, and no sharing was set in
        // the meantime, so restoring never merges into new sharing.
        plugin.confirm(player, "combo.warp-pad.name", plugin.lang().component(player, "restore-sharing",
                "details", String.join(", ", details)), p -> validCombo(pad.key) == pad
                && p.getUniqueId().equals(pad.owner()) && p.hasPermission("blockintegrations.combos")
                && pad.padGuests().isEmpty() && !pad.publicPad() && BlockIntegrations.flags(plugin)
                .allowed(PluginFlags.Key.WARP_PADS, p, loadedControl(pad.key).getLocation()), p -> {
            pad.padGuests().addAll(guests);
            if (makePublic) setPadPublic(p, pad.key, true);
            queueSave();
        }, p -> {});
    }

    /**
     * Builds a combo from a portable item. The item must be of kind combo, record the same
     * material as the placed block, and name a known type whose control is that material. Missing
     * levels default to 0. The owner is not taken from the item; onBlockPlace assigns the placer.
     */
    private Combo restorePortable(Block control, ItemStack item) {
        PortableBlockData.State state = plugin.portableBlocks().read(item);
        if (state == null || !state.kind().equals("combo") || state.material() != control.getType()) return null;
        ComboType type = ComboType.byConfigKey(state.type());
        if (type == null || !type.isControl(control.getType())) return null;
        Map<ComboUpgrade, Integer> levels = new EnumMap<>(ComboUpgrade.class);
        for (ComboUpgrade upgrade : ComboUpgrade.values())
            levels.put(upgrade, state.levels().getOrDefault(upgrade.configKey, 0));
        BlockKey key = BlockKey.of(control);
        Combo restored = new Combo(key, type, levels, 10);
        if (type == ComboType.HARVESTER) restored.harvestProfile(HarvestProfile.parse(
                plugin.portableBlocks().setting(item, "harvest_profile")));
        if (type == ComboType.WARP_PAD) restored.name(WarpPads.cleanName(plugin.portableBlocks()
                .setting(item, "pad_name")));
        // Replaces whatever was stored at this key. onBlockPlace keeps the previous entry to undo
        // this.
        combos.put(key, restored);
        queueSave();
        DebugMessages.low("[ComboManager] Moved combination restored: " + type.configKey);
        return restored;
    }

    /**
     * Absorbed or zero final damage does not restart the healer's delay.
     */
    public void onPlayerDamaged(EntityDamageEvent event) {
        if (healEnabled
                && event.getEntity() instanceof Player player && event.getFinalDamage() > 0)
            // Only real damage starts the Healer's delay.
            lastDamageTick.put(player.getUniqueId(),
                    (long) plugin.core().compat().platform().getCurrentTick());
    }

    /**
     * Per-session tick maps are cleared on quit so they don't grow. Warp sharing is persistent and
     * stays.
     */
    @EventHandler public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        lastDamageTick.remove(playerId);
        lastHealTick.remove(playerId);
        nextWarp.remove(playerId);
        nextWarpPrompt.remove(playerId);
    }

    /**
     * Flow of a click: vanilla clicks and storage clicks first, then only sneaking main-hand right
     * clicks on a block. The control is resolved, including slime fields, and the type chosen;
     * permission, structure, area, limit and forming checks follow, then the combo is claimed if
     * unowned and its range preview and menu are shown.
     */
    public void onComboInteract(PlayerInteractEvent event) {
        if (VanillaClicks.leaveToVanilla(event)) return;
        // A bare-hand non-sneaking right click on a harvester composter opens its storage and ends
        // handling here.
        if (tryOpenStorageClick(event)) return;
        if (!tracking || event.getHand() != EquipmentSlot.HAND
                || event.getAction() != Action.RIGHT_CLICK_BLOCK || !event.getPlayer().isSneaking()
                || event.getClickedBlock() == null) return;
        Block control = event.getClickedBlock();
        Combo registered = combos.get(BlockKey.of(control));
        // Clicking any slime block of a slime field resolves to the field's control; no control
        // means no combo.
        if (registered == null && control.getType() == Material.SLIME_BLOCK) {
            control = SlimeFieldStructure.controlFor(control);
            if (control == null) return;
        }
        Player player = event.getPlayer();
        // Looked up again, because the control block may have changed above.
        registered = combos.get(BlockKey.of(control));
        ComboType detected = registered == null ? null : registered.type;
        // For an unregistered block the type is guessed from the control material; the first
        // matching type in enum order wins.
        if (detected == null) for (ComboType candidate : ComboType.values())
            if (candidate.isControl(control.getType())) { detected = candidate; break; }
        if (detected == null || !typeEnabled(detected)) return;
        if (!featureOn(detected) || !enabled && !hasOwnMenu(detected)) return;
        if (!player.hasPermission("blockintegrations.combos")) {
            // Without permission, the click is refused only for registered combos or materials
            // used by no ordinary block. Booster controls and shared control materials keep their
            // vanilla use.
            if (registered != null || detected != ComboType.BOOSTER && !commonControl(detected)) {
                event.setCancelled(true);
                plugin.lang().send(player, "combo.no-use");
            }
            return;
        }
        if (!detected.matches(control)) {
            // An incomplete structure made of ordinary blocks, with no sign of a combo being
            // built, keeps its vanilla click. Otherwise the click is cancelled and a diagnostic is
            // shown, except to non-admins clicking someone else's registered combo.
            if (registered == null && (detected == ComboType.BOOSTER
                    || detected == ComboType.LAUNCHER || commonControl(detected))
                    && !MachineDiagnostics.hasComboEvidence(detected, control)) return;
            event.setCancelled(true);
            if (registered != null && registered.owner() != null
                    && !player.hasPermission("blockintegrations.admin")
                    && !player.getUniqueId().equals(registered.owner()))
                plugin.lang().send(player, "combo.no-use");
            else sendMachineDiagnostic(player, detected,
                    MachineDiagnostics.combo(detected, control));
            return;
        }
        // An unregistered combo needs the area's combo flag before it is formed by this click.
        if (registered == null && !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, player, control.getLocation()))
            return;
        if (detected == ComboType.XP_BURNER
                && !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.XP_BURNER, player, control.getLocation())) return;
        // Cancelled before the limit checks so a refused click still doesn't trigger the block's
        // vanilla action.
        event.setCancelled(true);
        if (registered == null && detected == ComboType.WARP_PAD && warpLimitReached(player)) {
            plugin.lang().send(player, "combo.warp-pad.limit", "max", warpMaxPerPlayer);
            return;
        }
        if (registered == null && (detected.fuelMachine() && fuelMachines.limitReached(player, detected)
                || detected.liftOrGripper() && liftGripper.limitReached(player, detected))) {
            plugin.lang().send(player, "fuel-machines.limit",
                    "name", plugin.lang().plain(player, detected.nameKey()),
                    "max", detected.liftOrGripper() ? liftGripper.limit(detected) : fuelMachines.limit(detected));
            return;
        }
        if (registered == null && detected.fuelMachine() && fuelMachines.refuseForming(player, detected, control)) return;
        Combo combo = recognize(control);
        // Claiming an unowned combo needs build rights at the block, tested with a probe
        // placement.
        if (combo != null && combo.owner() == null && !BuildProbeEvent.mayBuild(player, control))
            plugin.lang().send(player, "combo.claim-denied");
        else if (combo != null && combo.owner() == null) {
            combo.owner(player.getUniqueId());
            queueSave();
            plugin.structuresChanged(player.getUniqueId());
            plugin.lang().send(player, "combo.claimed");
        }
        // The range preview goes with the menu for the types that have a radius.
        showRange(player, control, combo);
        openMenu(player, combo);
    }

    /**
     * Unloaded and complete reports are handled separately. Any other report lists every finding
     * with expected and actual material and coordinates.
     */
    private void sendMachineDiagnostic(Player player, ComboType type, MachineDiagnostics.Report report) {
        Lang lang = plugin.lang();
        String machine = lang.plain(player, type.nameKey());
        if (report.state() == MachineDiagnostics.State.UNLOADED) {
            lang.send(player, "machine-diagnostic.unloaded", "machine", machine);
            return;
        }
        if (report.state() == MachineDiagnostics.State.COMPLETE) return;
        lang.send(player, "machine-diagnostic.header", "machine", machine);
        for (MachineDiagnostics.Finding finding : report.findings()) lang.send(player,
                "machine-diagnostic.finding",
                "part", lang.plain(player, "machine-diagnostic.part." + finding.part()),
                "expected", MachineDiagnostics.materialName(player, finding.expected()),
                "actual", MachineDiagnostics.materialName(player, finding.actual()),
                "x", finding.x(), "y", finding.y(), "z", finding.z());
    }

    // Zeigt die Reichweite, in der der jeweilige Kombiblock wirkt. Die Vorschau
    // endet, sobald der Betrachter die Rechte verliert oder der Block nicht mehr gilt.
    private void showRange(Player viewer, Block control, Combo combo) {
        if (combo == null || plugin.radiusPreviews() == null) {
            return;
        }
        double radius;
        Location center;
        // Each type with a radius picks its own radius source and preview centre; other types show
        // no preview.
        switch (combo.type) {
            case HARVESTER -> {
                radius = range(control, ComboType.HARVESTER, plugin.comboBaseRange(ComboType.HARVESTER));
                center = control.getLocation().add(0.5, 0.5, 0.5);
            }
            case SORTER, VACUUM -> {
                // Das Sammelfenster sitzt direkt über dem Block unter der Steuereinheit.
                Block pattern = control.getRelative(0, -1, 0);
                radius = range(control, combo.type, plugin.comboBaseRange(combo.type));
                // The centre sits on top of the block below the control, at the control's bottom
                // face. A control at y 65 gives a centre at y 65.0.
                center = pattern.getLocation().add(0.5, 1.0, 0.5);
            }
            case HEAL -> {
                radius = range(control, ComboType.HEAL, healAuraRadius);
                center = control.getLocation().add(0.5, 1.0, 0.5);
            }
            case XP_COLLECTOR -> {
                radius = range(control, ComboType.XP_COLLECTOR, plugin.comboBaseRange(ComboType.XP_COLLECTOR));
                center = control.getLocation().add(0.5, 0.5, 0.5);
            }
            case MEGA_TORCH -> {
                radius = fuelMachines.torchRadiusOf(combo);
                center = control.getLocation().add(0.5, 0.5, 0.5);
            }
            case MOB_GRIPPER -> {
                radius = liftGripper.gripperRadiusOf(combo);
                center = control.getLocation().add(0.5, 0.5, 0.5);
            }
            default -> {
                return;
            }
        }
        BlockKey key = combo.key;
        // The preview stays only while the viewer keeps the combo permission and the key still
        // maps to this same combo object.
        plugin.radiusPreviews().show(viewer, center, radius, candidate -> candidate.hasPermission("blockintegrations.combos")
                && validCombo(key) == combo);
    }

    // Kauft eine Stufe zum zuletzt angezeigten Angebot und meldet das Ergebnis.
    private void upgradeCombo(Player player, BlockKey key, ComboUpgrade upgrade, int expectedLevel, int expectedCost) {
        Lang lang = plugin.lang();
        UpgradeResult result = applyUpgrade(player, key, upgrade, expectedLevel, expectedCost);
        // Read after applying, because the combo may have been removed during the attempt.
        Combo combo = combos.get(key);
        // Outcomes without a case here (STORAGE, AREA_DENIED, UNSUPPORTED) send nothing in this
        // method. STORAGE was already reported inside applyUpgrade.
        switch (result.outcome()) {
            case NO_PERMISSION -> lang.send(player, "combo.no-upgrade");
            case GONE -> {
                player.closeInventory();
                lang.send(player, "combo.incomplete");
            }
            case MAXED -> lang.send(player, "upgrade.maxed");
            case CHANGED -> {
                lang.send(player, "upgrade.offer-changed");
                if (combo != null) {
                    openMenu(player, combo);
                }
            }
            case NEED_XP -> lang.send(player, "upgrade.need-xp", "cost", result.cost());
            case DONE -> {
                if (combo != null) {
                    openMenu(player, combo);
                }
            }
            default -> {
                // Übrige Ergebnisse: keine weitere Meldung hier.
            }
        }
    }

    // Das ganze Kaufgeschäft mit seinen Prüfungen. expectedLevel/-Cost
    // vergleichen mit dem zuletzt angezeigten Angebot (nur wenn >= 0).
    UpgradeResult applyUpgrade(Player player, BlockKey key, ComboUpgrade upgrade,
            int expectedLevel, int expectedCost) {
        // The menu path always announces with sound and message.
        return applyUpgrade(player, key, upgrade, expectedLevel, expectedCost, true);
    }

    // Mit announce=false gibt es weder Ton noch Erfolgsmeldung.
    UpgradeResult applyUpgrade(Player player, BlockKey key, ComboUpgrade upgrade,
            int expectedLevel, int expectedCost, boolean announce) {
        // Checks run in a fixed order: permissions, writable storage, a valid combo, the area
        // flag, a supported path, warp pad ownership, the level cap, the shown offer, then
        // payment. The first failure decides the outcome.
        Lang lang = plugin.lang();
        if (!player.hasPermission("blockintegrations.combos") || !player.hasPermission("blockintegrations.combos.upgrade")) {
            return UpgradeResult.of(UpgradeResult.Outcome.NO_PERMISSION);
        }
        if (store.readOnly()) {
            lang.send(player, "upgrade-storage");
            return UpgradeResult.of(UpgradeResult.Outcome.STORAGE);
        }
        Combo combo = validCombo(key);
        if (combo == null) {
            return UpgradeResult.of(UpgradeResult.Outcome.GONE);
        }
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, player, key)) {
            return UpgradeResult.of(UpgradeResult.Outcome.AREA_DENIED);
        }
        if (!combo.type.supports(upgrade)) {
            return UpgradeResult.of(UpgradeResult.Outcome.UNSUPPORTED);
        }
        if (!mayUpgradeWarpPad(player, combo)) {
            return UpgradeResult.of(UpgradeResult.Outcome.NO_PERMISSION);
        }
        int currentLevel = combo.level(upgrade);
        // MAXED reports the current level and cost 0.
        if (currentLevel >= maxLevel(combo.type, upgrade)) {
            return new UpgradeResult(UpgradeResult.Outcome.MAXED, currentLevel, 0);
        }
        int cost = upgradeCost(combo.type, upgrade, currentLevel);
        // Compares against the offer the menu showed. Example: the menu showed level 2 for 110; if
        // the combo is now at level 3 or the cost table changed, the result is CHANGED and nothing
        // is charged. A negative expectedLevel skips this check.
        if (expectedLevel >= 0 && (currentLevel != expectedLevel || cost != expectedCost)) {
            return new UpgradeResult(UpgradeResult.Outcome.CHANGED, currentLevel, cost);
        }
        // The cap and the payment go to Combo.upgrade as a callback. A false result is reported as
        // NEED_XP with the cost that was needed.
        if (!combo.upgrade(upgrade, maxLevel(combo.type, upgrade), () -> takeExperience(player, cost))) {
            return new UpgradeResult(UpgradeResult.Outcome.NEED_XP, currentLevel, cost);
        }
        // Saved and announced as changed before the message, so listings and the web view see the
        // new level.
        queueSave();
        plugin.structuresChanged(combo.owner());
        DebugMessages.low("[ComboManager] Upgrade applied: " + combo.type.configKey
                + "/" + upgrade.configKey + " level=" + combo.level(upgrade));
        if (announce) {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.7f, 1.35f);
            lang.send(player, "upgrade.done", "upgrade",
                    lang.plain(player, combo.type.upgradeNameKey(upgrade)), "level",
                    combo.level(upgrade), "cost", cost);
        }
        return new UpgradeResult(UpgradeResult.Outcome.DONE, combo.level(upgrade), cost);
    }

    // Chat-Pfad: Ohne Rechte oder bei unvollständigem Block wird gemeldet statt
    // still nichts zu tun.
    private void openComboFromChat(Player player, BlockKey key) {
        // Unlike the click path, each failure here is reported to the player, and the player must
        // be close enough before the menu opens.
        if (!player.hasPermission("blockintegrations.combos")) {
            plugin.lang().send(player, "combo.no-use");
            return;
        }
        Combo combo = validCombo(key);
        if (combo == null) {
            plugin.lang().send(player, "combo.incomplete");
            return;
        }
        if (!featureOn(combo.type) || (!enabled && !hasOwnMenu(combo.type))) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        if (ChatLinks.near(plugin, player, key, "chat.too-far.combo")) {
            openMenu(player, combo);
        }
    }

    // Das Dialogmenü für Kombiblöcke mit Stufen, Kosten und typabhängigen Zusätzen.
    private void openMenu(Player player, Combo combo) {
        // Builds the combo dialog: a header, one line per upgrade path with a buy button when
        // affordable by rights, blueprint buttons, type-specific lines and buttons, then web, back
        // and home buttons. The dialog stays valid only while the same combo is still there.
        Lang lang = plugin.lang();
        BlockKey key = combo.key;
        // Ein Launcher mit vollständigem Schleimfeld trägt einen eigenen Namen.
        boolean slimeField = combo.type == ComboType.LAUNCHER
                && SlimeFieldStructure.complete(loadedControl(key));
        String title = lang.plain(player,
                slimeField ? "combo.slime-field.name" : combo.type.nameKey());
        List<DialogButton> buttons = new ArrayList<>();
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(lang.component(player, "combo.dialog.header",
                "name", title, "max", maximumLevel)));
        if (slimeField) {
            body.add(DialogBody.plainMessage(lang.component(player,
                    "combo.slime-field.info")));
        }
        if (enabled) {
            for (ComboUpgrade upgrade : ComboUpgrade.values()) {
                if (!combo.type.supports(upgrade)) {
                    continue;
                }
                // Paths with a cap of 0 are hidden, for example range on a type whose base range
                // is already 32.
                int top = maxLevel(combo.type, upgrade);
                if (top <= 0) {
                    continue;
                }
                // The level shown is clamped to the cap, and cost is 0 at the cap. Example: stored
                // 3 with a cap of 10 and default range costs shows level 3 with cost 150.
                int shown = Math.min(combo.level(upgrade), top);
                int cost = shown >= top ? 0 : upgradeCost(combo.type, upgrade, shown);
                String upgradeName = lang.plain(player,
                        combo.type.upgradeNameKey(upgrade));
                String value = upgradeValue(player, combo.type, upgrade, shown);
                body.add(DialogBody.plainMessage(shown >= top
                        ? lang.component(player, "combo.dialog.line-max",
                                "upgrade", upgradeName, "level", shown, "max", top,
                                "value", value)
                        : lang.component(player, "combo.dialog.line", "upgrade", upgradeName,
                                "level", shown, "max", top, "value", value, "cost", cost)));
                if (shown >= top) {
                    continue;
                }
                if (!mayUpgradeWarpPad(player, combo)) {
                    continue;                // ohne Ausbaurecht kein Kaufknopf
                }
                Component label = lang.component(player, "combo.dialog.button",
                        "upgrade", upgradeName, "cost", cost);
                // The button keeps the shown level and cost as the expected offer, so a click on
                // an outdated menu returns CHANGED instead of charging a different price.
                BiConsumer<Player, DialogResponseView> action = (p, r) ->
                        upgradeCombo(p, key, upgrade, shown, cost);
                buttons.add(new DialogButton(label,
                        // Warp-Pad zeigt die Reichweite vor und nach dem Kauf,
                        // andere Reichweiten den Wert der nächsten Stufe.
                        combo.type == ComboType.WARP_PAD && upgrade == ComboUpgrade.RANGE
                                ? lang.component(player, "combo.warp-pad.dialog.distance-tooltip",
                                        "from", warpReachAt(shown), "to",
                                        warpReachAt(shown + 1), "max",
                                        warpReachAt(maximumLevel))
                                : upgrade == ComboUpgrade.RANGE && !combo.type.fuelMachine()
                                        && !combo.type.liftOrGripper()
                                ? net.kyori.adventure.text.Component.text(
                                        upgradeValue(player, combo.type, upgrade, shown + 1))
                                : null,
                        action));
            }
        }
        // Baupläne nur bei sichtbarem Upgrade-Menü und mit Ausbaurecht.
        if (enabled && BlockIntegrations.enabled(plugin, Feature.BLUEPRINTS)
                && player.hasPermission("blockintegrations.combos.upgrade")) {
            // Der Bauplan ist der aktuelle Ausbauzustand dieses Blocks.
            ComboPrint mine = blueprintOf(combo);
            buttons.add(new DialogButton(lang.component(player, "blueprint.save"),
                    lang.component(player, "blueprint.save-hover"),
                    (p, r) -> {
                        // Saved in the player's own data under a per-type key, replacing any
                        // earlier blueprint of that type.
                        p.getPersistentDataContainer().set(blueprintKey(mine.type()),
                                PersistentDataType.STRING, new Gson().toJson(mine));
                        lang.send(p, "blueprint.saved");
                    }));
            // The saved blueprint is read back and validated; null means none or unusable.
            ComboPrint print = blueprint(player, combo.type);
            if (print != null && print.type() == combo.type) {
                List<ComboUpgrade> steps = MachineBlueprints.steps(
                        print.levels(), mine.levels());
                // The harvest profile and the vacuum automatic switch count as steps only for
                // players who may manage the combo, and the automatic switch only while automation
                // is on.
                boolean profile = combo.type == ComboType.HARVESTER
                        && print.profile() != combo.harvestProfile()
                        && mayManage(player, combo);
                // Die Automatik zählt nur für Verwalter und nur, wenn sie eingeschaltet ist.
                boolean automatic = combo.type == ComboType.VACUUM
                        && print.automatic() != combo.automatic()
                        && mayManage(player, combo) && automation.on();
                if (!steps.isEmpty() || profile || automatic) {
                    // Total experience for all missing levels, summed at each step's own level.
                    long total = MachineBlueprints.cost(steps, mine.levels(),
                            (u, l) -> upgradeCost(combo.type, u, l));
                    buttons.add(new DialogButton(lang.component(player, "blueprint.apply",
                            "steps", steps.size(), "cost", total),
                            lang.component(player, "blueprint.apply-hover"),
                            (p, r) -> applyBlueprint(p, key)));
                }
            }
        }
        if (combo.type == ComboType.HARVESTER) {
            body.add(DialogBody.plainMessage(lang.component(player, "harvest-profile.current",
                    "profile", lang.plain(player, combo.harvestProfile().nameKey()))));
            if (mayManage(player, combo)) {
                buttons.add(new DialogButton(lang.component(player, "harvest-profile.open"),
                        (p, r) -> openHarvestProfiles(p, combo)));
            }
            // Storage lines also appear while storage is switched off if items are still stored,
            // so they can be taken out.
            if (storage.enabled() || storage.hasItems(key)) {
                int used = storage.used(key);
                int slots = storage.sizeFor(key);
                body.add(DialogBody.plainMessage(lang.component(player,
                        "harvester-storage.line", "used", used, "slots", slots)));
                if (mayOpenStorage(player, combo)) {
                    // Inserted at index 0 so the storage button comes first.
                    buttons.add(0, new DialogButton(lang.component(player, "harvester-storage.button",
                            "used", used, "slots", slots),
                            lang.component(player, "harvester-storage.button-tooltip"),
                            (p, r) -> openStorage(p, key)));
                }
            }
        }
        if (combo.type == ComboType.VACUUM) {
            addAutomaticLines(player, combo, body, buttons);
        }
        if (combo.type.fuelMachine()) {
            fuelMachines.addMenu(player, combo, body, buttons);
        }
        if (combo.type.liftOrGripper()) {
            liftGripper.addMenu(player, combo, body, buttons);
        }
        if (combo.type == ComboType.WARP_PAD) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.dialog.name",
                    "name", warpName(player, combo))));
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.dialog.use",
                    "guests", combo.owner() == null ? 0 : warpGuests(combo.owner()).size(),
                    "pad_guests", combo.padGuests().size())));
            // Ein öffentliches Pad bei abgeschalteter Funktion bekommt eine eigene Zeile.
            body.add(DialogBody.plainMessage(lang.component(player,
                    !warpPublicOn && combo.publicPad() ? "combo.warp-pad.dialog.public-off"
                            : isPublic(combo) ? "combo.warp-pad.dialog.public-yes"
                                    : "combo.warp-pad.dialog.public-no",
                    "owner", ownerName(combo.owner()))));
            // Hinweis für Spieler, die das Pad nicht ausbauen dürfen.
            if (enabled && !mayUpgradeWarpPad(player, combo)) {
                body.add(DialogBody.plainMessage(lang.component(player,
                        "combo.warp-pad.dialog.owner-upgrades")));
            }
            if (mayManage(player, combo)) {
                buttons.add(new DialogButton(lang.component(player, "combo.warp-pad.dialog.rename"),
                        lang.component(player, "combo.warp-pad.dialog.rename-tooltip"),
                        (p, r) -> promptRename(p, key)));
                // Der Wechsel läuft über eine Bestätigungsseite.
                if (warpPublicOn || combo.publicPad()) {
                    boolean makePublic = !combo.publicPad();
                    buttons.add(new DialogButton(lang.component(player, makePublic
                                    ? "combo.warp-pad.dialog.make-public"
                                    : "combo.warp-pad.dialog.make-private"),
                            lang.component(player, makePublic
                                    ? "combo.warp-pad.dialog.make-public-tooltip"
                                    : "combo.warp-pad.dialog.make-private-tooltip",
                                    "max", warpPublicPerPlayer < 0 ? "∞"
                                            : Integer.toString(warpPublicPerPlayer)),
                            (p, r) -> openPublicConfirm(p, key, makePublic)));
                }
                buttons.add(new DialogButton(lang.component(player, "combo.warp-pad.dialog.share"),
                        lang.component(player, "combo.warp-pad.dialog.share-tooltip"),
                        (p, r) -> openSharePage(p, key, 0)));
            }
        }
        if (combo.type == ComboType.XP_COLLECTOR) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.xp-collector.dialog.stored",
                    "stored", combo.storedXp(), "capacity", xpCapacity(combo))));
            // Taking XP is offered only to managers and only when something is stored. Others see
            // an owner-only note.
            if (mayManage(player, combo) && combo.storedXp() > 0) {
                buttons.add(new DialogButton(lang.component(player, "combo.xp-collector.dialog.take-level"),
                        (p, r) -> takeXp(p, key, false)));
                buttons.add(new DialogButton(lang.component(player, "combo.xp-collector.dialog.take-all",
                        "stored", combo.storedXp()),
                        (p, r) -> takeXp(p, key, true)));
            } else if (!mayManage(player, combo)) {
                body.add(DialogBody.plainMessage(lang.component(player,
                        "combo.xp-collector.dialog.owner-only")));
            }
        }
        if ((combo.type == ComboType.SORTER || combo.type == ComboType.VACUUM)
                && BlockIntegrations.enabled(plugin, Feature.SORT_LOCKS)) {
            buttons.add(new DialogButton(lang.component(player, "chest-priority.menu.button"),
                    lang.component(player, "chest-priority.menu.tooltip"),
                    (p, r) -> plugin.openChestPriorities(p)));
        }
        plugin.addWebButton(buttons, player,
                "combo/" + key.webId());
        buttons.add(PortableMenuButtons.back(plugin.core(), plugin::openBlockGuideMenu));
        buttons.add(PortableMenuButtons.home(plugin.core()));
        // The validity check closes the dialog as soon as the player goes offline, loses
        // permission, the key maps to another combo, or a slime field breaks.
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "combo.dialog.title", "name", title), body,
                List.of(), buttons,
                // Der Dialog gilt nur, solange Spieler, Rechte und Block unverändert sind.
                (p) -> p.isOnline() && p.hasPermission("blockintegrations.combos")
                        && validCombo(key) == combo
                        && (!slimeField || SlimeFieldStructure.complete(loadedControl(key))),
                () -> {}, "Schließen", 3));
    }

    /**
     * Shared check for the profile page and its buttons: the feature is on, the player online and
     * permitted, the same harvester still registered, and the player may manage it.
     */
    private boolean canEditHarvestProfile(Player player, Combo combo) {
        return harvesterEnabled && player.isOnline()
                && player.hasPermission("blockintegrations.combos")
                && combo.type == ComboType.HARVESTER
                && validCombo(combo.key) == combo && mayManage(player, combo);
    }

    /**
     * Each profile button sets the profile and then reopens this page, so the current-profile line
     * refreshes.
     */
    private void openHarvestProfiles(Player player, Combo combo) {
        if (!canEditHarvestProfile(player, combo)) {
            plugin.lang().send(player, "harvest-profile.unavailable");
            return;
        }
        if (!ChatLinks.near(plugin, player, combo.key, "chat.too-far.combo")) {
            return;
        }
        Lang lang = plugin.lang();
        List<DialogButton> buttons = new ArrayList<>();
        for (HarvestProfile profile : HarvestProfile.values()) {
            buttons.add(new DialogButton(
                    lang.component(player, profile.nameKey()),
                    lang.component(player, "harvest-profile.details." + profile.key),
                    (p, r) -> {
                        if (setHarvestProfile(p, combo, profile)) {
                            openHarvestProfiles(p, combo);
                        }
                    }));
        }
        buttons.add(PortableMenuButtons.back(plugin.core(),
                p -> openComboFromChat(p, combo.key)));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "harvest-profile.title"),
                List.of(DialogBody.plainMessage(lang.component(player,
                                "harvest-profile.current", "profile",
                                lang.plain(player, combo.harvestProfile().nameKey()))),
                        DialogBody.plainMessage(lang.component(player,
                                "harvest-profile.help"))),
                List.of(), buttons, (p) -> canEditHarvestProfile(p, combo),
                () -> {}, "Schließen", 2));
    }

    /**
     * For remote callers: fails with no message and no distance check when the combo is null or
     * may not be edited.
     */
    boolean setHarvestProfileRemote(Player player, Combo combo, HarvestProfile profile) {
        if (combo == null || !canEditHarvestProfile(player, combo)) {
            return false;
        }
        combo.harvestProfile(profile);
        queueSave();
        return true;
    }

    /**
     * Requires the player to be near the harvester as well, and confirms the change in chat.
     */
    boolean setHarvestProfile(Player player, Combo combo, HarvestProfile profile) {
        if (!canEditHarvestProfile(player, combo)) {
            plugin.lang().send(player, "harvest-profile.unavailable");
            return false;
        }
        if (!ChatLinks.near(plugin, player, combo.key, "chat.too-far.combo")) return false;
        combo.harvestProfile(profile);
        queueSave();
        plugin.lang().send(player, "harvest-profile.changed",
                "profile", plugin.lang().plain(player, profile.nameKey()));
        return true;
    }

    private String upgradeValue(CommandSender viewer, ComboType type, ComboUpgrade upgrade, int level) {
        return upgradeValue(plugin.lang().language(viewer), type, upgrade, level);
    }

    /**
     * Fuel machines and lifts/grippers format their own values. Warp range shows reach in blocks,
     * and XP collector power shows capacity. Heal shows hearts as health divided by 2 (2.0 health
     * is 1.0 hearts) and both cooldowns in seconds (60 ticks is 3.0). Other types show range,
     * velocity, cooldown or duration.
     */
    private String upgradeValue(String viewer, ComboType type, ComboUpgrade upgrade, int level) {
        Lang lang = plugin.lang();
        if (type.fuelMachine()) return fuelMachines.upgradeValue(viewer, type, upgrade, level);
        if (type.liftOrGripper()) return liftGripper.upgradeValue(viewer, type, upgrade, level);
        if (type == ComboType.WARP_PAD && upgrade == ComboUpgrade.RANGE) {
            return lang.plain(viewer, "combo.value.blocks", "blocks",
                    WarpPads.reach(warpBaseDistance, warpDistancePerLevel, level));
        }
        if (type == ComboType.XP_COLLECTOR && upgrade == ComboUpgrade.POWER) {
            return lang.plain(viewer, "combo.value.xp", "points",
                    XpCollector.capacity(xpBaseCapacity, xpCapacityPerLevel, level));
        }
        if (type == ComboType.HEAL) return switch (upgrade) {
            case RANGE -> lang.plain(viewer, "combo.value.aura", "blocks",
                    ComboScaling.range(healAuraRadius, level, rangeBlocksPerLevel));
            case POWER -> lang.plain(viewer, "combo.value.hearts", "hearts",
                    decimal(viewer, ComboScaling.power(healAmount, level,
                            powerPerLevel.getOrDefault(type, 0.0)) / 2.0));
            case COOLDOWN -> lang.plain(viewer, "combo.value.heal-cooldown",
                    "pulse", decimal(viewer, ComboScaling.cooldown(healPulseCooldownTicks, level,
                            cooldownReductionPerLevel, minimumCooldownTicks) / 20.0),
                    "damage", decimal(viewer, ComboScaling.cooldown(healDamageCooldownTicks,
                            level, cooldownReductionPerLevel, minimumCooldownTicks) / 20.0));
            case DURATION -> "-";
        };
        return switch (upgrade) {
            case RANGE -> lang.plain(viewer, "combo.value.blocks", "blocks",
                    ComboScaling.range(plugin.comboBaseRange(type), level, rangeBlocksPerLevel));
            case POWER -> lang.plain(viewer, "combo.value.velocity", "value",
                    decimal(viewer, ComboScaling.power(plugin.comboBasePower(type), level,
                            powerPerLevel.getOrDefault(type, 0.0))));
            case COOLDOWN -> lang.plain(viewer, "combo.value.seconds", "value",
                    decimal(viewer, ComboScaling.cooldown(plugin.comboBaseCooldown(type), level,
                            cooldownReductionPerLevel, minimumCooldownTicks) / 20.0));
            case DURATION -> lang.plain(viewer, "combo.value.seconds", "value",
                    decimal(viewer, ComboScaling.duration(plugin.comboBaseDuration(type), level,
                            durationTicksPerLevel) / 20.0));
        };
    }

    /**
     * Matches the registry to what stands at the block. A disabled type returns null without
     * changes. No structure and a changed control material removes and spills the entry. The same
     * type returns the existing combo. A new or different type gets a fresh combo with no levels,
     * keeping only the previous owner.
     */
    private Combo recognize(Block control) {
        ComboType detected = ComboType.detect(control);
        BlockKey key = BlockKey.of(control);
        Combo existing = combos.get(key);
        if (detected != null && !typeEnabled(detected)) return null;
        if (detected == null) {
            // A control block that is still the right material but has an incomplete structure
            // keeps its entry, so temporary gaps do not erase levels.
            if (existing != null && !existing.type.isControl(control.getType())) {
                combos.remove(key);
                spillContents(existing);
                queueSave();
                plugin.structuresChanged(existing.owner());
            }
            return null;
        }
        // Returning the same object keeps levels and settings when the structure is re-formed.
        if (existing != null && existing.type == detected) return existing;
        Combo combo = new Combo(key, detected, Map.of(), 10);
        if (existing != null) combo.owner(existing.owner());
        combos.put(key, combo);
        queueSave();
        plugin.structuresChanged(combo.owner());
        return combo;
    }

    /**
     * Returns the combo only when its chunk is loaded and the structure still detects the same
     * type. An unloaded chunk or an incomplete structure with the right control material gives
     * null but keeps the entry; only a changed control material removes and spills it.
     */
    private Combo validCombo(BlockKey key) {
        Combo combo = combos.get(key);
        Block control = loadedControl(key);
        if (combo != null && control != null && ComboType.detect(control) == combo.type) return combo;
        if (combo != null && control != null && !combo.type.isControl(control.getType())) {
            combos.remove(key);
            spillContents(combo);
            queueSave();
            plugin.structuresChanged(combo.owner());
        }
        return null;
    }

    /**
     * Returns 0 while upgrades are off, the path is unsupported, or the registered combo is
     * absent, of another type, or no longer matches. Otherwise the stored level is clamped to the
     * cap.
     */
    private int level(Block control, ComboType expectedType, ComboUpgrade upgrade) {
        if (!enabled || !expectedType.supports(upgrade)) return 0;
        Combo combo = combos.get(BlockKey.of(control));
        if (combo == null || combo.type != expectedType || !expectedType.matches(control)) return 0;
        return Math.min(combo.level(upgrade), maxLevel(expectedType, upgrade));
    }

    /**
     * Only combos in loaded chunks are checked; entries in unloaded chunks are kept as they are.
     */
    private void validateLoadedCombos() {
        boolean changed = combos.entrySet().removeIf(entry -> {
            Block control = loadedControl(entry.getKey());
            boolean gone = control != null && !entry.getValue().type.isControl(control.getType());
            if (gone) spillContents(entry.getValue());
            return gone;
        });
        if (changed) queueSave();
    }

    /**
     * Returns null for a missing world or an unloaded chunk, so callers never load chunks just to
     * inspect a combo.
     */
    private Block loadedControl(BlockKey key) {
        World world = Bukkit.getWorld(key.worldId());
        if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) return null;
        return world.getBlockAt(key.x(), key.y(), key.z());
    }

    /**
     * Reads feature switches and clamps every number into a fixed range. Examples: maximum-level
     * 15 becomes 10 and 0 becomes 1; a cooldown reduction of 0.2 becomes 0.10; a heal task period
     * of 40 becomes 20.
     */
    private void loadSettings() {
        FileConfiguration config = plugin.getConfig();
        enabled = BlockIntegrations.enabled(plugin, Feature.COMBO_UPGRADES);
        tracking = BlockIntegrations.enabled(plugin, Feature.BLOCKS);
        healEnabled = BlockIntegrations.enabled(plugin, Feature.HEAL);
        harvesterEnabled = BlockIntegrations.enabled(plugin, Feature.HARVESTER);
        storage.slots(config.getInt("combos.harvester.storage-slots", 27));
        // The storage title needs translations, so it is only set once the language service
        // exists.
        if (plugin.lang() != null) {
            storage.title(plugin.lang().text(Bukkit.getConsoleSender(), "harvester-storage.title",
                    "name", plugin.lang().plain(Bukkit.getConsoleSender(), ComboType.HARVESTER.nameKey())));
        }
        maximumLevel = Math.max(1, Math.min(10, config.getInt("combos.upgrades.maximum-level", 10)));
        rangeBlocksPerLevel = Math.max(0, Math.min(5, config.getInt("combos.scaling.range-blocks-per-level", 1)));
        durationTicksPerLevel = Math.max(0, Math.min(200, config.getInt("combos.scaling.duration-ticks-per-level", 10)));
        cooldownReductionPerLevel = bounded(config.getDouble("combos.scaling.cooldown-reduction-per-level", 0.05), 0.0, 0.10);
        minimumCooldownTicks = Math.max(0, config.getLong("combos.scaling.minimum-cooldown-ticks", 5L));
        powerPerLevel.put(ComboType.LAUNCHER, bounded(config.getDouble("combos.scaling.power-per-level.launcher", 0.08), 0.0, 1.0));
        powerPerLevel.put(ComboType.BOOSTER, bounded(config.getDouble("combos.scaling.power-per-level.booster", 0.05), 0.0, 1.0));
        powerPerLevel.put(ComboType.FLOAT_LAUNCHER, bounded(config.getDouble("combos.scaling.power-per-level.float-launcher", 0.08), 0.0, 1.0));
        powerPerLevel.put(ComboType.HEAL, bounded(config.getDouble("combos.scaling.power-per-level.heal", 0.50), 0.0, 4.0));
        healAmount = bounded(config.getDouble("combos.heal.amount", 1.0), 0.1, 20.0);
        healAuraRadius = Math.max(1, Math.min(32, config.getInt("combos.heal.aura-radius", 3)));
        healPulseCooldownTicks = Math.max(1L, config.getLong("combos.heal.pulse-cooldown-ticks", 60L));
        healDamageCooldownTicks = Math.max(0L, config.getLong("combos.heal.damage-cooldown-ticks", 100L));
        healMinimumDistance = Math.max(1, Math.min(64, config.getInt("combos.heal.minimum-distance", 10)));
        healTaskPeriodTicks = Math.max(1L, Math.min(20L, config.getLong("combos.heal.task-period-ticks", 5L)));
        healParticles = config.getBoolean("combos.heal.play-particles", true);
        healSound = config.getBoolean("combos.heal.play-sound", true);
        warpPadsEnabled = BlockIntegrations.enabled(plugin, Feature.WARP_PADS);
        // Warp base distance is clamped to 8..100000 blocks and distance per level to 0..10000.
        warpBaseDistance = Math.max(8, Math.min(100_000,
                config.getInt("combos.warp-pad.base-distance", 1500)));
        warpDistancePerLevel = Math.max(0, Math.min(10_000,
                config.getInt("combos.warp-pad.distance-per-level", 850)));
        warpMaxPerPlayer = Math.max(0, Math.min(1000,
                config.getInt("combos.warp-pad.max-per-player", 10)));
        warpPublicOn = BlockIntegrations.enabled(plugin, Feature.WARP_PADS_PUBLIC);
        // -1 is kept as the unlimited setting for public pads; anything lower becomes -1.
        warpPublicPerPlayer = Math.max(-1, Math.min(1000,
                config.getInt("combos.warp-pad.public.max-per-player", 3)));
        warpParticles = config.getBoolean("combos.warp-pad.play-particles", true);
        xpCollectorsEnabled = BlockIntegrations.enabled(plugin, Feature.XP_COLLECTOR);
        xpBaseCapacity = Math.max(10, Math.min(1_000_000,
                config.getInt("combos.xp-collector.capacity", 1500)));
        xpCapacityPerLevel = Math.max(0, Math.min(1_000_000,
                config.getInt("combos.xp-collector.capacity-per-level", 1500)));
        xpPlayerSafeRadius = bounded(config.getDouble(
                "combos.xp-collector.player-safe-radius", 3.0), 0.0, 16.0);
        xpParticles = config.getBoolean("combos.xp-collector.play-particles", true);
        // A missing or empty cost list falls back to the defaults, so each path always has at
        // least one entry for upgradeCost to index. Negative costs become 0, and the list is
        // stored unmodifiable.
        for (ComboUpgrade upgrade : ComboUpgrade.values()) {
            List<Integer> costs = new ArrayList<>(config.getIntegerList(
                    "combos.upgrades." + upgrade.configKey + "-costs"));
            if (costs.isEmpty()) costs = new ArrayList<>(defaultCosts(upgrade));
            costs.replaceAll(cost -> Math.max(0, cost));
            upgradeCosts.put(upgrade, List.copyOf(costs));
        }
    }

    /**
     * Cancels the old harvest and drain timers and forgets every harvester's next-run tick before
     * restarting. With harvesting off nothing restarts. The first pass runs 40 ticks later.
     */
    private void startHarvestTask() {
        if (harvestTask != null) {
            harvestTask.cancel();
            harvestTask = null;
        }
        if (drainTask != null) {
            drainTask.cancel();
            drainTask = null;
        }
        nextHarvest.clear();
        if (!harvesterEnabled) return;
        scheduleHarvest(40L);
        drainTask = tasks.timer(HOPPER_PERIOD_TICKS, HOPPER_PERIOD_TICKS, this::drainStorages);
    }

    /**
     * The harvest timer reschedules itself, and the delay is whatever the previous pass returned,
     * so it wakes up at the next harvester that is due.
     */
    private void scheduleHarvest(long delay) {
        harvestTask = tasks.later(delay, () -> scheduleHarvest(harvestCrops()));
    }

    /**
     * Runs each due harvester and returns how long to wait before the next pass: at most 20 ticks,
     * earlier when a harvester is due sooner. Example: at tick 1000 with one harvester due at 1012
     * and another just run with a 100-tick cooldown, the next pass is in 12 ticks.
     */
    private long harvestCrops() {
        long now = plugin.core().compat().platform().getCurrentTick();
        long nextPass = now + 20L;
        // A snapshot is iterated because validCombo can remove entries during the loop, which
        // would break iteration of the live map.
        for (Combo combo : List.copyOf(combos.values())) {
            if (combo.type != ComboType.HARVESTER) continue;
            Long due = nextHarvest.get(combo.key);
            if (due != null && now < due) {
                nextPass = Math.min(nextPass, due);
                continue;
            }
            Block control = loadedControl(combo.key);
            // A control block that changed material is handed to validCombo, which removes the
            // entry and spills its storage.
            if (control != null && !ComboType.HARVESTER.isControl(control.getType())) {
                validCombo(combo.key);
                continue;
            }
            if (combo.harvestProfile() == HarvestProfile.PAUSED || control == null
                    || !ComboType.HARVESTER.matches(control)
                    || !BlockIntegrations.flags(plugin).allowed(
                    PluginFlags.Key.HARVESTER, control.getLocation())) continue;
            // At least 1 tick, so a zero cooldown cannot schedule a harvester for the current tick
            // again.
            long next = now + Math.max(1L, cooldown(control, ComboType.HARVESTER,
                    plugin.comboBaseCooldown(ComboType.HARVESTER)));
            nextHarvest.put(combo.key, next);
            nextPass = Math.min(nextPass, next);
            // Null when the harvester has no storage inventory. Harvester.run then only fills
            // output containers.
            Inventory own = storage.forHarvest(combo.key);
            int harvested = Harvester.run(plugin.core(), control,
                    range(control, ComboType.HARVESTER, plugin.comboBaseRange(ComboType.HARVESTER)),
                    plugin.harvestParticles(), plugin.harvestPauseWhenFull(),
                    combo.harvestProfile(), Harvester.Particles.core(plugin), own);
            if (harvested > 0 && own != null) queueStorageSave();
        }
        // Drops schedule entries for harvesters removed during or before this pass.
        nextHarvest.keySet().retainAll(combos.keySet());
        // Always at least 1, since every due tick kept here is later than now.
        return nextPass - now;
    }

    /**
     * Cancels any running heal timer and starts a new one at the configured period while healing
     * is enabled.
     */
    private void startHealTask() {
        if (healTask != null) { healTask.cancel(); healTask = null; }
        if (healEnabled) healTask = tasks.timer(healTaskPeriodTicks, healTaskPeriodTicks, this::healPlayers);
    }

    /**
     * For each living, permitted player, the nearest usable aura is found, then the damage delay
     * and pulse spacing are checked, both shortened by the aura's cooldown level. Players at full
     * health are skipped. Example: an unscaled damage cooldown of 100 ticks, damage at tick 950
     * and now 1000 means no heal, since 50 < 100.
     */
    private void healPlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.isDead() || !player.hasPermission("blockintegrations.use")) continue;
            Block control = findHealingAura(player);
            if (control == null) continue;
            long currentTick = plugin.core().compat().platform().getCurrentTick();
            int cooldownLevel = level(control, ComboType.HEAL, ComboUpgrade.COOLDOWN);
            long damageCooldown = ComboScaling.cooldown(healDamageCooldownTicks, cooldownLevel,
                    cooldownReductionPerLevel, minimumCooldownTicks);
            Long damagedAt = lastDamageTick.get(player.getUniqueId());
            if (damagedAt != null && currentTick - damagedAt < damageCooldown) continue;
            long pulseCooldown = ComboScaling.cooldown(healPulseCooldownTicks, cooldownLevel,
                    cooldownReductionPerLevel, minimumCooldownTicks);
            Long healedAt = lastHealTick.get(player.getUniqueId());
            if (healedAt != null && currentTick - healedAt < pulseCooldown) continue;
            // Both the current and the older attribute key are passed to the compatibility layer,
            // which resolves the one the server knows.
            AttributeInstance maximumHealth = player.getAttribute(plugin.core().compat().server().attribute(
                    "max_health", "generic.max_health"));
            if (maximumHealth == null || player.getHealth() <= 0 || player.getHealth() >= maximumHealth.getValue()) continue;
            double amount = power(control, ComboType.HEAL, healAmount);
            // Capped at maximum health, so a large pulse never overheals.
            player.setHealth(Math.min(maximumHealth.getValue(), player.getHealth() + amount));
            lastHealTick.put(player.getUniqueId(), currentTick);
            if (healParticles) plugin.core().particle().spawn(Particle.HEART, control.getLocation()
                    .add(0.5, 1.15, 0.5), 3, 0.25, 0.15, 0.25, 0.0, null);
            if (healSound) player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.45F, 1.55F);
        }
    }

    /**
     * Returns the nearest heal control in the player's world whose structure is complete, whose
     * scaled radius covers the player and whose area allows it. Distance is measured to the point
     * on top of the block's centre.
     */
    private Block findHealingAura(Player player) {
        Block closest = null; double closestDistanceSquared = Double.MAX_VALUE;
        for (Combo combo : List.copyOf(combos.values())) {
            if (combo.type != ComboType.HEAL || !combo.key.worldId().equals(player.getWorld().getUID())) continue;
            Block control = loadedControl(combo.key);
            if (control == null || !ComboType.HEAL.matches(control)) continue;
            int radius = range(control, ComboType.HEAL, healAuraRadius);
            double distanceSquared = player.getLocation().distanceSquared(control.getLocation().add(0.5, 1.0, 0.5));
            // Compared squared: radius 3 allows a squared distance of up to 9, and 8 qualifies.
            if (distanceSquared <= (double) radius * radius && distanceSquared < closestDistanceSquared
                    && BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.HEAL_BLOCK,
                    control.getLocation())) {
                closest = control; closestDistanceSquared = distanceSquared;
            }
        }
        return closest;
    }

    /**
     * A heal structure is complete with the placed block as its control or as the block directly
     * below the control.
     */
    private Block completedHealControl(Block placed) {
        if (ComboType.HEAL.matches(placed)) return placed;
        Block above = placed.getRelative(0, 1, 0);
        return ComboType.HEAL.matches(above) ? above : null;
    }

    /**
     * True when another heal block lies closer than the minimum distance. Registered heal combos
     * count even in unloaded chunks; unregistered heal structures count only in loaded chunks. The
     * block's own entry is skipped.
     */
    private boolean hasNearbyHealBlock(Block control) {
        BlockKey currentKey = BlockKey.of(control);
        // Stored heal combos, including ones in unloaded chunks.
        for (Combo combo : combos.values()) {
            if (combo.type != ComboType.HEAL || combo.key.equals(currentKey) || !combo.key.worldId().equals(currentKey.worldId())) continue;
            if (ComboScaling.tooClose(currentKey.x(), currentKey.y(), currentKey.z(), combo.key.x(), combo.key.y(), combo.key.z(),
                    healMinimumDistance)) return true;
        }
        // Heal blocks in loaded chunks within the minimum distance.
        World world = control.getWorld();
        // The scan covers a cube of side 2d - 1 and keeps only offsets strictly inside the sphere.
        // With d = 10 that is up to 19^3 = 6859 positions, and a squared distance of exactly 100
        // is not too close.
        int radiusSquared = healMinimumDistance * healMinimumDistance;
        for (int dx = -healMinimumDistance + 1; dx < healMinimumDistance; dx++)
            for (int dy = -healMinimumDistance + 1; dy < healMinimumDistance; dy++) {
                int y = control.getY() + dy;
                // Heights outside the world's build range are skipped before the inner loop.
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
                for (int dz = -healMinimumDistance + 1; dz < healMinimumDistance; dz++) {
                    int distance = dx * dx + dy * dy + dz * dz;
                    if (distance == 0 || distance >= radiusSquared) continue;
                    int x = control.getX() + dx, z = control.getZ() + dz;
                    // Chunk x and z are block coordinates shifted right by 4, and unloaded chunks
                    // are skipped so the scan never loads terrain.
                    if (world.isChunkLoaded(x >> 4, z >> 4) && ComboType.HEAL.matches(world.getBlockAt(x, y, z)))
                        return true;
                }
            }
        return false;
    }

    /**
     * The saved record of one combo. The compact constructor stores false flags and empty guest
     * lists as null, so Gson, which leaves out null fields by default, writes only what is set.
     */
    record ComboRecord(String type, String owner, Map<String, Integer> levels, String name,
                       Integer xp, String harvestProfile, Boolean publicPad, List<String> guests,
                       Boolean automatic) {
        ComboRecord { levels = levels == null ? Map.of() : Map.copyOf(levels);
            guests = guests == null || guests.isEmpty() ? null : List.copyOf(guests);
            publicPad = Boolean.TRUE.equals(publicPad) ? true : null;
            automatic = Boolean.TRUE.equals(automatic) ? true : null; }
        /**
         * Shorter constructors fill the newer fields with null, so older call sites and files
         * without those fields still build a valid record.
         */
        ComboRecord(String type, String owner, Map<String, Integer> levels, String name, Integer xp,
                    String harvestProfile, Boolean publicPad, List<String> guests) {
            this(type, owner, levels, name, xp, harvestProfile, publicPad, guests, null); }
        ComboRecord(String type, String owner, Map<String, Integer> levels, String name, Integer xp, String harvestProfile) {
            this(type, owner, levels, name, xp, harvestProfile, null, null); }
        ComboRecord(String type, String owner, Map<String, Integer> levels) { this(type, owner, levels, null, null); }
        ComboRecord(String type, String owner, Map<String, Integer> levels, String name, Integer xp) {
            this(type, owner, levels, name, xp, null); }
    }

    private void loadCombos() { loadCombos(store.load()); }

    /**
     * Rebuilds the registry and warp access from a state. A bad entry (unparsable key or UUID,
     * unknown type) is logged and skipped instead of failing the whole load. Pad guests beyond 32
     * are ignored.
     */
    private void loadCombos(CombosState state) {
        combos.clear();
        warpGuests.clear();
        for (var saved : state.warpAccess().entrySet()) {
            try {
                Set<UUID> guests = new LinkedHashSet<>();
                if (saved.getValue() != null) for (String guest : saved.getValue()) guests.add(UUID.fromString(guest));
                if (!guests.isEmpty()) warpGuests.put(UUID.fromString(saved.getKey()), guests);
            } catch (RuntimeException exception) {
                DebugMessages.mid("[BlockIntegrations/ComboManager] Invalid warp pad access entry in combos.json: " + saved.getKey());
            }
        }
        for (var saved : state.combos().entrySet()) {
            try {
                BlockKey key = BlockKey.parse(saved.getKey());
                ComboRecord record = saved.getValue();
                // A missing type is looked up as an empty key, and a null lookup result rejects
                // the entry.
                ComboType type = ComboType.byConfigKey(record.type() == null ? "" : record.type());
                if (type == null) throw new IllegalArgumentException("unknown type");

                Map<ComboUpgrade, Integer> levels = new EnumMap<>(ComboUpgrade.class);
                for (ComboUpgrade upgrade : ComboUpgrade.values()) {
                    levels.put(upgrade, record.levels().getOrDefault(upgrade.configKey, 0));
                }
                Combo combo = new Combo(key, type, levels, 10);
                if (record.owner() != null && !record.owner().isBlank())
                    combo.owner(UUID.fromString(record.owner()));
                if (type == ComboType.WARP_PAD) {
                    combo.name(WarpPads.cleanName(record.name()));
                    combo.publicPad(Boolean.TRUE.equals(record.publicPad()));
                    if (record.guests() != null) for (String guest : record.guests())
                        try { if (combo.padGuests().size() < 32)
                            combo.padGuests().add(UUID.fromString(guest)); }
                        catch (IllegalArgumentException invalid) {
                            DebugMessages.mid("[BlockIntegrations/ComboManager] Invalid warp pad guest in combos.json: " + saved.getKey());
                        }
                }
                if (type == ComboType.XP_COLLECTOR && record.xp() != null)
                    combo.storedXp(record.xp());
                if (type == ComboType.HARVESTER)
                    combo.harvestProfile(HarvestProfile.parse(record.harvestProfile()));
                if (type == ComboType.VACUUM)
                    combo.automatic(Boolean.TRUE.equals(record.automatic()));
                combos.put(key, combo);
            } catch (RuntimeException exception) {
                DebugMessages.mid("[BlockIntegrations/ComboManager] Invalid combination entry in combos.json: " + saved.getKey());
            }
        }
    }

    /**
     * Only one save waits at a time; later changes are included in that write. Nothing is queued
     * once the plugin is disabled, because shutdown saves directly.
     */
    private void queueSave() {
        if (saveQueued || !plugin.isEnabled()) return;
        saveQueued = true;
        tasks.now(() -> { saveQueued = false; saveCombos(); });
    }

    /**
     * Levels are saved only for supported paths, sorted by key through the TreeMap. Type-specific
     * fields are null for other types, so the record constructor leaves them out.
     */
    private void saveCombos() {
        Map<String, ComboRecord> records = new LinkedHashMap<>();
        for (Combo combo : combos.values()) {
            Map<String, Integer> levels = new TreeMap<>();
            for (ComboUpgrade upgrade : ComboUpgrade.values()) {
                if (combo.type.supports(upgrade)) levels.put(upgrade.configKey, combo.level(upgrade));
            }
            records.put(combo.key.serialize(), new ComboRecord(
                    combo.type.configKey,
                    combo.owner() == null ? null : combo.owner().toString(),
                    levels,
                    combo.name(),
                    combo.type == ComboType.XP_COLLECTOR ? combo.storedXp() : null,
                    combo.type == ComboType.HARVESTER ? combo.harvestProfile().key : null,
                    combo.type == ComboType.WARP_PAD && combo.publicPad() ? true : null,
                    combo.type == ComboType.WARP_PAD ? combo.padGuests().stream().map(UUID::toString).toList() : null,
                    combo.type == ComboType.VACUUM && combo.automatic() ? true : null));
        }
        // Owners are sorted so the access section is written in a stable order.
        Map<String, List<String>> access = new TreeMap<>();
        warpGuests.forEach((owner, guests) -> { if (!guests.isEmpty())
            access.put(owner.toString(), guests.stream().map(UUID::toString).toList()); });
        store.save(new CombosState(records, access));
    }

    /**
     * Uses the last entry for levels past the table. Example: with 10 entries, level 12 reads
     * index 9; level 0 reads index 0.
     */
    private int upgradeCost(ComboUpgrade upgrade, int current) {
        List<Integer> offers = upgradeCosts.get(upgrade);
        return offers.get(Math.min(current, offers.size() - 1));
    }

    /**
     * Zero or negative amounts and creative mode cost nothing and always succeed.
     */
    private boolean takeExperience(Player player, int amount) {
        if (amount <= 0 || player.getGameMode() == GameMode.CREATIVE) return true;
        return plugin.core().player().withdrawExperience(player, amount);
    }

    /**
     * Ten costs per path, one for each step up to the maximum level of 10.
     */
    private List<Integer> defaultCosts(ComboUpgrade upgrade) {
        return switch (upgrade) {
            case RANGE -> List.of(50, 75, 110, 150, 200, 275, 375, 500, 650, 850);
            case POWER -> List.of(75, 110, 160, 225, 300, 400, 525, 675, 850, 1050);
            case COOLDOWN -> List.of(50, 80, 120, 170, 230, 310, 410, 530, 675, 850);
            case DURATION -> List.of(60, 90, 130, 180, 250, 335, 440, 570, 725, 900);
        };
    }

    /** A build chart of a combo type's upgrade levels and settings; it does not store owner or location. */
    record ComboPrint(ComboType type, java.util.EnumMap<ComboUpgrade, Integer> levels,
                      HarvestProfile profile, boolean automatic) {
        /**
         * Builds a print with the automatic switch off.
         */
        ComboPrint(ComboType type, java.util.EnumMap<ComboUpgrade, Integer> levels, HarvestProfile profile) {
            this(type, levels, profile, false);
        }
    }

    /**
     * One key per type, so each type keeps its own blueprint.
     */
    private NamespacedKey blueprintKey(ComboType type) {
        return new NamespacedKey(plugin.host(), "blueprint-" + type.configKey);
    }

    /**
     * Returns null when nothing is saved, the stored text is over 2048 characters, the JSON does
     * not parse, or the type, profile or any level (outside 0..10) is not usable.
     */
    private ComboPrint blueprint(Player player, ComboType type) {
        String raw = player.getPersistentDataContainer()
                .get(blueprintKey(type), PersistentDataType.STRING);
        if (raw == null || raw.length() > 2048) return null;
        try {
            ComboPrint print = new Gson().fromJson(raw, ComboPrint.class);
            if (print == null || print.type() != type || print.profile() == null
                    || print.levels() == null || print.levels().values().stream()
                    .anyMatch(rank -> rank == null || rank < 0 || rank > 10)) return null;
            return print;
        } catch (RuntimeException invalid) { return null; }
    }

    /**
     * Records only supported paths, so comparing two prints never finds steps on paths the type
     * cannot use.
     */
    private static ComboPrint blueprintOf(Combo combo) {
        java.util.EnumMap<ComboUpgrade, Integer> levels = new java.util.EnumMap<>(ComboUpgrade.class);
        for (ComboUpgrade upgrade : ComboUpgrade.values())
            if (combo.type.supports(upgrade)) levels.put(upgrade, combo.level(upgrade));
        return new ComboPrint(combo.type, levels, combo.harvestProfile(),
                combo.type == ComboType.VACUUM && combo.automatic());
    }

    /**
     * -1 means the purchase has not been approved yet, so a partial offer has to be confirmed
     * first.
     */
    private void applyBlueprint(Player player, BlockKey key) { applyBlueprint(player, key, -1); }

    /**
     * Buys the missing levels between the combo and the saved print. If the player can pay for
     * only some of them, a confirmation offers that prefix; on confirm everything is checked again
     * and the method runs again with the approved count. Profile and automatic settings follow
     * only after every step succeeded.
     */
    private void applyBlueprint(Player player, BlockKey key, int approvedSteps) {
        Lang lang = plugin.lang();
        if (!enabled || !BlockIntegrations.enabled(plugin, Feature.BLUEPRINTS)
                || !player.hasPermission("blockintegrations.combos.upgrade")) return;
        Combo combo = validCombo(key);
        ComboPrint print = combo == null ? null : blueprint(player, combo.type);
        if (print == null || combo == null || print.type() != combo.type) { lang.send(player, "combo.incomplete"); return; }
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, player, key)) return;

        int done = 0; long cost = 0L; UpgradeResult last = null;
        // The combo's current upgrades are the baseline.
        EnumMap<ComboUpgrade, Integer> current = blueprintOf(combo).levels();
        List<ComboUpgrade> steps = MachineBlueprints.steps(print.levels(), current);
        // Creative players count as having unlimited points, so every step is affordable.
        int affordable = MachineBlueprints.affordable(steps, current,
                (upgrade, rank) -> upgradeCost(combo.type, upgrade, rank),
                player.getGameMode() == GameMode.CREATIVE ? Integer.MAX_VALUE
                        : FuelMachines.playerPoints(player));
        if (approvedSteps < 0 && affordable < steps.size()) {
            // Nothing is affordable: the player is told the price of the first missing step.
            if (affordable == 0) { lang.send(player, "upgrade.need-xp", "cost",
                    upgradeCost(combo.type, steps.getFirst(),
                            current.getOrDefault(steps.getFirst(), 0))); return; }
            var offered = steps.subList(0, affordable);
            long offer = MachineBlueprints.cost(offered, current,
                    (upgrade, rank) -> upgradeCost(combo.type, upgrade, rank));
            plugin.confirm(player, "blueprint-purchase",
                    lang.component(player, "blueprint-partial", "count", affordable, "total", steps.size(), "cost", offer),
                    p -> ChatLinks.near(plugin, p, key, "chat.too-far.combo"),
                    p -> {
                Combo live = validCombo(key);
                // On confirm, the combo, the blueprint, the levels, the price and the player's
                // points must all be unchanged. Otherwise the offer is withdrawn and nothing is
                // bought.
                if (live == combo && print.equals(blueprint(p, combo.type))
                        && current.equals(blueprintOf(combo).levels())
                        && MachineBlueprints.cost(offered, current, (upgrade, rank) -> upgradeCost(combo.type, upgrade, rank)) == offer
                        && (p.getGameMode() == GameMode.CREATIVE || FuelMachines.playerPoints(p) >= offer))
                    applyBlueprint(p, key, affordable);
                else lang.send(p, "upgrade.offer-changed");
            }, p -> {});
            return;
        }
        // An approved purchase buys no more than is affordable at this moment, even if more was
        // approved.
        int limit = approvedSteps < 0 ? steps.size() : Math.min(approvedSteps, affordable);
        for (ComboUpgrade upgrade : steps.subList(0, limit)) {
            // No offer check, since the blueprint already fixed the plan, and no per-step
            // announcement.
            last = applyUpgrade(player, key, upgrade, -1, 0, false);
            // Stops at the first step that is not DONE. last keeps that result for the summary
            // message.
            if (!last.done()) break;
            done++; cost += last.cost();
        }
        // The profile and automatic switch are applied only when every step went through, so a
        // partial purchase never changes settings.
        if (done == steps.size() && (last == null || last.done()) && combo.type == ComboType.HARVESTER
                && mayManage(player, combo) && combo.harvestProfile() != print.profile()) {
            combo.harvestProfile(print.profile()); queueSave();
        }
        if (done == steps.size() && (last == null || last.done()) && combo.type == ComboType.VACUUM
                && mayManage(player, combo) && automation.on() && combo.automatic() != print.automatic())
            setAutomatic(player, key, print.automatic());
        // One sound for the whole batch instead of one per step.
        if (done > 0) player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, .7f, 1.35f);
        if (last != null && !last.done()) {
            if (last.outcome() == UpgradeResult.Outcome.NEED_XP) {
                lang.send(player, "blueprint.partial", "steps", done, "cost", cost, "need", last.cost());
            } else lang.send(player, "blueprint.stopped", "steps", done, "cost", cost);
        } else lang.send(player, "blueprint.applied", "steps", done, "cost", cost);
        Combo after = validCombo(key);
        if (after != null) openMenu(player, after);
    }

    /**
     * Admins manage any combo. An unowned combo can be managed only by admins, because the owner
     * comparison fails against null.
     */
    private boolean mayManage(Player player, Combo combo) {
        return player.hasPermission("blockintegrations.admin") || player.getUniqueId().equals(combo.owner());
    }

    /**
     * Control materials that ordinary builds also use, so a click on them without a matching
     * structure is usually meant for vanilla.
     */
    private static boolean commonControl(ComboType type) {
        return type == ComboType.WARP_PAD || type == ComboType.XP_COLLECTOR || type.fuelMachine() || type.liftOrGripper();
    }

    /**
     * The power level is clamped to maximumLevel, so lowering the maximum also lowers capacity.
     */
    private int xpCapacity(Combo combo) {
        return XpCollector.capacity(xpBaseCapacity, xpCapacityPerLevel, Math.min(maximumLevel, combo.level(ComboUpgrade.POWER)));
    }

    /**
     * The first run is 30 ticks after start, then every 10 ticks.
     */
    private void startXpTask() {
        if (xpTask != null) { xpTask.cancel(); xpTask = null; }
        if (xpCollectorsEnabled) xpTask = tasks.timer(30L, 10L, this::collectXp);
    }

    /**
     * Each valid, allowed collector gathers orbs in its range up to its capacity, keeping the safe
     * radius around players and using the death-orb records. Only a changed amount is stored and
     * saved.
     */
    private void collectXp() {
        // Particle settings are resolved once per run.
        XpCollector.Particles effects = XpCollector.Particles.core(plugin, xpParticles);
        for (Combo combo : List.copyOf(combos.values())) {
            if (combo.type != ComboType.XP_COLLECTOR) continue;
            Block control = loadedControl(combo.key);
            if (control == null || !ComboType.XP_COLLECTOR.matches(control)
                    || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.XP_COLLECTOR, control.getLocation())) continue;
            int before = combo.storedXp();
            int after = XpCollector.run(plugin.core(), control, range(control, ComboType.XP_COLLECTOR,
                    plugin.comboBaseRange(ComboType.XP_COLLECTOR)), before, xpCapacity(combo),
                    xpPlayerSafeRadius, deathOrbs, effects);
            if (after != before) {
                // Saves are coalesced into one delayed write.
                combo.storedXp(after); queueXpSave();
            }
        }
    }

    /**
     * XP changes often, so they are written with a 100-tick delay through the same combos save.
     */
    private void queueXpSave() {
        if (xpSaveQueued || !plugin.isEnabled()) return;
        xpSaveQueued = true;
        tasks.later(100L, () -> { xpSaveQueued = false; saveCombos(); });
    }

    /**
     * Only deaths that drop XP are recorded, with world, position and wall-clock time. Orb marking
     * is scheduled for the next tick so it runs once the orbs exist.
     */
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (event.getDroppedExp() <= 0) return;
        Location location = event.getEntity().getLocation();
        deathOrbs.died(location.getWorld().getUID(), location.getX(), location.getY(), location.getZ(),
                System.currentTimeMillis());
        // The dropped orbs are marked one tick later.
        Bukkit.getScheduler().runTask(plugin.host(), () -> BukkitFeatures.markDeathOrbs(location));
    }

    HarvesterStorage storage() { return storage; }
    VacuumAutomation automation() { return automation; }
    long hopperMoves() { return hopperMoves; }

    /**
     * Right-click with bare hand on a harvester's composter opens its storage.
     * A full composter keeps its vanilla click.
     */
    private boolean tryOpenStorageClick(PlayerInteractEvent event) {
        if (!tracking || !harvesterEnabled) return false;
        if (event.getHand() != EquipmentSlot.HAND) return false;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return false;
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        if (block == null) return false;
        if (player.isSneaking()) return false;
        if (!VanillaClicks.empty(event.getItem())) return false;
        if (block.getType() != Material.COMPOSTER) return false;
        // A full composter keeps its vanilla click.
        if (block.getBlockData() instanceof Levelled levelled && levelled.getLevel() >= levelled.getMaximumLevel()) return false;
        Combo combo = combos.get(BlockKey.of(block));
        if (combo == null || combo.type != ComboType.HARVESTER) return false;
        if (!player.hasPermission("blockintegrations.combos")) return false;
        // With storage switched off the composter still opens while items remain, so they can be
        // taken out.
        if (!storage.enabled() && !storage.hasItems(combo.key)) return false;
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.HARVESTER, player, block.getLocation())) return false;
        // Cancelled so the click does not also fill the composter.
        event.setCancelled(true); // cannot fill the composter
        openStorage(player, combo.key);
        return true;
    }

    /**
     * Beyond admins and the owner, HarvesterStorage decides with the owner's warp pad guests,
     * which this class passes in.
     */
    boolean mayOpenStorage(Player player, Combo combo) {
        return player.hasPermission("blockintegrations.combos")
                && combo.type == ComboType.HARVESTER
                && HarvesterStorage.mayOpen(player.getUniqueId(), player.hasPermission("blockintegrations.admin"),
                        combo.owner(), combo.owner() == null ? Set.of() : warpGuests(combo.owner()));
    }

    /**
     * Whether the player may still use the storage: online, allowed to open it, in the same world
     * within ten blocks, and the harvester flag allows it there.
     */
    private boolean mayUseStorage(Player player, BlockKey key) {
        Combo combo = combos.get(key);
        if (combo == null || !player.isOnline() || !mayOpenStorage(player, combo)) return false;
        Location at = player.getLocation();
        if (at.getWorld() == null || !key.worldId().equals(at.getWorld().getUID())) return false;
        // 100.0 is ten blocks squared. A player 6 blocks east and 8 blocks up from the block
        // centre is at exactly 100 and may still use it.
        return distanceSquared(key, at.getX(), at.getY(), at.getZ()) <= 100.0
                && BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.HARVESTER, key);
    }

    /**
     * Checks validity, the area flag, access, distance and the inventory, each with its own
     * message, before opening.
     */
    void openStorage(Player player, BlockKey key) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.HARVESTER || !harvesterEnabled) {
            lang.send(player, "harvester-storage.unavailable");
            return;
        }
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.HARVESTER, player, key)) return;
        if (!mayOpenStorage(player, combo)) {
            lang.send(player, "harvester-storage.no-access", "owner", ownerName(combo.owner()));
            return;
        }
        if (!ChatLinks.near(plugin, player, key, "chat.too-far.combo")) return;
        if (storage.inventory(key) == null) {
            lang.send(player, "harvester-storage.unavailable");
            return;
        }
        // Opened from a task; the checks are repeated there before opening.
        tasks.now(() -> {
            if (!player.isOnline() || validCombo(key) != combo || !mayOpenStorage(player, combo)) return;
            Inventory inventory = storage.inventory(key);
            if (inventory == null) return;
            InventoryView view = player.openInventory(inventory);
            if (view == null) return;
            try {
                // The inventory view is renamed after opening. A failure there is ignored and
                // keeps the default title.
                PlatformAccess.title(view, lang.text(player, "harvester-storage.title",
                        "name", name(player, ComboType.HARVESTER)));
            } catch (RuntimeException ignored) {}
        });
    }

    /**
     * True when pausing on full output is on and both the output containers and the storage are full.
     */
    boolean harvesterWaiting(Combo combo, Block control) {
        if (!plugin.harvestPauseWhenFull()) return false;
        List<Inventory> outputs = Harvester.containers(plugin.core(), control);
        // With no containers and no storage there is nothing that could be full. With no
        // containers but storage on, allMatch on an empty stream is true, so only a full storage
        // counts.
        if (outputs.isEmpty() && !storage.enabled()) return false;
        boolean outputFull = outputs.stream().allMatch(inv -> TowerLootCapacity.isFull(inv.getStorageContents()));
        return outputFull && storage.full(combo.key);
    }

    /**
     * Encodes and decodes stored items through the core data encoder, for both saving and loading.
     */
    private HarvesterStorage.Codec codec() {
        DataEncoder encoder = plugin.core().data().dataEncoder();
        return new HarvesterStorage.Codec() {
            @Override public String encode(ItemStack item) { return encoder.encodeItem(item); }
            @Override public ItemStack decode(String text) { return encoder.decodeItem(text); }
        };
    }

    private void loadStorage() {
        loadStorage(storageFile.load());
    }

    /**
     * Loads only items for registered harvesters. Items for other keys are counted as orphans,
     * logged as a warning and left out.
     */
    private void loadStorage(HarvesterStorage.State state) {
        Set<BlockKey> harvesters = new HashSet<>();
        for (Combo combo : combos.values()) {
            if (combo.type == ComboType.HARVESTER) harvesters.add(combo.key);
        }
        int orphans = storage.load(state, codec(), harvesters);
        if (orphans > 0) {
            plugin.getLogger().warning(orphans + " item stack(s) in harvester-storage.json belong to harvesters "
                    + "that no longer exist (broken while an older version ran); they are left out.");
        }
    }

    /**
     * Schedules one storage save 40 ticks after the first change, so several changes share one write.
     */
    private void queueStorageSave() {
        // Only one storage save waits at a time, so several changes within 40 ticks share one
        // write.
        if (storageSaveQueued || !plugin.isEnabled()) return;
        storageSaveQueued = true;
        tasks.later(40L, () -> {
            storageSaveQueued = false;
            saveStorage(true);
        });
    }

    /**
     * The snapshot is taken on the calling thread and numbered. The write runs in the background
     * when async is asked for and the plugin is still enabled, and synchronously otherwise, as on
     * shutdown.
     */
    private void saveStorage(boolean async) {
        // Snapshot now, write off the current thread when async.
        HarvesterStorage.State state = storage.snapshot(codec());
        long revision = ++storageRevision;
        if (async && plugin.isEnabled()) {
            tasks.async(() -> writeStorage(revision, state));
        } else {
            writeStorage(revision, state);
        }
    }

    /**
     * Writes only newer revisions. Example: if revision 6 is written before revision 5 finishes, 5
     * is skipped.
     */
    private synchronized void writeStorage(long revision, HarvesterStorage.State state) {
        if (revision <= storageWritten) return;
        storageWritten = revision;
        storageFile.save(state);
    }

    /** A harvester was broken: what it stored is dropped at its control block. */
    private void spillStorage(Combo combo) {
        if (combo.type != ComboType.HARVESTER) return;
        Block control = loadedControl(combo.key);
        if (control == null) return;
        List<ItemStack> items = storage.takeAll(combo.key);
        if (items.isEmpty()) return;
        Location at = control.getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack item : items) {
            control.getWorld().dropItemNaturally(at, item);
        }
        DebugMessages.low("[ComboManager] Harvester removed, dropped " + items.size() + " stored stack(s)");
    }

    /**
     * Feeds stored harvests into hoppers attached to the harvesters.
     * Storages are visited round-robin, at most 64 per run.
     */
    private void drainStorages() {
        if (!harvesterEnabled || !tracking) return;
        List<BlockKey> keys = storage.keysWithItems();
        if (keys.isEmpty()) return;
        int count = keys.size();
        int limit = Math.min(count, DRAIN_PER_RUN);
        // floorMod keeps the start index in range even after the list has shrunk since the last
        // run.
        int start = Math.floorMod(drainCursor, count);
        drainCursor = start + limit;
        boolean moved = false;
        for (int i = 0; i < limit; i++) {
            Combo combo = combos.get(keys.get((start + i) % count));
            if (combo == null || combo.type != ComboType.HARVESTER) continue;
            Block control = loadedControl(combo.key);
            if (control == null || !ComboType.HARVESTER.matches(control)) continue;
            if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.HARVESTER, control.getLocation())) continue;
            // The OR keeps moved true once any storage moved something.
            moved |= drainInto(combo, control);
        }
        if (moved) queueStorageSave();
    }

    /** @return whether any stack moved. */
    private boolean drainInto(Combo combo, Block control) {
        MachineReach reach = null;
        boolean moved = false;
        for (Block spot : Harvester.hopperSpots(control)) {
            // Never load chunks to empty storage.
            if (!spot.getWorld().isChunkLoaded(spot.getX() >> 4, spot.getZ() >> 4)) continue;
            if (spot.getType() != Material.HOPPER || spot.isBlockPowered() || spot.isBlockIndirectlyPowered()) continue;
            if (plugin.core().compat().platform().getState(spot, false) instanceof Hopper hopper) {
                // Only hoppers in the harvester's own city, and not shut, are fed; the reach is built once.
                if (reach == null) {
                    reach = new MachineReach(plugin.core().area().regions(), control.getLocation());
                }
                List<Region> here = reach.at(spot.getLocation());
                // Hoppers in another city, or outside any city when the harvester is inside one,
                // are never fed.
                if (!MachineReach.city(here).equals(reach.city())) continue;
                if (reach.shut(here)) continue;
                // Skip hoppers where the owner has no chest access.
                if (combo.owner() != null && !ChestAccess.cityAllows(combo.owner(), spot.getLocation())) continue;
                // The storage may be gone; stop then.
                Inventory source = storage.inventory(combo.key);
                if (source == null) return moved;
                if (Harvester.pullOne(source, hopper.getInventory(), item -> true)) {
                    hopperMoves++;
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Vacuums with the automatic cycle turned on. */
    List<Combo> automaticVacuums() {
        List<Combo> out = new ArrayList<>();
        for (Combo combo : combos.values()) {
            if (combo.type == ComboType.VACUUM && combo.automatic()) out.add(combo);
        }
        return out;
    }

    Block loadedBlock(BlockKey key) {
        return loadedControl(key);
    }

    /** Automatic vacuums recorded for the given owner. */
    long automaticCount(UUID owner) {
        if (owner == null) return 0;
        return combos.values().stream()
                .filter(c -> c.type == ComboType.VACUUM && c.automatic() && owner.equals(c.owner()))
                .count();
    }

    /**
     * Switches a vacuum cycle on or off and saves. Failure (not a vacuum, not the owner, feature off,
     * no owner, limit) is told to the player and returns false.
     */
    boolean setAutomatic(Player player, BlockKey key, boolean on) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.VACUUM) {
            lang.send(player, "combo.incomplete");
            return false;
        }
        if (!mayManage(player, combo)) {
            lang.send(player, "vacuum-auto.owner-only");
            return false;
        }
        if (combo.automatic() == on) return true;
        if (on && !automation.on()) {
            lang.send(player, "feature-off");
            return false;
        }
        if (on && combo.owner() == null) {
            lang.send(player, "vacuum-auto.no-owner");
            return false;
        }
        // Admins are passed to the limit check separately from the count.
        if (on && automation.limitReached(player.hasPermission("blockintegrations.admin"), automaticCount(combo.owner()))) {
            lang.send(player, "vacuum-auto.limit", "max", automation.maxPerPlayer());
            return false;
        }
        combo.automatic(on);
        // Automation is told about the change before the save.
        automation.changed();
        queueSave();
        plugin.structuresChanged(combo.owner());
        return true;
    }

    /**
     * With the feature off, only a vacuum that was left on gets a disabled note. Otherwise it gets
     * state and last-run lines and, for managers, a toggle placed first among the buttons.
     */
    private void addAutomaticLines(Player player, Combo combo, List<DialogBody> body, List<DialogButton> buttons) {
        Lang lang = plugin.lang();
        if (!automation.on()) {
            if (combo.automatic()) {
                body.add(DialogBody.plainMessage(lang.component(player, "vacuum-auto.line-disabled")));
            }
            return;
        }
        String seconds = decimal(player, automation.intervalTicks() / 20.0);
        body.add(DialogBody.plainMessage(lang.component(player,
                combo.automatic() ? "vacuum-auto.line-on" : "vacuum-auto.line-off",
                "seconds", seconds)));
        if (combo.automatic()) body.add(DialogBody.plainMessage(lastRunLine(player, combo)));
        if (!mayManage(player, combo)) {
            body.add(DialogBody.plainMessage(lang.component(player, "vacuum-auto.owner-only")));
            return;
        }
        boolean turnOn = !combo.automatic();
        BlockKey key = combo.key;
        // Placed first among the buttons.
        buttons.add(0, new DialogButton(
                lang.component(player, turnOn ? "vacuum-auto.turn-on" : "vacuum-auto.turn-off"),
                lang.component(player, "vacuum-auto.tooltip",
                        "seconds", seconds,
                        "max", automation.maxPerPlayer() <= 0 ? "∞" : Integer.toString(automation.maxPerPlayer())),
                (p, response) -> {
                    setAutomatic(p, key, turnOn);
                    Combo after = validCombo(key);
                    if (after != null) openMenu(p, after);
                }));
    }

    /** How long ago the automatic cycle last ran and how much it moved. */
    Component lastRunLine(CommandSender viewer, Combo combo) {
        Lang lang = plugin.lang();
        if (combo.lastAutoRun() < 0) return lang.component(viewer, "vacuum-auto.never");
        Block control = loadedControl(combo.key);
        long now = control == null ? combo.lastAutoRun() : control.getWorld().getGameTime();
        long ago = Math.max(0L, (now - combo.lastAutoRun()) / 20L);
        return lang.component(viewer, "vacuum-auto.last",
                "ago", ago,
                "moved", combo.lastAutoMoved());
    }

    /** Per-combo dashboard lines. */
    List<Component> dashboardLines(Player viewer, Combo combo) {
        Lang lang = plugin.lang();
        List<Component> lines = new ArrayList<>();
        if (combo.type == ComboType.HARVESTER && (storage.enabled() || storage.hasItems(combo.key))) {
            lines.add(lang.component(viewer, "harvester-storage.line",
                    "used", storage.used(combo.key), "slots", storage.sizeFor(combo.key)));
        }
        if (combo.type == ComboType.VACUUM && combo.automatic()) {
            lines.add(lang.component(viewer,
                    automation.on() ? "vacuum-auto.line-on" : "vacuum-auto.line-disabled",
                    "seconds", decimal(viewer, automation.intervalTicks() / 20.0)));
            if (automation.on()) lines.add(lastRunLine(viewer, combo));
        }
        if (combo.type.fuelMachine()) lines.addAll(fuelMachines.dashboardLines(viewer, combo));
        if (combo.type.liftOrGripper()) lines.addAll(liftGripper.dashboardLines(viewer, combo));
        return lines;
    }

    /** Releases what a removed combo holds. */
    private void spillContents(Combo combo) {
        spillStorage(combo);
        if (combo.type.fuelMachine()) fuelMachines.removed(combo, loadedControl(combo.key));
        if (combo.type.liftOrGripper()) liftGripper.removed(combo);
        if (combo.type == ComboType.XP_COLLECTOR && combo.storedXp() > 0) {
            Block altar = loadedControl(combo.key);
            int stored = combo.storedXp();
            combo.storedXp(0);
            if (altar == null) return;
            XpCollector.spillAt(altar.getLocation().add(0.5, 1.0, 0.5), stored);
            DebugMessages.low("[ComboManager] XP collector removed, spilled " + stored + " XP");
        }
    }

    /**
     * Pays out either all stored XP or just enough for the player's next level, never more than
     * stored. Example: 40 stored and 17 needed gives 17, leaving 23.
     */
    private void takeXp(Player player, BlockKey key, boolean all) {
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.XP_COLLECTOR) {
            plugin.lang().send(player, "combo.incomplete");
            return;
        }
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.XP_COLLECTOR, player, key)) return;
        if (!mayManage(player, combo)) {
            plugin.lang().send(player, "combo.xp-collector.owner-only");
            return;
        }
        if (!ChatLinks.near(plugin, player, key, "chat.too-far.combo")) return;
        int wanted = all ? combo.storedXp()
                : XpCollector.pointsToNextLevel(player.getExpToLevel(), player.getExp());
        int payout = Math.min(combo.storedXp(), wanted);
        if (payout <= 0) {
            plugin.lang().send(player, "combo.xp-collector.empty");
            return;
        }
        combo.storedXp(combo.storedXp() - payout);
        plugin.core().player().giveExperience(player, payout);
        queueSave();
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.4f);
        plugin.lang().send(player, "combo.xp-collector.taken",
                "points", payout, "left", combo.storedXp());
        openMenu(player, combo);
    }

    /**
     * The per-player pad limit, or -1 when there is none or the player is an admin.
     */
    int warpPadLimit(Player player) {
        return warpMaxPerPlayer > 0 && !player.hasPermission("blockintegrations.admin") ? warpMaxPerPlayer : -1;
    }

    /**
     * Counts the player's registered pads against the limit; admins and a limit of 0 never block.
     */
    private boolean warpLimitReached(Player player) {
        if (warpMaxPerPlayer <= 0 || player.hasPermission("blockintegrations.admin")) return false;
        UUID id = player.getUniqueId();
        long owned = combos.values().stream()
                .filter(c -> c.type == ComboType.WARP_PAD && id.equals(c.owner()))
                .count();
        return owned >= warpMaxPerPlayer;
    }

    /**
     * An unnamed pad is shown by its coordinates.
     */
    String warpName(CommandSender viewer, Combo pad) {
        return pad.name() != null ? pad.name() : plugin.lang().plain(viewer, "combo.warp-pad.unnamed",
                "x", pad.key.x(), "y", pad.key.y(), "z", pad.key.z());
    }

    /**
     * The prompt stays valid only while the player is online and the key still maps to the same
     * pad.
     */
    private void promptRename(Player player, BlockKey key) {
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD || !mayManage(player, combo)) {
            plugin.lang().send(player, "combo.warp-pad.not-yours");
            return;
        }
        Lang lang = plugin.lang();
        plugin.core().dialogs().prompt(plugin.host(), player,
                lang.ref("combo.warp-pad.rename.title"),
                lang.ref("combo.warp-pad.rename.question"),
                combo.name() == null ? "" : combo.name(),
                text -> rename(player, key, text),
                () -> {},
                p -> p.isOnline() && validCombo(key) == combo);
    }

    /**
     * Checked again on submit, because the pad or its owner may have changed while the prompt was
     * open. A name that cleanName rejects is reported with the length limit.
     */
    private void rename(Player player, BlockKey key, String typed) {
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD || !mayManage(player, combo)) return;
        String name = WarpPads.cleanName(typed);
        if (name == null) {
            plugin.lang().send(player, "combo.warp-pad.rename.invalid", "max", WarpPads.MAX_NAME_LENGTH);
            return;
        }
        combo.name(name);
        queueSave();
        plugin.structuresChanged(combo.owner());
        plugin.lang().send(player, "combo.warp-pad.rename.done", "name", name);
    }

    /**
     * Starting to sneak while standing on a warp pad opens the warp dialog, at most once per 20 ticks.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWarpSneak(PlayerToggleSneakEvent event) {
        if (!warpPadsEnabled || !event.isSneaking()) return;
        Player player = event.getPlayer();
        if (player.isInsideVehicle() || player.isFlying()) return;
        if (!player.hasPermission("blockintegrations.warppads")) return;
        // The pad is looked up in the block under the player's feet.
        Block below = player.getLocation().getBlock().getRelative(0, -1, 0);
        Combo pad = combos.get(BlockKey.of(below));
        if (pad == null || pad.type != ComboType.WARP_PAD) return;
        if (!WarpPads.standingOn(player.getLocation(), pad.key)) return;
        long now = plugin.core().compat().platform().getCurrentTick();
        Long next = nextWarpPrompt.get(player.getUniqueId());
        // Stops the dialog from reopening on every sneak toggle within 20 ticks.
        if (next != null && now < next) return;                  // prompt cooldown
        if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.WARP_PADS, player, below.getLocation())) return;
        nextWarpPrompt.put(player.getUniqueId(), now + 20L);
        openWarpDialog(player, pad);
    }

    /**
     * Counts as public only through WarpPads.effectivelyPublic, which takes the feature switch,
     * the pad's flag and its owner.
     */
    boolean isPublic(Combo pad) {
        return pad.type == ComboType.WARP_PAD
                && WarpPads.effectivelyPublic(warpPublicOn, pad.publicPad(), pad.owner());
    }

    /**
     * Combines owner, owner-wide guests, pad guests and public state into the player's access
     * level for this pad.
     */
    private WarpPads.Access access(Player player, Combo pad) {
        if (pad.type != ComboType.WARP_PAD) return WarpPads.Access.NONE;
        return WarpPads.access(player.getUniqueId(), pad.owner(),
                pad.owner() == null ? null : warpGuests.get(pad.owner()),
                pad.padGuests(), isPublic(pad));
    }

    private boolean mayTravel(Player player, Combo pad) {
        return access(player, pad) != WarpPads.Access.NONE;
    }

    /**
     * Whether the player may upgrade this combo: anything but an owned warp
     * pad, or an owned pad they may manage.
     */
    private boolean mayUpgradeWarpPad(Player player, Combo combo) {
        return combo.type != ComboType.WARP_PAD || combo.owner() == null || mayManage(player, combo);
    }

    /**
     * How far a warp pad can reach, in blocks, at its range level (capped at
     * the maximum level).
     */
    private int warpReach(Combo pad) {
        return warpReachAt(pad.level(ComboUpgrade.RANGE));
    }

    /**
     * The level is clamped to maximumLevel, so lowering the maximum shortens reach at once.
     */
    private int warpReachAt(int level) {
        return WarpPads.reach(warpBaseDistance, warpDistancePerLevel, Math.min(level, maximumLevel));
    }

    private void openWarpDialog(Player player, Combo source) {
        openWarpDialog(player, source, 0);
    }

    /**
     * The destination list: every pad the player may reach from this one,
     * twelve per page. A pad whose own reach falls short of the way back is
     * marked as one-way.
     */
    private void openWarpDialog(Player player, Combo source, int requestedPage) {
        Lang lang = plugin.lang();
        if (validCombo(source.key) != source) {
            lang.send(player, "combo.incomplete");
            return;
        }
        if (!mayTravel(player, source)) {
            lang.send(player, "combo.warp-pad.no-access");
            return;
        }

        int reach = warpReach(source);
        // Lists every pad within this pad's reach that the player may use, with distance and
        // access kind.
        List<WarpPads.Destination<Combo>> targets =
                WarpPads.travelList(source.key, combos.values(), c -> c.key, c -> access(player, c), reach);
        if (targets.isEmpty()) {
            lang.send(player, "combo.warp-pad.no-destinations", "blocks", reach);
            return;
        }

        // An out-of-range page is clamped into the valid pages, 12 destinations per page.
        int page = WarpPads.clampPage(requestedPage, targets.size(), 12);
        int pages = WarpPads.pages(targets.size(), 12);
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.travel.body",
                "name", warpName(player, source), "blocks", reach)));
        if (pages > 1) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.travel.page",
                    "page", page + 1, "pages", pages, "count", targets.size())));
        }

        List<DialogButton> buttons = new ArrayList<>();
        BlockKey sourceKey = source.key;
        for (WarpPads.Destination<Combo> entry : WarpPads.page(targets, page, 12)) {
            Combo target = entry.pad();
            BlockKey targetKey = target.key;
            String owner = switch (entry.access()) {
                case OWN -> lang.plain(player, "combo.warp-pad.travel.own");
                case SHARED_PAD -> lang.plain(player, "combo.warp-pad.travel.shared-pad",
                        "owner", ownerName(target.owner()));
                case PUBLIC -> lang.plain(player, "combo.warp-pad.travel.public",
                        "owner", ownerName(target.owner()));
                default -> lang.plain(player, "combo.warp-pad.travel.shared",
                        "owner", ownerName(target.owner()));
            };
            // How far the return trip falls short. Example: 2000.4 blocks away with a target reach
            // of 1500 gives ceil(500.4) = 501, and the button is marked one-way.
            int shortfall = (int) Math.ceil(entry.distance() - warpReach(target));
            buttons.add(new DialogButton(
                    lang.component(player, entry.access() == WarpPads.Access.PUBLIC
                            ? "combo.warp-pad.travel.button-public" : "combo.warp-pad.travel.button",
                            "name", warpName(player, target), "distance",
                            (int) Math.round(entry.distance()))
                            .append(shortfall > 0
                                    ? Component.space().append(lang.component(player, "warp-one-way", "blocks", shortfall))
                                    : Component.empty()),
                    lang.component(player, "combo.warp-pad.travel.tooltip", "owner", owner,
                                    "x", targetKey.x(), "y", targetKey.y(), "z", targetKey.z())
                            .append(Component.newline()).append(lang.component(player,
                                    "combo.warp-pad.travel.reach-note", "blocks", reach)),
                    (p, r) -> warp(p, sourceKey, targetKey)));
        }
        if (page > 0) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.previous"),
                    (p, r) -> openWarpDialog(p, source, page - 1)));
        }
        if (page + 1 < pages) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.next"),
                    (p, r) -> openWarpDialog(p, source, page + 1)));
        }

        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "combo.warp-pad.travel.title"), body, List.of(), buttons,
                p -> p.isOnline() && validCombo(sourceKey) == source, () -> {},
                "Schließen", 2));
    }

    /** How many pads this player has declared public. */
    private int publicPadsOf(UUID owner) {
        if (owner == null) return 0;
        return (int) combos.values().stream()
                .filter(c -> c.type == ComboType.WARP_PAD && owner.equals(c.owner()) && c.publicPad())
                .count();
    }

    /** How many pads are open to anyone. */
    int publicWarpPadCount() {
        return (int) combos.values().stream().filter(this::isPublic).count();
    }

    /** Re-checks that the pad still exists and is still theirs (dialogs act on a past screen). */
    private boolean mayManagePad(Player player, BlockKey key, Combo expected) {
        Combo combo = validCombo(key);
        return player.isOnline() && combo != null && combo == expected
                && combo.type == ComboType.WARP_PAD && mayManage(player, combo);
    }

    /** Asks before making a pad public, or private again. */
    private void openPublicConfirm(Player player, BlockKey key, boolean makePublic) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD || !mayManage(player, combo)) {
            lang.send(player, "combo.warp-pad.not-yours");
            return;
        }
        String name = warpName(player, combo);
        List<DialogBody> body = List.of(DialogBody.plainMessage(lang.component(player,
                makePublic ? "combo.warp-pad.public.confirm-public"
                           : "combo.warp-pad.public.confirm-private",
                "name", name, "blocks", warpReach(combo))));
        List<DialogButton> buttons = List.of(
                new DialogButton(lang.component(player, makePublic
                        ? "combo.warp-pad.public.confirm-public-button"
                        : "combo.warp-pad.public.confirm-private-button"),
                        (p, r) -> {
                            setPadPublic(p, key, makePublic);
                            Combo after = validCombo(key);
                            if (after != null) openMenu(p, after);
                        }),
                PortableMenuButtons.back(plugin.core(), p -> {
                    Combo back = validCombo(key);
                    if (back != null) openMenu(p, back);
                }));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, makePublic
                        ? "combo.warp-pad.public.confirm-public-title"
                        : "combo.warp-pad.public.confirm-private-title"),
                body, List.of(), buttons,
                p -> mayManagePad(p, key, combo),
                () -> {}, "Schließen", 2));
    }

    /** Makes a pad public or private and tells the player the outcome. */
    WarpPads.PublicResult setPadPublic(Player player, BlockKey key, boolean wanted) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD) {
            lang.send(player, "combo.warp-pad.gone");
            return WarpPads.PublicResult.UNCHANGED;
        }
        if (wanted && combo.owner() == null) {
            lang.send(player, "combo.warp-pad.public.no-owner");
            return WarpPads.PublicResult.UNCHANGED;
        }
        WarpPads.PublicResult result = WarpPads.setPublic(
                player.getUniqueId().equals(combo.owner()),
                player.hasPermission("blockintegrations.admin"), warpPublicOn,
                combo.publicPad(), wanted,
                publicPadsOf(combo.owner()), warpPublicPerPlayer);
        String name = warpName(player, combo);
        switch (result) {
            case MADE_PUBLIC -> {
                combo.publicPad(true);
                queueSave();
                plugin.structuresChanged(combo.owner());
                lang.send(player, "combo.warp-pad.public.now-public", "name", name);
            }
            case MADE_PRIVATE -> {
                combo.publicPad(false);
                queueSave();
                plugin.structuresChanged(combo.owner());
                lang.send(player, "combo.warp-pad.public.now-private", "name", name);
            }
            case NOT_YOURS -> lang.send(player, "combo.warp-pad.not-yours");
            case SWITCHED_OFF -> lang.send(player, "combo.warp-pad.public.switched-off");
            case CAP_REACHED -> lang.send(player, "combo.warp-pad.public.cap",
                    "max", warpPublicPerPlayer);
            default -> {}
        }
        return result;
    }

    /**
     * Keeps warp pads, and the crying obsidian under them, from being broken
     * by players who may not break them while public pads are switched on.
     */
    public void onPublicPadBreak(BlockBreakEvent event) {
        if (!warpPadsEnabled || !warpPublicOn || event.isCancelled()) return;
        var block = event.getBlock();
        Combo pad = combos.get(BlockKey.of(block));
        if (pad == null || pad.type != ComboType.WARP_PAD) {
            // Breaking the crying obsidian under a pad is also checked, through the combo
            // registered one block above.
            pad = block.getType() == Material.CRYING_OBSIDIAN
                    ? combos.get(BlockKey.of(block.getRelative(0, 1, 0))) : null;
        }
        if (pad == null || pad.type != ComboType.WARP_PAD) return;
        Player player = event.getPlayer();
        if (WarpPads.mayBreak(player.getUniqueId(), pad.owner(),
                player.hasPermission("blockintegrations.admin"), isPublic(pad))) return;
        event.setCancelled(true);
        plugin.lang().send(player, "combo.warp-pad.public.protected",
                "owner", ownerName(pad.owner()));
    }

    /**
     * Who may travel here: six players per page, each with one switch for
     * this pad and one for every pad of the owner's. Offline players are
     * marked.
     */
    private void openSharePage(Player player, BlockKey key, int requestedPage) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD || !mayManage(player, combo)) {
            lang.send(player, "combo.warp-pad.not-yours");
            return;
        }
        if (combo.owner() == null) {
            lang.send(player, "combo.warp-pad.public.no-owner");
            return;
        }
        UUID owner = combo.owner();
        Map<UUID, String> online = new LinkedHashMap<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            online.put(other.getUniqueId(), other.getName());
        }
        List<WarpPads.ShareRow> rows = WarpPads.shareRows(owner, online,
                warpGuests(owner), combo.padGuests(), ComboManager::storedName);
        int page = WarpPads.clampPage(requestedPage, rows.size(), 6);
        int pages = WarpPads.pages(rows.size(), 6);
        String name = warpName(player, combo);
        String ownerName = ownerName(owner);

        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(lang.component(player,
                "combo.warp-pad.share-page.body", "name", name, "owner", ownerName)));
        if (rows.isEmpty()) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.share-page.empty")));
        }
        if (pages > 1) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.travel.page",
                    "page", page + 1, "pages", pages, "count", rows.size())));
        }
        List<DialogButton> buttons = new ArrayList<>();
        for (WarpPads.ShareRow row : WarpPads.page(rows, page, 6)) {
            String shown = row.online() ? row.name()
                    : lang.plain(player, "combo.warp-pad.share-page.offline", "player", row.name());
            UUID guest = row.player();
            String guestName = row.name();
            buttons.add(new DialogButton(
                    lang.component(player, row.thisPad()
                            ? "combo.warp-pad.share-page.pad-on" : "combo.warp-pad.share-page.pad-off",
                            "player", shown),
                    lang.component(player, row.thisPad()
                            ? "combo.warp-pad.share-page.pad-on-tooltip"
                            : "combo.warp-pad.share-page.pad-off-tooltip",
                            "player", guestName, "name", name),
                    (p, r) -> {
                        // Re-check the act, not a stale click: the pad may
                        // have been broken in the seconds the page sat open.
                        if (!mayManagePad(p, key, combo)) {
                            lang.send(p, "combo.warp-pad.not-yours");
                            return;
                        }
                        sendPadShareResult(p, guestName, name,
                                sharePad(combo, guest, !combo.padGuests().contains(guest)));
                        openSharePage(p, key, page);
                    }));
            buttons.add(new DialogButton(
                    lang.component(player, row.allPads()
                            ? "combo.warp-pad.share-page.all-on" : "combo.warp-pad.share-page.all-off",
                            "player", shown),
                    lang.component(player, row.allPads()
                            ? "combo.warp-pad.share-page.all-on-tooltip"
                            : "combo.warp-pad.share-page.all-off-tooltip",
                            "player", guestName, "owner", ownerName),
                    (p, r) -> {
                        if (!mayManagePad(p, key, combo)) {
                            lang.send(p, "combo.warp-pad.not-yours");
                            return;
                        }
                        sendShareResult(p, guestName,
                                shareWarpPads(owner, guest, !warpGuests(owner).contains(guest)));
                        openSharePage(p, key, page);
                    }));
        }
        if (page > 0) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.previous"),
                    (p, r) -> openSharePage(p, key, page - 1)));
        }
        if (page + 1 < pages) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.next"),
                    (p, r) -> openSharePage(p, key, page + 1)));
        }
        buttons.add(PortableMenuButtons.back(plugin.core(), p -> {
            Combo back = validCombo(key);
            if (back != null) openMenu(p, back);
        }));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "combo.warp-pad.share-page.title", "name", name),
                body, List.of(), buttons, p -> mayManagePad(p, key, combo), () -> {},
                "Schließen", 2));
    }

    /** Allows or revokes one guest on this pad; a pad without an owner stays unchanged. */
    WarpPads.ShareResult sharePad(Combo pad, UUID guest, boolean allow) {
        if (pad.owner() == null) return WarpPads.ShareResult.UNCHANGED;
        WarpPads.ShareResult result = WarpPads.share(pad.padGuests(), pad.owner(), guest, allow);
        if (result == WarpPads.ShareResult.ADDED || result == WarpPads.ShareResult.REMOVED) {
            queueSave();
        }
        return result;
    }

    /**
     * Pad-level wording for the result of a single-pad share switch.
     */
    private void sendPadShareResult(Player owner, String guestName, String padName,
                                    WarpPads.ShareResult result) {
        Lang lang = plugin.lang();
        switch (result) {
            case ADDED -> lang.send(owner, "combo.warp-pad.share.pad-added",
                    "player", guestName, "name", padName);
            case REMOVED -> lang.send(owner, "combo.warp-pad.share.pad-removed",
                    "player", guestName, "name", padName);
            case FULL -> lang.send(owner, "combo.warp-pad.share.pad-full",
                    "max", WarpPads.MAX_GUESTS);
            case SELF -> lang.send(owner, "combo.warp-pad.share.self");
            case UNCHANGED -> lang.send(owner, "combo.warp-pad.share.unchanged", "player", guestName);
        }
    }

    /** The name the server has stored for a player, or null. */
    private static String storedName(UUID player) {
        return Bukkit.getOfflinePlayer(player).getName();
    }

    /**
     * Shows the first 8 characters of the UUID when the server has no stored name, and ? for no
     * owner.
     */
    private static String ownerName(UUID owner) {
        if (owner == null) return "?";
        String name = Bukkit.getOfflinePlayer(owner).getName();
        return name == null ? owner.toString().substring(0, 8) : name;
    }

    /**
     * Checks that the pads still exist, that the player stands on the source and may use both
     * pads, the distance and the cooldown. The cooldown is then reserved, the target chunk is
     * loaded asynchronously, and the warp finishes on the main thread.
     */
    private void warp(Player player, BlockKey sourceKey, BlockKey targetKey) {
        Lang lang = plugin.lang();
        Combo source = validCombo(sourceKey);
        Combo target = combos.get(targetKey);
        if (source == null || source.type != ComboType.WARP_PAD || target == null
                || target.type != ComboType.WARP_PAD) {
            lang.send(player, "combo.warp-pad.gone");
            return;
        }
        // Only from the source pad's own top face.
        if (!WarpPads.standingOn(player.getLocation(), sourceKey)) {
            lang.send(player, "combo.warp-pad.stand-on-pad");
            return;
        }
        if (!player.hasPermission("blockintegrations.warppads") || !mayTravel(player, source)
                || !mayTravel(player, target)) {
            lang.send(player, "combo.warp-pad.no-access");
            return;
        }
        // Distance is limited by the source pad's reach only; a shorter target reach just makes
        // the trip one-way.
        if (WarpPads.distance(sourceKey, targetKey) > warpReach(source)) {
            lang.send(player, "combo.warp-pad.too-far", "blocks", warpReach(source));
            return;
        }

        long now = plugin.core().compat().platform().getCurrentTick();
        Long ready = nextWarp.get(player.getUniqueId());
        if (ready != null && now < ready) {
            lang.send(player, "combo.warp-pad.cooldown",
                    "seconds", decimal(player, (ready - now) / 20.0));
            return;
        }

        World world = Bukkit.getWorld(targetKey.worldId());
        if (world == null) {
            lang.send(player, "combo.warp-pad.gone");
            return;
        }
        Block sourceBlock = loadedControl(sourceKey);
        if (sourceBlock == null) {
            return;
        }
        if (!BlockIntegrations.flags(plugin).tell(
                PluginFlags.Key.WARP_PADS, player, sourceBlock.getLocation())) {
            return;
        }
        long cooldown = cooldown(sourceBlock, ComboType.WARP_PAD, plugin.comboBaseCooldown(ComboType.WARP_PAD));
        UUID playerId = player.getUniqueId();
        long deadline = now + cooldown;
        // Reserved before loading so repeated clicks cannot start a second warp. The deadline is
        // the token later steps compare against.
        nextWarp.put(playerId, deadline);
        plugin.core().compat().platform().getChunkAtAsync(world, targetKey.chunkX(), targetKey.chunkZ())
                .whenComplete((chunk, failure) -> {
                    Runnable finish = () -> {
                        // Ends quietly if the plugin stopped or a newer warp replaced this one's
                        // deadline.
                        if (!plugin.isEnabled()
                                || !java.util.Objects.equals(deadline, nextWarp.get(playerId))) {
                            return;
                        }
                        if (failure != null || chunk == null) {
                            // A failed chunk load releases only this warp's reservation, so the
                            // player can try again at once.
                            nextWarp.remove(playerId, deadline);
                            Player waiting = Bukkit.getPlayer(playerId);
                            if (waiting != null) {
                                plugin.lang().send(waiting, "warp-failed");
                            }
                            return;
                        }
                        finishWarp(playerId, sourceKey, targetKey, deadline);
                    };
                    // Already on the main thread it runs directly; otherwise it is handed to the
                    // task group, which throws while shutting down.
                    if (Bukkit.isPrimaryThread()) {
                        finish.run();
                        return;
                    }
                    try {
                        tasks.now(finish);
                    } catch (IllegalStateException ignored) {
                        // No task could be scheduled; the warp is dropped.
                    }
                });
    }

    /**
     * Checks everything again once the chunk is loaded, since the world may have changed: the
     * target pad, access, two free blocks above it, the player still on the source and the area
     * flag. Each failure clears the cooldown.
     */
    private void finishWarp(UUID playerId, BlockKey sourceKey, BlockKey targetKey, long deadline) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        
        Lang lang = plugin.lang();
        
        Combo target = validCombo(targetKey);
        Block pad = loadedControl(targetKey);
        if (target == null || pad == null || target.type != ComboType.WARP_PAD
                || !mayTravel(player, target)) {
            nextWarp.remove(playerId);
            lang.send(player, "combo.warp-pad.gone");
            return;
        }
        
        if (!passable(pad.getRelative(0, 1, 0)) || !passable(pad.getRelative(0, 2, 0))) {
            nextWarp.remove(playerId);
            lang.send(player, "combo.warp-pad.blocked", "name", warpName(player, target));
            return;
        }
        
        if (!WarpPads.standingOn(player.getLocation(), sourceKey)) {
            nextWarp.remove(playerId);
            lang.send(player, "combo.warp-pad.stand-on-pad");
            return;
        }
        
        Block sourcePad = loadedControl(sourceKey);
        if (sourcePad == null || !BlockIntegrations.flags(plugin)
                .allowed(PluginFlags.Key.WARP_PADS, player, sourcePad.getLocation())) {
            nextWarp.remove(playerId);
            return;
        }
        
        Location from = player.getLocation();
        // Lands on top of the target block's centre and keeps the player's facing.
        Location to = pad.getLocation().add(0.5, 1, 0.5);
        to.setYaw(from.getYaw());
        to.setPitch(from.getPitch());
        plugin.core().compat().platform()
                .teleportAsync(player, to, PlayerTeleportEvent.TeleportCause.PLUGIN)
                .whenComplete((moved, failure) -> {
                    try {
                        tasks.now(() -> {
                            Player arrived = Bukkit.getPlayer(playerId);
                            if (failure != null || !Boolean.TRUE.equals(moved)) {
                                
                                // A failed teleport clears the cooldown only when it is still this
                                // warp's reservation.
                                if (!nextWarp.remove(playerId, deadline) || arrived == null) {
                                    return;
                                }
                                lang.send(arrived, "warp-failed");
                                return;
                            }
                            if (arrived == null) {
                                return;
                            }
                            effects(from);
                            effects(to);
                            lang.send(arrived, "combo.warp-pad.arrived", "name", warpName(arrived, target));
                        });
                    } catch (IllegalStateException shuttingDown) {
                        
                    }
                });
    }

    /**
     * Passes the block's type and solidity to WarpPads.passable.
     */
    private static boolean passable(Block block) {
        return WarpPads.passable(block.getType(), block.getType().isSolid());
    }

    /**
     * Sound always plays; particles only when enabled.
     */
    private void effects(Location at) {
        World world = at.getWorld();
        if (world == null) {
            return;
        }
        world.playSound(at, Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 1.2f);
        if (warpParticles) {
            plugin.core().particle()
                    .spawn(Particle.REVERSE_PORTAL, at.clone().add(0, 1, 0), 40, 0.3, 0.6, 0.3, 0.05, null);
        }
    }

    boolean warpPadsEnabled() {
        return warpPadsEnabled;
    }

    /**
     * Sorted with COMBO_ORDER so the list keeps the same order between calls.
     */
    List<Combo> warpPadsOwnedBy(UUID owner) {
        return combos.values().stream()
                .filter(c -> c.type == ComboType.WARP_PAD && owner.equals(c.owner()))
                .sorted(COMBO_ORDER)
                .toList();
    }

    /**
     * A read-only view of the owner's guests; owners without any give an empty set.
     */
    Set<UUID> warpGuests(UUID owner) {
        return Collections.unmodifiableSet(warpGuests.getOrDefault(owner, Set.of()));
    }

    /**
     * The owner's set is created when needed and removed again once empty. Only a real addition or
     * removal saves.
     */
    WarpPads.ShareResult shareWarpPads(UUID owner, UUID guest, boolean allow) {
        Set<UUID> guests = warpGuests.computeIfAbsent(owner, id -> new LinkedHashSet<>());
        WarpPads.ShareResult result = WarpPads.share(guests, owner, guest, allow);
        if (guests.isEmpty()) {
            warpGuests.remove(owner);
        }
        if (result == WarpPads.ShareResult.ADDED || result == WarpPads.ShareResult.REMOVED) {
            queueSave();
        }
        return result;
    }

    /**
     * args[1] is the action (default list) and args[2] the player for share and unshare. A player
     * who is not online is looked up among cached offline players, and an unknown name is
     * reported.
     */
    void warpCommand(Player player, String[] args) {
        Lang lang = plugin.lang();
        if (!warpPadsEnabled()) {
            lang.send(player, "feature-off");
            return;
        }
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
        if (action.equals("share") || action.equals("unshare")) {
            if (args.length <= 2) {
                lang.send(player, "combo.warp-pad.usage");
                return;
            }
            OfflinePlayer target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                target = plugin.core().compat().platform().getOfflinePlayerIfCached(args[2]);
            }
            if (target == null) {
                lang.send(player, "combo.warp-pad.share.unknown", "player", args[2]);
                return;
            }
            // Falls back to the typed name when the server has none stored.
            String name = target.getName() == null ? args[2] : target.getName();
            sendShareResult(player, name,
                    shareWarpPads(player.getUniqueId(), target.getUniqueId(), action.equals("share")));
            return;
        }
        if (!action.equals("list")) {
            lang.send(player, "combo.warp-pad.usage");
            return;
        }
        List<Combo> pads = warpPadsOwnedBy(player.getUniqueId());
        lang.send(player, "combo.warp-pad.list.header",
                "count", pads.size(),
                "max", warpMaxPerPlayer <= 0 ? "∞" : Integer.toString(warpMaxPerPlayer));
        if (pads.isEmpty()) {
            lang.send(player, "combo.warp-pad.list.empty");
        }
        // Each pad line shows name, reach and state, a location link when the position resolves,
        // and public and guest notes.
        for (Combo pad : pads) {
            Component line = lang.component(player, "combo.warp-pad.list.entry",
                    "name", warpName(player, pad),
                    "blocks", warpReach(pad),
                    "state", lang.plain(player, "combo.warp-pad.state." + state(pad)));
            Location location = ChatLinks.location(pad.key);
            plugin.core().compat().platform().sendMessage(player, location == null ? line
                    : line.append(Component.space()).append(plugin.core().message().chat().location(location)));
            if (isPublic(pad)) {
                lang.send(player, "combo.warp-pad.list.public");
            }
            if (!pad.padGuests().isEmpty()) {
                lang.send(player, "combo.warp-pad.list.pad-guests",
                        "players", String.join(", ", pad.padGuests().stream()
                                .map(ComboManager::ownerName).sorted().toList()));
            }
        }
        List<String> guests = warpGuests(player.getUniqueId()).stream()
                .map(ComboManager::ownerName).sorted().toList();
        if (guests.isEmpty()) {
            lang.send(player, "combo.warp-pad.list.no-guests");
        } else {
            lang.send(player, "combo.warp-pad.list.guests", "players", String.join(", ", guests));
        }
        lang.send(player, "combo.warp-pad.list.hint");
    }

    void sendShareResult(Player sender, String target, WarpPads.ShareResult result) {
        Lang lang = plugin.lang();
        switch (result) {
            case ADDED -> lang.send(sender, "combo.warp-pad.share.added", "player", target);
            case REMOVED -> lang.send(sender, "combo.warp-pad.share.removed", "player", target);
            case FULL -> lang.send(sender, "combo.warp-pad.share.full", "max", WarpPads.MAX_GUESTS);
            case SELF -> lang.send(sender, "combo.warp-pad.share.self");
            case UNCHANGED -> lang.send(sender, "combo.warp-pad.share.unchanged", "player", target);
            default -> {
            }
        }
    }



    /**
     * Includes combos in unloaded chunks, sorted with COMBO_ORDER.
     */
    List<Combo> combosOwnedBy(UUID owner) {
        return combos.values().stream()
                .filter(combo -> owner.equals(combo.owner()))
                .sorted(COMBO_ORDER)
                .toList();
    }

    List<Combo> allCombos() {
        return combos.values().stream().sorted(COMBO_ORDER).toList();
    }

    /**
     * While the store is read-only this always reports false, so nothing acts on ownership that
     * could not be saved.
     */
    boolean ownershipGone(BlockKey key, UUID owner) {
        Combo entry = combos.get(key);
        return !store.readOnly() && (entry == null || !owner.equals(entry.owner()));
    }

    Combo combo(BlockKey key) {
        return combos.get(key);
    }

    /**
     * Same rule as mayManage: admins or the owner.
     */
    boolean webAccess(Player player, Combo combo) {
        return player.hasPermission("blockintegrations.admin") || player.getUniqueId().equals(combo.owner());
    }

    /**
     * One of unloaded, active or incomplete, from the current block without changing the registry.
     */
    String state(Combo combo) {
        Block control = loadedControl(combo.key);
        if (control == null) {
            return "unloaded";
        }
        return ComboType.detect(control) == combo.type ? "active" : "incomplete";
    }

    /**
     * JSON for the web view: structure, state, owner, each visible upgrade path with current and
     * next value and cost, plus storage use or automatic state.
     */
    JsonObject webView(Combo combo, String language) {
        Lang lang = plugin.lang();
        Block control = loadedControl(combo.key);
        boolean slimeField = combo.type == ComboType.LAUNCHER && control != null
                && SlimeFieldStructure.complete(control);
        JsonObject json = WebJson.structure("combo", combo.key, combo.type.configKey,
                lang.plain(language, slimeField ? "combo.slime-field.name" : combo.type.nameKey()),
                WebJson.hex(combo.type.color));
        json.addProperty("state", state(combo));
        if (combo.owner() != null) {
            String name = Bukkit.getOfflinePlayer(combo.owner()).getName();
            // Same fallback as ownerName for owners without a stored name.
            json.addProperty("owner", name == null ? combo.owner().toString().substring(0, 8) : name);
            json.addProperty("ownerId", combo.owner().toString());
        }
        JsonArray upgrades = new JsonArray();
        for (ComboUpgrade upgrade : ComboUpgrade.values()) {
            if (!combo.type.supports(upgrade)) {
                continue;
            }
            int top = maxLevel(combo.type, upgrade);
            if (top <= 0) {
                continue;
            }
            int level = Math.min(combo.level(upgrade), top);
            boolean maxed = level >= top;
            upgrades.add(WebJson.upgrade(upgrade.configKey,
                    lang.plain(language, combo.type.upgradeNameKey(upgrade)), level, top,
                    upgradeValue(language, combo.type, upgrade, level),
                    maxed ? null : upgradeValue(language, combo.type, upgrade, level + 1),
                    maxed ? null : upgradeCost(combo.type, upgrade, level)));
        }
        json.add("upgrades", upgrades);
        
        if (combo.type == ComboType.HARVESTER && (storage.enabled() || storage.hasItems(combo.key))) {
            json.addProperty("storageUsed", storage.used(combo.key));
            json.addProperty("storageSlots", storage.sizeFor(combo.key));
        }
        
        if (combo.type == ComboType.VACUUM) {
            json.addProperty("automatic", combo.automatic() && automation.on());
        }
        return json;
    }

    /**
     * JSON guide of every type: the structure as a single column of block keys b0, b1 and so on, a
     * table per visible upgrade path from level 0 to the cap, and general notes.
     */
    JsonObject webGuide(String language) {
        Lang lang = plugin.lang();
        JsonObject root = new JsonObject();

        JsonArray types = new JsonArray();
        for (ComboType type : ComboType.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", type.configKey);
            entry.addProperty("name", lang.plain(language, type.nameKey()));
            entry.addProperty("color", WebJson.hex(type.color));
            entry.addProperty("description", lang.plain(language, "web.guide.combo." + type.configKey));
            entry.addProperty("structure", lang.plain(language, "combo." + type.configKey + ".structure"));

            Material[] layout = type.layout();
            JsonArray blockList = new JsonArray();
            String[][] view = new String[layout.length][1];
            for (int index = 0; index < layout.length; index++) {
                String key = "b" + index;
                // Copper building blocks and ice are shown as any of their kind rather than one
                // material.
                String name = CopperMaterials.isFullBuildingBlock(layout[index])
                        ? lang.plain(language, "tower.any-copper")
                        : ComboType.anyIce(layout[index])
                        ? lang.plain(language, "web.guide.any-ice")
                        : TowerType.friendly(layout[index]);
                blockList.add(WebJson.block(key, layout[index], name));
                view[index][0] = key;
            }
            entry.add("blocks", blockList);

            JsonArray views = new JsonArray();
            views.add(WebJson.view(lang.plain(language, "web.guide.view.side"), view));
            if (type == ComboType.LAUNCHER) {
                
                // The launcher gets an extra 3x3 view of the slime field, every cell being block
                // b0.
                views.add(WebJson.view(lang.plain(language, "web.guide.view.slime-field"),
                        new String[][]{{"b0", "b0", "b0"}, {"b0", "b0", "b0"}, {"b0", "b0", "b0"}}));
            }
            entry.add("views", views);

            JsonArray upgrades = new JsonArray();
            for (ComboUpgrade upgrade : ComboUpgrade.values()) {
                if (!type.supports(upgrade)) {
                    continue;
                }
                int top = maxLevel(type, upgrade);
                if (top <= 0) {
                    continue;
                }
                JsonArray rows = new JsonArray();
                for (int level = 0; level <= top; level++) {
                    rows.add(WebJson.levelRow(level, upgradeValue(language, type, upgrade, level),
                            level >= top ? null : upgradeCost(type, upgrade, level)));
                }
                upgrades.add(WebJson.upgradeTable(upgrade.configKey,
                        lang.plain(language, type.upgradeNameKey(upgrade)), top, rows));
            }
            entry.add("upgrades", upgrades);
            types.add(entry);
        }
        root.add("types", types);

        List<String> notes = new ArrayList<>();
        notes.add(lang.plain(language, "combo.guide.open"));
        notes.add(lang.plain(language, "combo.guide.paths", "max", maximumLevel));
        notes.add(lang.plain(language, "combo.slime-field.info"));
        notes.add(lang.plain(language, "combo.guide.float"));
        notes.add(lang.plain(language, "combo.guide.heal",
                "seconds", decimal(language, healDamageCooldownTicks / 20.0),
                "distance", healMinimumDistance));
        if (warpPadsEnabled) {
            notes.add(lang.plain(language, "combo.guide.warp"));
        }
        if (xpCollectorsEnabled) {
            notes.add(lang.plain(language, "combo.guide.xp"));
        }
        if (harvesterEnabled) {
            String harvester = harvesterNote(language);
            if (harvester != null) {
                notes.add(harvester);
            }
        }
        
        String vacuum = vacuumNote(language);
        if (vacuum != null) {
            notes.add(vacuum);
        }
        root.add("notes", WebJson.strings(notes));
        return root;
    }

    /**
     * A short note for the type, or null when it has none; harvester and vacuum notes can also be
     * null.
     */
    String guideNote(String language, ComboType type) {
        Lang lang = plugin.lang();
        return switch (type) {
            case FLOAT_LAUNCHER -> lang.plain(language, "combo.guide.float");
            case HEAL -> lang.plain(language, "combo.guide.heal",
                    "seconds", decimal(language, healDamageCooldownTicks / 20.0),
                    "distance", healMinimumDistance);
            case HARVESTER -> harvesterNote(language);
            
            case VACUUM -> vacuumNote(language);
            
            case LAUNCHER -> lang.plain(language, "combo.slime-field.info");
            case WARP_PAD -> lang.plain(language, "combo.guide.warp");
            case XP_COLLECTOR -> lang.plain(language, "combo.guide.xp");
            case ITEM_LIFT, MOB_GRIPPER -> liftGripper.guideNote(language, type);
            case XP_BURNER, CHUNK_LOADER, MEGA_TORCH -> fuelMachines.guideNote(language, type);
            default -> null;
        };
    }

    
    /**
     * Null while storage is switched off.
     */
    private String harvesterNote(String language) {
        return storage.enabled()
                ? plugin.lang().plain(language, "combo.guide.harvester-storage",
                        "slots", storage.slots())
                : null;
    }

    
    /**
     * Null while automation is off. A per-player maximum of 0 or less is shown as unlimited.
     */
    private String vacuumNote(String language) {
        if (!automation.on()) {
            return null;
        }
        return plugin.lang().plain(language, "combo.guide.vacuum-automatic",
                "seconds", decimal(language, automation.intervalTicks() / 20.0),
                "max", automation.maxPerPlayer() <= 0 ? "∞" : Integer.toString(automation.maxPerPlayer()));
    }

    /**
     * One decimal place in the format of the given language.
     */
    private String decimal(String language, double value) {
        return plugin.number(language, "%.1f", value);
    }

    /**
     * Clamps into [minimum, maximum]. Example: 0.2 with 0.0..0.10 gives 0.10.
     */
    private static double bounded(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Same format, using the viewer's language.
     */
    private String decimal(CommandSender viewer, double value) {
        return plugin.number(viewer, "%.1f", value);
    }
}
