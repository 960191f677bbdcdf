package local.blockintegrations;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Every part of the plugin that can be switched off in the config, by its
 * config path. `blocks.enabled` is the master switch.
 */
enum Feature {
	/** The master switch. */
	BLOCKS("blocks.enabled", null),
	SORTER("sorter.enabled", null),
	SORT_LOCKS("sort-locks.enabled", null),
	VACUUM("vacuum.enabled", null),
	VACUUM_AUTO("vacuum.automatic.enabled", VACUUM),
	LAUNCHER("launcher.enabled", null),
	BOOSTER("booster.enabled", null),
	FLOAT_LIFT("float-launcher.enabled", null),
	COMBO_UPGRADES("combos.enabled", null),
	HEAL("combos.heal.enabled", null),
	HARVESTER("combos.harvester.enabled", null),
	WARP_PADS("combos.warp-pad.enabled", null),
	WARP_PADS_PUBLIC("combos.warp-pad.public.enabled", WARP_PADS),
	XP_COLLECTOR("combos.xp-collector.enabled", null),
	CHUNK_LOADER("chunk-loader.enabled", null),
	CHUNK_LOADER_PLAYER_MODE("chunk-loader.player-mode.enabled", CHUNK_LOADER),
	XP_BURNER("xp-burner.enabled", null),
	MEGA_TORCH("mega-torch.enabled", null),
	ITEM_LIFT("item-lift.enabled", null),
	MOB_GRIPPER("mob-gripper.enabled", null),
	TOWERS("towers.enabled", null),
	TOWER_EFFECTS("towers.visual-effects", TOWERS),
	TRAPS("traps.enabled", null),
	FURNACES("furnaces.enabled", null),
	BREWING("workstations.brewing-stands", null),
	CAMPFIRES("workstations.campfires", null),
	ANVILS("anvils.enabled", null),
	HIVE("guard-hives.enabled", null),
	GUARD_SURVIVAL("guard-hives.survive-sting", HIVE),
	PLANTER("planters.enabled", null),
	ENCHANTING("enchanting-tables.enabled", null),
	OVERENCHANT("enchanting-tables.extra-levels", ENCHANTING),
	SPAWNER("portable-spawners.enabled", null),
	BLUEPRINTS("machine-blueprints.enabled", null),
	DASHBOARD("dashboard.enabled", null),
	MENU("menu.enabled", null),
	WEB("web.enabled", null),
	TOWER_MARKERS("client.tower-markers", TOWERS),
	PORTABLE_TOOLTIPS("client.portable-tooltips", null),
	RANKINGS("rankings.enabled", null),
	TUTORIAL("tutorial.enabled", null),
	GRENADES("grenades.enabled", null),
	GRENADES_FILL("grenades.fill.enabled", GRENADES),
	GRENADES_DIG("grenades.dig.enabled", GRENADES),
	GRENADES_GROWTH("grenades.growth.enabled", GRENADES),
	GRENADES_SEEDS("grenades.seeds.enabled", GRENADES),
	GRENADES_LIGHT("grenades.light.enabled", GRENADES);

	/**
	 * A missing key counts as on.
	 */
	final String path;
	/** The feature this one depends on, or null. */
	final Feature needs;

	/**
	 * needs can only name a constant declared above, so dependency chains always end and on()
	 * cannot loop.
	 */
	Feature(String path, Feature needs) {
		this.path = path;
		this.needs = needs;
	}

	/**
	 * The message key comes from the constant name, not from path: WARP_PADS_PUBLIC gives
	 * switches.warp-pads-public.
	 */
	String description() {
		return "switches." + name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	String label() {
		return "switch-names." + name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	/**
	 * When the config has no heal key yet and `combos.enabled` is explicitly
	 * off, switches the combo features off one by one. Returns whether it
	 * did so.
	 */
	static boolean migrateComboGate(ConfigurationSection config) {
		// contains with ignoreDefault true sees only keys the file itself sets. If a heal key
		// already exists, nothing changes. The combo gate must be present and explicitly false.
		if (config == null || config.contains(HEAL.path, true)
				|| !config.contains(COMBO_UPGRADES.path, true)
				|| config.getBoolean(COMBO_UPGRADES.path, true))
			return false;
		// Explicit heal/harvester keys are kept; warp pads and XP collector are always switched off.
		for (final var feature : List.of(HEAL, HARVESTER, WARP_PADS, XP_COLLECTOR))
			if (!config.contains(feature.path, true) || feature == WARP_PADS || feature == XP_COLLECTOR)
				config.set(feature.path, false);
		// True means the config was changed.
		return true;
	}

	/** A snapshot of what the config switched off. */
	static final class Switches {
		private final Set<Feature> off = EnumSet.noneOf(Feature.class);

		static Switches read(ConfigurationSection config) {
			final var switches = new Switches();
			if (config != null)
				for (final var feature : Feature.values())
					if (!config.getBoolean(feature.path, true))
						switches.off.add(feature);
			return switches;
		}

		/**
		 * Builds a snapshot without any config, with exactly the given features off.
		 */
		static Switches without(Feature... off) {
			final var switches = new Switches();
			switches.off.addAll(List.of(off));
			return switches;
		}

		/** True unless the feature, any feature it needs, or the master
		 * switch is off. */
		boolean on(Feature feature) {
			if (off.contains(feature))
				return false;
			if (feature != BLOCKS && off.contains(BLOCKS))
				return false;
			// The recursion also checks the master switch and every feature up the chain.
			return feature.needs == null || on(feature.needs);
		}

		/** A copy of the switched-off features. */
		Set<Feature> off() {
			// A fresh set each call, so callers cannot change the snapshot.
			return off.isEmpty() ? EnumSet.noneOf(Feature.class) : EnumSet.copyOf(off);
		}

		/** Equal when the same features are switched off. */
		@Override
		public boolean equals(Object other) {
			// Two snapshots with the same features off are equal, and hashCode uses the same set.
			return other instanceof Switches s && s.off.equals(off);
		}

		@Override
		public int hashCode() {
			return off.hashCode();
		}
	}
}
