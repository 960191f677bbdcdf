package local.blockintegrations;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;

final class ComboManager implements Listener {
	/**
	 * Order is world id text, then x, z, y, so listings stay stable between calls. For example,
	 * pads at x=5 and x=-3 in one world list -3 first.
	 */
	private static final Comparator<Combo> COMBO_ORDER =
			Comparator.comparing((Combo combo) -> combo.key.worldId().toString())
					.thenComparingInt(combo -> combo.key.x())
					.thenComparingInt(combo -> combo.key.z())
					.thenComparingInt(combo -> combo.key.y());

	private final BlockIntegrations plugin;
	private final StateFile<CombosState> store;
	
	private final Map<BlockKey, Combo> combos = new HashMap<>();
	private boolean harvesterEnabled = true;
	private int maximumLevel;
	private long healDamageCooldownTicks;
	private int healMinimumDistance;
	private final TaskGroup tasks;
	private final Map<UUID, Set<UUID>> warpGuests = new HashMap<>();
	private final Map<UUID, Long> nextWarp = new HashMap<>();
	private boolean warpPadsEnabled;
	private int warpMaxPerPlayer;
	private boolean warpParticles;
	private boolean xpCollectorsEnabled;
	private final HarvesterStorage storage;
	private final VacuumAutomation automation;
	private final LiftGripper liftGripper;
	private final FuelMachines fuelMachines;


	private void finishWarp(UUID playerId, BlockKey sourceKey, BlockKey targetKey, long deadline) {
		Player player = Bukkit.getPlayer(playerId);
		if (player == null || !player.isOnline()) {
			return;
		}
		
		Lang lang = plugin.lang();
		
		Combo target = validCombo(targetKey);
		Block pad = loadedControl(targetKey);
		// The target is checked again at arrival time because the pad may have been broken,
		// unloaded, rebuilt as another type or had its access changed since the warp started.
		if (target == null || pad == null || target.type != ComboType.WARP_PAD
				|| !mayTravel(player, target)) {
			nextWarp.remove(playerId);
			lang.send(player, "combo.warp-pad.gone");
			return;
		}
		
		// Both blocks above the pad must be passable so a two-block-tall player fits on arrival.
		if (!passable(pad.getRelative(0, 1, 0)) || !passable(pad.getRelative(0, 2, 0))) {
			nextWarp.remove(playerId);
			lang.send(player, "combo.warp-pad.blocked", "name", warpName(player, target));
			return;
		}
		
		// The player must still be on the source pad, so walking off during the delay cancels the
		// warp.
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
		// Adding 0.5 on x and z puts the player at the block centre, and adding 1 on y puts them
		// on top of the pad. The player's facing is carried over.
		Location to = pad.getLocation().add(0.5, 1, 0.5);
		to.setYaw(from.getYaw());
		to.setPitch(from.getPitch());
		plugin.core().compat().platform()
				.teleportAsync(player, to, PlayerTeleportEvent.TeleportCause.PLUGIN)
				.whenComplete((moved, failure) -> {
					try {
						// The future may complete on another thread, so the player lookup and all
						// messaging are done inside tasks.now instead of directly in the callback.
						tasks.now(() -> {
							// The player is looked up again because they may have logged out while
							// the teleport was in flight.
							Player arrived = Bukkit.getPlayer(playerId);
							if (failure != null || !Boolean.TRUE.equals(moved)) {
								
								// The two-argument remove only clears the cooldown if it still
								// holds this warp's deadline, so a newer warp started meanwhile
								// keeps its entry and this failure stays silent.
								if (!nextWarp.remove(playerId, deadline) || arrived == null) {
									return;
								}
								lang.send(arrived, "warp-failed");
								return;
							}
							if (arrived == null) {
								return;
							}
							// Effects play at both ends, and only after a confirmed move.
							effects(from);
							effects(to);
							lang.send(arrived, "combo.warp-pad.arrived", "name", warpName(arrived, target));
						});
					} catch (IllegalStateException shuttingDown) {
						
					}
				});
	}

	private static boolean passable(Block block) {
		return WarpPads.passable(block.getType(), block.getType().isSolid());
	}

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

	List<Combo> warpPadsOwnedBy(UUID owner) {
		return combos.values().stream()
				.filter(c -> c.type == ComboType.WARP_PAD && owner.equals(c.owner()))
				.sorted(COMBO_ORDER)
				.toList();
	}

	Set<UUID> warpGuests(UUID owner) {
		return Collections.unmodifiableSet(warpGuests.getOrDefault(owner, Set.of()));
	}

	WarpPads.ShareResult shareWarpPads(UUID owner, UUID guest, boolean allow) {
		// The set is created on demand and dropped again if it ends empty, so no owner keeps an
		// empty guest entry.
		Set<UUID> guests = warpGuests.computeIfAbsent(owner, id -> new LinkedHashSet<>());
		WarpPads.ShareResult result = WarpPads.share(guests, owner, guest, allow);
		if (guests.isEmpty()) {
			warpGuests.remove(owner);
		}
		// Only a real change is saved. FULL, SELF and UNCHANGED leave the state as it was.
		if (result == WarpPads.ShareResult.ADDED || result == WarpPads.ShareResult.REMOVED) {
			queueSave();
		}
		return result;
	}

	void warpCommand(Player player, String[] args) {
		Lang lang = plugin.lang();
		if (!warpPadsEnabled()) {
			lang.send(player, "feature-off");
			return;
		}
		// With no sub-argument the command lists pads.
		String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
		if (action.equals("share") || action.equals("unshare")) {
			if (args.length <= 2) {
				lang.send(player, "combo.warp-pad.usage");
				return;
			}
			// An exact online name is tried first, then the platform's offline cache. Unknown
			// names are rejected rather than creating a profile.
			OfflinePlayer target = Bukkit.getPlayerExact(args[2]);
			if (target == null) {
				target = plugin.core().compat().platform().getOfflinePlayerIfCached(args[2]);
			}
			if (target == null) {
				lang.send(player, "combo.warp-pad.share.unknown", "player", args[2]);
				return;
			}
			// A cached player can have no name, so the typed text is shown instead.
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
			case FULL -> lang.send(sender, "combo.warp-pad.share.full", "max", 32);
			case SELF -> lang.send(sender, "combo.warp-pad.share.self");
			case UNCHANGED -> lang.send(sender, "combo.warp-pad.share.unchanged", "player", target);
			default -> {
			}
		}
	}



	List<Combo> combosOwnedBy(UUID owner) {
		return combos.values().stream()
				.filter(combo -> owner.equals(combo.owner()))
				.sorted(COMBO_ORDER)
				.toList();
	}

	List<Combo> allCombos() {
		return combos.values().stream().sorted(COMBO_ORDER).toList();
	}

	boolean ownershipGone(BlockKey key, UUID owner) {
		Combo entry = combos.get(key);
		// Always false while the store is read-only. Otherwise true when the combo is gone or now
		// has another owner.
		return !store.readOnly() && (entry == null || !owner.equals(entry.owner()));
	}

	Combo combo(BlockKey key) {
		return combos.get(key);
	}

	boolean webAccess(Player player, Combo combo) {
		return player.hasPermission("blockintegrations.admin") || player.getUniqueId().equals(combo.owner());
	}

	String state(Combo combo) {
		// An unloaded control block reports "unloaded" rather than being checked. A loaded one is
		// "active" only when the detected structure still matches the saved type.
		Block control = loadedControl(combo.key);
		if (control == null) {
			return "unloaded";
		}
		return ComboType.detect(control) == combo.type ? "active" : "incomplete";
	}

	JsonObject webView(Combo combo, String language) {
		Lang lang = plugin.lang();
		Block control = loadedControl(combo.key);
		// The slime-field name applies only to a loaded launcher whose field is complete.
		boolean slimeField = combo.type == ComboType.LAUNCHER && control != null
				&& SlimeFieldStructure.complete(control);
		JsonObject json = WebJson.structure("combo", combo.key, combo.type.configKey,
				lang.plain(language, slimeField ? "combo.slime-field.name" : combo.type.nameKey()),
				WebJson.hex(combo.type.color));
		json.addProperty("state", state(combo));
		if (combo.owner() != null) {
			String name = Bukkit.getOfflinePlayer(combo.owner()).getName();
			// A missing name falls back to the first 8 characters of the UUID, such as "1b2c3d4e"
			// for "1b2c3d4e-...".
			json.addProperty("owner", name == null ? combo.owner().toString().substring(0, 8) : name);
			json.addProperty("ownerId", combo.owner().toString());
		}
		JsonArray upgrades = new JsonArray();
		for (ComboUpgrade upgrade : ComboUpgrade.values()) {
			if (!combo.type.supports(upgrade)) {
				continue;
			}
			int top = maxLevel(combo.type, upgrade);
			// An upgrade whose configured maximum is zero or less is left out entirely.
			if (top <= 0) {
				continue;
			}
			// The stored level is clamped in case the configured maximum was lowered after
			// upgrading.
			int level = Math.min(combo.level(upgrade), top);
			boolean maxed = level >= top;
			upgrades.add(WebJson.upgrade(upgrade.configKey,
					lang.plain(language, combo.type.upgradeNameKey(upgrade)), level, top,
					upgradeValue(language, combo.type, upgrade, level),
					maxed ? null : upgradeValue(language, combo.type, upgrade, level + 1),
					maxed ? null : upgradeCost(combo.type, upgrade, level)));
		}
		json.add("upgrades", upgrades);
		
		// Storage is still reported while disabled if the harvester holds items, so those items
		// stay visible.
		if (combo.type == ComboType.HARVESTER && (storage.enabled() || storage.hasItems(combo.key))) {
			json.addProperty("storageUsed", storage.used(combo.key));
			json.addProperty("storageSlots", storage.sizeFor(combo.key));
		}
		
		if (combo.type == ComboType.VACUUM) {
			json.addProperty("automatic", combo.automatic() && automation.on());
		}
		return json;
	}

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
			// This is a one-column side view, with one row per layout entry, each named by its
			// index (b0, b1, ...).
			String[][] view = new String[layout.length][1];
			for (int index = 0; index < layout.length; index++) {
				String key = "b" + index;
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
				
				// The 3x3 grid of b0 shows the slime field from above.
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
				// Rows run from 0 to top inclusive, with no cost on the last row. For example, top
				// 3 gives four rows, with costs on levels 0 to 2.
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
	 * Returns null for types without a note, and for harvester or vacuum while their feature is
	 * off.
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

	
	private String harvesterNote(String language) {
		return storage.enabled()
				? plugin.lang().plain(language, "combo.guide.harvester-storage",
						"slots", storage.slots())
				: null;
	}

	
	private String vacuumNote(String language) {
		if (!automation.on()) {
			return null;
		}
		return plugin.lang().plain(language, "combo.guide.vacuum-automatic",
				"seconds", decimal(language, automation.intervalTicks() / 20.0),
				"max", automation.maxPerPlayer() <= 0 ? "∞" : Integer.toString(automation.maxPerPlayer()));
	}

	/**
	 * One decimal place, formatted for the given language.
	 */
	private String decimal(String language, double value) {
		return plugin.number(language, "%.1f", value);
	}

	/**
	 * Clamps value into [minimum, maximum]. If minimum exceeds maximum, minimum wins.
	 */
	private static double bounded(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private String decimal(CommandSender viewer, double value) {
		return plugin.number(viewer, "%.1f", value);
	}
}
