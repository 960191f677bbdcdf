package local.blockintegrations;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracks combo structures by the position of their control block, reads their scaling settings
 * from the config, and runs the repeating heal and harvester passes.
 */
final class ComboManager implements Listener {
    private final BlockIntegrations plugin;

    private final Map<BlockKey, Combo> combos = new HashMap<>();
    private final Map<ComboUpgrade, List<Integer>> upgradeCosts = new EnumMap<>(ComboUpgrade.class);
    private final Map<ComboType, Double> powerPerLevel = new EnumMap<>(ComboType.class);
    private final Map<UUID, Long> lastDamageTick = new HashMap<>();
    private final Map<UUID, Long> lastHealTick = new HashMap<>();

    private boolean enabled;
    private boolean tracking = true;
    private boolean healEnabled = true;
    private boolean harvesterEnabled = true;
    private int maximumLevel;
    private int rangeBlocksPerLevel;
    private int durationTicksPerLevel;
    private double cooldownReductionPerLevel;
    private long minimumCooldownTicks;
    private double healAmount;
    private int healAuraRadius;
    private long healPulseCooldownTicks;
    private long healDamageCooldownTicks;
    private int healMinimumDistance;
    private long healTaskPeriodTicks;
    private boolean healParticles;
    private boolean healSound;

    private final TaskGroup tasks;

    private BukkitTask healTask;
    private BukkitTask harvestTask;
    private final Map<BlockKey, Long> nextHarvest = new HashMap<>();
    private boolean warpPadsEnabled;
    private int warpBaseDistance;
    private int warpDistancePerLevel;
    private int warpMaxPerPlayer;
    private boolean warpPublicOn;
    private int warpPublicPerPlayer;
    private boolean warpParticles;
    private boolean xpCollectorsEnabled;
    private int xpBaseCapacity;
    private int xpCapacityPerLevel;
    private double xpPlayerSafeRadius;
    private boolean xpParticles;

    private final HarvesterStorage storage;
    private BukkitTask drainTask;
    private final LiftGripper liftGripper;
    private final FuelMachines fuelMachines;

    /**
     * The edit right is checked before distance, so a player without it gets the unavailable
     * message even when far away. The profile is saved only after it changes.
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

    private String upgradeValue(String viewer, ComboType type, ComboUpgrade upgrade, int level) {
        Lang lang = plugin.lang();
        // Fuel machines and lift or gripper types format their own values, ahead of all other
        // rules.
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
            // Health points are halved to show hearts, since two health points make one heart.
            case POWER -> lang.plain(viewer, "combo.value.hearts", "hearts",
                    decimal(viewer, ComboScaling.power(healAmount, level,
                            powerPerLevel.getOrDefault(type, 0.0)) / 2.0));
            // Tick values are divided by 20 to show seconds, so 60 ticks shows as 3 seconds.
            case COOLDOWN -> lang.plain(viewer, "combo.value.heal-cooldown",
                    "pulse", decimal(viewer, ComboScaling.cooldown(healPulseCooldownTicks, level,
                            cooldownReductionPerLevel, minimumCooldownTicks) / 20.0),
                    "damage", decimal(viewer, ComboScaling.cooldown(healDamageCooldownTicks,
                            level, cooldownReductionPerLevel, minimumCooldownTicks) / 20.0));
            // Heal has no duration value, so a dash is shown.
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
     * A disabled type returns null before the stored record is checked, so its combo is kept but
     * does nothing until the type is enabled again.
     */
    private Combo recognize(Block control) {
        ComboType detected = ComboType.detect(control);
        BlockKey key = BlockKey.of(control);
        Combo existing = combos.get(key);
        if (detected != null && !typeEnabled(detected)) return null;
        if (detected == null) {
            // A record is dropped only when the block at its key is no longer a control block of
            // its type; a control block whose structure is merely incomplete keeps its record.
            if (existing != null && !existing.type.isControl(control.getType())) {
                combos.remove(key);
                spillContents(existing);
                queueSave();
                plugin.structuresChanged(existing.owner());
            }
            return null;
        }
        // When the detected type changes, a fresh combo replaces the old one: the owner is carried
        // over, but the upgrade levels start empty.
        if (existing != null && existing.type == detected) return existing;
        Combo combo = new Combo(key, detected, Map.of(), 10);
        if (existing != null) combo.owner(existing.owner());
        combos.put(key, combo);
        queueSave();
        plugin.structuresChanged(combo.owner());
        return combo;
    }

    /**
     * Returns the combo only while its chunk is loaded and the structure still detects as the
     * stored type. Unloaded chunks never cause a removal.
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
     * Returns 0 when upgrades are off, the type does not support the upgrade, or the structure is
     * incomplete. Stored levels above the current cap are clamped instead of rewritten.
     */
    private int level(Block control, ComboType expectedType, ComboUpgrade upgrade) {
        if (!enabled || !expectedType.supports(upgrade)) return 0;
        Combo combo = combos.get(BlockKey.of(control));
        if (combo == null || combo.type != expectedType || !expectedType.matches(control)) return 0;
        return Math.min(combo.level(upgrade), maxLevel(expectedType, upgrade));
    }

    private void validateLoadedCombos() {
        // The contents are spilled inside the predicate so each removed combo gives up its items
        // exactly once. Entries in unloaded chunks are kept.
        boolean changed = combos.entrySet().removeIf(entry -> {
            Block control = loadedControl(entry.getKey());
            boolean gone = control != null && !entry.getValue().type.isControl(control.getType());
            if (gone) spillContents(entry.getValue());
            return gone;
        });
        if (changed) queueSave();
    }

    /**
     * Returns null for an unloaded chunk, so these checks never load chunks.
     */
    private Block loadedControl(BlockKey key) {
        World world = Bukkit.getWorld(key.worldId());
        if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) return null;
        return world.getBlockAt(key.x(), key.y(), key.z());
    }

    private void loadSettings() {
        FileConfiguration config = plugin.getConfig();
        enabled = BlockIntegrations.enabled(plugin, Feature.COMBO_UPGRADES);
        tracking = BlockIntegrations.enabled(plugin, Feature.BLOCKS);
        healEnabled = BlockIntegrations.enabled(plugin, Feature.HEAL);
        harvesterEnabled = BlockIntegrations.enabled(plugin, Feature.HARVESTER);
        storage.slots(config.getInt("combos.harvester.storage-slots", 27));
        // The storage title is only set once the language system exists.
        if (plugin.lang() != null) {
            storage.title(plugin.lang().text(Bukkit.getConsoleSender(), "harvester-storage.title",
                    "name", plugin.lang().plain(Bukkit.getConsoleSender(), ComboType.HARVESTER.nameKey())));
        }
        // The upgrade cap always stays between 1 and 10, whatever the config says.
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
        // The pulse cooldown is at least 1 tick. The damage cooldown may be 0, which turns off the
        // wait after damage.
        healPulseCooldownTicks = Math.max(1L, config.getLong("combos.heal.pulse-cooldown-ticks", 60L));
        healDamageCooldownTicks = Math.max(0L, config.getLong("combos.heal.damage-cooldown-ticks", 100L));
        healMinimumDistance = Math.max(1, Math.min(64, config.getInt("combos.heal.minimum-distance", 10)));
        healTaskPeriodTicks = Math.max(1L, Math.min(20L, config.getLong("combos.heal.task-period-ticks", 5L)));
        healParticles = config.getBoolean("combos.heal.play-particles", true);
        healSound = config.getBoolean("combos.heal.play-sound", true);
        warpPadsEnabled = BlockIntegrations.enabled(plugin, Feature.WARP_PADS);
        warpBaseDistance = Math.max(8, Math.min(100_000,
                config.getInt("combos.warp-pad.base-distance", 1500)));
        warpDistancePerLevel = Math.max(0, Math.min(10_000,
                config.getInt("combos.warp-pad.distance-per-level", 850)));
        warpMaxPerPlayer = Math.max(0, Math.min(1000,
                config.getInt("combos.warp-pad.max-per-player", 10)));
        warpPublicOn = BlockIntegrations.enabled(plugin, Feature.WARP_PADS_PUBLIC);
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
        // An empty or absent cost list falls back to the defaults, and negative costs are raised
        // to 0. The stored list cannot be modified.
        for (ComboUpgrade upgrade : ComboUpgrade.values()) {
            List<Integer> costs = new ArrayList<>(config.getIntegerList(
                    "combos.upgrades." + upgrade.configKey + "-costs"));
            if (costs.isEmpty()) costs = new ArrayList<>(defaultCosts(upgrade));
            costs.replaceAll(cost -> Math.max(0, cost));
            upgradeCosts.put(upgrade, List.copyOf(costs));
        }
    }

    /**
     * Both tasks are cancelled first so a reload never leaves two passes running. Clearing the
     * schedule makes every harvester due on the first pass, 40 ticks later.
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
        drainTask = tasks.timer(8L, 8L, this::drainStorages);
    }

    /**
     * Reschedules itself with the delay returned by the pass, so passes run only as often as the
     * soonest harvester needs.
     */
    private void scheduleHarvest(long delay) {
        harvestTask = tasks.later(delay, () -> scheduleHarvest(harvestCrops()));
    }

    private long harvestCrops() {
        long now = plugin.core().compat().platform().getCurrentTick();
        long nextPass = now + 20L;
        // Iterates a copy because validCombo can remove entries from the map during the loop.
        for (Combo combo : List.copyOf(combos.values())) {
            if (combo.type != ComboType.HARVESTER) continue;
            Long due = nextHarvest.get(combo.key);
            if (due != null && now < due) {
                nextPass = Math.min(nextPass, due);
                continue;
            }
            Block control = loadedControl(combo.key);
            if (control != null && !ComboType.HARVESTER.isControl(control.getType())) {
                validCombo(combo.key);
                continue;
            }
            if (combo.harvestProfile() == HarvestProfile.PAUSED || control == null
                    || !ComboType.HARVESTER.matches(control)
                    || !BlockIntegrations.flags(plugin).allowed(
                    PluginFlags.Key.HARVESTER, control.getLocation())) continue;
            // At least 1 tick is added so the next due tick is always after now.
            long next = now + Math.max(1L, cooldown(control, ComboType.HARVESTER,
                    plugin.comboBaseCooldown(ComboType.HARVESTER)));
            nextHarvest.put(combo.key, next);
            nextPass = Math.min(nextPass, next);
            Inventory own = storage.forHarvest(combo.key);
            int harvested = Harvester.run(plugin.core(), control,
                    range(control, ComboType.HARVESTER, plugin.comboBaseRange(ComboType.HARVESTER)),
                    plugin.harvestParticles(), plugin.harvestPauseWhenFull(),
                    combo.harvestProfile(), Harvester.Particles.core(plugin), own);
            if (harvested > 0 && own != null) queueStorageSave();
        }
        // Drops schedule entries for combos that no longer exist.
        nextHarvest.keySet().retainAll(combos.keySet());
        // The delay is always between 1 and 20 ticks. For example, with now 1000 and one harvester
        // due at 1007, the next pass runs in 7 ticks; with none due it runs in 20.
        return nextPass - now;
    }

    private void startHealTask() {
        if (healTask != null) { healTask.cancel(); healTask = null; }
        if (healEnabled) healTask = tasks.timer(healTaskPeriodTicks, healTaskPeriodTicks, this::healPlayers);
    }

    /**
     * The damage wait is checked before the pulse wait. Both use the same cooldown upgrade level
     * of the aura found.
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
            AttributeInstance maximumHealth = player.getAttribute(plugin.core().compat().server().attribute(
                    "max_health", "generic.max_health"));
            // Players at full health, or with health 0 or below, are skipped. Their heal tick is
            // then not updated, so the pulse wait does not start.
            if (maximumHealth == null || player.getHealth() <= 0 || player.getHealth() >= maximumHealth.getValue()) continue;
            double amount = power(control, ComboType.HEAL, healAmount);
            // Healing is capped at maximum health.
            player.setHealth(Math.min(maximumHealth.getValue(), player.getHealth() + amount));
            lastHealTick.put(player.getUniqueId(), currentTick);
            if (healParticles) plugin.core().particle().spawn(Particle.HEART, control.getLocation()
                    .add(0.5, 1.15, 0.5), 3, 0.25, 0.15, 0.25, 0.0, null);
            if (healSound) player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.45F, 1.55F);
        }
    }

    /**
     * Picks the nearest heal aura in range, measured to the top centre of the control block. Other
     * worlds are skipped before any chunk lookup.
     */
    private Block findHealingAura(Player player) {
        Block closest = null; double closestDistanceSquared = Double.MAX_VALUE;
        for (Combo combo : List.copyOf(combos.values())) {
            if (combo.type != ComboType.HEAL || !combo.key.worldId().equals(player.getWorld().getUID())) continue;
            Block control = loadedControl(combo.key);
            if (control == null || !ComboType.HEAL.matches(control)) continue;
            int radius = range(control, ComboType.HEAL, healAuraRadius);
            double distanceSquared = player.getLocation().distanceSquared(control.getLocation().add(0.5, 1.0, 0.5));
            if (distanceSquared <= (double) radius * radius && distanceSquared < closestDistanceSquared
                    && BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.HEAL_BLOCK,
                    control.getLocation())) {
                closest = control; closestDistanceSquared = distanceSquared;
            }
        }
        return closest;
    }

    /**
     * The placed block can be the control block itself or the block directly beneath it.
     */
    private Block completedHealControl(Block placed) {
        if (ComboType.HEAL.matches(placed)) return placed;
        Block above = placed.getRelative(0, 1, 0);
        return ComboType.HEAL.matches(above) ? above : null;
    }
}
