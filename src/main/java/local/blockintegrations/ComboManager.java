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

/**
 * Tracks recognized combos by control-block key and persists them in two files: combos.json for
 * combos and warp access, and harvester-storage.json for harvester contents.
 */
final class ComboManager implements Listener {
    record CombosState(Map<String, ComboRecord> combos, Map<String, List<String>> warpAccess) {
        /**
         * Null maps become empty ones, and Map.copyOf makes the stored maps unmodifiable, so a
         * state never changes after it is built. Map.copyOf throws on null keys or values, so such
         * entries fail here.
         */
        CombosState {
            combos = combos == null ? Map.of() : Map.copyOf(combos);
            warpAccess = warpAccess == null ? Map.of() : Map.copyOf(warpAccess);
        }

        CombosState(Map<String, ComboRecord> combos) {
            this(combos, Map.of());
        }

        static CombosState empty() {
            return new CombosState(Map.of());
        }
    }

    private final BlockIntegrations plugin;
    private final StateFile<CombosState> store;
    void registerStorageDiagnostics() {
        store.registerDiagnostics(plugin.core().admin().diagnostics(), plugin.host());
        fuelMachines.registerDiagnostics();
    }
    private final Map<BlockKey, Combo> combos = new HashMap<>();
    private final Map<ComboUpgrade, List<Integer>> upgradeCosts = new EnumMap<>(ComboUpgrade.class);
    private final Map<ComboType, Double> powerPerLevel = new EnumMap<>(ComboType.class);
    private final Map<UUID, Long> lastDamageTick = new HashMap<>();
    private final Map<UUID, Long> lastHealTick = new HashMap<>();
    /**
     * Only the fields with an initializer start true, so enabled starts false until settings are
     * loaded.
     */
    private boolean enabled, tracking = true, healEnabled = true, harvesterEnabled = true;
    private int maximumLevel, rangeBlocksPerLevel, durationTicksPerLevel;
    private double cooldownReductionPerLevel;
    private long minimumCooldownTicks;
    private double healAmount;
    private int healAuraRadius;
    private long healPulseCooldownTicks;
    private long healDamageCooldownTicks;
    private int healMinimumDistance;
    private long healTaskPeriodTicks;
    private boolean healParticles, healSound;
    private final TaskGroup tasks;
    private BukkitTask healTask, harvestTask;
    private final Map<BlockKey, Long> nextHarvest = new HashMap<>();
    private boolean saveQueued;
    private BukkitTask xpTask;
    private final DeathOrbGuard deathOrbs = new DeathOrbGuard();
    private boolean xpSaveQueued;
    private final Map<UUID, Set<UUID>> warpGuests = new HashMap<>();
    private final Map<UUID, Long> nextWarp = new HashMap<>();
    private final Map<UUID, Long> nextWarpPrompt = new HashMap<>();
    private boolean warpPadsEnabled;
    private int warpBaseDistance, warpDistancePerLevel, warpMaxPerPlayer;
    private boolean warpPublicOn;
    private int warpPublicPerPlayer;
    private boolean warpParticles;
    private boolean xpCollectorsEnabled;
    private int xpBaseCapacity, xpCapacityPerLevel;
    private double xpPlayerSafeRadius;
    private boolean xpParticles;
    private final HarvesterStorage storage;
    private final StateFile<HarvesterStorage.State> storageFile;
    private boolean storageSaveQueued;
    private long storageRevision, storageWritten;
    private BukkitTask drainTask;
    private int drainCursor;
    private long hopperMoves;
    private final VacuumAutomation automation;
    private final LiftGripper liftGripper;

    ComboManager(BlockIntegrations plugin) {
        this.plugin = plugin;
        tasks = plugin.core().tasks().of(plugin.host(), "BlockIntegrations/ComboManager");
        store = new StateFile<>(new java.io.File(plugin.getDataFolder(), "combos.json").toPath(), "BlockIntegrations/ComboManager", CombosState.class, 1, Map.of(), CombosState::empty, plugin.core().data().files());
        storageFile = new StateFile<>(new java.io.File(plugin.getDataFolder(), "harvester-storage.json").toPath(), "BlockIntegrations/ComboManager", HarvesterStorage.State.class, 1, Map.of(), HarvesterStorage.State::empty, plugin.core().data().files());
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
     * This returns a new list holding only lift and gripper combos, so callers may change it
     * freely.
     */
    List<Combo> newCombos() {
        List<Combo> out = new ArrayList<>();
        for (Combo combo : combos.values()) if (combo.type.liftOrGripper()) out.add(combo);
        return out;
    }
    FuelMachines fuelMachines() { return fuelMachines; }

    void handleSharedEvents(EventStages stages) {
        stages.handle(plugin.host(), PlayerInteractEvent.class, EventStage.ACT, this::onComboInteract);
        stages.handle(plugin.host(), EntityDamageEvent.class, EventStage.OBSERVE, this::onPlayerDamaged);
        stages.handle(plugin.host(), PlayerDeathEvent.class, EventStage.OBSERVE, this::onPlayerDeath);
    }

    /**
     * Storage loads after combos because harvester storage is checked against the harvester combo
     * keys, as in recoverStorage. Event handlers and tasks are registered only after all state is
     * loaded.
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
     * Tasks are closed first so nothing repeats while the final saves run. Open storage
     * inventories are closed before harvester storage is saved.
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
     * Combo recovery runs only while no combos and no warp guests are loaded. Every key, type and
     * UUID is parsed before loadCombos, so one malformed entry rejects the whole recovered state.
     * An owner may be null or blank.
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
        // Harvester storage is recovered only when its file is read-only, and only once the combo
        // store is writable and no harvester slot holds items. Setting storageWritten to
        // storageRevision first marks the current in-memory revision as already written.
        if (storageFile.readOnly()) {
            storageWritten = storageRevision;
            storageFile.recover(results, () -> !store.readOnly() && storage.keysWithItems().isEmpty(), state -> {
                // Validation uses the harvester keys from the combos just recovered above, so this
                // must follow the combo recovery.
                HarvesterStorage.validate(state, codec(), combos.values().stream().filter(c -> c.type == ComboType.HARVESTER).map(c -> c.key).collect(java.util.stream.Collectors.toSet()));
                loadStorage(state);
            });
        }
        fuelMachines.recoverStorage(results);
    }

    /**
     * Storage views are closed before settings change, and loaded combos are checked again under
     * the new settings. The tasks are started again so they use the reloaded values.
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
     * This decides whether playerFormed recognizes a type at all. featureOn decides whether a
     * recognized combo's feature is active.
     */
    boolean typeEnabled(ComboType type) {
        return switch (type) {
            case WARP_PAD -> warpPadsEnabled;
            case XP_COLLECTOR -> xpCollectorsEnabled;
            default -> true;
        };
    }

    boolean featureOn(ComboType type) {
        // The switch has no default, so adding a ComboType constant will not compile until it is
        // handled here.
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

    static boolean ownMenu(ComboType type) {
        return type == ComboType.HARVESTER || type == ComboType.WARP_PAD || type == ComboType.XP_COLLECTOR || type.fuelMachine() || type == ComboType.ITEM_LIFT;
    }

    int maxLevel(ComboType type, ComboUpgrade upgrade) {
        if (type.liftOrGripper()) return liftGripper.levelCap(type, upgrade, maximumLevel);
        if (upgrade == ComboUpgrade.RANGE && !type.fuelMachine() && type != ComboType.WARP_PAD && type.supports(upgrade)) {
            // With base 10 and 4 blocks per level, ceilDiv(22, 4) = 6, so level 6 reaches 34.
            // Rounding up lets the last level go past 32. A step of zero or less allows no range
            // levels.
            int base = type == ComboType.HEAL ? healAuraRadius : plugin.comboBaseRange(type);
            // Range upgrades stop once the range would pass 32 blocks.
            return rangeBlocksPerLevel <= 0 ? 0 : Math.min(maximumLevel, Math.ceilDiv(32 - base, rangeBlocksPerLevel));
        }
        return type.fuelMachine() ? fuelMachines.levelCap(type, upgrade, maximumLevel) : maximumLevel;
    }

    int upgradeCost(ComboType type, ComboUpgrade upgrade, int currentLevel) {
        // A booster cooldown level costs 0 when it would not shorten the cooldown, for example
        // once minimumCooldownTicks is reached.
        if (type == ComboType.BOOSTER && upgrade == ComboUpgrade.COOLDOWN) {
            long base = plugin.comboBaseCooldown(type);
            if (ComboScaling.cooldown(base, currentLevel, cooldownReductionPerLevel, minimumCooldownTicks)
                    == ComboScaling.cooldown(base, currentLevel + 1, cooldownReductionPerLevel, minimumCooldownTicks)) return 0;
        }
        // A negative special cost means the fuel machine has no own price, so the generic cost
        // table applies.
        int special = type.fuelMachine() ? fuelMachines.specialCost(type, upgrade) : -1;
        return special >= 0 ? special : upgradeCost(upgrade, currentLevel);
    }
    List<Combo> fuelCombos() {
        List<Combo> out = new ArrayList<>();
        for (Combo combo : combos.values()) if (combo.type.fuelMachine()) out.add(combo);
        return out;
    }

    Combo valid(BlockKey key) { return validCombo(key); }
    boolean manages(Player player, Combo combo) { return mayManage(player, combo); }
    void reopen(Player player, BlockKey key) {
        Combo combo = validCombo(key);
        if (combo != null && player.isOnline()) openMenu(player, combo);
    }

    int effectiveLevel(Combo combo, ComboUpgrade upgrade) {
        // The stored level is clamped to the current cap, so lowering the configured maximum takes
        // effect without rewriting saved levels. This is 0 while the manager is disabled or the
        // type lacks the upgrade.
        return enabled && combo.type.supports(upgrade) ? Math.min(combo.level(upgrade), maxLevel(combo.type, upgrade)) : 0;
    }

    long cooldownFor(ComboType type, int level, long baseTicks) {
        return ComboScaling.cooldown(baseTicks, level, cooldownReductionPerLevel, minimumCooldownTicks);
    }

    long countOwned(UUID owner, ComboType type) {
        return combos.values().stream().filter(c -> c.type == type && owner.equals(c.owner())).count();
    }

    Combo debugRecognize(Block control, UUID owner) {
        // Nothing is recognized when the block has a forming problem. The save below runs even
        // when recognition returns null.
        if (FuelMachines.formingProblem(ComboType.detect(control), control) != null) return null;
        Combo combo = recognize(control);
        if (combo != null && owner != null) combo.owner(owner);
        saveCombos();
        return combo;
    }

    void playerFormed(Player player, Block control) {
        if (!tracking) return;
        ComboType detected = ComboType.detect(control);
        if (detected == null || !typeEnabled(detected)) return;
        BlockKey key = BlockKey.of(control);
        // This must be read before recognize, which can add the key. The per-player limit then
        // applies only to new combos, so re-forming an existing one is never blocked.
        boolean created = !combos.containsKey(key);
        if (created && ((detected.fuelMachine() && fuelMachines.limitReached(player, detected))
                || (detected.liftOrGripper() && liftGripper.limitReached(player, detected)))) {
            plugin.lang().send(player, "fuel-machines.limit",
                    "name", plugin.lang().plain(player, detected.nameKey()),
                    "max", detected.liftOrGripper() ? liftGripper.limit(detected) : fuelMachines.limit(detected));
            return;
        }
        Combo recognized = recognize(control);
        if (recognized == null) return;
        // The first player to form an unowned combo becomes its owner. The save is queued, not
        // written at once.
        if (recognized.owner() == null) {
            recognized.owner(player.getUniqueId());
            queueSave();
            plugin.structuresChanged(player.getUniqueId());
        }
        // The upgrades button is offered only for a newly created combo whose feature is on.
        if (created && featureOn(detected)) {
            Lang lang = plugin.lang();
            plugin.core().compat().platform().sendMessage(player, lang.component(player, "combo.recognized",
                    "name", lang.plain(player, detected.nameKey())).append(plugin.core().message().chat().button(lang.plain(player, "chat.upgrades"),
                    lang.plain(player, "chat.upgrades-hover"), p -> openComboFromChat(p, key))));
        }
    }

    void debugSave() { saveCombos(); }

    /**
     * && binds tighter than ||, so VACUUM counts only while automation is on.
     */
    private boolean hasOwnMenu(ComboType type) { return ownMenu(type) || type == ComboType.VACUUM && automation.on(); }

    int maximumLevel() { return maximumLevel; }

    int comboCount() { return combos.size(); }

    int range(Block control, ComboType type, int base) {
        return ComboScaling.range(base, level(control, type, ComboUpgrade.RANGE), rangeBlocksPerLevel);
    }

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
        if (automation.on()) lines.add(lang.component(viewer, "combo.guide.vacuum-automatic",
                "seconds", decimal(viewer, automation.intervalTicks() / 20d),
                "max", automation.maxPerPlayer() <= 0 ? "∞" : Integer.toString(automation.maxPerPlayer())));
        return lines;
    }

    void sendOwnCombos(Player player, int requested) {
        Lang lang = plugin.lang();
        org.bukkit.Location at = player.getLocation();
        List<Combo> own = nearestFirst(combosOwnedBy(player.getUniqueId()), player.getWorld().getUID(), at.getX(), at.getY(), at.getZ());
        lang.send(player, "combo.mine.header", "count", own.size());
        if (own.isEmpty()) lang.send(player, "combo.mine.empty");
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
        page.links(plugin, player, "/bi combos mine");
        lang.send(player, "combo.mine.hint");
    }

    /** Combos in the given world first, nearest first; combos in other worlds after, in their given order. */
    static List<Combo> nearestFirst(List<Combo> combos, java.util.UUID world, double x, double y, double z) {
        List<Combo> here = new ArrayList<>();
        List<Combo> elsewhere = new ArrayList<>();
        // Combos from other worlds keep their input order after the sorted local ones. The input
        // list is left unchanged.
        for (Combo combo : combos) (world.equals(combo.key.worldId()) ? here : elsewhere).add(combo);
        here.sort(Comparator.comparingDouble(c -> distanceSquared(c.key, x, y, z)));
        here.addAll(elsewhere);
        return here;
    }

    private static double distanceSquared(BlockKey key, double x, double y, double z) {
        // Adding 0.5 measures to the block centre. For example, key x = 10 and player x = 10.5
        // give dx = 0.
        double dx = key.x() + 0.5 - x, dy = key.y() + 0.5 - y, dz = key.z() + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * This is the number of combos shown per page by sendOwnCombos.
     */
    static final int MINE_LIMIT = 20;
    static final int STATE_SCHEMA = 1;
    static final int DRAIN_PER_RUN = 64;
    static final long HOPPER_PERIOD_TICKS = 8L;
    static final double STORAGE_REACH = 10.0;
    static final String WARP_PERMISSION = "blockintegrations.warppads";

}
