/*
 * Lets players own furnaces, blast furnaces and smokers, buy upgrades for them with player
 * experience, and applies those upgrades inside the furnace events. Each block's persistent data
 * holds its owner, upgrade levels and stored experience remainder. An in-memory FurnaceIndex
 * mirrors the owned blocks and is written to furnaces.json by a delayed, batched task. Skill
 * experience owed to owners builds up in pendingSkillExperience, is saved to its own state file,
 * and is paid out while the owner is online. start() must run before anything else, because it
 * loads settings, pending experience and the index before it registers listeners and scans loaded
 * chunks. Dialog buttons capture only a BlockKey and look the block up again on click, so each
 * action checks the live block before changing it.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Furnace;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

final class FurnaceManager implements Listener {
    private final BlockIntegrations plugin;
    /**
     * Key under which a block stores its authoritative owner UUID as a string; the SkillsBridge
     * owner key is a copy of it that ensureSkillsOwner keeps in step.
     */
    private final NamespacedKey fixedOwnerKey;
    /**
     * Key for vanilla experience stored on the block itself; storedExperience adds it to the
     * experience of the furnace's own used recipes.
     */
    private final NamespacedKey experienceRemainderKey;
    /**
     * Exposes both state files to the admin diagnostics; it relies on the stores built in the
     * constructor, so it can be called before start().
     */
    void registerStorageDiagnostics() {
        pendingStore.registerDiagnostics(plugin.core().admin().diagnostics(), plugin.host());
        indexStore.registerDiagnostics(plugin.core().admin().diagnostics(), plugin.host());
    }
    /**
     * One key per upgrade, filled once in the constructor; level, setLevel and portableLevels all
     * read through this map.
     */
    private final Map<FurnaceUpgrade, NamespacedKey> levelKeys = new EnumMap<>(FurnaceUpgrade.class);
    /**
     * Per-upgrade cost lists indexed by the current level, rebuilt on every loadSettings;
     * upgradeCost clamps the index, so a short list reuses its last price for higher levels.
     */
    private final Map<FurnaceUpgrade, List<Integer>> upgradeCosts = new EnumMap<>(FurnaceUpgrade.class);
    /**
     * Keys have the form "uuid:discipline" from pendingKey; values are unpaid skill points, which
     * may be fractional until delivery pays whole points.
     */
    private final Map<String, Double> pendingSkillExperience = new HashMap<>();
    /**
     * Observed telemetry only; it is cleared on shutdown and per block or chunk on break,
     * explosion and unload, and is never saved.
     */
    private final FurnaceMetrics metrics = new FurnaceMetrics();
    /**
     * Carries a smelt event from onSmeltUpgrades at HIGHEST to onSmeltMetrics at MONITOR of the
     * same dispatch; identity membership matches the exact event object, and the MONITOR handler
     * removes every entry again.
     */
    private final Set<FurnaceSmeltEvent> pendingManagedSmelts = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Marks events whose result received the yield bonus, so the metrics handler can count bonus
     * items without rolling the chance again.
     */
    private final Set<FurnaceSmeltEvent> pendingYieldBonuses = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * JSON store for pending skill experience; the saved marker for the legacy import travels
     * inside it.
     */
    private final StateFile<PendingState> pendingStore;
    /**
     * Legacy YAML balance file; loadPendingSkillExperience merges it once and then renames it with
     * a ".migrated" suffix.
     */
    private final File legacyPendingFile;
    /**
     * Mirrored into every saved PendingState, so the import marker survives later saves and the
     * legacy file is never merged twice.
     */
    private boolean legacyPendingImported;
    /**
     * Copied from the feature flag by loadSettings; most handlers and every purchase path return
     * early while it is false.
     */
    private boolean enabled;
    /**
     * Global level cap from config, clamped to 1..10; maximumLevel(upgrade) combines it with each
     * upgrade's own cap.
     */
    private int maximumLevel;
    private double xpBoostPerLevel;
    /**
     * Rebuilt on each settings load from the bounded per-level speed, fuel and yield factors.
     */
    private FurnaceUpgradeStats stats;
    private final TaskGroup tasks;
    /**
     * Non-null while a pending-experience save is scheduled; it folds many save requests into one
     * write.
     */
    private BukkitTask pendingSaveTask;
    private final FurnaceIndex index = new FurnaceIndex();
    private final StateFile<FurnaceIndex.State> indexStore;
    /**
     * True while an index save is waiting, so repeated changes within 100 ticks produce a single
     * write.
     */
    private boolean indexSaveQueued;
    /**
     * Schema version handed to the pending-experience StateFile.
     */
    static final int PENDING_SCHEMA = 2;

    /**
     * Builds only keys, the task group and the two StateFile handles; nothing is read from disk
     * until start() or recoverStorage.
     */
    FurnaceManager(BlockIntegrations plugin) {
        this.plugin = plugin;
        this.fixedOwnerKey = new NamespacedKey(plugin.host(), "furnace_fixed_owner");
        this.experienceRemainderKey = new NamespacedKey(plugin.host(), "furnace_experience_remainder");
        this.tasks = plugin.core().tasks().of(plugin.host(), "BlockIntegrations/FurnaceManager");
        // Pending skill experience uses schema PENDING_SCHEMA and an empty PendingState as its
        // default when no file exists.
        this.pendingStore = new StateFile<>(new File(plugin.getDataFolder(),
                "pending-furnace-skill-xp.json").toPath(), "BlockIntegrations/FurnaceManager",
                PendingState.class, PENDING_SCHEMA, Map.of(), PendingState::empty,
                plugin.core().data().files());
        this.legacyPendingFile = new File(plugin.getDataFolder(), "pending-mcmmo-furnace-xp.yml");
        // The furnace index uses schema 1 and FurnaceIndex.State.empty as its default.
        this.indexStore = new StateFile<>(new File(plugin.getDataFolder(),
                "furnaces.json").toPath(), "BlockIntegrations/FurnaceManager",
                FurnaceIndex.State.class, 1, Map.of(), FurnaceIndex.State::empty,
                plugin.core().data().files());
        // Each upgrade gets a key of the form "furnace_<configKey>_level".
        for (FurnaceUpgrade upgrade : FurnaceUpgrade.values())
            this.levelKeys.put(upgrade, new NamespacedKey(plugin.host(), "furnace_" + upgrade.configKey + "_level"));
    }

    void handleSharedEvents(EventStages stages) {
        stages.handle(plugin.host(), PlayerInteractEvent.class, EventStage.ACT, this::onFurnaceInteract);
        stages.handle(plugin.host(), InventoryClickEvent.class, EventStage.OBSERVE,
                this::onFurnaceInventoryClick);
        stages.handle(plugin.host(), EntityExplodeEvent.class, EventStage.OBSERVE, this::onEntityExplode);
        stages.handle(plugin.host(), BlockExplodeEvent.class, EventStage.OBSERVE, this::onBlockExplode);
    }

    /**
     * The order matters: settings must exist before the index or pending balances are used, and
     * listeners are registered only after all state is loaded, so no event sees empty maps.
     */
    void start() {
        loadSettings();
        loadPendingSkillExperience();
        loadIndex();
        plugin.getServer().getPluginManager().registerEvents(this, plugin.host());
        handleBlockEvents(plugin.core().priority().stages());
        handleSharedEvents(plugin.core().priority().stages());
        // Delivers balances to players who are already online when the plugin starts, since they
        // will not fire a join event.
        tasks.later(20L, () -> Bukkit.getOnlinePlayers().forEach(player -> deliverPendingSkillExperience(player.getUniqueId())));
        // Indexes owned furnaces in chunks that were loaded before the chunk-load listener
        // existed.
        tasks.now(this::scanLoadedChunks);
    }

    /**
     * The delayed save paths run through tasks, so after the group is closed both stores are
     * written directly here instead of through the queued writers.
     */
    void shutdown() {
        tasks.close();
        metrics.clear();
        pendingManagedSmelts.clear();
        pendingYieldBonuses.clear();
        pendingSaveTask = null;
        // Pending Skills XP is not disposable state; save it synchronously.
        savePendingSkillExperience();
        indexStore.save(index.save());
    }

    /**
     * Restores each store from the recovery source only when the live state is empty, as the
     * supplied predicates check, and only after the candidate state passes validation.
     */
    void recoverStorage(List<String> results) {
        indexStore.recover(results, () -> index.size() == 0, state -> {
            // The state is loaded into a throwaway index first; if it keeps fewer entries than the
            // file lists, some entry was rejected, the exception aborts recovery, and the live
            // index is left untouched.
            FurnaceIndex validated = new FurnaceIndex();
            validated.load(state);
            if (validated.size() != state.furnaces().size())
                throw new IllegalArgumentException("invalid furnace entry");
            index.load(state);
        });
        pendingStore.recover(results, pendingSkillExperience::isEmpty, state -> {
            // Every key must begin with a parseable UUID before its colon, and every balance must
            // be finite and non-negative; one bad entry throws and rejects the whole state.
            state.pending().forEach((key, points) -> {
                UUID.fromString(key.substring(0, key.indexOf(':')));
                if (points == null || !Double.isFinite(points) || points < 0.0D)
                    throw new IllegalArgumentException("invalid XP balance");
            });
            pendingSkillExperience.putAll(state.pending());
            legacyPendingImported = state.legacyImported();
        });
    }

    void reloadSettings() { loadSettings(); }

    /**
     * Counts only indexed furnaces that the index considers upgraded, not every owned one.
     */
    int furnaceCount() { return index.upgradedCount(); }

    int maximumLevel() { return maximumLevel; }

    void sendGuide(CommandSender sender) {
        guideLines(sender).forEach(line -> plugin.core().compat().platform().sendMessage(sender, line));
    }

    /**
     * Builds the guide from the intro lines, one line that carries the global maximum level, and
     * the outro lines, all localised for the viewer.
     */
    List<Component> guideLines(CommandSender viewer) {
        Lang lang = plugin.lang();
        List<Component> lines = new ArrayList<>(lang.lines(viewer, "furnace.guide.intro"));
        lines.add(lang.component(viewer, "furnace.guide.paths", "max", maximumLevel));
        lines.addAll(lang.lines(viewer, "furnace.guide.outro"));
        return lines;
    }


    /**
     * Place and break are observed, not acted on; the place handler still checks isCancelled
     * itself.
     */
    void handleBlockEvents(EventStages stages) {
        stages.handle(plugin.host(), BlockPlaceEvent.class, EventStage.OBSERVE, this::onFurnacePlace);
        stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.OBSERVE, this::onFurnaceBreak);
    }

    /**
     * Synthetic BuildProbeEvent placements are ignored. A portable item restores its furnace data
     * before the enabled and permission checks, so a moved furnace keeps its levels even for
     * players without access. Otherwise a permitted placer becomes the owner.
     */
    public void onFurnacePlace(BlockPlaceEvent event) {
        if (event instanceof BuildProbeEvent) return;
        if (event.isCancelled() || !event.canBuild() || !isFurnace(event.getBlockPlaced().getType())) return;
        Block block = event.getBlockPlaced(); Player player = event.getPlayer();
        // The held stack is copied before anything else runs, so the portable data is read from
        // the item as it was placed.
        ItemStack sourceItem = event.getItemInHand().clone();
        Furnace furnace = furnace(block); if (furnace == null || event.isCancelled()) return;
        PortableBlockData.State portable = plugin.portableBlocks().read(sourceItem);
        // Kind, material and stored type name must all match the placed block, so a portable
        // furnace item restores only onto the same furnace type.
        if (portable != null && "furnace".equals(portable.kind())
                && portable.material() == block.getType() && portable.type().equals(block.getType().name())) {
            restorePortableFurnace(furnace, portable);
            return;
        }
        if (!enabled || !player.hasPermission("blockintegrations.furnaces")) return;
        setFixedOwner(furnace, player.getUniqueId());
        // update(false, false) neither forces nor applies physics; it reports false when the block
        // no longer matches the snapshot, and then the furnace is not indexed and no hint is sent.
        if (furnace.update(false, false)) {
            remember(furnace);
            // One-time hint per player, remembered in the player's own data.
            NamespacedKey hint = new NamespacedKey(plugin.host(), "furnace-hint");
            if (player.getPersistentDataContainer().has(hint, PersistentDataType.BYTE)) return;
            player.getPersistentDataContainer().set(hint, PersistentDataType.BYTE, (byte) 1);
            // The chat button captures only the key; openFurnaceFromChat looks the furnace up
            // again and checks it when the button is clicked.
            BlockKey key = BlockKey.of(block);
            Lang lang = plugin.lang();
            plugin.core().compat().platform().sendMessage(player,
                    lang.component(player, "furnace.placed", "name", furnaceName(player, block.getType()))
                            .append(plugin.core().message().chat().button(
                                    lang.plain(player, "chat.upgrades"),
                                    lang.plain(player, "chat.upgrades-hover"),
                                    p -> openFurnaceFromChat(p, key))));
        }
    }

    /**
     * Swaps the dropped furnace item for a portable item that carries its levels, owner and stored
     * remainder, before later listeners see the drop.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onFurnaceDrop(BlockDropItemEvent event) {
        if (event.isCancelled() || !(event.getBlockState() instanceof Furnace furnace)
                || !isFurnace(furnace.getType())) return;
        Map<String, Integer> levels = portableLevels(furnace);
        double experience = portableRemainder(furnace);
        UUID owner = fixedOwner(furnace);
        // A drop stays plain only when there are no levels and no remainder and the furnace is
        // unowned or is being broken by its owner while sneaking. For example, a non-owner
        // breaking an un-upgraded owned furnace still gets a portable item that keeps the owner.
        boolean empty = experience == 0.0D
                && levels.values().stream().noneMatch(level -> level > 0);
        if (empty && (owner == null || owner.equals(event.getPlayer().getUniqueId())
                && event.getPlayer().isSneaking())) return;
        // Only the first single-item stack of the furnace's own type is replaced; the loop returns
        // right after rewriting it.
        for (Item dropped : event.getItems()) {
            ItemStack item = dropped.getItemStack();
            if (item != null && item.getType() == furnace.getType() && item.getAmount() == 1) {
                dropped.setItemStack(plugin.portableBlocks().write(item, event.getPlayer(),
                        "furnace", furnace.getType().name(), levels, owner, experience));
                return;
            }
        }
    }

    /**
     * Opens the upgrade menu on a main-hand sneaking right-click on a furnace block. Other clicks,
     * and those VanillaClicks hands back to vanilla, are left alone.
     */
    public void onFurnaceInteract(PlayerInteractEvent event) {
        if (VanillaClicks.leaveToVanilla(event)) return;
        if (!enabled || event.getHand() != EquipmentSlot.HAND
                || event.getAction() != Action.RIGHT_CLICK_BLOCK || !event.getPlayer().isSneaking()
                || event.getClickedBlock() == null
                || !isFurnace(event.getClickedBlock().getType())) return;
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.FURNACE_UPGRADES,
                event.getPlayer(), event.getClickedBlock().getLocation())) return;
        // Cancelled before the permission check, so the vanilla furnace screen does not open even
        // when access is refused.
        event.setCancelled(true);
        Player player = event.getPlayer();
        if (!player.hasPermission("blockintegrations.furnaces")) {
            plugin.lang().send(player, "furnace.no-use");
            return;
        }
        Furnace furnace = furnace(event.getClickedBlock());
        if (furnace == null)
            return;
        UUID owner = fixedOwner(furnace);
        // A furnace without an owner is claimed by the first permitted player who sneak-clicks it,
        // and is indexed at once.
        if (owner == null) {
            owner = player.getUniqueId();
            setFixedOwner(furnace, owner);
            furnace.update(true, false);
            remember(furnace);
            if (owner.equals(player.getUniqueId()))
                plugin.lang().send(player, "furnace.claimed");
        }
        // Players who are neither the owner nor holders of manage-others are told who owns the
        // furnace, and no menu opens.
        if (!owner.equals(player.getUniqueId())
                && !player.hasPermission("blockintegrations.furnaces.manage-others")) {
            plugin.lang().send(player, "furnace.owned-by", "owner", ownerName(player, owner));
            return;
        }
        // Repairs the skills owner copy before the menu opens, in case it differs from the fixed
        // owner.
        ensureSkillsOwner(furnace);
        openMenu(player, furnace);
    }

    /**
     * At LOWEST, before the fuel handlers, the skills owner copy and the index entry are brought
     * in line with the block.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBurnOwnership(FurnaceBurnEvent event) { ensureManagedOwner(event.getBlock()); }

    /**
     * Scales the burn time by the fuel multiplier for the furnace's FUEL level, with a floor of
     * one tick; for example, a burn time of 1600 with a multiplier of 1.2 becomes 1920.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFuelEfficiency(FurnaceBurnEvent event) {
        Furnace furnace = managedFurnace(event.getBlock());
        if (furnace == null)
            return;
        int level = level(furnace, FurnaceUpgrade.FUEL);
        if (level > 0)
            event.setBurnTime(Math.max(1, (int) Math.round(event.getBurnTime() * stats.fuelMultiplier(level))));
    }

    /**
     * Counts a fuel item only when the event really burns and uses up fuel and the block is a
     * managed furnace.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFuelMetrics(FurnaceBurnEvent event) {
        if (event.isBurning() && BukkitFeatures.consumesFuel(event)
                && managedFurnace(event.getBlock()) != null)
            metrics.fuel(BlockKey.of(event.getBlock()));
    }

    /**
     * Same ownership repair as for burning, run before the smelt upgrades at HIGHEST.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSmeltOwnership(FurnaceSmeltEvent event) { ensureManagedOwner(event.getBlock()); }

    /**
     * Registers the event for the metrics handler, then applies Multi-smelt, and then rolls Yield
     * against the already enlarged result.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSmeltUpgrades(FurnaceSmeltEvent event) {
        Furnace furnace = managedFurnace(event.getBlock());
        if (furnace == null)
            return;
        // Added before any early exit inside the upgrade logic, so onSmeltMetrics recognises every
        // managed smelt.
        pendingManagedSmelts.add(event);
        int additionalInputs = applyMultiSmelt(furnace, event);

        int level = level(furnace, FurnaceUpgrade.YIELD);
        // The yield roll succeeds with probability yieldChance(level), and only when canAddBonus
        // confirms one more item still fits both the result and the output slot.
        boolean yieldBonus = level > 0
                && ThreadLocalRandom.current().nextDouble() < stats.yieldChance(level)
                && canAddBonus(furnace, event.getResult());
        if (yieldBonus) {
            ItemStack result = event.getResult().clone();
            // The bonus always adds exactly one item to whatever the result is after Multi-smelt.
            result.setAmount(result.getAmount() + 1);
            event.setResult(result);
            plugin.core().particle().spawn(Particle.HAPPY_VILLAGER,
                    event.getBlock().getLocation().add(0.5D, 1.0D, 0.5D), 5, 0.25D, 0.2D, 0.25D, 0.0D, null);
        }
        if (yieldBonus) pendingYieldBonuses.add(event);
        // Flame particles scale with the extra inputs and are capped at 20; 3 extra inputs give 6
        // particles, and 15 give 20.
        if (additionalInputs > 0)
            plugin.core().particle().spawn(Particle.FLAME,
                    event.getBlock().getLocation().add(0.5D, 0.8D, 0.5D),
                    Math.min(20, additionalInputs * 2), 0.25D, 0.2D, 0.25D, 0.01D, null);

        // The result may have just been modified by Multi-smelt or Yield. Capture every
        // consumed recipe once after those changes, without calculating yield twice.
        scheduleAdditionalExperience(furnace, event, additionalInputs);
    }

    /**
     * Runs even for cancelled events, so both identity sets are emptied for every event they hold;
     * only uncancelled managed smelts are counted.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSmeltMetrics(FurnaceSmeltEvent event) {
        boolean managed = pendingManagedSmelts.remove(event);
        if (!managed || event.isCancelled()) {
            pendingYieldBonuses.remove(event);
            return;
        }
        boolean yieldBonus = pendingYieldBonuses.remove(event);
        ItemStack result = event.getResult();
        // Counts the final result amount after every upgrade and other plugin has changed it; a
        // missing or air result counts as zero.
        int outputItems = result == null || result.getType().isAir() ? 0 : result.getAmount();
        metrics.smelt(BlockKey.of(event.getBlock()), outputItems, yieldBonus);
    }

    /**
     * Replaces the total cook time with the value stats.cookTime derives from the vanilla time and
     * the SPEED level.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFastSmelt(FurnaceStartSmeltEvent event) {
        Furnace furnace = managedFurnace(event.getBlock());
        if (furnace == null)
            return;
        int level = level(furnace, FurnaceUpgrade.SPEED);
        if (level > 0)
            event.setTotalCookTime(stats.cookTime(event.getTotalCookTime(), level));
    }

    /**
     * Any click in a real furnace inventory repairs the skills owner copy on its holder.
     */
    public void onFurnaceInventoryClick(InventoryClickEvent event) {
        Inventory top = plugin.core().compat().inventory().top(event.getView());
        // Plugin-managed menus are not real furnace inventories and must not trigger
        // ownership side effects.
        if (plugin.core().gui().isManaged(top)) return;
        if (top instanceof FurnaceInventory furnaceInventory)
            ensureSkillsOwner(furnaceInventory.getHolder());
    }

    /**
     * Opening a furnace inventory repairs the skills owner copy in the same way.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFurnaceOpen(InventoryOpenEvent event) {
        if (event.getInventory() instanceof FurnaceInventory furnaceInventory)
            ensureSkillsOwner(furnaceInventory.getHolder());
    }

    /**
     * Delivery waits 20 ticks after join instead of running inside the join event itself.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID owner = event.getPlayer().getUniqueId();
        tasks.later(20L, () -> deliverPendingSkillExperience(owner));
    }

    /**
     * The chat button can be clicked long after it was sent, so permission, whether the chunk is
     * loaded, ownership, owner rights and distance are all checked again in that order.
     */
    private void openFurnaceFromChat(Player player, BlockKey key) {
        Lang lang = plugin.lang();
        if (!player.hasPermission("blockintegrations.furnaces")) {
            lang.send(player, "furnace.no-use");
            return;
        }
        Furnace furnace = loadedFurnace(key);
        // An unloaded, removed or unowned furnace all lead to the same "gone" message.
        UUID owner = furnace == null ? null : fixedOwner(furnace);
        if (owner == null) {
            lang.send(player, "furnace.gone");
            return;
        }
        if (!owner.equals(player.getUniqueId()) && !player.hasPermission("blockintegrations.furnaces.manage-others")) {
            lang.send(player, "furnace.owned-by", "owner", ownerName(player, owner));
            return;
        }
        if (!ChatLinks.near(plugin, player, key, "chat.too-far.furnace")) return;
        ensureSkillsOwner(furnace);
        openMenu(player, furnace);
    }


    /**
     * Builds the upgrade dialog from the live block. Each upgrade button captures the level and
     * cost it showed, and applyUpgrade answers CHANGED if either has moved by the time it is
     * clicked.
     */
    private void openMenu(Player player, Furnace furnace) {
        Lang lang = plugin.lang();
        // Snapshot the target and owner used to build this dialog; the dialog is
        // only kept open while both still match.
        BlockKey key = BlockKey.of(furnace.getBlock()); UUID shownOwner = fixedOwner(furnace); Material shownType = furnace.getType();
        String name = furnaceName(player, furnace.getType());
        List<DialogBody> body = new ArrayList<>();
        List<DialogButton> buttons = new ArrayList<>();
        body.add(DialogBody.plainMessage(lang.component(player, "furnace.dialog.header",
                "name", name, "owner", ownerName(player, fixedOwner(furnace)))));
        // The metrics snapshot for this block fills the observed line, with 60 passed as the
        // seconds value.
        FurnaceMetrics.Snapshot observed = metrics.snapshot(key);
        body.add(DialogBody.plainMessage(lang.component(player, "furnace.metrics.observed",
                "seconds", 60, "smelts", observed.smeltCycles(), "fuel", observed.fuelItems(),
                "outputs", observed.outputItems(), "yield", observed.yieldBonusItems())));
        // Queued skill experience is summed for the furnace's owner, not for the viewer, and its
        // line appears only when it is positive.
        double queuedSkillXp = queuedSkillExperience(shownOwner);
        if (queuedSkillXp > 0.0D)
            body.add(DialogBody.plainMessage(lang.component(player, "furnace.metrics.pending-skill",
                    "xp", plugin.number(player, "%.2f", queuedSkillXp))));
        for (FurnaceUpgrade upgrade : FurnaceUpgrade.values()) {
            int shown = level(furnace, upgrade);
            int maximum = maximumLevel(upgrade);
            // A maxed upgrade gets cost 0 and no purchase button.
            int cost = shown >= maximum ? 0 : upgradeCost(upgrade, shown);
            String upgradeName = lang.plain(player, upgrade.nameKey());
            String effect = upgradeValue(player, upgrade, shown);
            if (shown >= maximum) {
                body.add(DialogBody.plainMessage(lang.component(player, "upgrade.line-max",
                        "upgrade", upgradeName, "level", shown, "max", maximum, "value", effect)));
            } else {
                String next = upgradeValue(player, upgrade, shown + 1);
                // SPEED and YIELD get an extra preview line that compares their current and next
                // values.
                if (upgrade == FurnaceUpgrade.SPEED) {
                    double current = stats.speedMultiplier(shown);
                    double after = stats.speedMultiplier(shown + 1);
                    body.add(DialogBody.plainMessage(lang.component(player, "furnace.metrics.speed-preview",
                            "current", plugin.number(player, "%.2f", current),
                            "next", plugin.number(player, "%.2f", after))));
                } else if (upgrade == FurnaceUpgrade.YIELD) {
                    body.add(DialogBody.plainMessage(lang.component(player, "furnace.metrics.yield-preview",
                            "current", plugin.number(player, "%.1f %%", stats.yieldChance(shown) * 100.0D),
                            "next", plugin.number(player, "%.1f %%", stats.yieldChance(shown + 1) * 100.0D))));
                }
                body.add(DialogBody.plainMessage(lang.component(player, "upgrade.line",
                        "upgrade", upgradeName, "level", shown, "max", maximum, "value", effect, "next", next,
                        "cost", cost)));
                buttons.add(new DialogButton(lang.component(player, "upgrade.button",
                        "upgrade", upgradeName, "next", next, "cost", cost),
                        (p, response) -> upgradeFurnace(p, key, upgrade, shown, cost)));
            }
        }

        // mine holds the levels at the moment the menu opens; the save button stores that
        // snapshot, not the levels at click time.
        final EnumMap<FurnaceUpgrade, Integer> mine;
        if (BlockIntegrations.enabled(plugin, Feature.BLUEPRINTS)
                && player.hasPermission("blockintegrations.furnaces.upgrade")) {
            mine = blueprintLevels(furnace);
            buttons.add(new DialogButton(lang.component(player, "blueprint.save"),
                    lang.component(player, "blueprint.save-hover"), (p, response) -> {
                        // Levels are stored as an int array in enum order, and blueprint() reads
                        // them back by ordinal.
                        p.getPersistentDataContainer().set(blueprintKey(furnace.getType()),
                                PersistentDataType.INTEGER_ARRAY, mine.values().stream()
                                        .mapToInt(Integer::intValue).toArray());
                        lang.send(p, "blueprint.saved");
                    }));
            EnumMap<FurnaceUpgrade, Integer> print = blueprint(player, furnace.getType());
            if (print != null) {
                // The apply button appears only when the saved blueprint is above the current
                // levels in at least one step, and it shows the step count and total price.
                List<FurnaceUpgrade> steps = MachineBlueprints.steps(print, mine);
                if (!steps.isEmpty())
                    buttons.add(new DialogButton(lang.component(player, "blueprint.apply",
                            "steps", steps.size(), "cost", MachineBlueprints.cost(steps, mine, this::upgradeCost)),
                            lang.component(player, "blueprint.apply-hover"),
                            (p, response) -> applyBlueprint(p, key)));
            }
        } else
            mine = null;
        String stored = plugin.number(player, "%.2f", storedExperience(furnace));
        buttons.add(new DialogButton(lang.component(player, "furnace.dialog.withdraw", "xp", stored),
                (p, response) -> withdrawFurnaceExperience(p, key)));
        // Ownership transfer is offered only to the actual owner, not to players with
        // manage-others.
        if (player.getUniqueId().equals(shownOwner))
            buttons.add(new DialogButton(lang.component(player, "transfer-furnace"),
                    (p, response) -> chooseRecipient(p, key)));
        plugin.addWebButton(buttons, player, "furnace/" + key.webId());
        buttons.add(PortableMenuButtons.back(plugin.core(), plugin::openBlockGuideMenu));
        buttons.add(PortableMenuButtons.home(plugin.core()));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "furnace.dialog.title", "name", name), body, List.of(), buttons,
                p -> { if (!p.isOnline() || !p.hasPermission("blockintegrations.furnaces")) return false;
                    Furnace loaded = loadedFurnace(key);
                    return loaded instanceof Furnace current && current.getType() == shownType
                            && Objects.equals(shownOwner, fixedOwner(current)); }, () -> {}, "Schließen", 3));
    }

    /**
     * Maps each purchase outcome to a message. CHANGED and DONE reopen the menu with fresh values;
     * AREA_DENIED and any other outcome fall to the empty default branch.
     */
    private void upgradeFurnace(Player player, BlockKey key, FurnaceUpgrade upgrade,
                                int expectedLevel, int expectedCost) {
        Lang lang = plugin.lang();
        UpgradeResult result = applyUpgrade(player, key, upgrade, expectedLevel, expectedCost);
        // Looked up after the purchase, so the reopened menu and the owner name reflect the block
        // as it is now.
        Furnace furnace = loadedFurnace(key);
        switch (result.outcome()) {
            case NO_PERMISSION -> lang.send(player, "furnace.no-upgrade-permission");
            case GONE -> {
                player.closeInventory();
                lang.send(player, "furnace.gone");
            }
            case DENIED -> {
                player.closeInventory();
                lang.send(player, "furnace.owned-by", "owner", ownerName(player,
                        furnace == null ? null : fixedOwner(furnace)));
            }
            case MAXED -> lang.send(player, "furnace.maxed");
            case CHANGED -> {
                lang.send(player, "upgrade.offer-changed");
                if (furnace != null) openMenu(player, furnace);
            }
            case NEED_XP -> lang.send(player, "upgrade.need-xp", "cost", result.cost());
            case DONE -> {
                if (furnace != null) openMenu(player, furnace);
            }
            default -> {}
        }
    }
    /** Revalidates every dialog-time condition before charging Experience. */
    UpgradeResult applyUpgrade(Player player, BlockKey key, FurnaceUpgrade upgrade,
                               int expectedLevel, int expectedCost) { return applyUpgrade(player, key, upgrade, expectedLevel, expectedCost, true); }

    /**
     * Checks, in order, that the feature is on, the player has upgrade permission, the furnace is
     * loaded and owned, the player is owner or manager, and the area allows upgrades; it then
     * checks the level cap and that the price still matches. Experience is taken before the level
     * is written.
     */
    UpgradeResult applyUpgrade(Player player, BlockKey key, FurnaceUpgrade upgrade,
                               int expectedLevel, int expectedCost, boolean announce) {
        Lang lang = plugin.lang();
        if (!enabled)
            return UpgradeResult.of(UpgradeResult.Outcome.GONE);
        if (!player.hasPermission("blockintegrations.furnaces.upgrade"))
            return UpgradeResult.of(UpgradeResult.Outcome.NO_PERMISSION);
        // Re-resolve the block from its key; ownership is checked again here rather
        // than trusted from the time the menu was opened.
        Furnace furnace = loadedFurnace(key);
        if (furnace == null || fixedOwner(furnace) == null)
            return UpgradeResult.of(UpgradeResult.Outcome.GONE);
        UUID owner = fixedOwner(furnace);
        if (!owner.equals(player.getUniqueId()) && !player.hasPermission("blockintegrations.furnaces.manage-others"))
            return UpgradeResult.of(UpgradeResult.Outcome.DENIED);
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.FURNACE_UPGRADES, player, furnace.getLocation()))
            return UpgradeResult.of(UpgradeResult.Outcome.AREA_DENIED);
        int current = level(furnace, upgrade);
        if (current >= maximumLevel(upgrade))
            return new UpgradeResult(UpgradeResult.Outcome.MAXED, current, 0);
        int cost = upgradeCost(upgrade, current);
        // A negative expectedLevel skips the match check, as the blueprint path uses. For example,
        // if the dialog showed SPEED level 2 for 275 and the furnace has since reached 3, the
        // result is CHANGED with level 3 and the default cost of 400.
        if (expectedLevel >= 0 && (current != expectedLevel || cost != expectedCost))
            return new UpgradeResult(UpgradeResult.Outcome.CHANGED, current, cost);
        // A failed withdrawal leaves the furnace unchanged and reports the cost the player lacked.
        if (!takeExperience(player, cost))
            return new UpgradeResult(UpgradeResult.Outcome.NEED_XP, current, cost);

        // setLevel force-updates the block; the index is then refreshed so the new levels reach
        // the web view and the owner's structures.
        setLevel(furnace, upgrade, current + 1);
        ensureSkillsOwner(furnace);
        remember(furnace);
        if (announce) {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.7F, 1.35F);
            lang.send(player, "upgrade.done", "upgrade", lang.plain(player, upgrade.nameKey()),
                    "level", current + 1, "cost", cost);
        }
        return new UpgradeResult(UpgradeResult.Outcome.DONE, current + 1, cost);
    }
    /**
     * Shared check for every transfer step. The caller must be the fixed owner itself, be online
     * and near the block, and have the area allow upgrades there.
     */
    private boolean mayTransfer(Player owner, BlockKey key) {
        Furnace current = loadedFurnace(key);
        return enabled && current != null && owner.isOnline()
                && owner.hasPermission("blockintegrations.furnaces")
                && owner.getUniqueId().equals(fixedOwner(current))
                && ChatLinks.near(plugin, owner, key, "chat.too-far.furnace")
                && BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.FURNACE_UPGRADES, owner, current.getLocation());
    }

    /**
     * Lists players within 8 blocks of the furnace who hold the furnace permission. Each button
     * asks for confirmation, and the confirmation checks mayTransfer again along with the
     * recipient's presence within the same 8 blocks, 64 squared.
     */
    private void chooseRecipient(Player owner, BlockKey key) {
        if (!mayTransfer(owner, key)) return;
        Lang lang = plugin.lang();
        List<DialogButton> buttons = new ArrayList<>();
        for (Player recipient : plugin.core().compat().platform()
                .getNearbyPlayers(loadedFurnace(key).getLocation(), 8.0D))
            if (!owner.equals(recipient) && recipient.hasPermission("blockintegrations.furnaces"))
                buttons.add(new DialogButton(Component.text(recipient.getName()),
                        (p, response) -> plugin.confirm(p, "transfer-furnace", lang.component(p,
                                        "transfer-confirm", "name", recipient.getName()),
                                viewer -> mayTransfer(viewer, key) && recipient.isOnline()
                                        && recipient.hasPermission("blockintegrations.furnaces")
                                        && recipient.getWorld().equals(viewer.getWorld())
                                        && recipient.getLocation().distanceSquared(loadedFurnace(key).getLocation()) <= 64.0D,
                                viewer -> {
                                    // Before the owner changes, the previous owner is paid the
                                    // whole points of stored experience; the recipe buffer is
                                    // cleared and only the fraction stays on the block for the new
                                    // owner.
                                    Furnace furnace = loadedFurnace(key);
                                    double stored = storedExperience(furnace);
                                    int payout = FurnaceStoredExperience.payablePoints(stored);
                                    BukkitFeatures.clearRecipes(furnace);
                                    furnace.getPersistentDataContainer().set(experienceRemainderKey,
                                            PersistentDataType.DOUBLE,
                                            FurnaceStoredExperience.remainder(stored, payout));
                                    setFixedOwner(furnace, recipient.getUniqueId());
                                    // If the block update fails, no experience is paid and the
                                    // owner is told the operation failed.
                                    if (!furnace.update(false, false)) {
                                        lang.send(viewer, "furnace.withdraw-failed");
                                        return;
                                    }
                                    if (payout > 0) plugin.core().player().giveExperience(viewer, payout);
                                    remember(furnace);
                                    lang.send(recipient, "furnace.claimed");
                                    lang.send(viewer, "transfer-done", "name", recipient.getName(), "xp", payout);
                                },
                                viewer -> chooseRecipient(viewer, key))));
        // The back button reopens the menu only while the transfer conditions still hold.
        buttons.add(new DialogButton(lang.component(owner, "dashboard.back"), (p, response) -> {
            if (mayTransfer(p, key)) openMenu(p, loadedFurnace(key));
        }));
        plugin.core().dialogs().open(plugin.host(), owner, new DialogRequest(
                lang.component(owner, "transfer-furnace"), List.of(DialogBody.plainMessage(
                        lang.component(owner, "transfer-nearby"))), List.of(), buttons,
                p -> mayTransfer(p, key), () -> {}));
    }

    /**
     * Withdrawal is limited to the exact owner; manage-others does not grant it.
     */
    private void withdrawFurnaceExperience(Player player, BlockKey key) {
        Lang lang = plugin.lang();
        Furnace furnace = loadedFurnace(key);
        if (furnace == null) {
            player.closeInventory();
            lang.send(player, "furnace.gone");
            return;
        }
        UUID owner = fixedOwner(furnace);
        if (owner == null) {
            player.closeInventory();
            lang.send(player, "furnace.no-owner");
            return;
        }
        if (!owner.equals(player.getUniqueId())) {
            lang.send(player, "furnace.only-owner");
            return;
        }

        // The total is the stored remainder plus the experience of the used recipes, and
        // FurnaceStoredExperience decides how many whole points can be paid.
        double stored = storedExperience(furnace);
        int payout = FurnaceStoredExperience.payablePoints(stored);
        if (payout <= 0) {
            lang.send(player, "furnace.no-xp");
            return;
        }

        // Pay out the whole points: clear the recipe buffer and keep only the
        // fractional remainder stored on the furnace.
        BukkitFeatures.clearRecipes(furnace);
        furnace.getPersistentDataContainer().set(experienceRemainderKey,
                PersistentDataType.DOUBLE, FurnaceStoredExperience.remainder(stored, payout));
        ensureSkillsOwner(furnace);
        if (!furnace.update(false, false)) {
            lang.send(player, "furnace.withdraw-failed");
            return;
        }
        // Experience is given only after the block update succeeds, so a failed update pays
        // nothing.
        plugin.core().player().giveExperience(player, payout);
        plugin.structuresChanged(owner);

        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8F, 1.15F);
        lang.send(player, "furnace.withdrawn", "xp", payout,
                "name", furnaceName(player, furnace.getType()));
        openMenu(player, furnace);
    }

    /**
     * A missing remainder counts as zero before it is added to the furnace's used-recipe
     * experience.
     */
    private double storedExperience(Furnace furnace) {
        Double remainder = furnace.getPersistentDataContainer()
                .get(experienceRemainderKey, PersistentDataType.DOUBLE);
        return FurnaceStoredExperience.total(remainder == null ? 0.0D : remainder,
                furnace.getRecipesUsed());
    }

    /**
     * Resolves the viewer's language, so the same text formatting serves both the dialog and the
     * web view.
     */
    private String upgradeValue(CommandSender viewer, FurnaceUpgrade upgrade, int level) {
        return upgradeValue(plugin.lang().language(viewer), upgrade, level);
    }

    /**
     * Formats the effect at a given level: multipliers with one decimal, the yield chance as a
     * percentage, and Multi-smelt as items per cycle.
     */
    private String upgradeValue(String language, FurnaceUpgrade upgrade, int level) {
        Lang lang = plugin.lang();
        return switch (upgrade) {
            case SPEED -> lang.plain(language, "furnace.value.speed", "value",
                    plugin.number(language, "%.1f", stats.speedMultiplier(level)));
            case FUEL -> lang.plain(language, "furnace.value.fuel", "value",
                    plugin.number(language, "%.1f", stats.fuelMultiplier(level)));
            case YIELD -> lang.plain(language, "furnace.value.yield", "value",
                    plugin.number(language, "%.1f %%", stats.yieldChance(level) * 100.0D));
            case MULTISMELT -> lang.plain(language, "furnace.value.multismelt", "items",
                    FurnaceMultiSmelt.itemsPerCycle(level));
            case XP_BOOST -> lang.plain(language, "furnace.value.xp-boost", "value",
                    plugin.number(language, "%.1f",
                    FurnaceExperienceBoost.multiplier(level, xpBoostPerLevel)));
        };
    }

    /**
     * The effective cap is the lower of the global setting and the upgrade's own limit; for
     * example, a global cap of 6 limits an upgrade whose own limit is 10 to 6.
     */
    private int maximumLevel(FurnaceUpgrade upgrade) {
        return Math.min(maximumLevel, upgrade.maximumLevel);
    }

    /**
     * Every value is clamped: maximum-level to 1..10 (0 becomes 1, 25 becomes 10), XP boost to
     * 0..2, speed and yield factors to 0..1, and the fuel factor to 0..2.
     */
    private void loadSettings() {
        FileConfiguration config = plugin.getConfig();
        enabled = BlockIntegrations.enabled(plugin, Feature.FURNACES);
        maximumLevel = Math.max(1, Math.min(10,
                config.getInt("furnaces.upgrades.maximum-level", 10)));
        xpBoostPerLevel = bounded(config.getDouble("furnaces.xp-boost-per-level", 0.2D),
                0.0D, 2.0D);
        stats = new FurnaceUpgradeStats(
                bounded(config.getDouble("furnaces.speed-multiplier-per-level", 0.12D), 0.0D, 1.0D),
                bounded(config.getDouble("furnaces.fuel-efficiency-per-level", 0.10D), 0.0D, 2.0D),
                bounded(config.getDouble("furnaces.bonus-yield-chance-per-level", 0.025D), 0.0D, 1.0D));
        for (FurnaceUpgrade upgrade : FurnaceUpgrade.values()) {
            List<Integer> costs = new ArrayList<>(config.getIntegerList(
                    "furnaces.upgrades." + upgrade.configKey + "-costs"));
            // An empty or missing cost list falls back to the built-in defaults, and negative
            // prices are raised to 0 before the list is stored as an immutable copy.
            if (costs.isEmpty())
                costs = new ArrayList<>(defaultCosts(upgrade));
            costs.replaceAll(cost -> Math.max(0, cost));
            upgradeCosts.put(upgrade, List.copyOf(costs));
        }
    }

    /**
     * Repairs the skills owner copy, and rewrites the index only when the entry is missing or its
     * owner or type differs, which keeps writes off the frequent burn and smelt events.
     */
    private void ensureManagedOwner(Block block) {
        Furnace furnace = managedFurnace(block);
        if (furnace != null) {
            ensureSkillsOwner(furnace);
            // Only rewrite the index entry when it is missing or stale, not on every
            // fuel or cooking event.
            FurnaceIndex.Entry known = index.get(BlockKey.of(block));
            if (known == null || !known.owner().equals(fixedOwner(furnace))
                    || known.type() != furnace.getType())
                remember(furnace);
        }
    }

    /**
     * Returns null when the feature is off, the area does not allow furnace upgrades, the block is
     * not a furnace, or it has no valid owner; every upgrade handler relies on this.
     */
    private Furnace managedFurnace(Block block) {
        if (!enabled
                || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.FURNACE_UPGRADES, block.getLocation()))
            return null;
        Furnace furnace = furnace(block);
        return furnace == null || fixedOwner(furnace) == null ? null : furnace;
    }

    /**
     * Never loads a chunk; an unknown world or unloaded chunk gives null.
     */
    private Furnace loadedFurnace(BlockKey key) {
        World world = Bukkit.getWorld(key.worldId());
        if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) return null;
        return furnace(world.getBlockAt(key.x(), key.y(), key.z()));
    }

    /**
     * Returns a block-state snapshot, so data written to it has no effect until update is called.
     */
    private Furnace furnace(Block block) {
        return block != null && isFurnace(block.getType())
                && block.getState() instanceof Furnace furnace ? furnace : null;
    }

    /**
     * A missing or unparseable owner string gives null, and the furnace is then treated as unowned
     * everywhere.
     */
    private UUID fixedOwner(Furnace furnace) {
        String serialized = furnace.getPersistentDataContainer()
                .get(fixedOwnerKey, PersistentDataType.STRING);
        if (serialized == null)
            return null;
        try {
            return UUID.fromString(serialized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Writes the fixed owner and the skills owner copy together; callers still have to call update
     * for the change to reach the block.
     */
    private void setFixedOwner(Furnace furnace, UUID owner) {
        furnace.getPersistentDataContainer().set(fixedOwnerKey, PersistentDataType.STRING,
                owner.toString());
        furnace.getPersistentDataContainer().set(SkillsBridge.OWNER_KEY,
                PersistentDataType.STRING, owner.toString());
    }

    /**
     * Force-updates the block only when the copy differs from the fixed owner, so repeated calls
     * on unchanged furnaces write nothing.
     */
    private void ensureSkillsOwner(Furnace furnace) {
        if (furnace == null) return;
        UUID fixed = fixedOwner(furnace);
        if (fixed == null) return;
        String current = furnace.getPersistentDataContainer()
                .get(SkillsBridge.OWNER_KEY, PersistentDataType.STRING);
        if (!fixed.toString().equals(current)) {
            furnace.getPersistentDataContainer().set(SkillsBridge.OWNER_KEY,
                    PersistentDataType.STRING, fixed.toString());
            furnace.update(true, false);
        }
    }

    /**
     * Blueprints are kept per player and per furnace type under a lower-case key built from the
     * material name.
     */
    private NamespacedKey blueprintKey(Material type) {
        return new NamespacedKey(plugin.host(), "blueprint-" + type.name().toLowerCase(Locale.ROOT));
    }

    /**
     * An array whose length differs from the number of upgrades is rejected; each rank is clamped
     * to the current cap, so a blueprint saved under a higher cap is reduced on read.
     */
    private EnumMap<FurnaceUpgrade, Integer> blueprint(Player player, Material type) {
        int[] ranks = player.getPersistentDataContainer().get(blueprintKey(type), PersistentDataType.INTEGER_ARRAY);
        if (ranks == null || ranks.length != FurnaceUpgrade.values().length) return null;
        EnumMap<FurnaceUpgrade, Integer> print = new EnumMap<>(FurnaceUpgrade.class);
        for (FurnaceUpgrade upgrade : FurnaceUpgrade.values())
            print.put(upgrade, Math.clamp(ranks[upgrade.ordinal()], 0, maximumLevel(upgrade)));
        return print;
    }

    /**
     * Current clamped levels in enum order, used both as the blueprint save and as the base for
     * step planning.
     */
    private EnumMap<FurnaceUpgrade, Integer> blueprintLevels(Furnace furnace) {
        EnumMap<FurnaceUpgrade, Integer> levels = new EnumMap<>(FurnaceUpgrade.class);
        for (FurnaceUpgrade upgrade : FurnaceUpgrade.values()) levels.put(upgrade, level(furnace, upgrade));
        return levels;
    }

    private void applyBlueprint(Player player, BlockKey key) {
        applyBlueprint(player, key, -1);
    }

    /**
     * approvedSteps -1 marks a first click. If the player can afford only part of the plan, a
     * confirmation for the affordable prefix is shown and nothing is bought. An accepted
     * confirmation calls back with the approved count.
     */
    private void applyBlueprint(Player player, BlockKey key, int approvedSteps) {
        Lang lang = plugin.lang();
        if (!enabled || !BlockIntegrations.enabled(plugin, Feature.BLUEPRINTS)
                || !player.hasPermission("blockintegrations.furnaces.upgrade")) return;
        Furnace furnace = loadedFurnace(key);
        EnumMap<FurnaceUpgrade, Integer> print = furnace == null ? null : blueprint(player, furnace.getType());
        if (print == null || furnace == null) {
            lang.send(player, "furnace.gone");
            return;
        }
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.FURNACE_UPGRADES, player, furnace.getLocation())) return;
        int done = 0;
        long spent = 0;
        UpgradeResult last = null;
        EnumMap<FurnaceUpgrade, Integer> current = blueprintLevels(furnace);
        // Each blueprint step is bought as its own upgrade at its configured cost.
        List<FurnaceUpgrade> steps = MachineBlueprints.steps(print, current);
        // Creative players get an unlimited balance, so every step counts as affordable.
        int balance = player.getGameMode() == GameMode.CREATIVE
                ? Integer.MAX_VALUE : FuelMachines.playerPoints(player);
        int affordable = MachineBlueprints.affordable(steps, current, this::upgradeCost, balance);
        if (approvedSteps < 0 && affordable < steps.size()) {
            // When not even the first step is affordable, the player is told that step's cost and
            // nothing else happens.
            if (affordable == 0) {
                lang.send(player, "upgrade.need-xp", "cost", upgradeCost(steps.getFirst(),
                        current.getOrDefault(steps.getFirst(), 0)));
                return;
            }
            List<FurnaceUpgrade> offeredSteps = steps.subList(0, affordable);
            long offeredCost = MachineBlueprints.cost(offeredSteps, current, this::upgradeCost);
            plugin.confirm(player, "blueprint-purchase", lang.component(player, "blueprint-partial",
                    "count", affordable, "total", steps.size(), "cost", offeredCost),
                    p -> ChatLinks.near(plugin, p, key, "chat.too-far.furnace"),
                    p -> {
                        Furnace live = loadedFurnace(key);
                        // On confirm, the type, the blueprint, the current levels, the offered
                        // price and the balance are all compared again, and any difference cancels
                        // with "offer changed".
                        if (live == null || live.getType() != furnace.getType()
                                || !print.equals(blueprint(p, live.getType()))
                                || !current.equals(blueprintLevels(live))
                                || MachineBlueprints.cost(offeredSteps, current, this::upgradeCost)
                                != offeredCost || (p.getGameMode() != GameMode.CREATIVE
                                && FuelMachines.playerPoints(p) < offeredCost)) {
                            lang.send(p, "upgrade.offer-changed");
                            return;
                        }
                        applyBlueprint(p, key, affordable);
                    }, p -> {});
            return;
        }
        // An approved count is limited again by the fresh affordable count; for example, 4 steps
        // with 2 affordable lead to a confirmation for 2, and accepting it buys at most 2.
        int limit = approvedSteps < 0 ? steps.size() : Math.min(approvedSteps, affordable);
        for (FurnaceUpgrade step : steps.subList(0, limit)) {
            // Each step is bought through applyUpgrade without a price match and without its own
            // announcement; the loop stops at the first step that does not finish.
            last = applyUpgrade(player, key, step, -1, 0, false);
            if (!last.done()) break;
            done++;
            spent += last.cost();
        }
        if (done > 0) player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, .7f, 1.35f);
        // The closing message tells a partial stop for lack of experience, showing the missing
        // cost, apart from other stops and from full completion.
        if (last != null && !last.done()) {
            if (last.outcome() == UpgradeResult.Outcome.NEED_XP)
                lang.send(player, "blueprint.partial", "steps", done, "cost", spent, "need", last.cost());
            else
                lang.send(player, "blueprint.stopped", "steps", done, "cost", spent);
        } else
            lang.send(player, "blueprint.applied", "steps", done, "cost", spent);
        Furnace after = loadedFurnace(key);
        if (after != null) openMenu(player, after);
    }

    /**
     * Stored levels are clamped to the current cap on read; a stored 12 under a cap of 10 counts
     * as 10 without rewriting the block.
     */
    private int level(Furnace furnace, FurnaceUpgrade upgrade) {
        Integer stored = furnace.getPersistentDataContainer().get(levelKeys.get(upgrade), PersistentDataType.INTEGER);
        return Math.max(0, Math.min(maximumLevel(upgrade), stored == null ? 0 : stored));
    }

    /**
     * The level is clamped before writing, and the forced update applies it at once.
     */
    private void setLevel(Furnace furnace, FurnaceUpgrade upgrade, int level) {
        PersistentDataContainer data = furnace.getPersistentDataContainer();
        data.set(levelKeys.get(upgrade), PersistentDataType.INTEGER,
                Math.max(0, Math.min(maximumLevel(upgrade), level)));
        furnace.update(true, false);
    }

    /**
     * Clamps only to each upgrade's own limit, not the global setting, so portable items and index
     * entries keep levels above a lowered config cap.
     */
    private Map<String, Integer> portableLevels(Furnace furnace) {
        Map<String, Integer> levels = new HashMap<>();
        for (FurnaceUpgrade upgrade : FurnaceUpgrade.values()) {
            Integer stored = furnace.getPersistentDataContainer().get(
                    levelKeys.get(upgrade), PersistentDataType.INTEGER);
            levels.put(upgrade.configKey, Math.clamp(stored == null ? 0 : stored,
                    0, upgrade.maximumLevel));
        }
        return levels;
    }

    /**
     * A non-finite remainder becomes 0, and a negative one is raised to 0.
     */
    private double portableRemainder(Furnace furnace) {
        Double remainder = furnace.getPersistentDataContainer()
                .get(experienceRemainderKey, PersistentDataType.DOUBLE);
        return remainder == null || !Double.isFinite(remainder) ? 0.0D : Math.max(0.0D, remainder);
    }

    /**
     * Writes levels, remainder and, when present, the owner from the portable item; a failed
     * update is only logged, and the furnace is indexed only when the update succeeds.
     */
    private void restorePortableFurnace(Furnace furnace, PortableBlockData.State portable) {
        PersistentDataContainer data = furnace.getPersistentDataContainer();
        for (FurnaceUpgrade upgrade : FurnaceUpgrade.values()) {
            Integer stored = portable.levels().get(upgrade.configKey);
            data.set(levelKeys.get(upgrade), PersistentDataType.INTEGER,
                    Math.clamp(stored == null ? 0 : stored, 0, upgrade.maximumLevel));
        }
        data.set(experienceRemainderKey, PersistentDataType.DOUBLE, portable.experience());
        if (portable.owner() != null) {
            setFixedOwner(furnace, portable.owner());
            ensureSkillsOwner(furnace);
        }
        if (!furnace.update(false, false)) DebugMessages.mid("[FurnaceManager] Could not restore a moved furnace.");
        else remember(furnace);
    }

    /** Verifies the actual target stack; raw result size may exceed its max size. */
    private boolean canAddBonus(Furnace furnace, ItemStack eventResult) {
        // Rejects a result already at stack size. With an empty slot, 3 becomes 4; with 60 stored
        // and a result of 3 the total is 64 and fits, while 61 stored would make 65 and fails.
        if (eventResult == null || eventResult.getType().isAir()
                || eventResult.getAmount() >= eventResult.getMaxStackSize())
            return false;
        ItemStack stored = furnace.getInventory().getResult();
        if (stored == null || stored.getType().isAir())
            return eventResult.getAmount() + 1 <= eventResult.getMaxStackSize();
        return stored.isSimilar(eventResult)
                && stored.getAmount() + eventResult.getAmount() + 1 <= Math.min(
                        stored.getMaxStackSize(), eventResult.getMaxStackSize());
    }
    /**
     * Consumes extra input items from the smelting slot within the same cycle and enlarges the
     * result by the planned extra output. It returns the number of extra inputs, which drives
     * particles and experience.
     */
    private int applyMultiSmelt(Furnace furnace, FurnaceSmeltEvent event) {
        int multiSmeltLevel = level(furnace, FurnaceUpgrade.MULTISMELT);
        if (multiSmeltLevel <= 0) return 0;
        CookingRecipe<?> recipe = BukkitFeatures.recipe(event, furnace); if (recipe == null) return 0;
        FurnaceInventory inventory = furnace.getInventory(); ItemStack source = inventory.getSmelting(); ItemStack eventSource = event.getSource();
        ItemStack eventResult = event.getResult(); ItemStack recipeResult = recipe.getResult();
        // Requires more than one input item matching the event source, and a result that matches
        // the recipe's own result, so results already changed by other plugins are left alone.
        if (source == null || source.getType().isAir() || source.getAmount() <= 1
                || eventSource == null || !source.isSimilar(eventSource) || eventResult == null
                || eventResult.getType().isAir() || recipeResult == null || recipeResult.getType().isAir()
                || !eventResult.isSimilar(recipeResult)) return 0;
        ItemStack storedOutput = inventory.getResult();
        // A different item already in the output slot blocks Multi-smelt entirely.
        if (storedOutput != null && !storedOutput.getType().isAir() && !storedOutput.isSimilar(eventResult)) return 0;
        int storedOutputAmount = storedOutput == null || storedOutput.getType().isAir() ? 0 : storedOutput.getAmount();
        int maximumStackSize = storedOutput == null || storedOutput.getType().isAir() ? eventResult.getMaxStackSize()
                : Math.min(storedOutput.getMaxStackSize(), eventResult.getMaxStackSize());
        // FurnaceMultiSmelt.plan fits the extra work to the level, the available inputs and the
        // space left in the output stack.
        FurnaceMultiSmelt.Plan plan = FurnaceMultiSmelt.plan(multiSmeltLevel, source.getAmount(),
                storedOutputAmount, eventResult.getAmount(), recipeResult.getAmount(), maximumStackSize);
        if (plan.additionalInputs() <= 0) return 0;
        // Subtracts the extra inputs plus one from the slot; for example, 10 items with 3 extra
        // inputs leave 6, and a result of zero or less empties the slot.
        int remainingAmount = source.getAmount() - plan.additionalInputs() - 1;
        if (remainingAmount <= 0) inventory.setSmelting(null);
        else { ItemStack remainingSource = source.clone(); remainingSource.setAmount(remainingAmount); inventory.setSmelting(remainingSource); }
        ItemStack combinedResult = eventResult.clone();
        combinedResult.setAmount(eventResult.getAmount() + plan.additionalOutput());
        event.setResult(combinedResult);
        return plan.additionalInputs();
    }

    /**
     * Computes vanilla and skill experience for the extra inputs at event time and books it on a
     * later task. Skill experience is base × (1 + extra inputs) × boost multiplier; a base of 2
     * with 3 extra inputs and a multiplier of 1.4 gives 11.2.
     */
    private void scheduleAdditionalExperience(Furnace furnace, FurnaceSmeltEvent event,
                                              int additionalInputs) {
        BlockKey key = BlockKey.of(furnace.getBlock());
        UUID owner = fixedOwner(furnace);
        CookingRecipe<?> recipe = BukkitFeatures.recipe(event, furnace);
        if (recipe == null) return;
        int xpBoostLevel = level(furnace, FurnaceUpgrade.XP_BOOST);
        double vanillaExperience = FurnaceExperienceBoost.additionalExperience(recipe.getExperience(),
                additionalInputs, xpBoostLevel, xpBoostPerLevel);
        Material result = event.getResult().getType();
        String discipline = SkillsBridge.discipline(furnace.getType(), result);
        double baseSkillExperience = SkillsBridge.furnaceXp(furnace.getType(), result);
        double skillExperience = baseSkillExperience * (1 + Math.max(0, additionalInputs))
                * FurnaceExperienceBoost.multiplier(xpBoostLevel, xpBoostPerLevel);
        if (vanillaExperience <= 0.0D && skillExperience <= 0.0D)
            return;

        // Deferred so that a cancellation by a later handler is seen, and booked only if the same
        // owner still holds the block.
        tasks.now(() -> {
            if (event.isCancelled()) return;
            Furnace current = loadedFurnace(key);
            if (current == null || owner == null || !owner.equals(fixedOwner(current)))
                return;
            if (vanillaExperience > 0.0D) {
                PersistentDataContainer data = current.getPersistentDataContainer();
                Double stored = data.get(experienceRemainderKey, PersistentDataType.DOUBLE);
                data.set(experienceRemainderKey, PersistentDataType.DOUBLE,
                        (stored == null ? 0.0D : stored) + vanillaExperience);
                current.update(true, false);
            }
            queueSkillExperience(owner, discipline, skillExperience);
        });
    }
    /**
     * Ignores missing owners and non-finite or non-positive amounts, adds the rest to the owner's
     * balance for that discipline, schedules a save, and tries to deliver at once.
     */
    private void queueSkillExperience(UUID owner, String discipline, double experience) {
        if (owner == null || !Double.isFinite(experience) || experience <= 0.0D) return;
        pendingSkillExperience.merge(pendingKey(owner, discipline), experience, Double::sum);
        schedulePendingSkillSave();
        deliverPendingSkillExperience(owner);
    }
    /**
     * Delivery splits this key at the owner prefix to recover the discipline name.
     */
    private static String pendingKey(UUID owner, String discipline) { return owner + ":" + discipline; }

    /**
     * Sums every positive finite balance whose key starts with "uuid:", capping the total at
     * Double.MAX_VALUE.
     */
    double queuedSkillExperience(UUID owner) {
        if (owner == null) return 0.0D;
        String prefix = owner + ":";
        double total = 0.0D;
        for (Map.Entry<String, Double> entry : pendingSkillExperience.entrySet()) {
            if (entry.getKey().startsWith(prefix) && Double.isFinite(entry.getValue())
                    && entry.getValue() > 0.0D)
                total = Math.min(Double.MAX_VALUE, total + entry.getValue());
        }
        return total;
    }


    /**
     * Pays only whole points per discipline, keeping the fraction, and works on a copy of the key
     * set because entries are removed or replaced during the loop.
     */
    private void deliverPendingSkillExperience(UUID owner) {
        Player player = Bukkit.getPlayer(owner);
        if (player == null || !player.isOnline()) return;
        String prefix = owner + ":";
        for (String key : new ArrayList<>(pendingSkillExperience.keySet())) {
            if (!key.startsWith(prefix)) continue;
            double pending = pendingSkillExperience.getOrDefault(key, 0.0D);
            int payable = FurnaceSkillExperience.payablePoints(pending);
            if (payable <= 0) continue;
            // On a refused award the loop stops, the balance stays as it is, and delivery is
            // retried after 100 ticks.
            if (!SkillsBridge.award(player, key.substring(prefix.length()), payable)) {
                // The skills plugin refused the award; keep the balance and retry later.
                tasks.later(100L, () -> deliverPendingSkillExperience(owner));
                schedulePendingSkillSave();
                return;
            }
            double remainder = FurnaceSkillExperience.remainder(pending, payable);
            if (remainder <= 0.0D) pendingSkillExperience.remove(key);
            else pendingSkillExperience.put(key, remainder);
        }
        schedulePendingSkillSave();
    }

    /**
     * Serialised form of the pending balances plus the legacy import marker.
     */
    record PendingState(Map<String, Double> pending, boolean legacyImported) {
        PendingState(Map<String, Double> pending) { this(pending, false); }
        PendingState {
            // A null map becomes empty; Map.copyOf makes an immutable copy and throws on null keys
            // or values.
            pending = pending == null ? Map.of() : Map.copyOf(pending);
        }
        static PendingState empty() { return new PendingState(Map.of()); }
    }

    /**
     * Merges the legacy file once, and only when the store is writable. The import counts as done
     * only after saveChecked writes the merged state with its marker; the legacy file is then
     * renamed, and if the rename fails the saved marker still prevents a second merge.
     */
    private void loadPendingSkillExperience() {
        pendingSkillExperience.clear();
        PendingState loaded = pendingStore.load();
        if (legacyPendingFile.isFile() && !pendingStore.readOnly()) {
            if (!loaded.legacyImported()) {
                try {
                    Map<String, Double> merged = new HashMap<>(loaded.pending());
                    readLegacyPending(legacyPendingFile).forEach((key, value) ->
                            merged.merge(key, value, Double::sum));
                    PendingState imported = new PendingState(merged, true);
                    if (pendingStore.saveChecked(imported)) loaded = imported;
                    else DebugMessages.mid("[BlockIntegrations/FurnaceManager] Legacy furnace XP was not imported; the source file stays available for retry.");
                } catch (IOException | InvalidConfigurationException failure) {
                    DebugMessages.mid("[BlockIntegrations/FurnaceManager] Could not read "
                            + legacyPendingFile.getName() + "; it was left unchanged: "
                            + failure.getMessage());
                }
            }
            if (loaded.legacyImported() && !legacyPendingFile.renameTo(
                    new File(legacyPendingFile.getPath() + ".migrated")))
                DebugMessages.mid("[BlockIntegrations/FurnaceManager] Could not archive "
                        + legacyPendingFile.getName() + "; the saved import marker prevents duplicate XP.");
        }
        this.legacyPendingImported = loaded.legacyImported();
        for (Map.Entry<String, Double> entry : loaded.pending().entrySet()) {
            double experience = entry.getValue() == null ? 0.0D : entry.getValue();
            if (!Double.isFinite(experience) || experience <= 0.0D) continue;
            // The text before the first colon must parse as a UUID; a key without a colon fails
            // the same parse and is skipped with a log message.
            try { UUID.fromString(entry.getKey().substring(0, Math.max(0, entry.getKey().indexOf(':')))); }
            catch (IllegalArgumentException invalid) {
                DebugMessages.mid("[BlockIntegrations/FurnaceManager] Invalid pending XP entry: " + entry.getKey());
                continue;
            }
            pendingSkillExperience.merge(entry.getKey(), experience, Double::sum);
        }
    }

    /**
     * Reads bare-UUID keys under "pending". A "pending" value that is not a section throws, so the
     * caller leaves the file unchanged, and invalid or non-positive entries are skipped.
     */
    private Map<String, Double> readLegacyPending(File file)
            throws IOException, InvalidConfigurationException {
        Map<String, Double> pending = new HashMap<>();
        YamlConfiguration storage = new YamlConfiguration();
        storage.load(file);
        if (storage.contains("pending") && !storage.isConfigurationSection("pending"))
            throw new IOException("pending must be a section");
        if (storage.getConfigurationSection("pending") == null) return pending;
        for (String key : storage.getConfigurationSection("pending").getKeys(false)) {
            double experience = storage.getDouble("pending." + key, 0.0D);
            if (!Double.isFinite(experience) || experience <= 0.0D) continue;
            try { UUID.fromString(key); }
            catch (IllegalArgumentException ignored) {
                DebugMessages.mid("[BlockIntegrations/FurnaceManager] Invalid entry in "
                        + file.getName() + ": " + key);
                continue;
            }
            // Legacy entries carry no source; they are filed under smelting.
            pending.merge(key + ":smelting", experience, Double::sum);
        }
        return pending;
    }

    /**
     * Coalesces save requests: the first schedules a write 20 ticks later, and later calls return
     * until that write has run.
     */
    private void schedulePendingSkillSave() {
        if (pendingSaveTask != null) return;
        pendingSaveTask = tasks.later(20L, () -> {
            pendingSaveTask = null;
            savePendingSkillExperience();
        });
    }

    private void savePendingSkillExperience() {
        // A TreeMap gives the saved file a sorted, stable key order, and non-positive or
        // non-finite balances are left out.
        Map<String, Double> pending = new TreeMap<>();
        for (Map.Entry<String, Double> entry : pendingSkillExperience.entrySet()) {
            if (Double.isFinite(entry.getValue()) && entry.getValue() > 0.0D)
                pending.put(entry.getKey(), entry.getValue());
        }
        pendingStore.save(new PendingState(pending, legacyPendingImported));
    }

    /**
     * Uses the price for the current level, clamping the index to the last entry; for example,
     * XP_BOOST's five default prices make level 7 cost 2700. Lists are never empty because
     * loadSettings substitutes the defaults.
     */
    private int upgradeCost(FurnaceUpgrade upgrade, int currentLevel) {
        List<Integer> costs = upgradeCosts.get(upgrade);
        return costs.get(Math.min(currentLevel, costs.size() - 1));
    }

    /**
     * Zero-cost purchases and creative players pay nothing; otherwise success depends on the
     * withdrawal from the player.
     */
    private boolean takeExperience(Player player, int cost) {
        return cost <= 0 || player.getGameMode() == GameMode.CREATIVE || plugin.core().player().withdrawExperience(player, cost);
    }

    /**
     * Built-in price lists, one entry per level starting at level 0.
     */
    private List<Integer> defaultCosts(FurnaceUpgrade upgrade) {
        return switch (upgrade) {
            case SPEED -> List.of(100, 175, 275, 400, 550, 750, 1000, 1300, 1650, 2050);
            case FUEL -> List.of(75, 125, 200, 300, 425, 575, 775, 1000, 1300, 1650);
            case YIELD -> List.of(150, 250, 375, 525, 700, 900, 1150, 1450, 1800, 2200);
            case MULTISMELT -> List.of(300, 500, 750, 1100, 1500, 2000, 2600, 3300, 4100, 5000);
            case XP_BOOST -> List.of(250, 600, 1100, 1800, 2700);
        };
    }

    /**
     * Falls back to the full UUID when the name is unknown; the language-based overload shortens
     * it to eight characters for the web view.
     */
    private String ownerName(CommandSender viewer, UUID owner) {
        if (owner == null)
            return plugin.lang().plain(viewer, "furnace.unknown-owner");
        String name = Bukkit.getOfflinePlayer(owner).getName();
        return name == null || name.isBlank() ? owner.toString() : name;
    }
    /**
     * An unowned furnace is dropped from the index. A save is queued only when put reports a
     * change, and the previous owner is notified only when ownership moved; the current owner is
     * notified every time.
     */
    private void remember(Furnace furnace) {
        if (furnace.getBlock() == null) return;
        BlockKey key = BlockKey.of(furnace.getBlock());
        UUID owner = fixedOwner(furnace);
        if (owner == null) {
            forget(key);
            return;
        }
        FurnaceIndex.Entry previous = index.get(key);
        if (index.put(key, new FurnaceIndex.Entry(owner, furnace.getType(), portableLevels(furnace)))) {
            queueIndexSave();
            if (previous != null && !previous.owner().equals(owner))
                plugin.structuresChanged(previous.owner());
        }
        plugin.structuresChanged(owner);
    }

    /**
     * Only a key that was actually present queues a save and notifies its former owner.
     */
    private void forget(BlockKey key) {
        FurnaceIndex.Entry removed = index.remove(key);
        if (removed != null) {
            queueIndexSave();
            plugin.structuresChanged(removed.owner());
        }
    }

    /** Re-reads the block at an indexed key in a loaded chunk and updates or drops its entry. */
    private void recheck(BlockKey key) {
        // Keys that are not indexed, or whose chunk is not loaded, are left alone, so unloaded
        // furnaces keep their entries.
        if (index.get(key) == null) return;
        World world = Bukkit.getWorld(key.worldId());
        if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) return;
        Furnace furnace = furnace(world.getBlockAt(key.x(), key.y(), key.z()));
        if (furnace != null && fixedOwner(furnace) != null) remember(furnace);
        else forget(key);
    }

    /**
     * Telemetry for the block is dropped right away; the index entry is checked later by recheck.
     */
    public void onFurnaceBreak(BlockBreakEvent event) {
        if (!isFurnace(event.getBlock().getType())) return;
        BlockKey key = BlockKey.of(event.getBlock());
        metrics.remove(key);
        // The break may still be cancelled; check the real block state on the next
        // tick instead of dropping the index entry now.
        if (index.get(key) != null) tasks.now(() -> recheck(key));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFurnaceChunkUnload(ChunkUnloadEvent event) {
        // Unloading drops only derived telemetry; ownership and upgrades stay indexed.
        int chunkX = event.getChunk().getX();
        int chunkZ = event.getChunk().getZ();
        UUID worldId = event.getWorld().getUID();
        // Drops the telemetry of every block in the unloaded chunk.
        metrics.removeChunk(worldId, chunkX, chunkZ);
    }

    public void onEntityExplode(EntityExplodeEvent event) { recheckLater(event.blockList()); }

    public void onBlockExplode(BlockExplodeEvent event) { recheckLater(event.blockList()); }

    /**
     * Collects the indexed furnace keys from the blast and rechecks them all in one task, after
     * the explosion has taken effect or been cancelled.
     */
    private void recheckLater(List<Block> blocks) {
        List<BlockKey> keys = new ArrayList<>();
        for (Block block : blocks) {
            if (!isFurnace(block.getType())) continue;
            BlockKey key = BlockKey.of(block);
            metrics.remove(key);
            if (index.get(key) != null) keys.add(key);
        }
        if (!keys.isEmpty()) tasks.now(() -> keys.forEach(this::recheck));
    }

    // Reconcile the index with the furnaces of every chunk that loads.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        // While the feature is disabled, loaded chunks are not reconciled, and existing entries
        // stay as they are.
        if (!enabled) return;
        Chunk chunk = event.getChunk();
        // Scan on the next tick, after the chunk has finished loading.
        tasks.now(() -> scanChunk(chunk));
    }

    /**
     * Scans every loaded chunk in every world directly, with the same matching rules as chunk-load
     * scans.
     */
    private void scanLoadedChunks() {
        if (!enabled) return;
        for (World world : Bukkit.getWorlds())
            for (Chunk chunk : world.getLoadedChunks()) scanChunk(chunk);
    }

    /**
     * Indexes owned furnaces whose owner, type or levels differ from their entry; unowned furnaces
     * are skipped, so stale entries in this chunk are not removed here.
     */
    private void scanChunk(Chunk chunk) {
        // The chunk may have been unloaded again before this task runs.
        if (!chunk.isLoaded()) return;
        for (BlockState state : BukkitFeatures.furnaceStates(chunk)) {
            if (state instanceof Furnace furnace && fixedOwner(furnace) != null) {
                FurnaceIndex.Entry known = index.get(BlockKey.of(furnace.getBlock()));
                if (known != null && known.owner().equals(fixedOwner(furnace))
                        && known.type() == furnace.getType()
                        && known.levels().equals(portableLevels(furnace))) continue;
                remember(furnace);
            }
        }
    }

    private void loadIndex() { index.load(indexStore.load()); }

    /**
     * The state is captured on the scheduling thread after 100 ticks and written on an async task;
     * nothing is queued while the plugin is disabled, and nothing is written while the store is
     * read-only.
     */
    private void queueIndexSave() {
        if (indexSaveQueued || !plugin.isEnabled()) return;
        indexSaveQueued = true;
        tasks.later(100L, () -> {
            indexSaveQueued = false;
            if (indexStore.readOnly()) return;
            FurnaceIndex.State state = index.save();
            tasks.async(() -> indexStore.save(state));
        });
    }

    List<Map.Entry<BlockKey, FurnaceIndex.Entry>> furnacesOwnedBy(UUID owner) {
        return index.of(owner);
    }

    List<Map.Entry<BlockKey, FurnaceIndex.Entry>> allFurnaces() {
        return index.all();
    }

    /**
     * Reports a furnace as gone when its key is missing or indexed to another owner, but never
     * while the store is read-only.
     */
    boolean ownershipGone(BlockKey key, UUID owner) {
        FurnaceIndex.Entry entry = index.get(key);
        // A read-only index store is never proof that a furnace disappeared.
        return !indexStore.readOnly() && (entry == null || !owner.equals(entry.owner()));
    }

    FurnaceIndex.Entry indexed(BlockKey key) { return index.get(key); }

    /**
     * The web view is open to the owner and to holders of manage-others.
     */
    boolean webAccess(Player player, UUID owner) {
        return player.getUniqueId().equals(owner) || player.hasPermission("blockintegrations.furnaces.manage-others");
    }

    /**
     * Loaded blocks are read live, while unloaded ones fall back to the index entry with levels
     * clamped to the current caps. A loaded key without an owned furnace is forgotten and null is
     * returned, and a mismatched live furnace refreshes its entry.
     */
    JsonObject webView(BlockKey key, FurnaceIndex.Entry entry, String language) {
        Lang lang = plugin.lang();
        World world = Bukkit.getWorld(key.worldId());
        boolean loaded = world != null && world.isChunkLoaded(key.chunkX(), key.chunkZ());
        Furnace furnace = loaded ? loadedFurnace(key) : null;
        // An indexed key in a loaded chunk that no longer holds an owned furnace is stale.
        if (loaded && (furnace == null || fixedOwner(furnace) == null)) {
            forget(key);
            return null;
        }
        Material type = furnace == null ? entry.type() : furnace.getType();
        UUID owner = furnace == null ? entry.owner() : fixedOwner(furnace);
        if (furnace != null && (!owner.equals(entry.owner()) || type != entry.type()
                || !entry.levels().equals(portableLevels(furnace))))
            remember(furnace);
        JsonObject json = WebJson.structure("furnace", key,
                type.name().toLowerCase(Locale.ROOT), lang.plain(language, furnaceNameKey(type)),
                WebJson.color(type));
        // "active" means the block was read live, and only then is stored experience included.
        json.addProperty("state", furnace == null ? "unloaded" : "active");
        json.addProperty("owner", ownerName(language, owner));
        json.addProperty("ownerId", owner.toString());
        if (furnace != null)
            json.addProperty("xp", plugin.number(language, "%.2f", storedExperience(furnace)));
        JsonArray upgrades = new JsonArray();
        for (FurnaceUpgrade upgrade : FurnaceUpgrade.values()) {
            int maximum = maximumLevel(upgrade);
            int level = furnace == null ? Math.max(0, Math.min(maximum, entry.levels()
                    .getOrDefault(upgrade.configKey, 0))) : level(furnace, upgrade);
            boolean maxed = level >= maximum;
            upgrades.add(WebJson.upgrade(upgrade.configKey, lang.plain(language, upgrade.nameKey()),
                    level, maximum, upgradeValue(language, upgrade, level),
                    maxed ? null : upgradeValue(language, upgrade, level + 1),
                    maxed ? null : upgradeCost(upgrade, level)));
        }
        json.add("upgrades", upgrades);
        return json;
    }

    /**
     * Lists the three furnace types and, for each upgrade, one row per level from 0 to its cap,
     * with a null cost on the last row. The guide notes drop the first collected intro or outro
     * line.
     */
    JsonObject webGuide(String language) {
        Lang lang = plugin.lang();
        JsonObject guide = new JsonObject();
        JsonArray blocks = new JsonArray();
        for (Material type : new Material[]{ Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER })
            blocks.add(WebJson.block(type.name().toLowerCase(Locale.ROOT), type,
                    lang.plain(language, furnaceNameKey(type))));
        guide.add("blocks", blocks);
        JsonArray upgrades = new JsonArray();
        for (FurnaceUpgrade upgrade : FurnaceUpgrade.values()) {
            int maximum = maximumLevel(upgrade); JsonArray rows = new JsonArray();
            for (int level = 0; level <= maximum; level++)
                rows.add(WebJson.levelRow(level, upgradeValue(language, upgrade, level),
                        level >= maximum ? null : upgradeCost(upgrade, level)));
            JsonObject table = WebJson.upgradeTable(upgrade.configKey,
                    lang.plain(language, upgrade.nameKey()), maximum, rows);
            table.addProperty("description", lang.plain(language, "web.guide.furnace." + upgrade.configKey));
            upgrades.add(table);
        }
        guide.add("upgrades", upgrades); List<String> notes = new ArrayList<>();
        for (Component line : lang.lines(language, "furnace.guide.intro")) notes.add(WebJson.plain(line));
        for (Component line : lang.lines(language, "furnace.guide.outro")) notes.add(WebJson.plain(line));
        if (!notes.isEmpty()) notes.removeFirst();
        guide.add("notes", WebJson.strings(notes));
        return guide;
    }

    private String ownerName(String language, UUID owner) {
        if (owner == null) return plugin.lang().plain(language, "furnace.unknown-owner");
        String name = Bukkit.getOfflinePlayer(owner).getName();
        // Unknown names show the first eight characters of the UUID.
        return name == null || name.isBlank() ? owner.toString().substring(0, 8) : name;
    }

    /**
     * Only furnaces, blast furnaces and smokers count; every handler filters blocks through this
     * check.
     */
    static boolean isFurnace(Material material) {
        return material == Material.FURNACE || material == Material.BLAST_FURNACE
                || material == Material.SMOKER;
    }

    private String furnaceName(CommandSender viewer, Material material) {
        return plugin.lang().plain(viewer, furnaceNameKey(material));
    }

    /**
     * Any material other than a blast furnace or smoker uses the plain furnace name.
     */
    static String furnaceNameKey(Material material) {
        return switch (material) {
            case BLAST_FURNACE -> "furnace.name.blast-furnace";
            case SMOKER -> "furnace.name.smoker";
            default -> "furnace.name.furnace";
        };
    }

    /**
     * Clamps into the closed range; for example, bounded(3.5, 0, 2) gives 2 and bounded(-1, 0, 1)
     * gives 0.
     */
    private static double bounded(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Formats with one decimal in the viewer's number format.
     */
    private String decimal(CommandSender viewer, double value) {
        return plugin.number(viewer, "%.1f", value);
    }
}
