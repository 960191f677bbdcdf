/*
 * Tracks claimed anvils by block position, each with a random identity, an owner and per-upgrade
 * levels, and stores them through a StateFile in anvils.json. Sneaking players right-click to
 * claim an anvil or buy upgrades in a dialog paid with experience. Anvil preparation and result
 * clicks then apply the enchantment and efficiency levels, and the durability level undoes vanilla
 * anvil damage. Place, break, drop, fall and explosion handlers move or remove records so they
 * follow the physical block. start must run before any handler, since it loads records and
 * registers listeners and stage handlers.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class AnvilManager implements Listener {
    static final String PERMISSION = "blockintegrations.anvils";
    private final BlockIntegrations plugin;
    private final TaskGroup tasks;
    private final StateFile<State> store;

    /**
     * The identity is a fresh random UUID on every claim, place or landing, so an equal record
     * proves that a dialog or quote still refers to the same anvil.
     */
    record Anvil(UUID identity, UUID owner, Map<String, Integer> levels) {
        Anvil { levels = Map.copyOf(levels); }
        /**
         * Stored levels are clamped into 0..maximum, so if AnvilRules.maximum returns 3, a stored
         * 7 reads as 3 and a stored -2 reads as 0.
         */
        int level(String upgrade) { return Math.clamp(levels.getOrDefault(upgrade, 0), 0, AnvilRules.maximum(upgrade)); }
        /**
         * Builds a new record one level above the clamped level and keeps identity and owner, so
         * the result still equals no older snapshot's levels; purchase checks the maximum before
         * calling this.
         */
        Anvil upgraded(String upgrade) { Map<String, Integer> next = new HashMap<>(levels); next.put(upgrade, level(upgrade) + 1); return new Anvil(identity, owner, next); }
    }
    record State(Map<String, Anvil> anvils) { }
    /**
     * One player's quote from the last prepare: the view, the input clones, the rename text and
     * the result clone, plus the unadjusted base cost and the efficiency-adjusted cost written to
     * the view.
     */
    record Prepared(InventoryView view, BlockKey key, Anvil anvil, ItemStack left, ItemStack right, String rename, ItemStack result, int baseCost, int cost) { }
    private final Map<BlockKey, Anvil> anvils = new HashMap<>();
    /**
     * Keyed by player UUID, and filled and cleared by prepare, take and close.
     */
    private final Map<UUID, Prepared> prepared = new HashMap<>();
    /**
     * A result-slot click paired with the top inventory and a clone of the left input taken before
     * the click is processed.
     */
    private record CompletedUse(InventoryClickEvent event, Inventory inventory, ItemStack before) { }
    /**
     * Every click against one anvil block is grouped under a single pending entry holding the
     * block data from before the first click.
     */
    private record ProtectedUse(Block block, BlockData before, Anvil anvil, List<CompletedUse> uses) { }
    /**
     * An entry is removed by place, break, falling and explosion handlers, which makes a queued
     * finishProtectedUse for that key do nothing.
     */
    private final Map<BlockKey, ProtectedUse> protectedUses = new HashMap<>(); private boolean enabled;
    private int baseCost; private int durabilityCost;
    AnvilManager(BlockIntegrations plugin) { this.plugin = plugin; tasks = plugin.core().tasks().of(plugin.host(), "BlockIntegrations/Anvils");
        store = new StateFile<>(plugin.getDataFolder().toPath().resolve("anvils.json"), "BlockIntegrations/Anvils", State.class, 1,
                Map.of(), () -> new State(Map.of()), plugin.core().data().files());
    }
    /**
     * Interaction and result-taking run at the ACT stage, while damage protection, falling and
     * explosions are only observed.
     */
    void handleSharedEvents(EventStages stages) {
        stages.handle(plugin.host(), PlayerInteractEvent.class, EventStage.ACT, this::interact);
        stages.handle(plugin.host(), InventoryClickEvent.class, EventStage.ACT, this::take);
        stages.handle(plugin.host(), InventoryClickEvent.class, EventStage.OBSERVE, this::protectUse);
        stages.handle(plugin.host(), EntityChangeBlockEvent.class, EventStage.OBSERVE, this::falling); stages.handle(plugin.host(), BlockExplodeEvent.class, EventStage.OBSERVE, this::explode); stages.handle(plugin.host(), EntityExplodeEvent.class, EventStage.OBSERVE, this::entityExplode);
    }
    /**
     * reloadSettings runs first so that enabled and both costs are set before any record is loaded
     * or any handler can fire.
     */
    void start() { reloadSettings(); State state = store.load();
        // Entries with a null owner or identity are skipped silently, and an entry whose key fails
        // to parse is logged and skipped without stopping the remaining ones.
        if (state != null && state.anvils() != null) state.anvils().forEach((key, value) -> { try { if (value != null && value.owner() != null && value.identity() != null) anvils.put(BlockKey.parse(key), value); } catch (RuntimeException invalid) { plugin.getLogger().warning("Invalid anvil record ignored"); } });
        store.registerDiagnostics(plugin.core().admin().diagnostics(), plugin.host()); plugin.getServer().getPluginManager().registerEvents(this, plugin.host()); handleBlockEvents(plugin.core().priority().stages()); handleSharedEvents(plugin.core().priority().stages());
    // The Paper damage listener is created by reflection only when Paper's AnvilDamagedEvent class
    // exists, and a failure aborts start with an IllegalStateException.
    if (plugin.core().compat().server().hasClass("com.destroystokyo.paper.event.block.AnvilDamagedEvent")) try { Listener listener = (Listener) Class.forName("local.blockintegrations.PaperAnvilDamage").getConstructor(AnvilManager.class).newInstance(this); plugin.getServer().getPluginManager().registerEvents(listener, plugin.host()); } catch (ReflectiveOperationException failure) { throw new IllegalStateException("Paper anvil damage listener unavailable", failure); }
    }
    /**
     * Each recovered entry is checked into a separate map, and the first invalid one throws before
     * putAll, so a recovery adds all entries or none.
     */
    void recoverStorage(java.util.List<String> results) { store.recover(results, anvils::isEmpty, state -> { Map<BlockKey, Anvil> repaired = new HashMap<>(); state.anvils().forEach((key, value) -> { if (value.owner() == null || value.identity() == null) throw new IllegalArgumentException("invalid anvil"); repaired.put(BlockKey.parse(key), value); }); anvils.putAll(repaired); }); }
    /**
     * Out-of-range config values are clamped, so a base cost of -5 becomes 1 and an unbreakable
     * cost of 2,000,000 becomes 1,000,000.
     */
    void reloadSettings() { enabled = BlockIntegrations.enabled(plugin, Feature.ANVILS); baseCost = Math.clamp(plugin.getConfig().getInt("anvils.base-xp-cost", 100), 1, 100000); durabilityCost = Math.clamp(plugin.getConfig().getInt("anvils.unbreakable-xp-cost", 2500), 1, 1000000); }
    /**
     * Block keys are turned back into strings for the State record, and the boolean from
     * saveChecked lets callers roll back memory when writing fails.
     */
    private boolean save() { Map<String, Anvil> data = new HashMap<>(); anvils.forEach((key, value) -> data.put(key.serialize(), value)); return store.saveChecked(new State(data)); }
    /**
     * The task group is closed before the transient maps are cleared and the records are written a
     * last time.
     */
    void shutdown() { tasks.close(); prepared.clear(); protectedUses.clear(); save(); }
    /**
     * Returns the block only if its world exists, its y is within the world's height range, its
     * chunk is already loaded and it is still a supported anvil type, so no chunk is loaded here.
     */
    private Block loaded(BlockKey key) { World world = Bukkit.getWorld(key.worldId());
        if (world == null || key.y() < world.getMinHeight() || key.y() >= world.getMaxHeight() || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) return null;
        var block = world.getBlockAt(key.x(), key.y(), key.z()); return AnvilRules.supports(block.getType()) ? block : null;
    }
    /**
     * Compares squared distance to the block centre against 64, so a player exactly 8 blocks from
     * the centre still counts as near.
     */
    private boolean near(Player player, BlockKey key) { return player.isOnline() && player.getWorld().getUID().equals(key.worldId())
            && player.getLocation().distanceSquared(new Location(player.getWorld(), key.x() + .5, key.y() + .5, key.z() + .5)) <= 64; }
    /**
     * Every check has to pass: the feature is enabled, the record equals the expected snapshot,
     * the block is present, the player is near and holds the anvil permission, and the player is
     * the owner or holds the admin permission.
     */
    private boolean manage(Player player, BlockKey key, Anvil expected) { return enabled && expected != null && expected.equals(anvils.get(key)) && loaded(key) != null && near(player, key)
            && player.hasPermission(PERMISSION) && (player.getUniqueId().equals(expected.owner()) || player.hasPermission("blockintegrations.admin")); }
    public void interact(PlayerInteractEvent event) {
        if (VanillaClicks.leaveToVanilla(event)) return;
        // Only a sneaking main-hand right-click on a supported block is handled, and a click whose
        // block use is already denied is ignored.
        if (!event.getPlayer().isSneaking() || !enabled || event.useInteractedBlock() == Event.Result.DENY || event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null || !AnvilRules.supports(event.getClickedBlock().getType()) || !event.getPlayer().hasPermission(PERMISSION)) return;
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.ANVILS, event.getPlayer(), event.getClickedBlock().getLocation())) return;
        // The click is cancelled before any dialog opens, so the vanilla anvil screen does not
        // appear.
        event.setCancelled(true); Player player = event.getPlayer(); BlockKey key = BlockKey.of(event.getClickedBlock()); Anvil anvil = anvils.get(key);
        // The confirm predicate repeats the feature, permission, distance, block and flag checks,
        // because the world can change between the prompt and the answer, and it also refuses if
        // someone has claimed the spot meanwhile.
        if (anvil == null) { plugin.confirm(player, "anvil-claim", plugin.lang().component(player, "anvil-claim"), candidate -> enabled && candidate.hasPermission(PERMISSION) && near(candidate, key) && loaded(key) != null && !anvils.containsKey(key) && BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.ANVILS, candidate, loaded(key).getLocation()), claimer -> {
            // putIfAbsent keeps a second confirmation from overwriting a claim made first.
            Anvil claimed = new Anvil(UUID.randomUUID(), claimer.getUniqueId(), Map.of()); if (anvils.putIfAbsent(key, claimed) != null) return;
            // If saving fails, the claim is taken back only while this exact record is still
            // stored.
            if (!save()) { anvils.remove(key, claimed); plugin.lang().send(claimer, "anvil.unavailable"); return; }
            upgrades(claimer, key, claimed); }, ignored -> {}); return; }
        if (!manage(player, key, anvil)) { plugin.lang().send(player, "anvil.denied"); return; } upgrades(player, key, anvil);
    }
    /**
     * Builds a dialog with one level line for each upgrade and a purchase button only for upgrades
     * below their maximum.
     */
    private void upgrades(Player player, BlockKey key, Anvil anvil) {
        List<DialogBody> body = new ArrayList<>(); List<DialogButton> buttons = new ArrayList<>();
        body.add(DialogBody.plainMessage(plugin.lang().component(player, "anvil.description")));
        for (String upgrade : AnvilRules.UPGRADES) { int level = anvil.level(upgrade); int cost = AnvilRules.cost(upgrade, level, baseCost, durabilityCost);
            String name = plugin.lang().plain(player, "anvil.path." + upgrade);
            body.add(DialogBody.plainMessage(plugin.lang().component(player, "workstation.level", "upgrade", name, "level", level, "max", AnvilRules.maximum(upgrade))));
            // Each button captures the anvil snapshot and the cost shown, so purchase can turn
            // down a stale dialog; after a successful upgrade the dialog reopens with the current
            // record.
            if (level < AnvilRules.maximum(upgrade)) buttons.add(new DialogButton(plugin.lang().component(player, "upgrade.button", "upgrade", name, "next", level + 1, "cost", cost),
                    (clicker, response) -> { org.bukkit.block.Block block = loaded(key); if (block == null || !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.ANVILS, clicker, block.getLocation())) return; String result = purchase(clicker, key, anvil, upgrade, cost);
                        plugin.lang().send(clicker, "anvil." + result); if (result.equals("upgraded")) upgrades(clicker, key, anvils.get(key)); }));
        }
        // The dialog's validity predicate reuses manage with the snapshot it was opened for.
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(plugin.lang().component(player, "anvil.upgrade"), body, List.of(), buttons,
                clicker -> manage(clicker, key, anvil), () -> {}, "Schließen", 1));
    }
    /**
     * Returns the message suffix sent as "anvil." plus the result: denied, changed, need-xp,
     * upgraded or unavailable.
     */
    String purchase(Player player, BlockKey key, Anvil expected, String upgrade, int cost) {
        // A cost that no longer matches the current formula, for example after reloadSettings
        // changed baseCost, is reported as changed instead of charging the old price.
        if (!AnvilRules.UPGRADES.contains(upgrade) || !manage(player, key, expected)) return "denied"; if (expected.level(upgrade) >= AnvilRules.maximum(upgrade) || cost != AnvilRules.cost(upgrade, expected.level(upgrade), baseCost, durabilityCost)) return "changed";
        // Players in creative mode receive the upgrade without paying experience.
        boolean paid = player.getGameMode() != GameMode.CREATIVE; if (paid && !plugin.core().player().withdrawExperience(player, cost)) return "need-xp";
        // If the upgraded record cannot be saved, the old record is put back and saved again, and
        // the experience is refunded only if it was paid.
        anvils.put(key, expected.upgraded(upgrade)); if (save()) return "upgraded"; anvils.put(key, expected); save(); if (paid) plugin.core().player().depositExperience(player, cost); return "unavailable";
    }
    /**
     * Returns null when the anvil inventory has no block location.
     */
    private BlockKey key(InventoryView view) { Location location = plugin.core().compat().inventory().top(view).getLocation(); return location == null ? null
            : new BlockKey(location.getWorld().getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ()); }
    /**
     * Anvils with an enchantments level above zero have their view passed to PlatformAccess unlock
     * when it opens.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void open(InventoryOpenEvent event) { InventoryView view = event.getView();
        if (!(plugin.core().compat().inventory().top(view) instanceof AnvilInventory)) return; Anvil anvil = anvils.get(key(view));
        if (enabled && anvil != null && anvil.level("enchantments") > 0 && allowed(view)) PlatformAccess.INSTANCE.unlock(view);
    }
    /**
     * Runs at HIGHEST priority so it works on the result other plugins produced, and it drops the
     * player's quote whenever the anvil no longer qualifies.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void prepare(PrepareAnvilEvent event) { InventoryView view = event.getView();
        if (!(PlatformAccess.player(view) instanceof Player player)) return;
        BlockKey key = key(view); Anvil anvil = key == null ? null : anvils.get(key);
        if (!enabled || anvil == null || loaded(key) == null || !near(player, key) || !allowed(view)) { prepared.remove(player.getUniqueId()); return; }
        ItemStack left = plugin.core().compat().inventory().top(view).getItem(0), right = plugin.core().compat().inventory().top(view).getItem(1), result = event.getResult();
        // An empty result or missing left input leaves vanilla behaviour alone and forgets any
        // quote.
        if (left == null || result == null || result.getType().isAir()) { prepared.remove(player.getUniqueId()); return; }
        Prepared previous = prepared.get(player.getUniqueId());
        // When view, anvil, inputs, rename and result all match the last quote, only the stored
        // adjusted cost is written back and nothing is recalculated.
        if (previous != null && previous.view() == view && previous.anvil().equals(anvil) && java.util.Objects.equals(previous.left(), left) && java.util.Objects.equals(previous.right(), right)
                && java.util.Objects.equals(previous.rename(), PlatformAccess.INSTANCE.rename(view)) && java.util.Objects.equals(previous.result(), result)) { PlatformAccess.INSTANCE.cost(view, previous.cost()); return; }
        // With the same inputs and rename, the stored base is reused, so the efficiency reduction
        // is computed from the earlier base and not from whatever cost the view shows now, which
        // may already be the adjusted one.
        int base = previous != null && previous.view() == view && java.util.Objects.equals(previous.left(), left) && java.util.Objects.equals(previous.right(), right)
                && java.util.Objects.equals(previous.rename(), PlatformAccess.INSTANCE.rename(view)) ? previous.baseCost() : PlatformAccess.INSTANCE.cost(view);
        // The enchantment upgrade level is applied to the vanilla result before the item bridge is
        // asked to finish it.
        result = AnvilRules.enchant(left, right, result, anvil.level("enchantments"));
        ItemStack item = AnvilItemsBridge.prepare(plugin.core().items(), left, right, result, PlatformAccess.INSTANCE.rename(view), player);
        // A null answer from the bridge clears the result slot, so nothing can be taken.
        if (item == null) { event.setResult(null); prepared.remove(player.getUniqueId()); return; }
        int cost = AnvilRules.repairCost(base, anvil.level("efficiency")); PlatformAccess.INSTANCE.cost(view, cost); event.setResult(item);
        // Inputs and result are stored as clones, so later changes to the live stacks cannot
        // change the quote that take compares.
        prepared.put(player.getUniqueId(), new Prepared(view, key, anvil, left.clone(), right == null ? null : right.clone(), PlatformAccess.INSTANCE.rename(view), item.clone(), base, cost));
    }
    /**
     * Raw slot 2 is the anvil output slot, and clicks anywhere else or by non-players are ignored.
     */
    public void take(InventoryClickEvent event) {
        InventoryView view = event.getView(); if (!(plugin.core().compat().inventory().top(view) instanceof AnvilInventory) || event.getRawSlot() != 2 || !(event.getWhoClicked() instanceof Player player)) return;
        // Any difference between the quote and the live view, anvil record, inputs, result or cost
        // cancels the take, so only the exact quoted result at the quoted cost can be removed.
        Prepared quote = prepared.get(player.getUniqueId()); if (quote == null) return; if (!enabled || !allowed(view) || quote.view() != view || !quote.anvil().equals(anvils.get(quote.key())) || loaded(quote.key()) == null || !near(player, quote.key())
                || !java.util.Objects.equals(quote.left(), plugin.core().compat().inventory().top(view).getItem(0)) || !java.util.Objects.equals(quote.right(), plugin.core().compat().inventory().top(view).getItem(1))
                || !java.util.Objects.equals(quote.result(), event.getCurrentItem()) || PlatformAccess.INSTANCE.cost(view) != quote.cost()) { event.setCancelled(true); return; }
        // Results whose left input the item bridge does not manage are left to vanilla after the
        // checks above.
        if (!AnvilItemsBridge.managed(plugin.core().items(), quote.left())) return;
        boolean cursorEmpty = event.getCursor() == null || event.getCursor().getType().isAir();
        // For managed items only a plain pickup onto an empty cursor, or a shift-move while the
        // player has a free slot, is allowed.
        boolean allowed = event.getAction() == InventoryAction.PICKUP_ALL && cursorEmpty || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && player.getInventory().firstEmpty() >= 0;
        if (!allowed) { event.setCancelled(true); return; }
        // The result counts as taken once the left input has been consumed
        tasks.now(() -> { if (!event.isCancelled() && !java.util.Objects.equals(quote.left(), plugin.core().compat().inventory().top(view).getItem(0)) && !AnvilItemsBridge.commit(plugin.core().items(), quote.result(), player))
                plugin.getLogger().warning("Managed anvil result could not be committed for " + player.getUniqueId()); });
    }
    /**
     * Closing any inventory drops that player's quote.
     */
    @EventHandler public void close(InventoryCloseEvent event) { prepared.remove(event.getPlayer().getUniqueId()); }
    /**
     * Without a flag provider every view is allowed; otherwise the viewer must be a player allowed
     * at the anvil's location.
     */
    private boolean allowed(InventoryView view) { if (BlockIntegrations.flags(plugin) == PluginFlags.NONE) return true; return PlatformAccess.player(view) instanceof Player player && BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.ANVILS, player, plugin.core().compat().inventory().top(view).getLocation()); }
    /**
     * True only for an enabled, claimed, flag-permitted anvil that has a durability level above
     * zero.
     */
    boolean protectsDamage(InventoryView view) { if (!enabled || !(plugin.core().compat().inventory().top(view) instanceof AnvilInventory)) return false; Anvil anvil = anvils.get(key(view));
        return anvil != null && anvil.level("durability") > 0 && allowed(view); }
    /**
     * Uses the same class check that decides in start whether PaperAnvilDamage is registered, so
     * the Bukkit fallback runs only when that listener is absent.
     */
    public void protectUse(InventoryClickEvent event) { if (plugin.core().compat().server().hasClass("com.destroystokyo.paper.event.block.AnvilDamagedEvent")) return; protectBukkitUse(event); }
    /**
     * Clicks that do nothing, clicks outside the result slot and clicks with an empty left input
     * are not recorded.
     */
    void protectBukkitUse(InventoryClickEvent event) { if (event.getRawSlot() != 2 || event.getAction() == InventoryAction.NOTHING || !protectsDamage(event.getView())) return;
        Inventory inventory = plugin.core().compat().inventory().top(event.getView()); ItemStack before = inventory.getItem(0); if (plugin.core().compat().platform().isEmpty(before)) return; BlockKey key = key(event.getView()); Block block = loaded(key); if (block == null) return;
        // The first click on a block captures its current data and queues one finish task; later
        // clicks on the same key before it runs only add to its list.
        ProtectedUse pending = protectedUses.get(key); if (pending == null) { pending = new ProtectedUse(block, block.getBlockData().clone(), anvils.get(key), new ArrayList<>()); protectedUses.put(key, pending); ProtectedUse expected = pending; tasks.now(() -> finishProtectedUse(key, expected)); }
        pending.uses().add(new CompletedUse(event, inventory, before.clone()));
    }
    /**
     * The task does nothing if its entry was replaced or removed, or if the anvil record changed
     * since the click.
     */
    private void finishProtectedUse(BlockKey key, ProtectedUse pending) { if (!protectedUses.remove(key, pending) || !pending.anvil().equals(anvils.get(key))) return; boolean taken = pending.uses().stream().anyMatch(use ->
        !use.event().isCancelled() && !java.util.Objects.equals(use.before(), use.inventory().getItem(0))); Material current = pending.block().getType(); Material old = pending.before().getMaterial();
        // The earlier block data is restored without physics only if some click really consumed
        // the left input and the block moved exactly one vanilla damage step, for example ANVIL to
        // CHIPPED_ANVIL.
        if (taken && vanillaDamageTransition(old, current)) pending.block().setBlockData(pending.before(), false); }
    /**
     * Only the three single damage steps count, so ANVIL to DAMAGED_ANVIL returns false.
     */
    static boolean vanillaDamageTransition(Material before, Material after) { return before == Material.ANVIL && after == Material.CHIPPED_ANVIL || before == Material.CHIPPED_ANVIL && after == Material.DAMAGED_ANVIL
        || before == Material.DAMAGED_ANVIL && after == Material.AIR; }
    void handleBlockEvents(EventStages stages) { stages.handle(plugin.host(), BlockPlaceEvent.class, EventStage.OBSERVE, this::place); stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.OBSERVE, this::breakBlock); }
    /**
     * Build probe events are skipped, and a placement clears any pending damage protection at that
     * position.
     */
    public void place(BlockPlaceEvent event) { if (event instanceof BuildProbeEvent || !AnvilRules.supports(event.getBlockPlaced().getType())) return; BlockKey key = BlockKey.of(event.getBlockPlaced()); protectedUses.remove(key);
        // An item carrying portable anvil data with an owner restores that owner and those levels;
        // otherwise the placer becomes owner with no levels, and only while the feature is
        // enabled.
        var portable = plugin.portableBlocks().read(event.getItemInHand()); Anvil value = portable != null && portable.kind().equals("anvil") && portable.owner() != null
                ? new Anvil(UUID.randomUUID(), portable.owner(), portable.levels()) : enabled ? new Anvil(UUID.randomUUID(), event.getPlayer().getUniqueId(), Map.of()) : null;
        // The queued task drops any old record and stores the new one only if the placement went
        // through and a supported block is present, then saves.
        tasks.now(() -> { if (event.isCancelled() || !event.canBuild()) return; anvils.remove(key); if (value != null && loaded(key) != null) anvils.put(key, value); save(); });
    }
    /**
     * Runs at LOWEST priority so the dropped anvil item gets its data before later handlers see
     * the drops.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true) public void drop(BlockDropItemEvent event) { Anvil anvil = anvils.get(BlockKey.of(event.getBlock())); if (anvil == null || !AnvilRules.supports(event.getBlockState().getType())) return;
        // Only the first single supported anvil item receives the owner and levels.
        for (var entity : event.getItems()) { ItemStack stack = entity.getItemStack(); if (!AnvilRules.supports(stack.getType()) || stack.getAmount() != 1) continue; entity.setItemStack(plugin.portableBlocks().write(stack, event.getPlayer(), "anvil", stack.getType().name(), anvil.levels(), anvil.owner(), 0)); break; }
    }
    /**
     * The record is removed only after an uncancelled break leaves no supported anvil at that
     * position.
     */
    public void breakBlock(BlockBreakEvent event) { BlockKey key = BlockKey.of(event.getBlock()); protectedUses.remove(key); if (!anvils.containsKey(key)) return; tasks.now(() -> { if (!event.isCancelled() && loaded(key) == null) { anvils.remove(key); save(); } }); }
    private org.bukkit.NamespacedKey fallingKey() { return new org.bukkit.NamespacedKey(plugin.host(), "anvil_falling"); }
    /**
     * A falling block turning an anvil into air carries the record in its data container, and a
     * falling block landing as an anvil turns that data back into a record.
     */
    public void falling(EntityChangeBlockEvent event) { if (!(event.getEntity() instanceof FallingBlock falling)) return; BlockKey key = BlockKey.of(event.getBlock());
        // When the anvil starts to fall, its pending protection is cleared and its state is
        // encoded onto the entity; the record is removed only if the event was not cancelled and
        // still holds that record.
        if (event.getTo().isAir()) { protectedUses.remove(key); Anvil value = anvils.get(key); if (value == null || !AnvilRules.supports(event.getBlock().getType())) return; var state = new PortableBlockData.State(event.getBlock().getType(), "anvil", event.getBlock().getType().name(), value.levels(), value.owner(), 0);
            falling.getPersistentDataContainer().set(fallingKey(), org.bukkit.persistence.PersistentDataType.BYTE_ARRAY, PortableBlockData.encode(state)); tasks.now(() -> { if (!event.isCancelled()) { anvils.remove(key, value); save(); } }); }
        else if (AnvilRules.supports(event.getTo())) { byte[] bytes = falling.getPersistentDataContainer().get(fallingKey(), org.bukkit.persistence.PersistentDataType.BYTE_ARRAY); if (bytes == null) return; try { var state = PortableBlockData.decode(bytes); if (!state.kind().equals("anvil")) return; tasks.now(() -> { if (!event.isCancelled() && loaded(key) != null) { anvils.put(key, new Anvil(UUID.randomUUID(), state.owner(), state.levels())); save(); } }); }
            catch (java.io.IOException | IllegalArgumentException invalid) { plugin.getLogger().warning("Invalid falling anvil state"); } }
    }
    /**
     * When a falling anvil breaks into an item, the data on the entity is copied onto that item
     * with no player attached.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true) public void fallingDrop(EntityDropItemEvent event) { if (!(event.getEntity() instanceof FallingBlock)) return; byte[] bytes = event.getEntity().getPersistentDataContainer().get(fallingKey(), org.bukkit.persistence.PersistentDataType.BYTE_ARRAY);
        if (bytes == null || !AnvilRules.supports(event.getItemDrop().getItemStack().getType())) return; try { var state = PortableBlockData.decode(bytes); if (!state.kind().equals("anvil")) return; ItemStack stack = event.getItemDrop().getItemStack();
            event.getItemDrop().setItemStack(plugin.portableBlocks().write(stack, null, "anvil", stack.getType().name(), state.levels(), state.owner(), 0)); } catch (java.io.IOException | IllegalArgumentException invalid) { plugin.getLogger().warning("Invalid falling anvil drop state"); } }
    /**
     * Pending damage protection is cleared for every exploded block, but only tracked anvil
     * positions are checked afterwards.
     */
    private void exploded(java.util.List<Block> blocks) { blocks.forEach(block -> protectedUses.remove(BlockKey.of(block))); java.util.List<BlockKey> keys = blocks.stream().map(BlockKey::of).filter(anvils::containsKey).toList();
        // The queued task removes each tracked position that no longer yields a loaded supported
        // block and saves once for the whole explosion.
        if (keys.isEmpty()) return; tasks.now(() -> { java.util.List<BlockKey> absent = keys.stream().filter(key -> loaded(key) == null).toList(); absent.forEach(anvils::remove); save(); }); }
    public void explode(BlockExplodeEvent event) { exploded(event.blockList()); } public void entityExplode(EntityExplodeEvent event) { exploded(event.blockList()); }
}
