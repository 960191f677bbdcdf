package local.blockintegrations;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import com.google.gson.Gson;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

final class ComboManager implements Listener {
    private final BlockIntegrations plugin;
    private final StateFile<CombosState> store;

    private final Map<BlockKey, Combo> combos = new HashMap<>();
    private final Map<ComboUpgrade, List<Integer>> upgradeCosts = new EnumMap<>(ComboUpgrade.class);
    private boolean enabled;
    private int maximumLevel;
    private int healMinimumDistance;
    private final TaskGroup tasks;
    private boolean saveQueued;
    private BukkitTask xpTask;
    private final DeathOrbGuard deathOrbs = new DeathOrbGuard();
    private boolean xpSaveQueued;
    private final Map<UUID, Set<UUID>> warpGuests = new HashMap<>();
    private boolean xpCollectorsEnabled;
    private int xpBaseCapacity;
    private int xpCapacityPerLevel;
    private double xpPlayerSafeRadius;
    private boolean xpParticles;
    private final HarvesterStorage storage;
    private long hopperMoves;
    private final VacuumAutomation automation;

    private boolean hasNearbyHealBlock(Block control) {
        BlockKey currentKey = BlockKey.of(control);
        // Stored heal combos, including ones in unloaded chunks.
        for (Combo combo : combos.values()) {
            // Only heal combos in the same world count, and the combo at this very key is excluded
            // so a block never blocks itself.
            if (combo.type != ComboType.HEAL || combo.key.equals(currentKey) || !combo.key.worldId().equals(currentKey.worldId())) continue;
            if (ComboScaling.tooClose(currentKey.x(), currentKey.y(), currentKey.z(), combo.key.x(), combo.key.y(), combo.key.z(),
                    healMinimumDistance)) return true;
        }
        // Heal blocks in loaded chunks within the minimum distance.
        World world = control.getWorld();
        int radiusSquared = healMinimumDistance * healMinimumDistance;
        // The loops cover only offsets strictly inside healMinimumDistance, and distance 0 (the
        // control block itself) is skipped. A distance of 0 or 1 makes this scan do nothing.
        for (int dx = -healMinimumDistance + 1; dx < healMinimumDistance; dx++)
            for (int dy = -healMinimumDistance + 1; dy < healMinimumDistance; dy++) {
                int y = control.getY() + dy;
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
                for (int dz = -healMinimumDistance + 1; dz < healMinimumDistance; dz++) {
                    int distance = dx * dx + dy * dy + dz * dz;
                    if (distance == 0 || distance >= radiusSquared) continue;
                    int x = control.getX() + dx, z = control.getZ() + dz;
                    // Unloaded chunks are skipped so the check never loads chunks. x >> 4 floors
                    // for negative coordinates too, for example -1 >> 4 is -1.
                    if (world.isChunkLoaded(x >> 4, z >> 4) && ComboType.HEAL.matches(world.getBlockAt(x, y, z)))
                        return true;
                }
            }
        return false;
    }

    record CombosState(Map<String, ComboRecord> combos, Map<String, List<String>> warpAccess) {
        /**
         * Null maps from an older or hand-edited file become empty maps. Map.copyOf makes the
         * stored maps unmodifiable.
         */
        CombosState { combos = combos == null ? Map.of() : Map.copyOf(combos); warpAccess = warpAccess == null ? Map.of() : Map.copyOf(warpAccess); }
        CombosState(Map<String, ComboRecord> combos) { this(combos, Map.of()); }
        static CombosState empty() { return new CombosState(Map.of()); }
    }

    record ComboRecord(String type, String owner, Map<String, Integer> levels, String name,
                       Integer xp, String harvestProfile, Boolean publicPad, List<String> guests,
                       Boolean automatic) {
        /**
         * False flags and empty guest lists are stored as null, so Gson leaves those fields out of
         * combos.json.
         */
        ComboRecord { levels = levels == null ? Map.of() : Map.copyOf(levels);
            guests = guests == null || guests.isEmpty() ? null : List.copyOf(guests);
            publicPad = Boolean.TRUE.equals(publicPad) ? true : null;
            automatic = Boolean.TRUE.equals(automatic) ? true : null; }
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

    private void loadCombos(CombosState state) {
        combos.clear();
        warpGuests.clear();
        for (var saved : state.warpAccess().entrySet()) {
            try {
                Set<UUID> guests = new LinkedHashSet<>();
                // One bad UUID in a guest list drops that owner's whole access entry, because the
                // set is only stored after every guest parses. Empty lists are not kept.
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
                // A missing type is looked up as an empty key; an unknown type throws and the
                // entry is skipped like any other bad entry.
                ComboType type = ComboType.byConfigKey(record.type() == null ? "" : record.type());
                if (type == null) throw new IllegalArgumentException("unknown type");

                Map<ComboUpgrade, Integer> levels = new EnumMap<>(ComboUpgrade.class);
                for (ComboUpgrade upgrade : ComboUpgrade.values()) {
                    // Upgrades missing from the file load as level 0. Keys in the file that match
                    // no upgrade are ignored.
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

    private void queueSave() {
        if (saveQueued || !plugin.isEnabled()) return;
        saveQueued = true;
        // The flag is cleared before writing, so a change made during the save queues another save
        // rather than being lost.
        tasks.now(() -> { saveQueued = false; saveCombos(); });
    }

    private void saveCombos() {
        Map<String, ComboRecord> records = new LinkedHashMap<>();
        for (Combo combo : combos.values()) {
            // Levels go into a TreeMap so their keys are written in a stable sorted order. Only
            // upgrades the type supports are saved.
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
        Map<String, List<String>> access = new TreeMap<>();
        warpGuests.forEach((owner, guests) -> { if (!guests.isEmpty())
            access.put(owner.toString(), guests.stream().map(UUID::toString).toList()); });
        store.save(new CombosState(records, access));
    }

    private int upgradeCost(ComboUpgrade upgrade, int current) {
        List<Integer> offers = upgradeCosts.get(upgrade);
        // Ranks past the end of the list reuse the last price. With ten prices, rank 12 costs the
        // same as index 9. Every upgrade needs a non-empty list.
        return offers.get(Math.min(current, offers.size() - 1));
    }

    private boolean takeExperience(Player player, int amount) {
        // Creative players and amounts of zero or less always succeed without withdrawing
        // anything.
        if (amount <= 0 || player.getGameMode() == GameMode.CREATIVE) return true;
        return plugin.core().player().withdrawExperience(player, amount);
    }

    private List<Integer> defaultCosts(ComboUpgrade upgrade) {
        // Each list holds ten prices, one per rank from 0. The switch has no default, so a new
        // ComboUpgrade constant must be given prices here before it compiles.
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
        ComboPrint(ComboType type, java.util.EnumMap<ComboUpgrade, Integer> levels, HarvestProfile profile) {
            this(type, levels, profile, false);
        }
    }

    private NamespacedKey blueprintKey(ComboType type) {
        return new NamespacedKey(plugin.host(), "blueprint-" + type.configKey);
    }

    private ComboPrint blueprint(Player player, ComboType type) {
        String raw = player.getPersistentDataContainer()
                .get(blueprintKey(type), PersistentDataType.STRING);
        // Stored blueprints over 2048 characters are ignored. Any parse error or rank outside
        // 0..10 also yields null, which callers treat as no usable blueprint.
        if (raw == null || raw.length() > 2048) return null;
        try {
            ComboPrint print = new Gson().fromJson(raw, ComboPrint.class);
            if (print == null || print.type() != type || print.profile() == null
                    || print.levels() == null || print.levels().values().stream()
                    .anyMatch(rank -> rank == null || rank < 0 || rank > 10)) return null;
            return print;
        } catch (RuntimeException invalid) { return null; }
    }

    private static ComboPrint blueprintOf(Combo combo) {
        java.util.EnumMap<ComboUpgrade, Integer> levels = new java.util.EnumMap<>(ComboUpgrade.class);
        for (ComboUpgrade upgrade : ComboUpgrade.values())
            if (combo.type.supports(upgrade)) levels.put(upgrade, combo.level(upgrade));
        return new ComboPrint(combo.type, levels, combo.harvestProfile(),
                combo.type == ComboType.VACUUM && combo.automatic());
    }

    private void applyBlueprint(Player player, BlockKey key) { applyBlueprint(player, key, -1); }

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
        int affordable = MachineBlueprints.affordable(steps, current,
                (upgrade, rank) -> upgradeCost(combo.type, upgrade, rank),
                player.getGameMode() == GameMode.CREATIVE ? Integer.MAX_VALUE
                        : FuelMachines.playerPoints(player));
        // A negative approvedSteps means nothing has been confirmed yet. A partial purchase is
        // only ever started through the confirmation prompt, never applied silently.
        if (approvedSteps < 0 && affordable < steps.size()) {
            // When not even the first step is affordable, the player is told the price of that
            // first step at the combo's current rank.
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
                // The confirmation can arrive much later, so every input to the offer is checked
                // again: the same Combo instance (not just a combo at this key), the same stored
                // blueprint, unchanged levels, the same price and enough points. Any difference
                // cancels the purchase instead of charging a stale price.
                if (live == combo && print.equals(blueprint(p, combo.type))
                        && current.equals(blueprintOf(combo).levels())
                        && MachineBlueprints.cost(offered, current, (upgrade, rank) -> upgradeCost(combo.type, upgrade, rank)) == offer
                        && (p.getGameMode() == GameMode.CREATIVE || FuelMachines.playerPoints(p) >= offer))
                    applyBlueprint(p, key, affordable);
                else lang.send(p, "upgrade.offer-changed");
            }, p -> {});
            return;
        }
        int limit = approvedSteps < 0 ? steps.size() : Math.min(approvedSteps, affordable);
        // Steps are applied in order and stop at the first failure, so done counts only the
        // upgrades actually paid for.
        for (ComboUpgrade upgrade : steps.subList(0, limit)) {
            last = applyUpgrade(player, key, upgrade, -1, 0, false);
            if (!last.done()) break;
            done++; cost += last.cost();
        }
        // The harvest profile and vacuum mode are copied only once every upgrade step has
        // succeeded. With zero steps, last stays null and only these settings are applied.
        if (done == steps.size() && (last == null || last.done()) && combo.type == ComboType.HARVESTER
                && mayManage(player, combo) && combo.harvestProfile() != print.profile()) {
            combo.harvestProfile(print.profile()); queueSave();
        }
        if (done == steps.size() && (last == null || last.done()) && combo.type == ComboType.VACUUM
                && mayManage(player, combo) && automation.on() && combo.automatic() != print.automatic())
            setAutomatic(player, key, print.automatic());
        if (done > 0) player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, .7f, 1.35f);
        if (last != null && !last.done()) {
            if (last.outcome() == UpgradeResult.Outcome.NEED_XP) {
                lang.send(player, "blueprint.partial", "steps", done, "cost", cost, "need", last.cost());
            } else lang.send(player, "blueprint.stopped", "steps", done, "cost", cost);
        } else lang.send(player, "blueprint.applied", "steps", done, "cost", cost);
        Combo after = validCombo(key);
        if (after != null) openMenu(player, after);
    }

    private boolean mayManage(Player player, Combo combo) {
        return player.hasPermission("blockintegrations.admin") || player.getUniqueId().equals(combo.owner());
    }

    private static boolean commonControl(ComboType type) {
        return type == ComboType.WARP_PAD || type == ComboType.XP_COLLECTOR || type.fuelMachine() || type.liftOrGripper();
    }

    private int xpCapacity(Combo combo) {
        // Power levels above maximumLevel add no extra capacity.
        return XpCollector.capacity(xpBaseCapacity, xpCapacityPerLevel, Math.min(maximumLevel, combo.level(ComboUpgrade.POWER)));
    }

    private void startXpTask() {
        // The previous timer is cancelled first, so calling this again never leaves two collectors
        // running.
        if (xpTask != null) { xpTask.cancel(); xpTask = null; }
        if (xpCollectorsEnabled) xpTask = tasks.timer(30L, 10L, this::collectXp);
    }

    private void collectXp() {
        // Particle settings are resolved once per run.
        XpCollector.Particles effects = XpCollector.Particles.core(plugin, xpParticles);
        // The loop runs over a snapshot, so combos added or removed during a run do not disturb
        // the iteration.
        for (Combo combo : List.copyOf(combos.values())) {
            if (combo.type != ComboType.XP_COLLECTOR) continue;
            Block control = loadedControl(combo.key);
            if (control == null || !ComboType.XP_COLLECTOR.matches(control)
                    || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.XP_COLLECTOR, control.getLocation())) continue;
            int before = combo.storedXp();
            int after = XpCollector.run(plugin.core(), control, range(control, ComboType.XP_COLLECTOR,
                    plugin.comboBaseRange(ComboType.XP_COLLECTOR)), before, xpCapacity(combo),
                    xpPlayerSafeRadius, deathOrbs, effects);
            // A save is queued only when the stored XP actually changed.
            if (after != before) {
                // Saves are coalesced into one delayed write.
                combo.storedXp(after); queueXpSave();
            }
        }
    }

    private void queueXpSave() {
        if (xpSaveQueued || !plugin.isEnabled()) return;
        xpSaveQueued = true;
        // The delayed write is separate from queueSave, so frequent XP changes produce at most one
        // pending write per delay.
        tasks.later(100L, () -> { xpSaveQueued = false; saveCombos(); });
    }

    public void onPlayerDeath(PlayerDeathEvent event) {
        // Deaths that drop no XP are ignored.
        if (event.getDroppedExp() <= 0) return;
        Location location = event.getEntity().getLocation();
        // The death position and time are recorded straight away, before the orbs exist.
        deathOrbs.died(location.getWorld().getUID(), location.getX(), location.getY(), location.getZ(),
                System.currentTimeMillis());
        // The dropped orbs are marked one tick later.
        Bukkit.getScheduler().runTask(plugin.host(), () -> BukkitFeatures.markDeathOrbs(location));
    }

    HarvesterStorage storage() { return storage; }
    VacuumAutomation automation() { return automation; }
    long hopperMoves() { return hopperMoves; }

}
