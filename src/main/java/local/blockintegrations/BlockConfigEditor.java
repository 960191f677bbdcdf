/*
 * Declares the options of config.yml for a shared settings editor. Three static lists hold entries
 * that are either a plain label or a numeric range with min, max and step: general options, chunk
 * loader/XP burner/mega torch options, and float launcher/item lift/mob gripper options. all()
 * concatenates them in that order. register() hooks the file with a reload callback, labels the
 * two guard-hive target options, then gives every entry a localized label and description and
 * gives ranged ones their bounds. declareSwitches() separately declares one switch per Feature
 * constant. The translation keys are derived from each path, so config paths and lang keys must
 * stay in step.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Holds only static data and helpers; the private constructor prevents instances.
 */
final class BlockConfigEditor {
    /** {@code min} is {@code NaN} for a plain label, which has nothing to clamp. */
    record Entry(String path, double min, double max, double step) {
        /**
         * Uses isNaN because NaN never compares equal to itself, so a test like min == Double.NaN
         * would always be false; only min is inspected, since label() sets all three fields to
         * NaN.
         */
        boolean ranged() { return !Double.isNaN(min); }
    }

    /**
     * List order becomes registration order in register(). Bounds and step work together:
     * harvester storage-slots runs from 0 to 54 in steps of 9 (0, 9, ..., 54), and
     * traps.default-cooldown-seconds spans 10 to 15 with step 5, leaving only 10 and 15 as step
     * values. Keys without a section prefix, such as radius and cooldown-ticks, are top-level
     * config keys.
     */
    static final List<Entry> ENTRIES = List.of(
        range("workstations.extra-base-xp-cost", 1, 100000, 1),
        range("workstations.strength-base-xp-cost", 1, 100000, 1),
        range("workstations.duration-base-xp-cost", 1, 100000, 1),
        label("anvils.enabled"),
        range("anvils.base-xp-cost", 1, 100000, 1),
        range("anvils.unbreakable-xp-cost", 1, 1000000, 1),

        label("traps.enabled"),
        label("traps.default-automatic"),
        range("traps.default-cooldown-seconds", 10, 15, 5),
        range("traps.throw-power", 0.5, 3.0, 0.1),
        range("traps.sling-power", 0.5, 3.0, 0.1),
        range("traps.sling-lift", 0.2, 2.0, 0.1),
        range("traps.spike-damage", 0.0, 40.0, 0.5),

        range("grenades.max-per-tick", 1, 64, 1),
        range("grenades.fill.blocks", 1, 256, 1),
        range("grenades.fill.radius", 1, 8, 1),
        range("grenades.fill.max-rise", 1, 8, 1),
        range("grenades.dig.blocks", 1, 256, 1),
        range("grenades.dig.radius", 1, 8, 1),
        range("grenades.growth.applications", 1, 256, 1),
        range("grenades.seeds.plants", 1, 256, 1),
        range("grenades.light.torches", 1, 64, 1),
        range("grenades.light.light-below", 1, 15, 1),

        range("radius", 1, 32, 1),
        range("cooldown-ticks", 0, 200, 1),
        label("include-trapped-chests"),
        label("messages.show-when-nothing-moved"),

        range("vacuum.radius", 1, 32, 1),
        range("vacuum.cooldown-ticks", 0, 200, 1),
        label("vacuum.messages.show-when-nothing-moved"),
        range("vacuum.automatic.interval-ticks", 20, 12000, 1),
        range("vacuum.automatic.max-per-player", 0, 1000, 1),
        range("vacuum.automatic.player-distance", 0, 256, 1),
        range("vacuum.automatic.max-millis-per-tick", 0.1, 20.0, 0.1),

        range("combos.harvester.storage-slots", 0, 54, 9),
        range("launcher.velocity", 0.1, 4.0, 0.01),
        range("launcher.minimum-upward-velocity", 0.0, 2.0, 0.01),
        range("launcher.cooldown-ticks", 0, 200, 1),
        label("launcher.play-sound"),
        range("booster.velocity", 0.1, 3.0, 0.01),
        range("booster.cooldown-ticks", 0, 200, 1),
        label("booster.play-sound"),
        label("booster.prevent-ice-melting"),
        range("float-launcher.velocity", 0.1, 4.0, 0.01),
        range("float-launcher.levitation-duration-ticks", 1, 1200, 1),
        range("float-launcher.levitation-amplifier", 0, 10, 1),
        range("float-launcher.cooldown-ticks", 0, 400, 1),
        label("float-launcher.play-sound"),
        label("combos.enabled"),
        range("combos.upgrades.maximum-level", 1, 10, 1),
        range("combos.scaling.cooldown-reduction-per-level", 0, 0.1, 0.001),
        range("combos.scaling.minimum-cooldown-ticks", 0, 100, 1),
        range("combos.heal.amount", 0.1, 20.0, 0.1),
        range("combos.heal.aura-radius", 1, 32, 1),
        range("combos.heal.pulse-cooldown-ticks", 1, 1200, 1),
        range("combos.heal.damage-cooldown-ticks", 0, 1200, 1),
        range("combos.heal.minimum-distance", 1, 64, 1),
        label("combos.heal.play-particles"),
        label("towers.play-sound"),
        label("combos.harvester.play-sound"),
        label("combos.xp-collector.play-sound"),
        label("combos.heal.play-sound"),
        label("combos.warp-pad.enabled"),
        range("combos.warp-pad.base-distance", 8, 10000, 1),
        range("combos.warp-pad.distance-per-level", 0, 2000, 1),
        range("combos.warp-pad.cooldown-ticks", 0, 1200, 1),
        range("combos.warp-pad.max-per-player", 0, 100, 1),
        label("combos.warp-pad.public.enabled"),
        range("combos.warp-pad.public.max-per-player", -1, 100, 1),
        label("combos.warp-pad.play-particles"),
        label("combos.xp-collector.enabled"),
        range("combos.xp-collector.radius", 1, 16, 1),
        range("combos.xp-collector.capacity", 10, 100000, 1),
        range("combos.xp-collector.capacity-per-level", 0, 100000, 1),
        range("combos.xp-collector.player-safe-radius", 0, 16, 0.5),
        label("combos.xp-collector.play-particles"),

        label("towers.enabled"),
        range("towers.upgrades.maximum-level", 1, 10, 1),
        range("towers.max-per-player", 0, 100, 1),
        range("towers.attack-task-period-ticks", 1, 20, 1),
        label("towers.pause-when-loot-full"),
        label("towers.experience.require-nearby-player"),
        range("towers.experience.player-radius", 8, 128, 0.5),
        label("towers.experience.spawner-mobs"),
        label("towers.targeting.line-of-sight"),
        label("towers.targeting.ignore-named-mobs"),
        label("towers.loot.capture-nearby-plugin-drops"),
        label("towers.loot.drop-contents-when-broken"),

        label("furnaces.enabled"),
        range("furnaces.upgrades.maximum-level", 1, 10, 1),
        range("furnaces.speed-multiplier-per-level", 0, 1, 0.005),
        range("furnaces.fuel-efficiency-per-level", 0, 2, 0.005),
        range("furnaces.bonus-yield-chance-per-level", 0, 1, 0.001),
        range("furnaces.xp-boost-per-level", 0, 2, 0.01)
    );

    /** Chunk loader, XP burner and mega torch options. */
    static final List<Entry> FUEL_ENTRIES = List.of(
        label("chunk-loader.enabled"),
        range("chunk-loader.max-per-player", 0, 100, 1),
        range("chunk-loader.max-range", 1, 9, 2),
        range("chunk-loader.server-chunk-cap", 0, 10000, 10),
        range("chunk-loader.tickets-per-tick", 1, 64, 1),
        range("chunk-loader.fuel-slots", 0, 54, 9),
        range("chunk-loader.xp-per-chunk-minute", 0.01, 10.0, 0.01),
        range("chunk-loader.capacity", 1, 1000000, 1),
        range("chunk-loader.capacity-per-level", 0, 1000000, 1),
        range("chunk-loader.efficiency-per-level", 0, 0.1, 0.01),
        range("chunk-loader.efficiency-floor", 0.1, 1.0, 0.05),
        label("chunk-loader.play-particles"),
        label("chunk-loader.player-mode.enabled"),
        range("chunk-loader.player-mode.fuel-factor", 1, 100, 1),
        range("chunk-loader.player-mode.unlock-cost", 0, 100000, 100),
        range("chunk-loader.player-mode.max-per-player", 0, 100, 1),
        range("chunk-loader.player-mode.server-cap", 0, 1000, 1),
        range("chunk-loader.player-mode.mobs-per-chunk", 0, 16, 1),
        range("chunk-loader.player-mode.max-mobs", 0, 200, 1),
        label("xp-burner.enabled"),
        range("xp-burner.input-slots", 0, 54, 9),
        range("xp-burner.input-slots-per-level", 0, 54, 9),
        range("xp-burner.xp-per-cycle", 0.01, 1000000, 0.01),
        range("xp-burner.xp-per-cycle-per-level", 0, 1000000, 0.01),
        range("xp-burner.cycle-ticks", 1, 1200, 1),
        range("xp-burner.capacity", 10, 1000000, 10),
        range("xp-burner.capacity-per-level", 0, 1000000, 10),
        range("xp-burner.default-value", 0, 10, 0.01),
        label("xp-burner.play-particles"),
        label("mega-torch.enabled"),
        range("mega-torch.radius", 1, 128, 1),
        range("mega-torch.radius-per-level", 0, 32, 1),
        range("mega-torch.max-radius", 1, 128, 1),
        range("mega-torch.max-per-player", 0, 100, 1),
        label("mega-torch.needs-fuel"),
        range("mega-torch.xp-per-minute", 0.01, 10.0, 0.01),
        label("mega-torch.block-animals")
    );

    /** Float launcher chain variant, item lift and mob gripper options. */
    static final List<Entry> LIFT_ENTRIES = List.of(
        label("float-launcher.chain-variant"),
        label("item-lift.enabled"),
        range("item-lift.max-height", 1, 256, 1),
        range("item-lift.items-per-trip", 1, 64, 1),
        range("item-lift.items-per-level", 0, 64, 1),
        range("item-lift.trip-ticks", 1, 1200, 1),
        range("item-lift.ticks-per-block", 0, 100, 1),
        range("item-lift.max-per-player", 0, 1000, 1),
        label("item-lift.play-particles"),
        label("mob-gripper.enabled"),
        range("mob-gripper.radius", 1, 64, 1),
        range("mob-gripper.radius-per-level", 0, 16, 1),
        range("mob-gripper.max-radius", 1, 64, 1),
        range("mob-gripper.strength", 0.01, 2.0, 0.01),
        range("mob-gripper.strength-per-level", 0, 1.0, 0.01),
        range("mob-gripper.max-upward", 0, 1.0, 0.01),
        label("mob-gripper.pull-animals"),
        range("mob-gripper.max-per-player", 0, 100, 1),
        range("mob-gripper.player-distance", 0, 512, 1)
    );

    /**
     * Copies into a new ArrayList on each call, so callers can modify the result without touching
     * the List.of constants, which would throw on modification.
     */
    static List<Entry> all() {
        List<Entry> all = new ArrayList<>(ENTRIES);
        all.addAll(FUEL_ENTRIES);
        all.addAll(LIFT_ENTRIES);
        return all;
    }

    private BlockConfigEditor() {}

    /**
     * Thin factory that keeps the entry lists readable; the arguments go straight into the record.
     */
    private static Entry range(String path, double min, double max, double step) {
        return new Entry(path, min, max, step);
    }

    /**
     * All three numbers are NaN, which makes ranged() false and keeps register() from declaring
     * bounds.
     */
    private static Entry label(String path) {
        return new Entry(path, Double.NaN, Double.NaN, Double.NaN);
    }

    /**
     * Replaces every dot with a hyphen: "combos.heal.amount" becomes
     * "settings.option.combos-heal-amount.label". Paths that differ only in dot versus hyphen
     * would therefore map to the same key.
     */
    static String labelKey(String path) {
        return "settings.option." + path.replace('.', '-') + ".label";
    }

    /**
     * Same scheme as labelKey with a ".description" suffix, e.g. "traps.throw-power" becomes
     * "settings.option.traps-throw-power.description".
     */
    static String descriptionKey(String path) {
        return "settings.option." + path.replace('.', '-') + ".description";
    }

    /**
     * Each Feature constant supplies its own config path and label/description lang keys, so
     * adding a constant adds a switch here without further changes.
     */
    static void declareSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
        for (Feature feature : Feature.values()) {
            config.feature(plugin, feature.path,
                lang.ref(feature.label()), lang.ref(feature.description()));
        }
        // include-trapped-chests is also registered as a label entry in ENTRIES, but here it is
        // declared through notFeature.
        config.notFeature(plugin, "include-trapped-chests");
    }

    /**
     * Registers config.yml with the reload runnable first, then the per-path labels and ranges for
     * that file.
     */
    static void register(ConfigEditorInterface config, Plugin plugin, Lang lang, Runnable reload) {
        config.register(plugin, "config.yml", reload);
        // The guard-hive options use a separate key scheme: "guard-hives.target-players" takes its
        // label from "switch-names.guard-players" and its description from
        // "switches.guard-players".
        for (String target : List.of("players", "pets")) {
            config.label(plugin, "guard-hives.target-" + target,
                lang.ref("switch-names.guard-" + target),
                lang.ref("switches." + "guard-" + target));
        }
        // Every entry gets a label and description from the derived keys, whether or not it is
        // ranged.
        for (Entry entry : all()) {
            config.label(plugin, entry.path(),
                lang.ref(labelKey(entry.path())), lang.ref(descriptionKey(entry.path())));
            // Only ranged entries get bounds; labels stay as they are and are not clamped.
            if (entry.ranged()) config.range(plugin, entry.path(), entry.min(), entry.max(), entry.step());
        }
    }
}
