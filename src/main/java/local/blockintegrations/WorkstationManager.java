/*
 * Lets players who sneak-right-click a brewing stand or campfire buy upgrade levels with
 * experience, and applies those levels to brewing and cooking events. Owner, a random identity and
 * per-upgrade levels live in the block's persistent data container. start must run first: it loads
 * settings and registers the Bukkit handlers and the staged handlers. Placing a station or opening
 * the menu on an unowned one calls initialize. drop copies the levels onto the dropped item so
 * place can restore them. Menu buttons capture the block key, identity, level and cost, and
 * purchase reloads the block and rechecks each before charging.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.event.block.CampfireStartEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class WorkstationManager implements Listener {
	private final BlockIntegrations plugin;
	private final NamespacedKey ownerKey;
	private final NamespacedKey identityKey;
	/**
	 * One persistent data key per upgrade name, built once in the constructor; level, initialize,
	 * purchase and drop all look their key up here.
	 */
	private final Map<String, NamespacedKey> levels = new HashMap<>();
	/**
	 * These defaults hold only until reloadSettings overwrites them from the config.
	 */
	private boolean brewing = true;
	private boolean campfires = true;
	private int maxLevel = 10;
	private int baseCost = 100;
	/**
	 * Base XP costs for the three potion upgrades only; price falls back to baseCost for any
	 * upgrade missing here.
	 */
	private final Map<String, Integer> potionCosts = new HashMap<>();

	WorkstationManager(BlockIntegrations plugin) {
		this.plugin = plugin;
		this.ownerKey = new NamespacedKey(plugin.host(), "workstation_owner");
		this.identityKey = new NamespacedKey(plugin.host(), "workstation_identity");
		// For example, the speed upgrade is stored under the key workstation_speed in the host
		// plugin's namespace.
		for (String upgrade : List.of("speed", "fuel", "yield", "extra", "strength", "duration")) {
			this.levels.put(upgrade, new NamespacedKey(plugin.host(), "workstation_" + upgrade));
		}
	}

	void handleSharedEvents(EventStages stages) {
		// interact is hooked into the core's shared event stages at ACT rather than registered as
		// a plain Bukkit handler.
		stages.handle(this.plugin.host(), PlayerInteractEvent.class, EventStage.ACT, this::interact);
	}

	public void interact(PlayerInteractEvent event) {
		if (VanillaClicks.leaveToVanilla(event)) return;
		// Only a main-hand right click on an enabled station goes on, and only if it was not
		// already cancelled or denied; the off-hand event for the same click is dropped, so the
		// menu opens at most once.
		if (event.isCancelled() || event.useInteractedBlock() == Event.Result.DENY || event.getHand() != EquipmentSlot.HAND
				|| event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null
				|| !this.enabled(event.getClickedBlock().getType())) return;
		Player player = event.getPlayer();
		// Without sneaking the event is left uncancelled, so ordinary clicks keep their vanilla
		// handling.
		if (!player.isSneaking()) return;
		if (!player.hasPermission("blockintegrations.workstations")) return;
		TileState state = this.state(event.getClickedBlock());
		if (state == null) return;
		// The click is cancelled only once a usable tile state exists and the menu is about to
		// open.
		event.setCancelled(true);
		this.manageMenu(player, state);
	}

	void start() {
		// Settings load before any handler is registered, so the first event already sees
		// configured values.
		this.reloadSettings();
		this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin.host());
		this.handleBlockEvents(this.plugin.core().priority().stages());
		this.handleSharedEvents(this.plugin.core().priority().stages());
	}

	void reloadSettings() {
		for (String cost : List.of("extra", "strength", "duration")) {
			// Fallbacks are strength 10000, extra 5000 and duration 1000. Configured values are
			// clamped to 1..100000, so a configured 0 becomes 1.
			int fallback = cost.equals("strength") ? 10000 : cost.equals("extra") ? 5000 : 1000;
			potionCosts.put(cost, Math.clamp(plugin.getConfig().getInt("workstations." + cost + "-base-xp-cost", fallback), 1, 100000));
		}
		this.brewing = BlockIntegrations.enabled(this.plugin, Feature.BREWING);
		this.campfires = BlockIntegrations.enabled(this.plugin, Feature.CAMPFIRES);
		// Maximum level is clamped to 1..10; maximum() takes the smaller of this and the
		// per-upgrade limit.
		this.maxLevel = Math.clamp(this.plugin.getConfig().getInt("workstations.maximum-level", 10), 1, 10);
		this.baseCost = Math.clamp(this.plugin.getConfig().getInt("workstations.base-xp-cost", 100), 1, 100000);
	}

	boolean enabled(Material material) {
		// A brewing stand follows the brewing flag, and both campfire kinds follow the campfires
		// flag; any other material is disabled.
		return material == Material.BREWING_STAND ? this.brewing
				: (material == Material.CAMPFIRE || material == Material.SOUL_CAMPFIRE) && this.campfires;
	}

	private TileState state(Block block) {
		// This utility never asks the server to load a world or chunk.
		return block == null || !WorkstationStats.supports(block.getType())
				|| !block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4) ? null
				: block.getState() instanceof TileState state ? state : null;
	}

	private TileState loaded(BlockKey key) {
		// Resolves the world by its UUID; a missing world or unloaded chunk gives null, so delayed
		// menu callbacks never load anything.
		World world = Bukkit.getWorld(key.worldId());
		return world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ()) ? null
				: this.state(world.getBlockAt(key.x(), key.y(), key.z()));
	}

	UUID owner(TileState state) {
		String raw = state.getPersistentDataContainer().get(this.ownerKey, PersistentDataType.STRING);
		// An absent or unparseable owner string counts as no owner, which the rest of the class
		// treats as an unowned station.
		try { return raw == null ? null : UUID.fromString(raw); } catch (IllegalArgumentException malicious) { return null; }
	}

	private String identity(TileState state) {
		return state.getPersistentDataContainer().get(this.identityKey, PersistentDataType.STRING);
	}

	int level(TileState state, String upgrade) {
		Integer stored = state.getPersistentDataContainer().get(this.levels.get(upgrade), PersistentDataType.INTEGER);
		// Stored levels are clamped to the configured maximum.
		return Math.min(this.maximum(upgrade), WorkstationStats.level(stored == null ? 0 : stored));
	}

	/**
	 * With a configured maximum of 10 and a per-upgrade maximum of 5, the effective maximum is 5.
	 */
	private int maximum(String upgrade) { return Math.min(this.maxLevel, WorkstationStats.maximum(upgrade)); }
	/**
	 * Potion upgrades price from their own base cost, every other upgrade from baseCost; the
	 * current level then scales it.
	 */
	private int price(String upgrade, int current) { return WorkstationStats.cost(current, this.potionCosts.getOrDefault(upgrade, this.baseCost)); }

	/**
	 * Always reads the live container.
	 */
	private int activeLevel(Block block, String upgrade) {
		// Returns 0, which leaves the event at vanilla behaviour, when the feature is off, the
		// WORKSTATIONS flag denies the location, the chunk is unloaded or the station has no
		// owner.
		if (!this.enabled(block.getType()) || !BlockIntegrations.flags(this.plugin)
				.allowed(PluginFlags.Key.WORKSTATIONS, block.getLocation())) return 0;
		TileState current = this.state(block);
		return current == null || this.owner(current) == null ? 0 : this.level(current, upgrade);
	}

	/**
	 * Establishes a fresh immutable identity for a newly owned workstation. An
	 * inherited owner keeps the levels here; placing yourself starts neutral.
	 * Identity lets stale menus detect replacement or ownership transfer.
	 */
	private void initialize(TileState state, UUID owner, Map<String, Integer> restored) {
		PersistentDataContainer data = state.getPersistentDataContainer();
		data.set(this.ownerKey, PersistentDataType.STRING, owner.toString());
		// Each call writes a new random identity, so an identity captured by an earlier menu no
		// longer matches.
		data.set(this.identityKey, PersistentDataType.STRING, UUID.randomUUID().toString());
		// Restored levels are capped only by the per-upgrade maximum here; level() applies the
		// configured maximum when reading.
		for (String upgrade : WorkstationStats.upgrades(state.getType()))
			data.set(this.levels.get(upgrade), PersistentDataType.INTEGER,
					Math.min(WorkstationStats.maximum(upgrade), WorkstationStats.level(restored.getOrDefault(upgrade, 0))));
	}

	void handleBlockEvents(EventStages stages) {
		// The break check runs at PROTECT so it can still cancel; placement is only recorded at
		// OBSERVE, after earlier stages have decided.
		stages.handle(this.plugin.host(), BlockBreakEvent.class, EventStage.PROTECT, this::protectCampfire);
		stages.handle(this.plugin.host(), BlockPlaceEvent.class, EventStage.OBSERVE, this::place);
	}

	private void protectCampfire(BlockBreakEvent event) {
		Material material = event.getBlock().getType();
		// Only campfires are protected, and sneaking players pass through.
		if (event.isCancelled() || (material != Material.CAMPFIRE && material != Material.SOUL_CAMPFIRE)
				|| event.getPlayer().isSneaking()) return;
		TileState state = this.state(event.getBlock());
		// Unowned campfires and breaks with silk touch in the main hand go through. Otherwise, a
		// single upgrade above level 0 cancels the break.
		if (state == null || this.owner(state) == null || event.getPlayer().getInventory().getItemInMainHand()
				.containsEnchantment(Enchantment.SILK_TOUCH)) return;
		for (String upgrade : WorkstationStats.upgrades(material)) if (this.level(state, upgrade) > 0) {
			event.setCancelled(true);
			this.plugin.lang().send(event.getPlayer(), "break-upgraded");
			return;
		}
	}

	public void place(BlockPlaceEvent event) {
		// Build probes are not real placements.
		if (event instanceof BuildProbeEvent) return;
		if (event.isCancelled() || !event.canBuild()) return;
		TileState state = this.state(event.getBlockPlaced());
		if (state == null) return;
		// Portable data is used only for a workstation item of the same material that names an
		// owner. That owner and its levels are then restored without checking the placer's
		// permission. Otherwise the placer becomes owner with all levels at 0, and this needs the
		// feature enabled and the permission.
		PortableBlockData.State portable = this.plugin.portableBlocks().read(event.getItemInHand());
		if (portable != null && portable.kind().equals("workstation") && portable.material() == state.getType()
				&& portable.owner() != null) this.initialize(state, portable.owner(), portable.levels());
		else if (this.enabled(state.getType()) && event.getPlayer().hasPermission("blockintegrations.workstations"))
			this.initialize(state, event.getPlayer().getUniqueId(), Map.of());
		else return;
		// Writes the container back without forcing and without physics; it is reached only when
		// one of the branches initialized the state.
		state.update(false, false);
	}

	private void manageMenu(Player player, TileState state) {
		// An unowned station is claimed by the first sneak-clicking player. If the write fails,
		// the menu does not open.
		if (this.owner(state) == null) {
			this.initialize(state, player.getUniqueId(), Map.of());
			if (!state.update(false, false)) { this.plugin.lang().send(player, "workstation.unavailable"); return; }
		}
		if (!this.mayManage(player, state)) { this.plugin.lang().send(player, "workstation.not-owner"); return; }
		this.open(player, state);
	}

	private boolean mayManage(Player player, TileState state) {
		// The player needs the base permission plus either ownership or the manage-others
		// permission.
		return player.hasPermission("blockintegrations.workstations")
				&& (player.getUniqueId().equals(this.owner(state))
				|| player.hasPermission("blockintegrations.workstations.manage-others"));
	}

	private boolean near(Player player, BlockKey key) {
		if (!player.isOnline() || !player.getWorld().getUID().equals(key.worldId())) return false;
		var location = player.getLocation();
		// Squared distance from the block centre is compared with 64, so the player must be within
		// 8 blocks. For example, standing 8 blocks east of the centre at the same height gives
		// exactly 64 and passes.
		return Math.pow(location.getX() - key.x() - 0.5, 2) + Math.pow(location.getY() - key.y() - 0.5, 2)
				+ Math.pow(location.getZ() - key.z() - 0.5, 2) <= 8 * 8;
	}

	private void open(Player player, TileState state) {
		Lang lang = this.plugin.lang();
		BlockKey key = BlockKey.of(state.getBlock());
		// The identity is captured at open time and checked again by purchase and by the dialog's
		// validity test.
		String id = this.identity(state);
		List<DialogBody> body = new ArrayList<>();
		List<DialogButton> buttons = new ArrayList<>();
		body.add(DialogBody.plainMessage(lang.component(player, "workstation.description")));
		if (state.getType() == Material.BREWING_STAND) body.add(DialogBody.plainMessage(lang.component(player, "workstation.potion-description")));
		for (String upgrade : WorkstationStats.upgrades(state.getType())) {
			int level = this.level(state, upgrade);
			// Level and cost are frozen into the button; purchase rejects the click if either has
			// changed since.
			int cost = this.price(upgrade, level);
			String name = lang.plain(player, "workstation.upgrade." + upgrade);
			body.add(DialogBody.plainMessage(lang.component(player, "workstation.level", "upgrade", name,
					"level", level, "max", this.maximum(upgrade))));
			// Upgrades already at their effective maximum get no button.
			if (level < this.maximum(upgrade)) buttons.add(new DialogButton(lang.component(player, "upgrade.button",
					"upgrade", name, "next", level + 1, "cost", cost), (target, response) -> {
					String result = this.purchase(target, key, id, upgrade, level, cost);
					lang.send(target, "workstation." + result);
					// After any result, the menu reopens only if the station is still loaded,
					// enabled, within reach and manageable by this player.
					TileState current = this.loaded(key);
					if (current != null && this.near(target, key) && this.mayManage(target, current) && this.enabled(current.getType())) this.open(target, current);
				}));
		}
		buttons.add(PortableMenuButtons.back(this.plugin.core(), this.plugin::openBlockGuideMenu));
		// The predicate passed with the request returns false once the station is unloaded,
		// disabled, out of reach, no longer manageable, or carries a different identity after
		// being replaced or re-owned.
		this.plugin.core().dialogs().open(this.plugin.host(), player, new DialogRequest(
				lang.component(player, WorkstationManager.nameKey(state.getType())), body, List.of(), buttons,
				target -> { TileState current = this.loaded(key); return current != null && this.enabled(current.getType()) && this.near(target, key) && this.mayManage(target, current) && Objects.equals(id, this.identity(current)); },
				() -> {}, "Schließen", 2));
	}

	/** Reloads once more: another owner may have edited the same station while the menu was open. */
	String purchase(Player player, BlockKey key, String expectedId, String upgrade, int expectedLevel, int expectedCost) {
		// Each returned string becomes the message key workstation.<result>.
		if (!player.hasPermission("blockintegrations.workstations.upgrade")) return "denied";
		TileState state = this.loaded(key);
		if (state == null || !this.enabled(state.getType()) || !this.near(player, key)) return "unavailable";
		if (!this.mayManage(player, state)) return "not-owner";
		// A different identity, or an upgrade this block type does not offer, counts as changed.
		if (expectedId == null || !expectedId.equals(this.identity(state)) || !WorkstationStats.upgrades(state.getType()).contains(upgrade)) return "changed";
		int level = this.level(state, upgrade);
		int cost = this.price(upgrade, level);
		// For example, if another manager bought level 3 meanwhile, an expected level of 2 no
		// longer matches, and nothing is charged.
		if (level >= this.maximum(upgrade) || level != expectedLevel || cost != expectedCost) return "changed";
		// Creative players are not charged, and on failure nothing is refunded to them.
		boolean charge = player.getGameMode() != GameMode.CREATIVE;
		// XP is withdrawn before the write, so the refund below can undo it.
		if (charge && !this.plugin.core().player().withdrawExperience(player, cost)) return "need-xp";
		try {
			state.getPersistentDataContainer().set(this.levels.get(upgrade), PersistentDataType.INTEGER, level + 1);
			// Only a successful update counts; a false return or an exception falls through to the
			// refund.
			if (state.update(false, false)) return "upgraded";
		} catch (RuntimeException failure) {
			this.plugin.getLogger().warning("Workstation upgrade write failed: " + failure.getClass().getSimpleName());
		}
		// The withdrawn XP is returned when the level could not be saved.
		if (charge) this.plugin.core().player().depositExperience(player, cost);
		return "unavailable";
	}

	/**
	 * Runs at lowest priority, before handlers at higher priorities see the dropped items.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void drop(BlockDropItemEvent event) {
		// Unowned stations drop plain items.
		if (event.isCancelled() || !(event.getBlockState() instanceof TileState state)
				|| !WorkstationStats.supports(state.getType()) || this.owner(state) == null) return;
		Map<String, Integer> saved = new HashMap<>();
		for (String upgrade : WorkstationStats.upgrades(state.getType())) {
			Integer stored = state.getPersistentDataContainer().get(this.levels.get(upgrade), PersistentDataType.INTEGER);
			// Raw stored levels are saved without the configured-maximum cap that level() applies.
			saved.put(upgrade, WorkstationStats.level(stored == null ? 0 : stored));
		}
		for (Item item : event.getItems()) {
			ItemStack stack = item.getItemStack();
			// Only the first single-item stack of the station's own material is rewritten; return
			// stops after that one.
			if (stack.getType() == state.getType() && stack.getAmount() == 1) {
				item.setItemStack(this.plugin.portableBlocks().write(stack, event.getPlayer(), "workstation",
						state.getType().name(), saved, this.owner(state), 0.0));
				return;
			}
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST) public void brew(BrewingStartEvent event) {
		// Brewing time changes only when the speed level is above 0.
		int level = this.activeLevel(event.getBlock(), "speed");
		if (level > 0) PlatformAccess.brewing().brew(event, level);
	}
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void fuel(BrewingStandFuelEvent event) {
		if (event.isCancelled()) return;
		int level = this.activeLevel(event.getBlock(), "fuel");
		// The new fuel power is derived from the event's existing fuel power and the fuel level.
		if (level > 0) event.setFuelPower(WorkstationStats.fuel(event.getFuelPower(), level));
	}
	@EventHandler(priority = EventPriority.HIGHEST) public void brewFinished(BrewEvent event) {
		if (event.isCancelled()) return;
		int extra = this.activeLevel(event.getBlock(), "extra");
		int strength = this.activeLevel(event.getBlock(), "strength");
		int duration = this.activeLevel(event.getBlock(), "duration");
		// With all three potion levels at 0, the results stay untouched.
		if (extra + strength + duration == 0) return;
		List<ItemStack> results = event.getResults();
		// At most the first three result slots are checked. Each is compared with the item in the
		// same slot of the stand's contents, and an unchanged slot is skipped.
		for (int i = 0; i < Math.min(3, results.size()); i++) {
			ItemStack result = results.get(i);
			ItemStack input = event.getContents().getItem(i);
			if (result == null || result.getType().isAir() || Objects.equals(input, result)) continue;
			// Plugin-managed ingredients or results get no vanilla brewing bonuses.
			// Brewing speed still applies at BrewingStartEvent.
			if (this.plugin.core().items().managed(result) || input != null && this.plugin.core().items().managed(input)) continue;
			results.set(i, BrewingBonuses.apply(input, result, extra, strength, duration, ThreadLocalRandom.current()));
		}
	}
	@EventHandler(priority = EventPriority.HIGHEST) public void cookStart(CampfireStartEvent event) {
		int level = this.activeLevel(event.getBlock(), "speed");
		// The total cook time is recomputed from the event's value and the speed level.
		if (level > 0) event.setTotalCookTime(WorkstationStats.ticks(event.getTotalCookTime(), level));
	}
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void cooked(BlockCookEvent event) {
		if (event.isCancelled() || (event.getBlock().getType() != Material.CAMPFIRE && event.getBlock().getType() != Material.SOUL_CAMPFIRE)) return;
		int level = this.activeLevel(event.getBlock(), "yield");
		ItemStack result = event.getResult();
		// At most one extra item is added, and only while the result is below its max stack size.
		// For example, an amount of 1 becomes 2 when the random roll falls under
		// yieldChance(level).
		if (level <= 0 || result.getAmount() <= 0 || result.getAmount() >= result.getMaxStackSize()
				|| ThreadLocalRandom.current().nextDouble() >= WorkstationStats.yieldChance(level)) return;
		// A clone is edited so the event's original result stack is not modified in place.
		ItemStack stack = result.clone();
		stack.setAmount(result.getAmount() + 1);
		event.setResult(stack);
	}

	/**
	 * For example, SOUL_CAMPFIRE maps to workstation.name.soul_campfire.
	 */
	static String nameKey(Material material) { return "workstation.name." + material.name().toLowerCase(Locale.ROOT); }
}
