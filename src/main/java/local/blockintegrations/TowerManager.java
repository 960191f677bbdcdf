/*
 * Keeps a registry of player-built defence towers keyed by the position of their core block,
 * recognises them from the surrounding block structure, and runs a repeating attack task that
 * shoots the nearest eligible hostile mob in range. Each hit records a short-lived damage credit,
 * so a mob's death routes its drops into that tower's loot inventory and its experience into the
 * tower's stored pool. Players reach towers through sneak-clicks, dialogs, chat buttons, commands
 * and web views, and upgrades are paid for with player experience. All changes end in a debounced,
 * revision-ordered save of the registry to towers.json. start must run first, because it loads the
 * settings that every other path reads before it loads towers, registers handlers and starts the
 * timer.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.dataStorage.methods.DataEncoder;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.schedule.TaskGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Handlers marked with the event annotation are picked up by registerEvents in start; the
 * remaining public handlers are wired in through the priority stages in handleBlockEvents and
 * handleSharedEvents.
 */
final class TowerManager implements Listener {
    private final BlockIntegrations plugin;

    /**
     * Hands the state file to the core admin diagnostics so its status can be reported; it must
     * run after the constructor has built the store.
     */
    void registerStorageDiagnostics() {
        store.registerDiagnostics(
                plugin.core().admin().diagnostics(),
                plugin.host());
    }
    /**
     * Registry of towers by core-block key and the source of every save. Many checks compare
     * towers.get(key) == tower by identity, which detects a tower that was removed or replaced
     * between scheduling a task or opening a dialog and that code actually running.
     */
    private final Map<BlockKey, Tower> towers = new HashMap<>();
    /**
     * Live loot inventories, created lazily per tower. While one exists it holds the current
     * contents: currentLoot, saveTowers and removeTower read it in preference to the tower's
     * stored array and copy it back.
     */
    private final Map<BlockKey, Inventory> lootInventories = new HashMap<>();
    /**
     * Maps a damaged entity's UUID to the tower that last hit it and the towerTick at which that
     * credit lapses; onEntityDeath consumes it to route drops and experience.
     */
    private final Map<UUID, TowerDamageCredit> towerDamageCredits = new HashMap<>();
    /**
     * Entities currently receiving damage from damageFromTower. While an entity is listed,
     * onEntityDamaged ignores the damage event, so the tower's own hit does not cancel the credit
     * it has just written.
     */
    private final Set<UUID> towerDamageInProgress = new HashSet<>();
    /**
     * Per-type damage, range, cooldown and effect values, rebuilt from config on each
     * loadSettings.
     */
    private final Map<TowerType, TowerCombatStats> combatStats = new EnumMap<>(TowerType.class);
    /**
     * Per-upgrade cost lists, immutable, rebuilt by loadSettings; upgradeCost indexes them by
     * current level.
     */
    private final Map<TowerUpgrade, List<Integer>> upgradeCosts = new EnumMap<>(TowerUpgrade.class);
    /**
     * Persists TowersState under STATE_SCHEMA. While it is read-only, new towers, upgrades and
     * control changes are refused, and recoverStorage becomes possible.
     */
    private final StateFile<TowersState> store;

    /**
     * enabled and the settings below are filled only by loadSettings, and most are clamped there
     * to fixed ranges.
     */
    private boolean enabled;
    private boolean pauseWhenLootFull;
    private int maximumUpgradeLevel;
    /**
     * Ticks between attack-task runs, clamped to 1..20; towerTick advances by this amount on every
     * run.
     */
    private long attackTaskPeriod;
    /**
     * Configured minimum loot inventory size, always a multiple of 9 from 9 to 54; lootSize can
     * raise it for towers that already hold items in later slots.
     */
    private int lootInventorySize;
    /**
     * Lifetime of a damage credit in towerTick units, at least 1.
     */
    private long lootCreditDurationTicks;
    private boolean captureNearbyPluginDrops;
    private double nearbyPluginDropRadius;
    private boolean dropLootWhenBroken;
    /**
     * Zero means no per-player limit; recognize only enforces it when it is above zero.
     */
    private int maximumTowersPerPlayer;
    private boolean experienceRequiresPlayer;
    private double experiencePlayerRadius;
    private boolean experienceFromSpawners;
    private boolean lineOfSight;
    private boolean ignoreNamedMobs;
    /**
     * Delay for queueSave, clamped to 1..1200 ticks.
     */
    private long saveDelayTicks;

    /**
     * Core key to the UUID of the player who just placed that core block. It lives only between
     * onBlockPlace and its second deferred task, so that restorePortable and recognize can assign
     * an owner.
     */
    private final Map<BlockKey, UUID> recentPlacers = new HashMap<>();
    /**
     * Towers whose owner has already been told the loot is full. attackTick clears the entry once
     * the tower is no longer blocked, so each full episode produces one notice.
     */
    private final Set<BlockKey> lootFullNotices = new HashSet<>();
    /**
     * The first stack that did not fit into a tower's loot. lootBlocked keeps the tower blocked
     * until a slot could take that stack.
     */
    private final Map<BlockKey, ItemStack> rejectedLoot = new HashMap<>();
    private final TaskGroup tasks;
    private final TowerEffects effects;
    /**
     * The running attack timer, or null when disabled or shut down; startAttackTask cancels it
     * before making a new one.
     */
    private BukkitTask attackTask;
    /**
     * True while a delayed save is scheduled, so that any number of changes within the delay
     * collapse into one save.
     */
    private boolean saveQueued;
    /**
     * Revision given to each snapshot in saveTowers; persistSnapshot compares it with
     * lastWrittenRevision so that a snapshot older than one already written is discarded.
     */
    private long nextSaveRevision;
    private long lastWrittenRevision;
    /**
     * The tower's own clock, in ticks, advanced only by attackTick. Cooldowns and credit expiry
     * are measured on it, so they pause while the task is not running.
     */
    private long towerTick;
    private long attackCycles;
    private long attacksFired;

    /**
     * expiresAtTick is on the towerTick scale: the tick of the hit plus lootCreditDurationTicks.
     */
    private record TowerDamageCredit(BlockKey towerKey, long expiresAtTick) {
    }

    /**
     * Builds the task group, effects and the state file at towers.json in the data folder; no
     * settings or towers are loaded until start.
     */
    TowerManager(BlockIntegrations plugin) {
        this.plugin = plugin;
        tasks = plugin.core().tasks().of(plugin.host(), "BlockIntegrations/TowerManager");
        effects = new TowerEffects(plugin);
        // The store gets the schema number and migration map defined further down, plus
        // TowersState::empty for when no valid file exists.
        store = new StateFile<>(
                new File(plugin.getDataFolder(), "towers.json").toPath(),
                "BlockIntegrations/TowerManager",
                TowersState.class,
                STATE_SCHEMA,
                STATE_MIGRATIONS,
                TowersState::empty,
                plugin.core().data().files());
    }

    /**
     * Explosion, piston and fluid handlers run at PROTECT so they can strip or cancel before later
     * stages act; interaction runs at ACT, and damage tracking only at OBSERVE, after others have
     * decided.
     */
    void handleSharedEvents(EventStages stages) {
        stages.handle(plugin.host(), EntityExplodeEvent.class, EventStage.PROTECT, this::onEntityExplode);
        stages.handle(plugin.host(), BlockExplodeEvent.class, EventStage.PROTECT, this::onBlockExplode);
        stages.handle(plugin.host(), BlockPistonExtendEvent.class, EventStage.PROTECT, this::onPistonExtend);
        stages.handle(plugin.host(), BlockPistonRetractEvent.class, EventStage.PROTECT, this::onPistonRetract);
        stages.handle(plugin.host(), BlockFromToEvent.class, EventStage.PROTECT, this::onFluid);
        stages.handle(plugin.host(), PlayerInteractEvent.class, EventStage.ACT, this::onTowerInteract);
        stages.handle(plugin.host(), EntityDamageEvent.class, EventStage.OBSERVE, this::onEntityDamaged);
    }

    /**
     * Order matters: loadSettings sets enabled and sizes, loadTowers fills the registry, handlers
     * are registered, and only then are loaded chunks scanned and the attack timer started.
     */
    void start() {
        loadSettings();
        loadTowers();
        PluginManager pluginManager = plugin.getServer().getPluginManager();

        pluginManager.registerEvents(this, plugin.host());
        handleBlockEvents(plugin.core().priority().stages());
        handleSharedEvents(plugin.core().priority().stages());
        scanLoadedChunks();

        startAttackTask();
    }

    /**
     * Effects and tasks are closed first, so no timer run or delayed save can interleave; open
     * loot inventories are then copied back into their towers, and the final saveTowers() call
     * writes synchronously.
     */
    void shutdown() {
        effects.close();
        tasks.close();
        attackTask = null;
        closeAndSyncLootInventories();
        saveTowers();
    }

    /**
     * Only acts while the store is read-only. Setting lastWrittenRevision to nextSaveRevision
     * makes persistSnapshot drop any snapshot taken before recovery. The supplier lets recovery
     * proceed only when no towers or loot inventories are in memory.
     */
    synchronized void recoverStorage(List<String> results) {
        if (!store.readOnly()) {
            return;
        }
        lastWrittenRevision = nextSaveRevision;
        store.recover(results, () -> towers.isEmpty() && lootInventories.isEmpty(), state -> {
            // Every record is checked before any is loaded: a malformed key, unknown type, bad
            // owner UUID or bad loot slot throws. The state is then rejected as a whole instead of
            // loading partially, unlike loadTowers, which skips bad entries.
            for (Map.Entry<String, TowerRecord> entry : state.towers().entrySet()) {
                // Called only for the exception a malformed key raises; the parsed key is
                // discarded.
                BlockKey.parse(entry.getKey());
                TowerRecord record = entry.getValue();
                if (TowerType.byConfigKey(record.type()) == null) {
                    throw new IllegalArgumentException("unknown tower");
                }
                if (record.owner() != null && !record.owner().isBlank()) {
                    UUID.fromString(record.owner());
                }
                for (Map.Entry<Integer, String> slot : record.loot().entrySet()) {
                    // Loot slots must lie in 0..53, the largest loot inventory, and must decode to
                    // an item.
                    if (slot.getKey() < 0 || slot.getKey() >= 54
                            || plugin.core().data().dataEncoder().decodeItem(slot.getValue()) == null) {
                        throw new IllegalArgumentException("invalid tower loot");
                    }
                }
            }
            loadTowers(state);
        });
    }

    /**
     * Loot inventories are closed and synced first because their size depends on
     * lootInventorySize, which loadSettings may change. Towers whose core block is gone are then
     * dropped, chunks are rescanned and the timer is restarted with the new period.
     */
    void reloadSettings() {
        closeAndSyncLootInventories();
        loadSettings();
        validateLoadedTowers();
        scanLoadedChunks();
        startAttackTask();
    }

    int towerCount() {
        return towers.size();
    }

    long attackCycles() {
        return attackCycles;
    }

    long attacksFired() {
        return attacksFired;
    }

    int maximumUpgradeLevel() {
        return maximumUpgradeLevel;
    }

    void sendTowerGuide(CommandSender sender) {
        towerGuideLines(sender).forEach(line -> plugin.core().compat().platform().sendMessage(sender, line));
    }

    /**
     * Builds a header and intro, then two lines for each tower type (its block structure and its
     * legend), then the level limits, loot and ring notes. The looting cap shown is maximumLevel,
     * which is limited by both the config and the upgrade itself.
     */
    List<Component> towerGuideLines(CommandSender viewer) {
        Lang lang = plugin.lang();
        List<Component> lines = new ArrayList<>();
        lines.add(lang.component(viewer, "tower.guide.header"));
        lines.add(lang.component(viewer, "tower.guide.intro"));
        for (TowerType type : TowerType.values()) {
            lines.add(structureLine(viewer, type));
            lines.add(GuideLegend.line(lang, viewer, GuideLegend.of(type)));
        }
        lines.add(lang.component(viewer, "tower.guide.levels",
                "max", maximumUpgradeLevel,
                "looting", maximumLevel(TowerUpgrade.LOOTING)));
        lines.add(lang.component(viewer, "tower.guide.loot"));
        lines.add(lang.component(viewer, "tower.guide.ring"));
        return lines;
    }

    private Component name(CommandSender viewer, TowerType type) {
        return plugin.lang().component(viewer, type.nameKey()).colorIfAbsent(type.color);
    }

    private String plainName(CommandSender viewer, TowerType type) {
        return plugin.lang().plain(viewer, type.nameKey());
    }

    /**
     * Archer towers accept any copper foundation, so a generic label replaces the single
     * foundation material used for other types.
     */
    Component structureLine(CommandSender viewer, TowerType type) {
        Lang lang = plugin.lang();
        Object foundation = type == TowerType.ARCHER
                ? lang.component(viewer, "tower.any-copper")
                : materialName(viewer, type.foundation);
        return lang.component(viewer, "tower.guide.structure",
                "name", name(viewer, type),
                "core", materialName(viewer, type.core),
                "pedestal", materialName(viewer, type.pedestal),
                "foundation", foundation,
                "ring", materialName(viewer, type.ring),
                "upgrades", lang.component(viewer, type.upgradeable
                        ? "tower.guide.upgradeable" : "tower.guide.starter"));
    }

    /**
     * Players get a translatable component their client localises; other senders such as the
     * console get a plain friendly name.
     */
    private static Component materialName(CommandSender viewer, Material material) {
        return viewer instanceof Player
                ? Component.translatable(material.getTranslationKey())
                : Component.text(TowerType.friendly(material));
    }

    /**
     * Breaks by non-owners are vetoed at PROTECT, core placement permission is checked at ADJUST,
     * where it can still cancel, and tower bookkeeping for places and breaks runs at OBSERVE after
     * the outcome is settled.
     */
    void handleBlockEvents(EventStages stages) {
        stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.PROTECT, this::onBreakOthers);
        stages.handle(plugin.host(), BlockPlaceEvent.class, EventStage.ADJUST, this::checkHeadPlacement);
        stages.handle(plugin.host(), BlockPlaceEvent.class, EventStage.OBSERVE, this::onBlockPlace);
        stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.OBSERVE, this::onBlockBreak);
    }

    /**
     * Only placing a core block that is either a portable tower item or already completes a
     * structure is checked. If the flag check for the placer at that location fails, the placement
     * is cancelled. Build-probe events are skipped.
     */
    private void checkHeadPlacement(BlockPlaceEvent event) {
        if (!enabled || event instanceof BuildProbeEvent
                || BlockIntegrations.flags(plugin) == PluginFlags.NONE) {
            return;
        }
        Block head = event.getBlockPlaced();
        if (!TowerType.isCore(head.getType())) {
            return;
        }
        PortableBlockData.State portable = plugin.portableBlocks().read(event.getItemInHand());
        if ((portable == null || !portable.kind().equals("tower")) && TowerType.detect(head) == null) {
            return;
        }
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.TOWERS, event.getPlayer(), head.getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * The held item is cloned before anything else because the event's stack may be consumed.
     * restorePortable registers a carried tower at once. The first deferred task undoes that if
     * the placement ended up cancelled, putting back any tower that had been at the key.
     */
    public void onBlockPlace(BlockPlaceEvent event) {
        if (event instanceof BuildProbeEvent || !enabled || event.isCancelled() || !event.canBuild()) {
            return;
        }
        ItemStack item = event.getItemInHand().clone();
        int before = towers.size();
        BlockKey placedKey = BlockKey.of(event.getBlockPlaced());
        if (TowerType.isCore(event.getBlockPlaced().getType())) {
            recentPlacers.put(placedKey, event.getPlayer().getUniqueId());
        }

        // Kept so a cancelled placement can put back the tower that was registered here before
        // this event.
        Tower previous = towers.get(placedKey);
        Tower restored = restorePortable(event.getBlockPlaced(), item);
        tasks.now(() -> {
            if (event.isCancelled() || !event.canBuild()) {
                // remove(key, value) only removes the tower this event restored, and leaves one
                // that some other path has since registered.
                if (restored != null && towers.remove(placedKey, restored)) {
                    if (previous != null) {
                        towers.put(placedKey, previous);
                    }
                    queueSave();
                }
                return;
            }
            // Rescans the area around the block; any core found there may now complete a structure
            // and be recognised using recentPlacers.
            scheduleScanAround(event.getBlockPlaced());
            // A second deferred task runs after the scan task scheduled above. Only then is the
            // placer forgotten and sharing reviewed. A grown registry means a tower was added, for
            // example 3 towers before and 4 now, and the builder gets a message with an upgrades
            // button.
            tasks.now(() -> {
                recentPlacers.remove(placedKey);
                if (restored != null) {
                    reviewSharing(event.getPlayer(), restored, item);
                }
                if (towers.size() > before) {
                    Tower built = towers.get(placedKey);
                    Player builder = event.getPlayer();
                    Lang lang = plugin.lang();
                    Component message = lang.component(builder, "tower.built");
                    plugin.core().compat().platform().sendMessage(builder, built == null
                            ? message
                            : message.append(plugin.core().message().chat().button(
                            lang.plain(builder, "chat.upgrades"),
                            lang.plain(builder, "tower.open-hover"),
                            p -> openTowerFromChat(p, placedKey))));
                }
            });
        });
    }

    /**
     * The tower at the broken key is captured now; the deferred task removes it only if the break
     * went through and the same instance is still registered. The surrounding scan then handles
     * breaks of pedestal, foundation or ring blocks.
     */
    public void onBlockBreak(BlockBreakEvent event) {
        if (!enabled || event.isCancelled()) {
            return;
        }
        BlockKey key = BlockKey.of(event.getBlock());
        Tower broken = towers.get(key);
        tasks.now(() -> {
            if (event.isCancelled()) {
                return;
            }
            if (broken != null && towers.get(key) == broken) {
                removeTower(key);
            }
            scheduleScanAround(event.getBlock());
        });
    }

    /**
     * Runs at LOWEST so the tower's data is written onto the dropped core item before other
     * plugins see the drops. Only a drop from a registered tower's own core block qualifies, and
     * the tower is removed afterwards in every qualifying case.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockDrop(BlockDropItemEvent event) {
        if (!enabled || event.isCancelled()) {
            return;
        }

        BlockKey key = BlockKey.of(event.getBlock());
        Tower tower = towers.get(key);
        if (tower == null || event.getBlockState().getType() != tower.type.core) {
            return;
        }

        // Raw stored levels are written for every upgrade, not the capped active levels, so a
        // carried tower keeps levels above the current maximum.
        Map<String, Integer> levels = new HashMap<>();
        for (TowerUpgrade upgrade : TowerUpgrade.values()) {
            levels.put(upgrade.configKey, tower.level(upgrade));
        }

        // Only the first single-item stack of the core material is turned into the portable item;
        // any other drops stay as they are.
        for (Item drop : event.getItems()) {
            ItemStack item = drop.getItemStack();
            if (item.getType() != tower.type.core || item.getAmount() != 1) {
                continue;
            }

            ItemStack portable = plugin.portableBlocks().write(
                    item,
                    event.getPlayer(),
                    "tower",
                    tower.type.configKey,
                    levels,
                    null,
                    0.0);
            plugin.portableBlocks().setting(portable, "tower_target", tower.targetProfile.name());
            plugin.portableBlocks().setting(portable, "tower_redstone", tower.redstoneMode.name());
            // Sharing grants are stored only when the tower has an owner and at least one grant;
            // reviewSharing later uses sharing_owner to make sure the same player placed it again.
            if (tower.owner() != null && !tower.controls.snapshot().isEmpty()) {
                plugin.portableBlocks().setting(portable, "sharing_owner", tower.owner().toString());
                plugin.portableBlocks().setting(portable, "tower_grants",
                        new Gson().toJson(tower.controls.snapshot()));
            }
            drop.setItemStack(portable);
            DebugMessages.low("[TowerManager] Tower upgrades stored on the item: " + tower.type.configKey);
            break;
        }

        removeTower(key);
    }

    /**
     * Offers to restore grants saved on a portable item. It proceeds only if the placer is the
     * saved sharing owner, now owns the restored tower, and that tower is still registered. Grant
     * JSON above 4096 characters, or JSON that fails to parse, is ignored silently.
     */
    private void reviewSharing(Player player, Tower tower, ItemStack item) {
        if (!player.getUniqueId().toString().equals(
                plugin.portableBlocks().setting(item, "sharing_owner"))
                || !player.getUniqueId().equals(tower.owner()) || towers.get(tower.key) != tower) {
            return;
        }
        String json = plugin.portableBlocks().setting(item, "tower_grants");
        if (json == null || json.length() > 4096) {
            return;
        }
        TowerControls saved = new TowerControls();
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            Map<String, Integer> grants = new HashMap<>();
            object.entrySet().forEach(entry -> grants.put(entry.getKey(), entry.getValue().getAsInt()));
            saved.load(grants);
        } catch (RuntimeException invalid) {
            return;
        }
        if (saved.snapshot().isEmpty()) {
            return;
        }
        List<String> details = new ArrayList<>();
        for (String id : saved.snapshot().keySet()) {
            UUID member = UUID.fromString(id);
            List<String> rights = new ArrayList<>();
            for (TowerControls.Right right : TowerControls.Right.values()) {
                if (saved.allows(member, right)) {
                    rights.add(plugin.lang().plain(player,
                            "tower-controls.right." + right.name().toLowerCase(Locale.ROOT)));
                }
            }
            details.add(ownerName(player, member) + " (" + String.join(", ", rights) + ")");
        }
        // The confirmation re-checks, when clicked, that the player may manage controls, still
        // owns the tower and that it has no grants yet, so an accepted prompt never overwrites
        // grants made in the meantime.
        plugin.confirm(player, "tower-controls.share", plugin.lang().component(player, "restore-sharing",
                        "details", String.join(", ", details)),
                p -> mayManageControls(p, tower) && p.getUniqueId().equals(tower.owner())
                        && tower.controls.snapshot().isEmpty(),
                p -> {
                    tower.controls.load(saved.snapshot());
                    queueSave();
                }, p -> {
                });
    }

    /**
     * Returns null unless the item is a tower portable whose material matches both the placed
     * block and its type's core, and tower flags allow the location. Missing level keys default to
     * 0, and the restored tower starts with no experience and empty loot.
     */
    private Tower restorePortable(Block core, ItemStack item) {
        PortableBlockData.State state = plugin.portableBlocks().read(item);
        if (state == null || !state.kind().equals("tower") || state.material() != core.getType()) {
            return null;
        }
        TowerType type = TowerType.byConfigKey(state.type());
        if (type == null || core.getType() != type.core) {
            return null;
        }

        BlockKey key = BlockKey.of(core);
        if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.TOWERS, core.getLocation())) {
            return null;
        }

        Map<String, Integer> levels = state.levels();
        Tower restored = new Tower(
                key,
                type,
                levels.getOrDefault("damage", 0),
                levels.getOrDefault("range", 0),
                levels.getOrDefault("speed", 0),
                levels.getOrDefault("looting", 0),
                10,
                0,
                new ItemStack[0]);
        restored.targetProfile = TowerControls.TargetProfile.load(
                plugin.portableBlocks().setting(item, "tower_target"));
        restored.redstoneMode = TowerControls.RedstoneMode.load(
                plugin.portableBlocks().setting(item, "tower_redstone"));
        // The owner comes from recentPlacers, which onBlockPlace fills just before this call for
        // core blocks.
        restored.owner(recentPlacers.get(key));
        towers.put(key, restored);
        queueSave();
        plugin.structuresChanged(restored.owner());
        DebugMessages.low("[TowerManager] Moved tower restored: " + type.configKey);
        return restored;
    }

    /**
     * Runs at MONITOR and defers the scan to a task instead of recognising cores inside the load
     * event itself.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (enabled) {
            tasks.now(() -> scanChunk(event.getChunk()));
        }
    }

    /**
     * Handles sneaking main-hand right-clicks on a core block by players with tower permission. It
     * reports an unloaded or incomplete structure, recognises a complete one, and opens the range
     * preview and menu for players allowed to use it.
     */
    public void onTowerInteract(PlayerInteractEvent event) {
        if (VanillaClicks.leaveToVanilla(event)) return;
        if (!enabled || event.getHand() != EquipmentSlot.HAND
                || !event.getPlayer().isSneaking()
                || event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getClickedBlock() == null
                || !TowerType.isCore(event.getClickedBlock().getType())) {
            return;
        }

        Player player = event.getPlayer();
        if (!player.hasPermission("blockintegrations.towers")) {
            plugin.lang().send(player, "tower.no-use");
            return;
        }

        Block core = event.getClickedBlock();
        BlockKey key = BlockKey.of(core);
        Tower registered = towers.get(key);
        // An unregistered core still gets a type from its material, so an unfinished build can be
        // diagnosed.
        TowerType type = registered == null ? TowerType.byCore(core.getType()) : registered.type;
        if (type == null) {
            return;
        }
        if (registered != null && !canInspectIncomplete(player, registered, core)) {
            plugin.lang().send(player, "tower.owned-by",
                    "owner", ownerName(player, registered.owner()));
            return;
        }
        // Unregistered cores without any tower evidence around them are left to normal
        // interaction, and the event is not cancelled.
        if (registered == null && !MachineDiagnostics.hasTowerEvidence(type, core)) {
            return;
        }
        MachineDiagnostics.Report diagnostic = MachineDiagnostics.tower(type, core);
        if (diagnostic.state() == MachineDiagnostics.State.UNLOADED) {
            event.setCancelled(true);
            plugin.lang().send(player, "machine-diagnostic.unloaded",
                    "machine", plugin.lang().plain(player, type.nameKey()));
            return;
        }
        if (diagnostic.state() == MachineDiagnostics.State.INCOMPLETE) {
            event.setCancelled(true);
            sendMachineDiagnostic(player, type, diagnostic);
            return;
        }

        // Passing null as the placer falls back to recentPlacers inside recognize; for a
        // long-placed core no owner is found, and mayUse below may then claim the tower for the
        // clicking player.
        Tower tower = recognize(core, null);
        if (tower == null) {
            return;
        }

        event.setCancelled(true);
        if (!mayUse(player, tower, true)) {
            return;
        }
        showRange(player, tower);
        openMenu(player, tower);
    }

    /**
     * Admins, anyone for an unowned tower, the owner, any holder of any right, and members of a
     * city region covering the core may see diagnostics.
     */
    private boolean canInspectIncomplete(Player player, Tower tower, Block core) {
        if (player.hasPermission("blockintegrations.admin")
                || tower.owner() == null
                || player.getUniqueId().equals(tower.owner())
                || Arrays.stream(TowerControls.Right.values()).anyMatch(right ->
                tower.controls.allows(player.getUniqueId(), right))) {
            return true;
        }
        Optional<String> city = cityAt(core.getLocation());
        return city.isPresent() && ChestAccess.cityMember(player.getUniqueId(), core.getLocation());
    }

    private void sendMachineDiagnostic(Player player, TowerType type, MachineDiagnostics.Report report) {
        Lang lang = plugin.lang();
        String machine = lang.plain(player, type.nameKey());
        lang.send(player, "machine-diagnostic.header", "machine", machine);
        for (MachineDiagnostics.Finding finding : report.findings()) {
            lang.send(player, "machine-diagnostic.finding",
                    "part", lang.plain(player, "machine-diagnostic.part." + finding.part()),
                    "expected", MachineDiagnostics.materialName(player, finding.expected()),
                    "actual", MachineDiagnostics.materialName(player, finding.actual()),
                    "x", finding.x(), "y", finding.y(), "z", finding.z());
        }
    }

    /**
     * Allowed edits queue a save from a later task, after the click has changed the inventory;
     * anything else is cancelled and the viewer's inventory is closed.
     */
    private void onLootClick(InventoryClickEvent event, TowerLootHolder holder) {
        if (event.getWhoClicked() instanceof Player player
                && player.hasPermission("blockintegrations.towers")
                && validTower(holder.key)
                && mayAccess(player, towers.get(holder.key), TowerControls.Right.LOOT, false)) {
            tasks.now(this::queueSave);
            return;
        }
        event.setCancelled(true);
        event.getWhoClicked().closeInventory();
    }

    private void onLootDrag(InventoryDragEvent event, TowerLootHolder holder) {
        if (event.getWhoClicked() instanceof Player player
                && player.hasPermission("blockintegrations.towers")
                && validTower(holder.key)
                && mayAccess(player, towers.get(holder.key), TowerControls.Right.LOOT, false)) {
            tasks.now(this::queueSave);
            return;
        }
        event.setCancelled(true);
        event.getWhoClicked().closeInventory();
    }

    /**
     * Copies the closed inventory back into the tower; if the tower was removed meanwhile, the
     * contents are not copied anywhere.
     */
    private void onLootClose(InventoryCloseEvent event, TowerLootHolder holder) {
        Tower tower = towers.get(holder.key);
        if (tower != null) {
            tower.setLootContents(event.getInventory().getContents());
            queueSave();
            plugin.structuresChanged(tower.owner());
        }
    }

    /**
     * Reads every tower setting with a default and clamps it. Upgrade cost lists fall back to
     * built-in defaults when the config list is empty.
     */
    private void loadSettings() {
        FileConfiguration config = plugin.getConfig();
        enabled = BlockIntegrations.enabled(plugin, Feature.TOWERS);
        pauseWhenLootFull = config.getBoolean("towers.pause-when-loot-full", true);
        // Clamped to 1..10; for example a configured 15 becomes 10 and 0 becomes 1.
        maximumUpgradeLevel = Math.max(1, Math.min(10, config.getInt("towers.upgrades.maximum-level", 10)));
        attackTaskPeriod = Math.max(1L,
                Math.min(20L, config.getLong("towers.attack-task-period-ticks", 2L)));
        // Rows are clamped to 1..6, so 6 rows give 54 slots and 2 rows give 18.
        int lootRows = Math.max(1, Math.min(6, config.getInt("towers.loot.inventory-rows", 6)));
        lootInventorySize = lootRows * 9;
        lootCreditDurationTicks = Math.max(1L, config.getLong("towers.loot.kill-credit-duration-ticks", 200L));
        captureNearbyPluginDrops = config.getBoolean("towers.loot.capture-nearby-plugin-drops", true);
        nearbyPluginDropRadius = bounded(config.getDouble("towers.loot.nearby-plugin-drop-radius", 2.0), 0.5, 5.0);
        dropLootWhenBroken = config.getBoolean("towers.loot.drop-contents-when-broken", true);
        maximumTowersPerPlayer = Math.max(0, config.getInt("towers.max-per-player", 8));
        experienceRequiresPlayer = config.getBoolean("towers.experience.require-nearby-player", true);
        experiencePlayerRadius = bounded(
                config.getDouble("towers.experience.player-radius", 48.0), 8.0, 128.0);
        experienceFromSpawners = config.getBoolean("towers.experience.spawner-mobs", false);
        lineOfSight = config.getBoolean("towers.targeting.line-of-sight", true);
        ignoreNamedMobs = config.getBoolean("towers.targeting.ignore-named-mobs", true);
        saveDelayTicks = Math.max(1L, Math.min(1_200L,
                config.getLong("towers.save-delay-ticks", 100L)));

        for (TowerUpgrade upgrade : TowerUpgrade.values()) {
            // An empty or missing list uses defaultCosts; negative entries become 0, and the
            // stored list is immutable.
            List<Integer> costs = new ArrayList<>(config.getIntegerList("towers.upgrades." + upgrade.configKey + "-costs"));
            if (costs.isEmpty()) {
                costs = new ArrayList<>(defaultCosts(upgrade));
            }
            costs.replaceAll(cost -> Math.max(0, cost));
            upgradeCosts.put(upgrade, List.copyOf(costs));
        }

        for (TowerType type : TowerType.values()) {
            String path = "towers.types." + type.configKey + ".";
            // Damage, range and area values have floors, cooldown is at least 2 ticks, and the
            // per-level speed multiplier is kept within 0.25..1.0.
            combatStats.put(type, new TowerCombatStats(
                    positive(config.getDouble(path + "base-damage", type.defaultDamage), 0.1),
                    positive(config.getDouble(path + "damage-per-level", 2.0), 0.0),
                    positive(config.getDouble(path + "base-range", type.defaultRange), 1.0),
                    positive(config.getDouble(path + "range-per-level", 1.5), 0.0),
                    Math.max(2, config.getInt(path + "base-cooldown-ticks", type.defaultCooldownTicks)),
                    bounded(config.getDouble(path + "speed-multiplier-per-level", 0.86), 0.25, 1.0),
                    positive(config.getDouble(path + "area-radius", 3.0), 0.5),
                    Math.max(0, config.getInt(path + "fire-ticks", 60))));
        }
    }

    /**
     * Cancels any previous timer first, so a reload never leaves two timers firing; no timer runs
     * while towers are disabled.
     */
    private void startAttackTask() {
        if (attackTask != null) {
            attackTask.cancel();
            attackTask = null;
        }
        if (enabled) {
            attackTask = tasks.timer(attackTaskPeriod, attackTaskPeriod, this::attackTick);
        }
    }

    /**
     * One attack cycle: advance the clock, drop expired credits or credits of removed towers, then
     * for each loaded tower check structure, redstone, cooldown, flags and loot space, pick a
     * target and fire. Removals are collected and applied after the loop.
     */
    private void attackTick() {
        towerTick += attackTaskPeriod;
        attackCycles++;
        towerDamageCredits.values().removeIf(credit ->
                towerTick > credit.expiresAtTick() || !towers.containsKey(credit.towerKey()));
        List<BlockKey> invalid = new ArrayList<>();
        // Iterates over a copy because methods called from the loop, such as notifyLootFull and
        // attack, may reach code that changes the registry.
        for (Tower tower : List.copyOf(towers.values())) {
            Block core = loadedCore(tower.key);
            if (core == null) {
                continue;
            }
            // A changed core block means the tower is gone. An intact core with an incomplete
            // structure is kept and puffs smoke every 20 cycles; with a 2-tick period that is
            // every 40 ticks.
            if (TowerType.detect(core) != tower.type) {
                if (core.getType() != tower.type.core) {
                    invalid.add(tower.key);
                } else if (attackCycles % 20L == 0L) {
                    plugin.core().particle().spawn(Particle.SMOKE, core.getLocation().add(0.5, 1.0, 0.5), 4,
                            0.15, 0.1, 0.15, 0.0, null);
                }
                continue;
            }
            if (!redstoneActive(tower, core) || towerTick < tower.nextAttackTick
                    || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.TOWERS, core.getLocation())) {
                continue;
            }
            // Any cycle in which loot is not blocked re-arms the loot-full notice for the next
            // time it fills.
            boolean blocked = lootBlocked(tower);
            if (!blocked) {
                lootFullNotices.remove(tower.key);
            }
            if (pauseWhenLootFull && blocked) {
                notifyLootFull(tower);
                continue;
            }
            TowerCombatStats stats = combatStats.get(tower.type);
            // Range and cooldown use active levels, so levels stored above the current maximum
            // count only up to that maximum.
            double range = stats.range(activeLevel(tower, TowerUpgrade.RANGE));
            LivingEntity target = findTarget(tower, core, range);
            if (target == null) {
                continue;
            }
            attack(tower, core, target, stats);
            attacksFired++;
            // The cooldown is counted from the current towerTick. Because the clock moves in
            // period steps, the real wait rounds up: with cooldown 15 and period 2, a tower firing
            // at T fires next at T+16.
            tower.nextAttackTick = towerTick
                    + stats.cooldownTicks(activeLevel(tower, TowerUpgrade.SPEED));
        }
        for (BlockKey key : invalid) {
            removeTower(key);
        }
    }

    /**
     * The redstone input is the block three blocks towards +x from the core, at core height.
     * ALWAYS and DISABLED ignore it, and an unloaded input chunk counts as inactive; other modes
     * judge its powered state through mode.active.
     */
    private boolean redstoneActive(Tower tower, Block core) {
        if (tower.redstoneMode == TowerControls.RedstoneMode.ALWAYS) return true;
        if (tower.redstoneMode == TowerControls.RedstoneMode.DISABLED) return false;
        int x = core.getX() + 3;
        if (!core.getWorld().isChunkLoaded(x >> 4, core.getZ() >> 4)) return false;
        Block input = core.getWorld().getBlockAt(x, core.getY(), core.getZ());
        return tower.redstoneMode.active(input.isBlockPowered()
                || input.isBlockIndirectlyPowered() || input.getBlockPower() > 0);
    }

    /**
     * Only admins and the owner may change controls, and only while online, within 64 blocks, with
     * the same complete tower still registered and the store writable. Grant holders never pass
     * this check.
     */
    private boolean mayManageControls(Player player, Tower tower) {
        return player.isOnline() && player.hasPermission("blockintegrations.towers")
                && towers.get(tower.key) == tower && validTower(tower.key)
                && near(player, tower.key)
                && !store.readOnly()
                && (player.hasPermission("blockintegrations.admin")
                    || player.getUniqueId().equals(tower.owner()));
    }

    void openSharing(Player player, Tower tower) {
        sharingPage(player, tower, 0);
    }

    /**
     * Candidates are existing grantees plus all online players, with an online name overriding a
     * stored one and the owner removed. They are sorted case-insensitively by name, then UUID, and
     * shown 12 per page.
     */
    private void sharingPage(Player player, Tower tower, int requested) {
        if (!mayManageControls(player, tower)) return;
        Lang lang = plugin.lang();
        Map<UUID, String> candidates = new HashMap<>();
        for (String id : tower.controls.snapshot().keySet()) {
            UUID member = UUID.fromString(id);
            candidates.put(member, ownerName(player, member));
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            candidates.put(online.getUniqueId(), online.getName());
        }
        candidates.remove(tower.owner());
        List<Map.Entry<UUID, String>> members = candidates.entrySet().stream()
                .sorted(Map.Entry.<UUID, String>comparingByValue(String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(Map.Entry.comparingByKey()))
                .toList();
        // The requested page is clamped to the last page; with 25 members the pages are 0..2, so a
        // request for 5 shows page 2, which holds only the 25th member.
        int page = Math.clamp(requested, 0, Math.max(0, (members.size() - 1) / 12));
        List<DialogButton> buttons = new ArrayList<>();
        for (Map.Entry<UUID, String> entry : members.subList(page * 12,
                Math.min(members.size(), page * 12 + 12))) {
            buttons.add(new DialogButton(Component.text(entry.getValue()),
                    (p, r) -> memberRights(p, tower, entry.getKey(), page)));
        }
        if (page > 0) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.previous"),
                    (p, r) -> sharingPage(p, tower, page - 1)));
        }
        if ((page + 1) * 12 < members.size()) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.next"),
                    (p, r) -> sharingPage(p, tower, page + 1)));
        }
        buttons.add(PortableMenuButtons.back(plugin.core(), p -> openMenu(p, tower)));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "tower-controls.share"),
                List.of(DialogBody.plainMessage(lang.component(player, "tower-controls.share-help"))),
                List.of(), buttons, p -> mayManageControls(p, tower), () -> {}, "Schlie\u00dfen", 2));
    }

    /**
     * Shows one toggle per right marked with a check or a cross, plus revoke and back. Every
     * button re-checks mayManageControls before changing anything, then reopens a dialog so the
     * marks reflect the new state.
     */
    private void memberRights(Player player, Tower tower, UUID member, int page) {
        if (!mayManageControls(player, tower)) return;
        Lang lang = plugin.lang();
        List<DialogButton> buttons = new ArrayList<>();
        for (TowerControls.Right right : TowerControls.Right.values()) {
            Component label = lang.component(player,
                    "tower-controls.right." + right.name().toLowerCase(Locale.ROOT))
                    .append(Component.text(tower.controls.allows(member, right) ? " \u2713" : " \u2717"));
            buttons.add(new DialogButton(label, (p, r) -> {
                if (!mayManageControls(p, tower)) return;
                // toggle returning false means the member could not be changed, which is reported
                // instead of saving.
                if (tower.controls.toggle(member, right)) queueSave();
                else lang.send(p, "tower-controls.invalid-member");
                memberRights(p, tower, member, page);
            }));
        }
        buttons.add(new DialogButton(lang.component(player, "tower-controls.revoke"), (p, r) -> {
            if (!mayManageControls(p, tower)) return;
            tower.controls.remove(member);
            queueSave();
            sharingPage(p, tower, page);
        }));
        buttons.add(PortableMenuButtons.back(plugin.core(), p -> sharingPage(p, tower, page)));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                Component.text(ownerName(player, member)), List.of(), List.of(), buttons,
                p -> mayManageControls(p, tower), () -> {}, "Schlie\u00dfen", 2));
    }

    /**
     * Queries a cube of half-size range around the core centre, then keeps only enemies within the
     * true sphere. Cheap distance tests run before profile, targetability and the optional ray
     * trace, so farther candidates never trigger a ray trace. Returns the nearest remaining enemy
     * or null.
     */
    private LivingEntity findTarget(Tower tower, Block core, double range) {
        Location source = core.getLocation().add(0.5, 0.55, 0.5);
        double rangeSquared = range * range;
        Optional<String> towerCity = cityAt(core.getLocation());
        LivingEntity closest = null;
        double closestDistance = Double.MAX_VALUE;
        for (Entity entity : core.getWorld().getNearbyEntities(source, range, range, range)) {
            if (!(entity instanceof Enemy enemy) || enemy.isDead() || !enemy.isValid()) {
                continue;
            }
            double distance = enemy.getLocation().distanceSquared(source);
            if (distance > rangeSquared || distance >= closestDistance
                    || !tower.targetProfile.includes(enemy.getType())
                    || !targetable(enemy, towerCity)
                    || lineOfSight && !visible(source, enemy)) {
                continue;
            }
            closest = enemy;
            closestDistance = distance;
        }
        return closest;
    }

    /**
     * Entities carrying either of these two persistent-data keys count as director mobs, which
     * stay targetable even when they have a custom name.
     */
    private static final NamespacedKey DIRECTOR_MOB =
            NamespacedKey.fromString("spawndirector:director_mob");
    private static final NamespacedKey DIRECTOR_SLOT =
            NamespacedKey.fromString("spawndirector:structure_slot");

    static boolean directorMob(Entity entity) {
        PersistentDataContainer data = entity.getPersistentDataContainer();
        return data.getKeys().contains(DIRECTOR_MOB) || data.getKeys().contains(DIRECTOR_SLOT);
    }

    /**
     * Excludes tamed animals, named mobs unless they are director mobs, endermen that neither
     * scream nor have a target, calm zombified piglins and piglins without a target. Mobs inside
     * arena, spawn, safe or market regions are also excluded.
     */
    private boolean targetable(LivingEntity enemy, Optional<String> towerCity) {
        if (enemy instanceof Tameable pet && pet.isTamed()) return false;
        if (ignoreNamedMobs && plugin.core().compat().platform().customName(enemy) != null
                && !directorMob(enemy)) {
            return false;
        }
        if (enemy instanceof Enderman enderman && !BukkitFeatures.screaming(enderman)
                && enderman.getTarget() == null) {
            return false;
        }
        if (enemy instanceof PigZombie pig && !pig.isAngry()) return false;
        if (enemy instanceof Piglin piglin && piglin.getTarget() == null) return false;
        for (Region region : plugin.core().area().regions().at(enemy.getLocation())) {
            switch (region.kind()) {
                case "arena", "arena-zone", "spawn", "safe", "market" -> {
                    return false;
                }
                // City regions shield their mobs from outside towers: a tower outside any city has
                // an empty towerCity, which never equals Optional.of(id), so every mob inside a
                // city is skipped.
                case "city" -> {
                    if (!towerCity.equals(Optional.of(region.id()))) {
                        return false;
                    }
                }
                default -> {
                }
            }
        }
        return true;
    }

    /**
     * Casts from the tower to the target's eyes, ignoring fluids and passable blocks; any block
     * hit blocks the shot. Very short distances count as visible, which also avoids normalising a
     * near-zero vector.
     */
    private static boolean visible(Location source, LivingEntity target) {
        Location eye = target.getEyeLocation();
        Vector direction = eye.toVector().subtract(source.toVector());
        double distance = direction.length();
        if (distance < 0.5) {
            return true;
        }
        RayTraceResult hit = source.getWorld().rayTraceBlocks(
                source, direction.normalize(), distance, FluidCollisionMode.NEVER, true);
        return hit == null || hit.getHitBlock() == null;
    }

    /**
     * Plays the shot effect, then applies damage by attack style using the active damage level.
     */
    private void attack(Tower tower, Block core, LivingEntity target, TowerCombatStats stats) {
        double damage = stats.damage(activeLevel(tower, TowerUpgrade.DAMAGE));
        Location source = core.getLocation().add(0.5, 0.65, 0.5);
        Location targetLocation = target.getEyeLocation();
        World world = core.getWorld();
        effects.shot(tower.type, source, targetLocation);
        switch (tower.type.attackStyle) {
            case PRECISION -> {
                damageFromTower(tower, target, damage);
                plugin.machineSound("towers.play-sound", source, Sound.ENTITY_ARROW_SHOOT, 0.55f, 1.5f);
            }
            // The main target takes full damage, and other valid enemies within areaRadius of the
            // target's eyes that pass the same filters take 65 percent; damage 10 splashes for
            // 6.5.
            case AREA -> {
                plugin.machineSound("towers.play-sound", targetLocation, Sound.ENTITY_GENERIC_EXPLODE, 0.65f, 1.25f);
                damageFromTower(tower, target, damage);
                double radius = stats.areaRadius();
                double radiusSquared = radius * radius;
                for (Entity nearby : world.getNearbyEntities(targetLocation, radius, radius, radius)) {
                    if (nearby instanceof Enemy enemy && enemy != target
                            && enemy.isValid() && !enemy.isDead()
                            && tower.targetProfile.includes(enemy.getType())
                            && targetable(enemy, cityAt(core.getLocation()))
                            && enemy.getLocation().distanceSquared(targetLocation) <= radiusSquared) {
                        damageFromTower(tower, enemy, damage * 0.65);
                    }
                }
            }
            case FIRE -> {
                damageFromTower(tower, target, damage);
                // Keeps whichever fire duration is longer, so a tower hit never shortens a burn
                // already in progress.
                target.setFireTicks(Math.max(target.getFireTicks(), stats.fireTicks()));
                plugin.machineSound("towers.play-sound", source, Sound.ENTITY_BLAZE_SHOOT, 0.6f, 1.15f);
            }
        }
    }

    /**
     * Writes the credit before dealing damage, so a killing blow's death event already finds it.
     * The in-progress marker makes onEntityDamaged ignore this hit, and clearing no-damage ticks
     * lets repeated tower hits land despite invulnerability frames.
     */
    private void damageFromTower(Tower tower, LivingEntity target, double damage) {
        double before = target.getHealth() + target.getAbsorptionAmount();
        Location impact = target.getEyeLocation().clone();
        UUID targetId = target.getUniqueId();
        towerDamageCredits.put(targetId,
                new TowerDamageCredit(tower.key, towerTick + lootCreditDurationTicks));
        towerDamageInProgress.add(targetId);
        try {
            target.setNoDamageTicks(0);
            target.damage(damage);
        } finally {
            towerDamageInProgress.remove(targetId);
        }
        // The impact effect plays only if health plus absorption actually dropped, so fully
        // blocked hits show none.
        if (target.getHealth() + target.getAbsorptionAmount() < before) effects.impact(tower.type, impact);
    }

    /**
     * Damage from any other source clears the entity's credit, so another killer does not feed the
     * tower's loot. Fire and fire-tick damage to an entity credited to a flame tower keep the
     * credit, so burn kills still count.
     */
    public void onEntityDamaged(EntityDamageEvent event) {
        UUID entityId = event.getEntity().getUniqueId();
        TowerDamageCredit credit = towerDamageCredits.get(entityId);
        if (credit == null || towerDamageInProgress.contains(entityId)) {
            return;
        }
        Tower tower = towers.get(credit.towerKey());
        boolean flameTowerDamage = tower != null
                && tower.type == TowerType.FLAME
                && (event.getCause() == EntityDamageEvent.DamageCause.FIRE
                || event.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK);
        if (!flameTowerDamage) {
            towerDamageCredits.remove(entityId);
        }
    }

    /**
     * Runs at MONITOR. A valid, unexpired credit to a still-registered tower moves the drops into
     * its loot, leaving only overflow in the world, and moves the experience into its stored pool.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        if (!enabled) {
            return;
        }

        TowerDamageCredit credit = towerDamageCredits.remove(event.getEntity().getUniqueId());
        if (credit == null || towerTick > credit.expiresAtTick()) {
            return;
        }

        Tower tower = towers.get(credit.towerKey());
        if (tower == null) {
            return;
        }

        Collection<ItemStack> rejected = storeLoot(tower, event.getDrops(), true);
        event.getDrops().clear();
        event.getDrops().addAll(rejected);

        int experience = Math.max(0, event.getDroppedExp());
        // Mobs reporting zero dropped experience fall back to their possible experience reward.
        if (experience == 0 && event.getEntity() instanceof Mob mob) {
            experience = Math.max(0, plugin.core().compat().gameplay().getPossibleExperienceReward(mob));
        }
        Block core = loadedCore(tower.key);
        boolean spawner = plugin.core().compat().gameplay().fromMobSpawner(event.getEntity())
                && !experienceFromSpawners;
        // Experience is zeroed for spawner mobs unless allowed, for an unloaded core, or when no
        // eligible player is near. The event's experience is set to 0 in every case, so none drops
        // in the world.
        if (spawner || core == null || !eligiblePlayerNearby(tower, core)) {
            experience = 0;
        }
        tower.addStoredExperience(experience);
        event.setDroppedExp(0);
        queueSave();
        plugin.structuresChanged(tower.owner());

        // Drops that other plugins spawn after the death event are swept up one task later, using
        // the death location copied now.
        if (captureNearbyPluginDrops) {
            Location deathLocation = event.getEntity().getLocation().clone();
            tasks.now(() -> collectNearbyPluginDrops(credit.towerKey(), deathLocation));
        }
    }

    /**
     * Pulls items and experience orbs spawned in the last 5 ticks near a credited death into the
     * tower. Items with a thrower or owner and death orbs are left alone, and item overflow is
     * dropped back at the death spot.
     */
    private void collectNearbyPluginDrops(BlockKey key, Location deathLocation) {
        Tower tower = towers.get(key);
        if (tower == null || !validTower(key) || deathLocation.getWorld() == null) {
            return;
        }

        List<ItemStack> itemDrops = new ArrayList<>();
        int experience = 0;
        for (Entity entity : deathLocation.getWorld().getNearbyEntities(
                deathLocation, nearbyPluginDropRadius, nearbyPluginDropRadius, nearbyPluginDropRadius)) {
            // Entities older than 5 ticks are taken to predate the death and are skipped.
            if (entity.getTicksLived() > 5
                    || entity instanceof Item thrown && (thrown.getThrower() != null || thrown.getOwner() != null)) {
                continue;
            }
            if (entity instanceof Item item) {
                itemDrops.add(item.getItemStack().clone());
                item.remove();
            } else if (entity instanceof ExperienceOrb orb && !BukkitFeatures.deathOrb(orb)) {
                // Orb experience is multiplied by the merged orb count and summed in long
                // arithmetic, capped at Integer.MAX_VALUE; an orb of 7 counting 3 adds 21.
                experience = (int) Math.min(Integer.MAX_VALUE,
                        experience + (long) Math.max(0, orb.getExperience())
                                * Math.max(1, BukkitFeatures.orbCount(orb)));
                orb.remove();
            }
        }
        if (!itemDrops.isEmpty()) {
            // Looting bonus is not applied to these swept drops (looting false).
            for (ItemStack rest : storeLoot(tower, itemDrops, false)) {
                deathLocation.getWorld().dropItem(deathLocation, rest);
            }
        }
        Block towerCore = loadedCore(key);
        if (towerCore == null || !eligiblePlayerNearby(tower, towerCore)) {
            experience = 0;
        }
        if (experience > 0) {
            tower.addStoredExperience(experience);
        }
        if (!itemDrops.isEmpty() || experience > 0) {
            queueSave();
        }
    }

    /**
     * Clones each non-empty drop and, when looting applies, adds a bonus stack for stackable items
     * using a random roll. Everything goes into the loot inventory, and whatever did not fit is
     * returned so the caller can leave it in the world.
     */
    private Collection<ItemStack> storeLoot(Tower tower, List<ItemStack> drops, boolean looting) {
        if (drops.isEmpty())
            return List.of();
        List<ItemStack> copies = new ArrayList<>();
        int lootingLevel = looting ? activeLevel(tower, TowerUpgrade.LOOTING) : 0;
        for (ItemStack drop : drops) {
            if (drop == null || drop.getType().isAir() || drop.getAmount() <= 0)
                continue;
            copies.add(drop.clone());
            if (lootingLevel > 0 && drop.getMaxStackSize() > 1) {
                int bonus = TowerLooting.bonusAmount(
                        lootingLevel, ThreadLocalRandom.current().nextDouble());
                if (bonus > 0) {
                    ItemStack bonusDrop = drop.clone();
                    bonusDrop.setAmount(bonus);
                    copies.add(bonusDrop);
                }
            }
        }
        if (!copies.isEmpty()) {
            Collection<ItemStack> overflow = lootInventory(tower)
                    .addItem(copies.toArray(ItemStack[]::new)).values();
            if (!overflow.isEmpty()) {
                // Only the first overflow stack is remembered; putIfAbsent keeps an earlier one
                // until lootBlocked clears it.
                rejectedLoot.putIfAbsent(tower.key, overflow.iterator().next().clone());
                notifyLootFull(tower);
            }
            return overflow;
        }
        return List.of();
    }

    /**
     * True only when pausing on full loot is enabled and the loot is currently blocked.
     */
    boolean waitingForLoot(Tower tower) {
        return pauseWhenLootFull && lootBlocked(tower);
    }

    /**
     * With a remembered rejected stack, the tower stays blocked until some slot is empty or holds
     * a similar stack below its maximum; for example, bones rejected earlier unblock once a slot
     * holds 40 of 64 bones. Without one, the capacity rule decides.
     */
    private boolean lootBlocked(Tower tower) {
        ItemStack rejected = rejectedLoot.get(tower.key);
        ItemStack[] contents = currentLoot(tower);
        if (rejected != null) {
            for (ItemStack slot : contents) {
                if (slot == null || slot.getType().isAir() || slot.isSimilar(rejected)
                        && slot.getAmount() < slot.getMaxStackSize()) {
                    rejectedLoot.remove(tower.key);
                    break;
                }
            }
            if (rejectedLoot.containsKey(tower.key)) return true;
        }
        return TowerLootCapacity.isFull(contents);
    }

    /**
     * Notifies only an online owner, and only once per full episode. A client integration may
     * handle the notice itself; otherwise a chat message with a location link and a loot button is
     * sent. The button re-checks validity, ownership and distance when clicked.
     */
    private void notifyLootFull(Tower tower) {
        Player owner = tower.owner() == null ? null : Bukkit.getPlayer(tower.owner());
        if (owner == null)
            return;
        if (!lootFullNotices.add(tower.key))
            return;
        BlockKey key = tower.key;
        Lang lang = plugin.lang();
        Consumer<Player> openLoot = p -> {
            Tower current = towers.get(key);
            if (current == null || !validTower(key)) {
                lang.send(p, "tower.not-complete");
                return;
            }
            if (ownsOrAdmin(p, current) && ChatLinks.near(plugin, p, key, "chat.too-far.tower")) {
                openTowerLootFromDialog(p, key);
            }
        };
        if (plugin.client() != null && plugin.client().lootFull(owner, tower.type, openLoot)) return;
        Component message = lang.component(owner, "tower.loot-full",
                "name", plainName(owner, tower.type));
        Location location = ChatLinks.location(key);
        if (location != null) {
            message = message
                    .append(plugin.core().message().chat().location(location))
                    .append(Component.space());
        }
        plugin.core().compat().platform().sendMessage(owner,
                message.append(plugin.core().message().chat().button(lang.plain(owner, "tower.loot-button"),
                        lang.plain(owner, "tower.loot-hover"),
                        openLoot::accept)));
    }

    /**
     * Chat-button entry to the menu: checks permission, then a complete registered tower, then
     * owner-or-admin and distance, with a message for each failure.
     */
    private void openTowerFromChat(Player player, BlockKey key) {
        Tower tower = towers.get(key);
        if (!player.hasPermission("blockintegrations.towers")) {
            plugin.lang().send(player, "tower.no-use");
            return;
        }
        if (tower == null || !validTower(key)) {
            plugin.lang().send(player, "tower.not-complete");
            return;
        }
        if (ownsOrAdmin(player, tower) && ChatLinks.near(plugin, player, key, "chat.too-far.tower")) {
            openMenu(player, tower);
        }
    }

    /**
     * Returns true for admins and the owner; otherwise it sends the owned-by message before
     * returning false, so callers need no message of their own.
     */
    private boolean ownsOrAdmin(Player player, Tower tower) {
        if (player.hasPermission("blockintegrations.admin")
                || player.getUniqueId().equals(tower.owner()))
            return true;
        plugin.lang().send(player, "tower.owned-by", "owner", ownerName(player, tower.owner()));
        return false;
    }

    /**
     * Handles the list, near and remove subcommands in args[1]; it returns false when no
     * subcommand is given or it is unknown, and true once a subcommand has handled the request.
     */
    boolean towerCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            return false;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "list" -> {
                // Non-player senders need admin; non-admin players may list only their own towers
                // and may not name another owner.
                if (!sender.hasPermission("blockintegrations.admin")
                        && !(sender instanceof Player)) {
                    plugin.lang().send(sender, "general.no-permission");
                    return true;
                }
                UUID filter = null;
                if (args.length >= 3 && !args[2].equals("*")) {
                    if (!sender.hasPermission("blockintegrations.admin")) {
                        plugin.lang().send(sender, "qol.owner-permission");
                        return true;
                    }
                    // A named owner is resolved through the offline-player lookup, so an unknown
                    // name simply matches no towers.
                    filter = Bukkit.getOfflinePlayer(args[2]).getUniqueId();
                } else if (!sender.hasPermission("blockintegrations.admin")
                        && sender instanceof Player p) {
                    filter = p.getUniqueId();
                }
                UUID only = filter;
                List<Tower> list = towers.values().stream()
                        .filter(t -> only == null || only.equals(t.owner()))
                        .sorted(TOWER_ORDER).toList();
                plugin.lang().send(sender, "tower.list.header", "count", list.size());
                // Pages hold 30 entries, and the page number comes from args[3]; the page links
                // repeat the owner filter or "*".
                ChatPage page = ChatPage.of(args.length > 3 ? Integer.parseInt(args[3]) : 1, list.size(), 30);
                list.subList(page.from(), page.to()).forEach(t -> sendDescription(sender, t));
                page.links(plugin, sender, "/bi towers list " + (args.length >= 3 ? args[2] : "*"));
                return true;
            }
            case "near" -> {
                if (sender instanceof Player player) {
                    // Lists towers in the player's world within 48 blocks horizontally, nearest
                    // first.
                    List<Tower> near = nearbyTowers(towers.values(), player.getLocation());
                    ChatPage page = ChatPage.of(args.length > 2 ? Integer.parseInt(args[2]) : 1, near.size(), 30);
                    plugin.lang().send(sender, "tower.list.near-header",
                            "count", near.size(), "shown", page.to() - page.from());
                    near.subList(page.from(), page.to()).forEach(t -> sendDescription(sender, t));
                    page.links(plugin, sender, "/bi towers near");
                } else {
                    plugin.lang().send(sender, "general.players-only");
                }
                return true;
            }
            case "remove" -> {
                if (!sender.hasPermission("blockintegrations.admin")
                        || !(sender instanceof Player player)) {
                    plugin.lang().send(sender, "general.no-permission");
                    return true;
                }
                // The admin must look at the tower's core block within 6 blocks.
                Block target = player.getTargetBlockExact(6);
                Tower tower = target == null ? null : towers.get(BlockKey.of(target));
                if (tower == null) {
                    plugin.lang().send(sender, "tower.remove.look");
                    return true;
                }
                boolean drops = dropLootWhenBroken;
                UUID owner = tower.owner();
                Component question = plugin.lang().component(player,
                        drops ? "qol.remove-drop" : "qol.remove-loss",
                        "owner", ownerName(player, owner),
                        "world", target.getWorld().getName(),
                        "x", tower.key.x(), "y", tower.key.y(), "z", tower.key.z());
                // The confirmation captures the owner and the drop setting shown in the question
                // and refuses to run if either changed, the tower was replaced, the admin moved
                // away or lost permissions, or the core chunk unloaded.
                plugin.confirm(player, "qol.remove-title", question,
                        p1 -> p1.isOnline()
                                && p1.hasPermission("blockintegrations.admin")
                                && p1.hasPermission("blockintegrations.use")
                                && p1.hasPermission("blockintegrations.towers")
                                && BlockIntegrations.enabled(plugin, Feature.TOWERS)
                                && towers.get(tower.key) == tower
                                && Objects.equals(owner, tower.owner())
                                && drops == dropLootWhenBroken
                                && near(p1, tower.key)
                                && loadedCore(tower.key) != null,
                        p1 -> {
                            removeTower(tower.key);
                            plugin.lang().send(p1, "tower.remove.done");
                        }, p1 -> {
                        });
                return true;
            }
        }
        return false;
    }

    /**
     * Counts pages of 30 with the same selection as the list and near commands. Unlike the list
     * command, an owner name is matched case-insensitively against the names of known owners, and
     * an unknown name counts zero.
     */
    int pageCount(CommandSender sender, String owner, boolean nearby) {
        int count;
        if (nearby && sender instanceof Player p) {
            count = nearbyTowers(towers.values(), p.getLocation()).size();
        } else if (!sender.hasPermission("blockintegrations.admin")
                && sender instanceof Player p) {
            count = towersOwnedBy(p.getUniqueId()).size();
        } else if (owner == null || owner.equals("*")) {
            count = towers.size();
        } else {
            UUID id = knownOwners().entrySet().stream()
                    .filter(entry -> owner.equalsIgnoreCase(entry.getValue()))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            count = id == null ? 0 : towersOwnedBy(id).size();
        }
        return ChatPage.of(1, count, 30).total();
    }

    /**
     * Owners whose offline name is unknown are left out.
     */
    private Map<UUID, String> knownOwners() {
        Map<UUID, String> owners = new HashMap<>();
        towers.values().stream().map(Tower::owner).filter(Objects::nonNull).distinct()
                .forEach(id -> {
                    String name = Bukkit.getOfflinePlayer(id).getName();
                    if (name != null) { owners.put(id, name); }
                });
        return owners;
    }

    /**
     * Merges known owners and online players into one list, sorted and deduplicated
     * case-insensitively.
     */
    List<String> ownerNames() {
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(knownOwners().values());
        for (Player online : Bukkit.getOnlinePlayers()) { names.add(online.getName()); }
        return List.copyOf(names);
    }

    /**
     * Distance is horizontal only, from the block's corner coordinates to the player's position; a
     * tower at x 10, z 0 seen from x 40.5, z 40 is about 50.3 away and is excluded by the 48-block
     * limit.
     */
    static List<Tower> nearbyTowers(Collection<Tower> candidates, Location origin) {
        UUID world = origin.getWorld().getUID();
        ToDoubleFunction<Tower> distance = tower ->
                Math.hypot(tower.key.x() - origin.getX(), tower.key.z() - origin.getZ());
        return candidates.stream()
                .filter(tower -> tower.key.worldId().equals(world)
                        && distance.applyAsDouble(tower) <= 48.0)
                .sorted(Comparator.comparingDouble(distance).thenComparing(TOWER_ORDER))
                .toList();
    }

    /**
     * Players get a clickable location; other senders get the plain x y z coordinates.
     */
    private void sendDescription(CommandSender sender, Tower t) {
        Lang lang = plugin.lang();
        Location location = sender instanceof Player
                ? ChatLinks.location(t.key) : null;
        Component where = location == null
                ? Component.text(t.key.x() + " " + t.key.y() + " " + t.key.z(),
                        NamedTextColor.WHITE)
                : plugin.core().message().chat().location(location);
        plugin.core().compat().platform().sendMessage(sender, lang.component(sender, "tower.list.entry",
                "name", plainName(sender, t.type),
                "location", where,
                "details", describeDetails(sender, t)));
    }

    /**
     * State is unloaded when the core chunk is not loaded, active when the structure still detects
     * as this tower's type, and incomplete otherwise.
     */
    private Component describeDetails(CommandSender viewer, Tower t) {
        Lang lang = plugin.lang();
        Block core = loadedCore(t.key);
        String state = core == null ? "tower.state.unloaded"
                : TowerType.detect(core) == t.type ? "tower.state.active" : "tower.state.incomplete";
        return lang.component(viewer, "tower.list.details",
                "owner", ownerName(viewer, t.owner()),
                "damage", t.level(TowerUpgrade.DAMAGE),
                "range", t.level(TowerUpgrade.RANGE),
                "speed", t.level(TowerUpgrade.SPEED),
                "looting", t.level(TowerUpgrade.LOOTING),
                "state", lang.component(viewer, state),
                "xp", t.storedExperience());
    }

    List<Tower> towersOwnedBy(UUID owner) {
        return towers.values().stream().filter(t -> owner.equals(t.owner()))
                .sorted(TOWER_ORDER).toList();
    }

    List<Tower> allTowers() {
        return towers.values().stream().sorted(TOWER_ORDER).toList();
    }

    /**
     * Reports a tower missing or owned by someone else only while the store is writable; while it
     * is read-only the answer is always false.
     */
    boolean ownershipGone(BlockKey key, UUID owner) {
        Tower entry = towers.get(key);
        return !store.readOnly() && (entry == null || !owner.equals(entry.owner()));
    }

    Tower tower(BlockKey key) {
        return towers.get(key);
    }

    int maximumTowersPerPlayer() {
        return maximumTowersPerPlayer;
    }

    /**
     * Stable display order: world UUID text, then x, z and finally y.
     */
    private static final Comparator<Tower> TOWER_ORDER = Comparator
            .comparing((Tower t) -> t.key.worldId().toString())
            .thenComparingInt(t -> t.key.x())
            .thenComparingInt(t -> t.key.z())
            .thenComparingInt(t -> t.key.y());

    /**
     * Stored schema version; STATE_MIGRATIONS holds the identity step for version 2.
     */
    static final int STATE_SCHEMA = 2;

    /**
     * Only admins and the owner pass; grant holders do not.
     */
    boolean webAccess(Player player, Tower tower) {
        return player.hasPermission("blockintegrations.admin")
                || player.getUniqueId().equals(tower.owner());
    }

    String state(Tower tower) {
        Block core = loadedCore(tower.key);
        if (core == null) {
            return "unloaded";
        }
        return TowerType.detect(core) == tower.type ? "active" : "incomplete";
    }

    /**
     * Reports stats at active levels, the number of occupied loot slots and the slot count, and
     * for upgradeable types one entry per upgrade. Next value and cost are null once the stored
     * level reaches the maximum.
     */
    JsonObject webView(Tower tower, String language) {
        Lang lang = plugin.lang();
        TowerCombatStats stats = combatStats.get(tower.type);
        JsonObject json = WebJson.structure("tower", tower.key,
                tower.type.configKey, lang.plain(language, tower.type.nameKey()),
                WebJson.hex(tower.type.color));
        json.addProperty("state", state(tower));
        json.addProperty("owner", ownerName(language, tower.owner()));
        if (tower.owner() != null) {
            json.addProperty("ownerId", tower.owner().toString());
        }
        json.addProperty("xp", tower.storedExperience());
        json.addProperty("upgradeable", tower.type.upgradeable);
        json.addProperty("damage",
                oneDecimal(stats.damage(activeLevel(tower, TowerUpgrade.DAMAGE))));
        json.addProperty("range",
                oneDecimal(stats.range(activeLevel(tower, TowerUpgrade.RANGE))));
        json.addProperty("ticks",
                stats.cooldownTicks(activeLevel(tower, TowerUpgrade.SPEED)));
        ItemStack[] loot = currentLoot(tower);
        int stacks = 0;
        for (ItemStack item : loot) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                stacks++;
            }
        }
        json.addProperty("lootStacks", stacks);
        json.addProperty("lootSlots", loot.length);
        JsonArray upgrades = new JsonArray();
        if (tower.type.upgradeable) {
            for (TowerUpgrade upgrade : TowerUpgrade.values()) {
                int level = tower.level(upgrade);
                int maximum = maximumLevel(upgrade);
                boolean maxed = level >= maximum;
                upgrades.add(WebJson.upgrade(upgrade.configKey,
                        lang.plain(language, upgrade.nameKey()), level, maximum,
                        upgradeValue(language, upgrade, stats, level),
                        maxed ? null : upgradeValue(language, upgrade, stats, level + 1),
                        maxed ? null : upgradeCost(upgrade, level)));
            }
        }
        json.add("upgrades", upgrades);
        return json;
    }

    /**
     * An open inventory wins because it may hold edits not yet copied into the tower.
     */
    private ItemStack[] currentLoot(Tower tower) {
        Inventory open = lootInventories.get(tower.key);
        return open != null ? open.getContents() : tower.lootContents(lootSize(tower));
    }

    JsonArray lootItems(Tower tower) {
        JsonArray items = new JsonArray();
        ItemStack[] loot = currentLoot(tower);
        for (int slot = 0; slot < loot.length; slot++) {
            ItemStack item = loot[slot];
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                items.add(WebJson.item(plugin.core().compat().platform(), slot, item));
            }
        }
        return items;
    }

    /**
     * Returns the language key explaining why the player cannot take loot, or null when they can;
     * offline, not owner or admin, incomplete or unloaded tower, and distance over 64 blocks are
     * checked in that order.
     */
    String lootBlocker(Player player, Tower tower) {
        if (player == null) return "web.loot.offline";
        if (!player.hasPermission("blockintegrations.towers") || !webAccess(player, tower)) {
            return "web.error.not-yours";
        }
        if (!validTower(tower.key)) return "web.loot.not-loaded";
        if (!near(player, tower.key)) return "web.loot.too-far";
        return null;
    }

    /**
     * Measures from the block centre and requires the same world and at most 64 blocks.
     */
    private static boolean near(Player player, BlockKey key) {
        Location target = ChatLinks.location(key);
        return target != null
                && player.getWorld().equals(target.getWorld())
                && player.getLocation().distanceSquared(target.clone().add(0.5, 0.5, 0.5)) <= 64.0 * 64.0;
    }

    record LootTake(String blocker, boolean changed, int moved, boolean inventoryFull) {
    }

    /**
     * A negative slot takes from every slot; a specific slot must still hold the material name and
     * amount the caller saw, or the result reports a change with nothing moved. Items move until
     * the player's inventory overflows, and the partial rest stays in the slot.
     */
    LootTake takeLoot(Player player, BlockKey key, int slot, String material, int amount) {
        Tower tower = towers.get(key);
        if (tower == null) return new LootTake("web.error.unknown", false, 0, false);
        String blocker = lootBlocker(player, tower);
        if (blocker != null) return new LootTake(blocker, false, 0, false);
        Inventory chest = lootInventory(tower);
        List<Integer> slots = new ArrayList<>();
        if (slot < 0) {
            for (int i = 0; i < chest.getSize(); i++) {
                slots.add(i);
            }
        } else {
            ItemStack shown = slot < chest.getSize() ? chest.getItem(slot) : null;
            if (shown == null || plugin.core().compat().platform().isEmpty(shown)
                    || !shown.getType().name().equals(material)
                    || shown.getAmount() != amount) {
                return new LootTake(null, true, 0, false);
            }
            slots.add(slot);
        }
        int moved = 0;
        boolean full = false;
        for (int index : slots) {
            ItemStack item = chest.getItem(index);
            if (item == null || plugin.core().compat().platform().isEmpty(item)) continue;
            // Counts what addItem could not place; with a 64 stack and room for 20, moved is 20,
            // 44 stay in the slot and full stops the loop.
            int left = 0;
            for (ItemStack rest : player.getInventory().addItem(item.clone()).values()) {
                left += rest == null ? 0 : rest.getAmount();
            }
            moved += item.getAmount() - left;
            if (left <= 0) {
                chest.setItem(index, null);
            } else {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                chest.setItem(index, rest);
                full = true;
                break;
            }
        }
        // The tower's stored loot, the save and the sound follow only when something moved.
        if (moved > 0) {
            tower.setLootContents(chest.getContents());
            queueSave();
            plugin.structuresChanged(tower.owner());
            lootSound(player);
        }
        return new LootTake(null, false, moved, full);
    }

    /**
     * Builds a per-type guide with base stats at level 0, the structure blocks, two layer views
     * and, for upgradeable types, a table from level 0 to the maximum with costs omitted at the
     * top level. Config-dependent notes are added at the end.
     */
    JsonObject webGuide(String language) {
        Lang lang = plugin.lang();
        JsonObject guide = new JsonObject();
        JsonArray types = new JsonArray();
        for (TowerType type : TowerType.values()) {
            TowerCombatStats stats = combatStats.get(type);
            JsonObject json = new JsonObject();
            json.addProperty("type", type.configKey);
            json.addProperty("name", lang.plain(language, type.nameKey()));
            json.addProperty("color", WebJson.hex(type.color));
            json.addProperty("upgradeable", type.upgradeable);
            json.addProperty("style", lang.plain(language,
                    "web.guide.tower.style." + type.attackStyle.name().toLowerCase(Locale.ROOT)));
            json.addProperty("damage", oneDecimal(stats.damage(0)));
            json.addProperty("range", oneDecimal(stats.range(0)));
            json.addProperty("ticks", stats.cooldownTicks(0));
            JsonArray blocks = new JsonArray();
            blocks.add(WebJson.block("core", type.core,
                    TowerType.friendly(type.core)));
            blocks.add(WebJson.block("pedestal", type.pedestal,
                    TowerType.friendly(type.pedestal)));
            blocks.add(WebJson.block("foundation", type.foundation,
                    type == TowerType.ARCHER
                    ? lang.plain(language, "tower.any-copper")
                    : TowerType.friendly(type.foundation)));
            blocks.add(WebJson.block("ring", type.ring,
                    TowerType.friendly(type.ring)));
            json.add("blocks", blocks);
            JsonArray views = new JsonArray();
            views.add(WebJson.view(lang.plain(language, "web.guide.view.side"),
                    towerSideView()));
            views.add(WebJson.view(lang.plain(language, "web.guide.view.foundation"),
                    towerFoundationView()));
            json.add("views", views);
            JsonArray upgrades = new JsonArray();
            if (type.upgradeable) {
                for (TowerUpgrade upgrade : TowerUpgrade.values()) {
                    int maximum = maximumLevel(upgrade);
                    JsonArray rows = new JsonArray();
                    for (int level = 0; level <= maximum; level++) {
                        rows.add(WebJson.levelRow(level,
                                upgradeValue(language, upgrade, stats, level),
                                level >= maximum ? null : upgradeCost(upgrade, level)));
                    }
                    upgrades.add(WebJson.upgradeTable(upgrade.configKey,
                            lang.plain(language, upgrade.nameKey()), maximum, rows));
                }
            }
            json.add("upgrades", upgrades);
            types.add(json);
        }
        guide.add("types", types);
        List<String> notes = new ArrayList<>();
        notes.add(lang.plain(language, "tower.guide.intro"));
        notes.add(lang.plain(language, "tower.guide.ring"));
        notes.add(lang.plain(language, "tower.guide.levels",
                "max", maximumUpgradeLevel,
                "looting", maximumLevel(TowerUpgrade.LOOTING)));
        notes.add(lang.plain(language, "tower.guide.loot"));
        if (experienceRequiresPlayer) {
            notes.add(lang.plain(language, "web.guide.tower.xp-rule",
                    "radius", (int) experiencePlayerRadius));
        }
        if (maximumTowersPerPlayer > 0) {
            notes.add(lang.plain(language, "web.guide.tower.limit", "max", maximumTowersPerPlayer));
        }
        guide.add("notes", WebJson.strings(notes));
        return guide;
    }

    /**
     * Three-row side view: core above pedestal above foundation, with ring blocks beside the
     * foundation.
     */
    static String[][] towerSideView() {
        return new String[][]{
                {null, "core", null},
                {null, "pedestal", null},
                {"ring", "foundation", "ring"}};
    }

    /**
     * Top-down view of the foundation layer: ring blocks on the four orthogonal sides only.
     */
    static String[][] towerFoundationView() {
        return new String[][]{
                {null, "ring", null},
                {"ring", "foundation", "ring"},
                {null, "ring", null}};
    }

    /**
     * Unknown names fall back to the first 8 characters of the UUID; a null owner uses the nobody
     * label.
     */
    private String ownerName(String language, UUID owner) {
        if (owner == null) {
            return plugin.lang().plain(language, "tower.nobody");
        }
        String name = Bukkit.getOfflinePlayer(owner).getName();
        return name == null ? owner.toString().substring(0, 8) : name;
    }

    /**
     * Id of the top city region at the location, if any.
     */
    private Optional<String> cityAt(Location location) {
        return plugin.core().area().regions().top(location, "city").map(Region::id);
    }

    /**
     * Holders of the LOOT or UPGRADE right may use the tower without a separate USE grant;
     * everyone else goes through mayAccess for USE.
     */
    private boolean mayUse(Player player, Tower tower, boolean message) {
        if (tower != null && player.hasPermission("blockintegrations.towers")
                && (tower.controls.allows(player.getUniqueId(), TowerControls.Right.LOOT)
                || tower.controls.allows(player.getUniqueId(), TowerControls.Right.UPGRADE))) {
            return true;
        }
        return mayAccess(player, tower, TowerControls.Right.USE, message);
    }

    /**
     * Admins always pass. An unowned tower is claimed by the first non-admin player who reaches
     * this check, which saves and notifies. Others need the owner, the given right, or membership
     * of a city that covers the core.
     */
    private boolean mayAccess(Player player, Tower tower, TowerControls.Right right, boolean message) {
        if (!player.hasPermission("blockintegrations.towers")) {
            return false;
        }
        if (tower == null) return false;
        if (player.hasPermission("blockintegrations.admin")) return true;
        UUID owner = tower.owner();
        if (owner == null) {
            tower.owner(player.getUniqueId());
            queueSave();
            plugin.structuresChanged(player.getUniqueId());
            plugin.lang().send(player, "tower.claimed");
            return true;
        }
        if (!owner.equals(player.getUniqueId())
                && !tower.controls.allows(player.getUniqueId(), right)) {
            Block core = loadedCore(tower.key);
            if (core != null && cityAt(core.getLocation()).isPresent()
                    && ChestAccess.cityMember(player.getUniqueId(), core.getLocation())) {
                return true;
            }
            if (message)
                plugin.lang().send(player, "tower.owned-by", "owner", ownerName(player, owner));
            return false;
        }
        return true;
    }

    private String ownerName(CommandSender viewer, UUID owner) {
        if (owner == null) {
            return plugin.lang().plain(viewer, "tower.nobody");
        }
        String name = Bukkit.getOfflinePlayer(owner).getName();
        return name == null ? owner.toString().substring(0, 8) : name;
    }

    /**
     * Passes if the rule is off, or if a non-spectator within the radius of the core is the owner,
     * any player for an unowned tower, or a member of the city that covers the core.
     */
    private boolean eligiblePlayerNearby(Tower tower, Block core) {
        if (!experienceRequiresPlayer) {
            return true;
        }
        double radiusSquared = experiencePlayerRadius * experiencePlayerRadius;
        Optional<String> city = cityAt(core.getLocation());
        for (Player player : core.getWorld().getPlayers()) {
            if (player.getGameMode() == GameMode.SPECTATOR
                    || player.getLocation().distanceSquared(core.getLocation()) > radiusSquared)
                continue;
            if (player.getUniqueId().equals(tower.owner()) || tower.owner() == null)
                return true;
            if (city.isPresent() && ChestAccess.cityMember(player.getUniqueId(), core.getLocation()))
                return true;
        }
        return false;
    }

    /**
     * The preview's condition is re-checked while it is shown, so it stops once the tower changes
     * or the viewer loses use rights.
     */
    private void showRange(Player player, Tower tower) {
        Block core = loadedCore(tower.key);
        if (core == null) {
            return;
        }

        double range = combatStats.get(tower.type).range(activeLevel(tower, TowerUpgrade.RANGE));
        Location center = core.getLocation().add(0.5, 0.2, 0.5);
        BlockKey key = tower.key;
        RadiusPreviewManager previews = plugin.radiusPreviews();
        if (previews == null) {
            return;
        }
        previews.show(player, center, range, viewer ->
                viewer.hasPermission("blockintegrations.towers")
                        && validTower(key) && towers.get(key) == tower
                        && mayUse(viewer, tower, false));
    }

    /**
     * True when the block is part of a registered tower: the core, the pedestal or foundation one
     * or two blocks below it, or a ring block orthogonally beside the foundation. Offsets are
     * taken from the block towards a possible core, then reversed to match the structure layout.
     */
    private boolean towerBlock(Block block) {
        UUID world = block.getWorld().getUID();
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 2; dy++) {
                    if (Math.abs(dx) + Math.abs(dz) > 1 && dy != 2) continue;
                    Tower tower = towers.get(new BlockKey(
                            world, block.getX() + dx, block.getY() + dy, block.getZ() + dz));
                    if (tower == null) continue;
                    int rx = -dx, ry = -dy, rz = -dz;
                    if (rx == 0 && rz == 0 && ry >= -2 && ry <= 0) return true;
                    if (ry == -2 && Math.abs(rx) + Math.abs(rz) == 1) return true;
                }
        return false;
    }

    /**
     * Tower blocks are removed from the explosion's block list, so the rest of the explosion still
     * breaks other blocks.
     */
    public void onEntityExplode(EntityExplodeEvent event) {
        if (enabled) event.blockList().removeIf(this::towerBlock);
    }

    public void onBlockExplode(BlockExplodeEvent event) {
        if (enabled) event.blockList().removeIf(this::towerBlock);
    }

    /**
     * Any tower block among the moved blocks cancels the whole piston action.
     */
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (enabled && event.getBlocks().stream().anyMatch(this::towerBlock))
            event.setCancelled(true);
    }

    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (enabled && event.getBlocks().stream().anyMatch(this::towerBlock))
            event.setCancelled(true);
    }

    /**
     * Fluids may not flow into any block of a tower structure.
     */
    public void onFluid(BlockFromToEvent event) {
        if (enabled && towerBlock(event.getToBlock()))
            event.setCancelled(true);
    }

    /**
     * Finds the tower by exact core key or, failing that, any core up to 1 block away horizontally
     * and 0..2 blocks above. The break is cancelled for players who are not the owner, an admin or
     * a city member there; unowned towers are not protected.
     */
    public void onBreakOthers(BlockBreakEvent event) {
        if (!enabled || !towerBlock(event.getBlock())) return;
        BlockKey key = BlockKey.of(event.getBlock());
        Tower tower = towers.get(key);
        if (tower == null) for (Tower candidate : towers.values())
            if (candidate.key.worldId().equals(key.worldId())
                    && Math.abs(candidate.key.x() - key.x()) <= 1
                    && Math.abs(candidate.key.z() - key.z()) <= 1
                    && candidate.key.y() - key.y() >= 0 && candidate.key.y() - key.y() <= 2) {
                tower = candidate;
                break;
            }
        if (tower == null || tower.owner() == null) return;
        Player player = event.getPlayer();
        if (tower.owner().equals(player.getUniqueId())
                || player.hasPermission("blockintegrations.admin")) return;
        if (cityAt(event.getBlock().getLocation()).isPresent()
                && ChestAccess.cityMember(player.getUniqueId(), event.getBlock().getLocation())) {
            return;
        }
        event.setCancelled(true);
        plugin.lang().send(player, "tower.owned-by", "owner", ownerName(player, tower.owner()));
    }

    /**
     * Builds the tower dialog from header, stats and control status, adds control buttons for
     * those who may manage them and one upgrade button per non-maxed upgrade, then loot, withdraw,
     * marker, web, back and home buttons.
     */
    private void openMenu(Player player, Tower tower) {
        Lang lang = plugin.lang();
        BlockKey key = tower.key;
        TowerCombatStats stats = combatStats.get(tower.type);
        String towerName = plainName(player, tower.type);
        List<DialogBody> body = new ArrayList<>();
        List<DialogButton> buttons = new ArrayList<>();

        body.add(DialogBody.plainMessage(lang.component(player, "tower.dialog.header",
                "name", towerName,
                "owner", ownerName(player, tower.owner()),
                "xp", tower.storedExperience())));
        body.add(DialogBody.plainMessage(lang.component(player, "tower.dialog.stats",
                "damage", oneDecimal(stats.damage(activeLevel(tower, TowerUpgrade.DAMAGE))),
                "range", oneDecimal(stats.range(activeLevel(tower, TowerUpgrade.RANGE))),
                "ticks", stats.cooldownTicks(activeLevel(tower, TowerUpgrade.SPEED)),
                "xp_rule", experienceRequiresPlayer
                        ? lang.component(player, "tower.dialog.xp-rule",
                        "radius", (int) experiencePlayerRadius) : Component.empty())));
        // The shown redstone input coordinates use x plus 3, matching the block redstoneActive
        // reads.
        body.add(DialogBody.plainMessage(lang.component(player, "tower-controls.status",
                "profile", lang.plain(player, "tower-controls.profile."
                        + tower.targetProfile.name().toLowerCase(Locale.ROOT)),
                "mode", lang.plain(player, "tower-controls.redstone."
                        + tower.redstoneMode.name().toLowerCase(Locale.ROOT)),
                "x", key.x() + 3, "y", key.y(), "z", key.z())));
        // Control buttons are added only for managers, and each click re-checks mayManageControls.
        if (mayManageControls(player, tower)) {
            buttons.add(new DialogButton(lang.component(player, "tower-controls.change-profile"),
                    (p, response) -> {
                if (!mayManageControls(p, tower)) return;
                TowerControls.TargetProfile[] values = TowerControls.TargetProfile.values();
                // Cycles to the next target profile, wrapping from the last back to the first.
                tower.targetProfile = values[(tower.targetProfile.ordinal() + 1) % values.length];
                queueSave(); openMenu(p, tower);
                    }));
            buttons.add(new DialogButton(lang.component(player, "tower-controls.change-redstone"),
                    (p, response) -> {
                if (!mayManageControls(p, tower)) return;
                TowerControls.RedstoneMode[] values = TowerControls.RedstoneMode.values();
                tower.redstoneMode = values[(tower.redstoneMode.ordinal() + 1) % values.length];
                queueSave(); openMenu(p, tower);
                    }));
            buttons.add(new DialogButton(lang.component(player, "tower-controls.share"),
                    (p, response) -> openSharing(p, tower)));
        }

        if (tower.type.upgradeable) {
            for (TowerUpgrade upgrade : TowerUpgrade.values()) {
                int shown = activeLevel(tower, upgrade);
                int maximum = maximumLevel(upgrade);
                int cost = shown >= maximum ? 0 : upgradeCost(upgrade, shown);
                String upgradeName = lang.plain(player, upgrade.nameKey());
                String effect = upgradeValue(player, upgrade, stats, shown);
                if (shown >= maximum) {
                    body.add(DialogBody.plainMessage(lang.component(player, "upgrade.line-max",
                            "upgrade", upgradeName,
                            "level", shown,
                            "max", maximum,
                            "value", effect)));
                } else {
                    String next = upgradeValue(player, upgrade, stats, shown + 1);
                    body.add(DialogBody.plainMessage(lang.component(player, "upgrade.line",
                            "upgrade", upgradeName,
                            "level", shown,
                            "max", maximum,
                            "value", effect,
                            "next", next,
                            "cost", cost)));
                    // The button captures the level and cost shown here, so applyUpgrade can
                    // refuse a click on an offer that changed since the dialog opened.
                    buttons.add(new DialogButton(lang.component(player, "upgrade.button",
                            "upgrade", upgradeName,
                            "next", next,
                            "cost", cost), (p, response) -> upgradeTower(p, key, upgrade, shown, cost)));
                }
            }
        } else {
            body.add(DialogBody.plainMessage(lang.component(player, "tower.dialog.starter")));
        }

        buttons.add(new DialogButton(lang.component(player, "tower.dialog.loot"),
                (p, response) -> openTowerLootFromDialog(p, key)));
        buttons.add(new DialogButton(lang.component(player, "tower.dialog.withdraw"),
                (p, response) -> withdrawTowerExperience(p, key)));
        if (plugin.client() != null && plugin.getConfig().getBoolean("client.tower-markers", true)) {
            buttons.add(new DialogButton(
                    lang.component(player, plugin.client().markersVisible(player)
                            ? "markers-hide" : "markers-show"),
                    (p, r) -> { plugin.client().toggleMarkers(p); openMenu(p, tower); }));
        }
        plugin.addWebButton(buttons, player, "tower/" + key.webId());
        buttons.add(PortableMenuButtons.back(plugin.core(), plugin::openBlockGuideMenu));
        buttons.add(PortableMenuButtons.home(plugin.core()));

        // The dialog's condition requires an online player with tower permission, the same
        // complete tower and use rights; the last argument is the button column count.
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "tower.dialog.title", "name", towerName),
                body,
                List.of(),
                buttons,
                p -> p.isOnline()
                        && p.hasPermission("blockintegrations.towers")
                        && towers.get(key) == tower && validTower(key)
                        && mayUse(p, tower, false),
                () -> {},
                "Schlie\u00dfen",
                3));
    }

    /**
     * Failure to retitle the view is ignored, and the inventory stays open with its default title.
     */
    private void openLootMenu(Player player, Tower tower) {
        InventoryView view = player.openInventory(lootInventory(tower));
        if (view != null) {
            try {
                PlatformAccess.title(view, plugin.lang().text(player, "tower.loot-title",
                        "name", name(player, tower.type)));
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Creates one inventory per tower on first use, titled in the console's language, with
     * callbacks for click, drag and close. The contents are seeded from the tower's stored loot at
     * lootSize.
     */
    private Inventory lootInventory(Tower tower) {
        return lootInventories.computeIfAbsent(tower.key, ignored -> {
            TowerLootHolder holder = new TowerLootHolder(tower.key);
            Inventory inventory = plugin.core().gui().createInventory(plugin.host(), holder,
                    null,
                    lootSize(tower),
                    plugin.lang() == null ? tower.type.configKey
                            : plugin.lang().text(Bukkit.getConsoleSender(), "tower.loot-title",
                    "name", plugin.lang().component(
                            Bukkit.getConsoleSender(), tower.type.nameKey())
                            .colorIfAbsent(tower.type.color)),
                    new GuiCallbacks() {
                        @Override
                        public void click(InventoryClickEvent event) {
                            onLootClick(event, holder);
                        }

                        @Override
                        public void drag(InventoryDragEvent event) {
                            onLootDrag(event, holder);
                        }

                        @Override
                        public void close(InventoryCloseEvent event) {
                            onLootClose(event, holder);
                        }
                    });
            holder.setInventory(inventory);
            inventory.setContents(tower.lootContents(lootSize(tower)));
            return inventory;
        });
    }

    /**
     * Checks access and completeness now, then opens the inventory from a later task after
     * re-checking everything.
     */
    private void openTowerLootFromDialog(Player player, BlockKey key) {
        Tower tower = towers.get(key);
        if (tower != null && !mayAccess(player, tower, TowerControls.Right.LOOT, true)) {
            return;
        }
        if (tower == null || !validTower(key)) {
            plugin.lang().send(player, "tower.not-complete");
            return;
        }
        tasks.now(() -> {
            if (player.isOnline() && player.hasPermission("blockintegrations.towers")
                    && towers.get(key) == tower && validTower(key)
                    && mayAccess(player, tower, TowerControls.Right.LOOT, false)) {
                openLootMenu(player, tower);
            }
        });
    }

    /**
     * Turns the applyUpgrade outcome into chat feedback and reopens the menu after a changed offer
     * or a success; the storage and denied outcomes already sent their messages inside
     * applyUpgrade.
     */
    private void upgradeTower(Player player, BlockKey key, TowerUpgrade upgrade,
                              int expectedLevel, int expectedCost) {
        Lang lang = plugin.lang();
        UpgradeResult result = applyUpgrade(player, key, upgrade, expectedLevel, expectedCost, true);
        Tower tower = towers.get(key);
        switch (result.outcome()) {
            case NO_PERMISSION -> lang.send(player, "tower.no-upgrade-permission");
            case GONE -> { player.closeInventory(); lang.send(player, "tower.not-complete"); }
            case NOT_UPGRADEABLE -> lang.send(player, "tower.starter-no-upgrades");
            case MAXED -> lang.send(player, "upgrade.maxed");
            case CHANGED -> {
                lang.send(player, "upgrade.offer-changed");
                if (tower != null) openMenu(player, tower);
            }
            case NEED_XP -> lang.send(player, "upgrade.need-xp", "cost", result.cost());
            case DONE -> {
                if (tower != null) openMenu(player, tower);
            }
            default -> {
            }
        }
    }

    /** Spends the player's experience and raises one upgrade of the tower. */
    UpgradeResult applyUpgrade(Player player, BlockKey key, TowerUpgrade upgrade,
                               int expectedLevel, int expectedCost, boolean chat) {
        // Checks run in a fixed order: permission, writable store, access rights, complete loaded
        // structure, upgradeable type, level below maximum, unchanged offer, then payment.
        // Experience is taken before the level rises, so a failed payment leaves the tower
        // unchanged. A negative expectedLevel skips the offer check.
        Lang lang = plugin.lang();
        if (!player.hasPermission("blockintegrations.towers.upgrade")) {
            return UpgradeResult.of(UpgradeResult.Outcome.NO_PERMISSION);
        }
        if (store.readOnly()) {
            lang.send(player, "upgrade-storage");
            return UpgradeResult.of(UpgradeResult.Outcome.STORAGE);
        }
        Tower tower = towers.get(key);
        if (tower != null && !mayAccess(player, tower, TowerControls.Right.UPGRADE, chat)) {
            return UpgradeResult.of(UpgradeResult.Outcome.DENIED);
        }
        Block core = loadedCore(key);
        if (tower == null || core == null || TowerType.detect(core) != tower.type) {
            // A core block of the wrong material removes the tower; an incomplete structure is
            // only reported as gone.
            if (tower != null && core != null && core.getType() != tower.type.core) {
                removeTower(key);
            }
            return UpgradeResult.of(UpgradeResult.Outcome.GONE);
        }
        if (!tower.type.upgradeable) {
            return UpgradeResult.of(UpgradeResult.Outcome.NOT_UPGRADEABLE);
        }
        int current = tower.level(upgrade);
        if (current >= maximumLevel(upgrade)) {
            return new UpgradeResult(UpgradeResult.Outcome.MAXED, current, 0);
        }
        int cost = upgradeCost(upgrade, current);
        // A delayed clicker may only spend on the offer they actually saw.
        if (expectedLevel >= 0 && (current != expectedLevel || cost != expectedCost)) {
            return new UpgradeResult(UpgradeResult.Outcome.CHANGED, current, cost);
        }
        if (!takeExperience(player, cost)) {
            return new UpgradeResult(UpgradeResult.Outcome.NEED_XP, current, cost);
        }
        tower.upgrade(upgrade);
        queueSave();
        plugin.structuresChanged(tower.owner());
        upgradeSound(player);
        lang.send(player, "upgrade.done",
                "upgrade", lang.plain(player, upgrade.nameKey()),
                "level", tower.level(upgrade), "cost", cost);
        return new UpgradeResult(UpgradeResult.Outcome.DONE, tower.level(upgrade), cost);
    }

    /** Short confirmation sounds played to the acting player. */
    void upgradeSound(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.7f, 1.35f);
    }

    void lootSound(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.6f, 1.2f);
    }

    /**
     * Pays out the whole stored pool, saves and reopens the menu; an empty pool sends a message
     * instead.
     */
    private void withdrawTowerExperience(Player player, BlockKey key) {
        Lang lang = plugin.lang();
        Tower tower = towers.get(key);
        if (tower != null && !mayAccess(player, tower, TowerControls.Right.LOOT, true)) {
            return;
        }
        if (tower == null || !validTower(key)) {
            player.closeInventory();
            lang.send(player, "tower.not-complete");
            return;
        }
        int payout = tower.withdrawStoredExperience();
        if (payout <= 0) {
            lang.send(player, "tower.no-xp");
            return;
        }
        plugin.core().player().giveExperience(player, payout);
        queueSave();
        plugin.structuresChanged(tower.owner());
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.15f);
        lang.send(player, "tower.withdrawn", "xp", payout);
        openMenu(player, tower);
    }

    private String upgradeValue(CommandSender viewer, TowerUpgrade upgrade, TowerCombatStats stats, int level) {
        return upgradeValue(plugin.lang().language(viewer), upgrade, stats, level);
    }

    /**
     * Formats the value an upgrade gives at a level: damage and range to one decimal, speed as
     * cooldown ticks, and looting as none at level 0.
     */
    private String upgradeValue(String language, TowerUpgrade upgrade, TowerCombatStats stats, int level) {
        Lang lang = plugin.lang();
        return switch (upgrade) {
            case DAMAGE -> lang.plain(language, "tower.value.damage", "value", oneDecimal(stats.damage(level)));
            case RANGE -> lang.plain(language, "tower.value.range", "value", oneDecimal(stats.range(level)));
            case SPEED -> lang.plain(language, "tower.value.speed", "ticks", stats.cooldownTicks(level));
            case LOOTING -> level <= 0
                    ? lang.plain(language, "tower.value.looting-none")
                    : lang.plain(language, "tower.value.looting", "level", level);
        };
    }

    /**
     * Caps the stored level at the current maximum without changing it; stored 8 with maximum 5
     * acts as 5.
     */
    private int activeLevel(Tower tower, TowerUpgrade upgrade) {
        return Math.min(tower.level(upgrade), maximumLevel(upgrade));
    }

    /**
     * The lower of the configured maximum and the upgrade's own limit.
     */
    private int maximumLevel(TowerUpgrade upgrade) {
        return Math.min(maximumUpgradeLevel, upgrade.maximumLevel);
    }

    /**
     * Costs of 0 or less and creative players pay nothing; otherwise the result depends on the
     * withdrawal succeeding.
     */
    private boolean takeExperience(Player player, int cost) {
        return cost <= 0 || player.getGameMode() == GameMode.CREATIVE
                || plugin.core().player().withdrawExperience(player, cost);
    }

    /**
     * Levels past the end of the list reuse its last cost; with the default range list of 10
     * entries, level 12 costs 1650.
     */
    private int upgradeCost(TowerUpgrade upgrade, int currentLevel) {
        List<Integer> costs = upgradeCosts.get(upgrade);
        return costs.get(Math.min(currentLevel, costs.size() - 1));
    }

    private Tower recognize(Block core) {
        return recognize(core, recentPlacers.get(BlockKey.of(core)));
    }

    /**
     * With no tower detected, a registered tower whose core material changed is removed. A tower
     * of the same type is returned as is. Otherwise a new tower is registered, if the store is
     * writable, flags allow it, and a known builder has permission and is under the per-player
     * limit.
     */
    private Tower recognize(Block core, UUID placer) {
        TowerType detected = TowerType.detect(core);
        BlockKey key = BlockKey.of(core);
        Tower existing = towers.get(key);
        if (detected == null) {
            if (existing != null && core.getType() != existing.type.core) {
                removeTower(key);
            }
            return null;
        }
        if (existing != null && existing.type == detected) {
            return existing;
        }
        // No new tower while the store is read-only: its recovery needs an empty registry.
        if (store.readOnly()) {
            return null;
        }
        if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.TOWERS, core.getLocation())) {
            return null;
        }
        UUID owner = placer != null ? placer : recentPlacers.get(key);
        if (owner != null) {
            Player builder = Bukkit.getPlayer(owner);
            if (builder != null && !builder.hasPermission("blockintegrations.towers")) {
                plugin.lang().send(builder, "tower.no-build");
                return null;
            }
            // Admins may exceed the limit; a builder who is offline is held to it.
            long owned = towers.values().stream().filter(t -> owner.equals(t.owner())).count();
            if (maximumTowersPerPlayer > 0 && owned >= maximumTowersPerPlayer
                    && (builder == null || !builder.hasPermission("blockintegrations.admin"))) {
                if (builder != null)
                    plugin.core().compat().platform().sendMessage(
                            builder,
                            plugin.lang().component(builder, "tower.limit",
                                            "owned", owned, "max", maximumTowersPerPlayer)
                                    .append(plugin.core().message().chat().command(
                                            plugin.lang().plain(builder, "tower.my-towers"),
                                            plugin.lang().plain(builder, "tower.my-towers-hover"),
                                            "/blockintegrations towers list")));
                return null;
            }
        }
        Tower tower = new Tower(key, detected, 0, 0, 0, maximumUpgradeLevel);
        tower.owner(owner);
        towers.put(key, tower);
        queueSave();
        plugin.structuresChanged(owner);
        return tower;
    }

    /**
     * Captures the world UUID and coordinates instead of the block. The deferred task recognises
     * every core up to 1 block away horizontally and 0..2 blocks above, which covers each core
     * whose structure could include the changed block, then validates and notifies those towers.
     */
    private void scheduleScanAround(Block changedBlock) {
        UUID worldId = changedBlock.getWorld().getUID();
        int x = changedBlock.getX();
        int y = changedBlock.getY();
        int z = changedBlock.getZ();
        tasks.now(() -> {
            World world = Bukkit.getWorld(worldId);
            if (world == null)
                return;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = 0; dy <= 2; dy++) {
                        Block candidate = world.getBlockAt(x + dx, y + dy, z + dz);
                        if (TowerType.isCore(candidate.getType())) {
                            recognize(candidate);
                        }
                    }
                }
            }
            validateNearby(worldId, x, y, z);
            notifyNearby(worldId, x, y, z);
        });
    }

    /**
     * Removes towers in the area whose core block is no longer the core material; towers that are
     * merely incomplete stay registered.
     */
    private void validateNearby(UUID worldId, int x, int y, int z) {
        for (Tower tower : List.copyOf(towers.values())) {
            if (!tower.key.worldId().equals(worldId)
                    || Math.abs(tower.key.x() - x) > 1
                    || Math.abs(tower.key.y() - y) > 2
                    || Math.abs(tower.key.z() - z) > 1) {
                continue;
            }
            Block core = loadedCore(tower.key);
            if (core != null && core.getType() != tower.type.core) {
                removeTower(tower.key);
            }
        }
    }

    private void notifyNearby(UUID worldId, int x, int y, int z) {
        for (Tower tower : towers.values()) {
            if (tower.key.worldId().equals(worldId)
                    && Math.abs(tower.key.x() - x) <= 1
                    && Math.abs(tower.key.y() - y) <= 2
                    && Math.abs(tower.key.z() - z) <= 1) {
                plugin.structuresChanged(tower.owner());
            }
        }
    }

    /**
     * Scans every loaded chunk of every world; it does nothing while towers are disabled.
     */
    private void scanLoadedChunks() {
        if (!enabled)
            return;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                scanChunk(chunk);
            }
        }
    }

    private void validateLoadedTowers() {
        for (Tower tower : List.copyOf(towers.values())) {
            Block core = loadedCore(tower.key);
            if (core != null && core.getType() != tower.type.core) {
                removeTower(tower.key);
            }
        }
    }

    /**
     * Only block states returned as tile entities are checked for core materials.
     */
    private void scanChunk(Chunk chunk) {
        for (BlockState state : chunk.getTileEntities()) {
            if (TowerType.isCore(state.getType())) {
                recognize(state.getBlock());
            }
        }
    }

    /**
     * Returns null when the world is gone or the chunk is not loaded, so callers never load
     * chunks.
     */
    private Block loadedCore(BlockKey key) {
        World world = Bukkit.getWorld(key.worldId());
        if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ()))
            return null;
        return world.getBlockAt(key.x(), key.y(), key.z());
    }

    /**
     * True only for a registered tower whose chunk is loaded and whose structure still detects as
     * its type.
     */
    private boolean validTower(BlockKey key) {
        Tower tower = towers.get(key);
        Block core = loadedCore(key);
        return tower != null && core != null && TowerType.detect(core) == tower.type;
    }

    /**
     * Clears the notice and rejected-stack markers even for unknown keys. It syncs and releases
     * any open loot inventory and drops the tower's damage credits. Loot and experience are
     * dropped only when the setting is on and the chunk is loaded; either way the tower leaves the
     * registry.
     */
    private void removeTower(BlockKey key) {
        Tower tower = towers.remove(key);
        lootFullNotices.remove(key);
        rejectedLoot.remove(key);
        if (tower == null)
            return;
        plugin.structuresChanged(tower.owner());
        Inventory loot = lootInventories.remove(key);
        if (loot != null) {
            tower.setLootContents(loot.getContents());
            plugin.core().gui().releaseInventory(loot);
        }
        towerDamageCredits.values().removeIf(credit -> credit.towerKey().equals(key));

        if (dropLootWhenBroken) {
            World world = Bukkit.getWorld(key.worldId());
            if (world != null && world.isChunkLoaded(key.chunkX(), key.chunkZ())) {
                Location location = new Location(world,
                        key.x() + 0.5, key.y() + 0.5, key.z() + 0.5);
                for (ItemStack item : tower.lootContents(lootSize(tower))) {
                    if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                        world.dropItemNaturally(location, item);
                    }
                }
                int storedExperience = tower.withdrawStoredExperience();
                if (storedExperience > 0) {
                    world.spawn(location, ExperienceOrb.class)
                            .setExperience(storedExperience);
                }
            }
        }
        queueSave();
    }

    /**
     * Size is the configured minimum or enough full rows for the last occupied stored slot,
     * whichever is larger, up to 54; with 27 configured and an item in slot 40, (41 + 8) / 9 * 9
     * gives 45.
     */
    private int lootSize(Tower tower) {
        ItemStack[] stored = tower.lootContents(54);
        int last = -1;
        for (int slot = 0; slot < stored.length; slot++) {
            if (stored[slot] != null && !stored[slot].getType().isAir()) last = slot;
        }
        int needed = (last + 1 + 8) / 9 * 9;
        return Math.max(lootInventorySize, Math.min(54, needed));
    }

    /**
     * Iterates over a copy, then clears the map; inventories of towers no longer registered are
     * released without being copied anywhere.
     */
    private void closeAndSyncLootInventories() {
        for (Map.Entry<BlockKey, Inventory> entry : List.copyOf(lootInventories.entrySet())) {
            Tower tower = towers.get(entry.getKey());
            Inventory inventory = entry.getValue();
            if (tower != null) {
                tower.setLootContents(inventory.getContents());
            }
            plugin.core().gui().releaseInventory(inventory);
        }
        lootInventories.clear();
    }

    /**
     * Normalises a null map to empty and keeps an immutable copy.
     */
    record TowersState(Map<String, TowerRecord> towers) {
        TowersState {
            towers = towers == null ? Map.of() : Map.copyOf(towers);
        }

        static TowersState empty() {
            return new TowersState(Map.of());
        }
    }

    /**
     * The eight-argument constructor covers records without controls; the compact constructor
     * replaces null grants and loot with empty maps, keeps the grant order and makes both
     * unmodifiable.
     */
    record TowerRecord(String type, int damageLevel, int rangeLevel, int speedLevel,
                       int lootingLevel, int storedExperience, String owner,
                       Map<Integer, String> loot, String targetProfile, String redstoneMode,
                       Map<String, Integer> grants) {
        TowerRecord(String type, int damageLevel, int rangeLevel, int speedLevel, int lootingLevel,
                    int storedExperience, String owner, Map<Integer, String> loot) {
            this(type, damageLevel, rangeLevel, speedLevel, lootingLevel, storedExperience,
                    owner, loot, null, null, Map.of());
        }

        TowerRecord {
            grants = grants == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(grants));
            loot = loot == null ? Map.of() : Map.copyOf(loot);
        }
    }

    static final Map<Integer, UnaryOperator<JsonObject>> STATE_MIGRATIONS =
            Map.of(2, value -> value);

    private void loadTowers() {
        loadTowers(store.load());
    }

    /**
     * Replaces the registry with the given state. Each entry is loaded on its own, so a bad key,
     * unknown type or bad owner is logged and skipped. Loot outside slots 0..53, undecodable items
     * and empty items are dropped.
     */
    private void loadTowers(TowersState state) {
        towers.clear();
        DataEncoder encoder = plugin.core().data().dataEncoder();
        for (Map.Entry<String, TowerRecord> saved : state.towers().entrySet()) {
            try {
                BlockKey key = BlockKey.parse(saved.getKey());
                TowerRecord record = saved.getValue();
                TowerType type = TowerType.byConfigKey(
                        record.type() == null ? "" : record.type());
                if (type == null) {
                    throw new IllegalArgumentException("unknown type");
                }

                ItemStack[] contents = new ItemStack[54];
                for (Map.Entry<Integer, String> slot : record.loot().entrySet()) {
                    if (slot.getKey() == null || slot.getKey() < 0 || slot.getKey() >= contents.length) {
                        continue;
                    }
                    ItemStack item = encoder.decodeItem(slot.getValue());
                    if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                        contents[slot.getKey()] = item;
                    }
                }
                Tower loaded = new Tower(key, type,
                        record.damageLevel(), record.rangeLevel(), record.speedLevel(),
                        record.lootingLevel(), 10, record.storedExperience(), contents);
                if (record.owner() != null && !record.owner().isBlank()) {
                    loaded.owner(UUID.fromString(record.owner()));
                }
                loaded.targetProfile = TowerControls.TargetProfile.load(record.targetProfile());
                loaded.redstoneMode = TowerControls.RedstoneMode.load(record.redstoneMode());
                loaded.controls.load(record.grants());
                towers.put(key, loaded);
            } catch (RuntimeException exception) {
                DebugMessages.mid("[BlockIntegrations/TowerManager] Invalid tower entry in towers.json: " + saved.getKey());
            }
        }
    }

    /**
     * Debounces saves: the first change schedules one save after saveDelayTicks, and later changes
     * ride along until it runs; nothing is scheduled while the plugin is disabled.
     */
    private void queueSave() {
        if (saveQueued || !plugin.isEnabled()) {
            return;
        }
        saveQueued = true;
        tasks.later(saveDelayTicks, () -> {
            saveQueued = false;
            saveTowers(true);
        });
    }

    private void saveTowers() {
        saveTowers(false);
    }

    /**
     * Copies open loot inventories into their towers, encodes each tower into a record and numbers
     * the snapshot on the calling thread. The write runs asynchronously only if requested and the
     * plugin is enabled.
     */
    private void saveTowers(boolean async) {
        DataEncoder encoder = plugin.core().data().dataEncoder();
        Map<String, TowerRecord> records = new LinkedHashMap<>();
        for (Tower tower : towers.values()) {
            Inventory openLoot = lootInventories.get(tower.key);
            if (openLoot != null) {
                tower.setLootContents(openLoot.getContents());
            }

            Map<Integer, String> loot = new TreeMap<>();
            ItemStack[] contents = tower.lootContents(lootSize(tower));
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack item = contents[slot];
                if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                    loot.put(slot, encoder.encodeItem(item));
                }
            }
            records.put(tower.key.serialize(), new TowerRecord(
                    tower.type.configKey,
                    tower.level(TowerUpgrade.DAMAGE),
                    tower.level(TowerUpgrade.RANGE),
                    tower.level(TowerUpgrade.SPEED),
                    tower.level(TowerUpgrade.LOOTING),
                    tower.storedExperience(),
                    tower.owner() == null ? null : tower.owner().toString(),
                    loot,
                    tower.targetProfile.name(),
                    tower.redstoneMode.name(),
                    tower.controls.snapshot()));
        }
        TowersState state = new TowersState(records);
        long revision = ++nextSaveRevision;
        if (async && plugin.isEnabled()) {
            tasks.async(() -> persistSnapshot(revision, state));
        } else {
            persistSnapshot(revision, state);
        }
    }

    /**
     * Synchronized with recoverStorage. A snapshot whose revision is not newer than the last
     * written one is dropped, so an async revision 5 finishing after a synchronous revision 6
     * never overwrites it.
     */
    private synchronized void persistSnapshot(long revision, TowersState state) {
        if (revision <= lastWrittenRevision) {
            return;
        }
        lastWrittenRevision = revision;
        store.save(state);
    }

    /**
     * Built-in cost lists used when the config supplies none.
     */
    private List<Integer> defaultCosts(TowerUpgrade upgrade) {
        return switch (upgrade) {
            case DAMAGE -> List.of(100, 175, 275, 400, 550, 750, 1000, 1300, 1650, 2050);
            case RANGE -> List.of(75, 125, 200, 300, 425, 575, 775, 1000, 1300, 1650);
            case SPEED -> List.of(125, 200, 300, 425, 600, 825, 1100, 1450, 1850, 2300);
            case LOOTING -> List.of(500, 1250, 2500);
        };
    }

    private double positive(double value, double minimum) {
        return Math.max(minimum, value);
    }

    private double bounded(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator on every server locale.
     */
    private String oneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

}
