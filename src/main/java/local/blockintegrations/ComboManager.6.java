package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.dataStorage.methods.DataEncoder;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.schedule.TaskGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.Levelled;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class ComboManager implements Listener {

    private final BlockIntegrations plugin;

    private final Map<BlockKey, Combo> combos = new HashMap<>();
    private boolean tracking = true;
    private boolean harvesterEnabled = true;
    private final TaskGroup tasks;
    private final Map<UUID, Set<UUID>> warpGuests = new HashMap<>();
    /**
     * Maps each player to the tick from which the next warp prompt may open.
     */
    private final Map<UUID, Long> nextWarpPrompt = new HashMap<>();
    private boolean warpPadsEnabled;
    private int warpMaxPerPlayer;
    private final HarvesterStorage storage;
    private final StateFile<HarvesterStorage.State> storageFile;
    private boolean storageSaveQueued;
    /**
     * Revision of the newest storage snapshot taken; storageWritten holds the newest one that
     * reached the file.
     */
    private long storageRevision;
    private long storageWritten;
    /**
     * Position in the list of storages with items at which the next drain run starts.
     */
    private int drainCursor;
    private long hopperMoves;
    private final VacuumAutomation automation;
    private final LiftGripper liftGripper;
    private final FuelMachines fuelMachines;

    /**
     * Right-click with bare hand on a harvester's composter opens its storage.
     * A full composter keeps its vanilla click.
     */
    private boolean tryOpenStorageClick(PlayerInteractEvent event) {
        if (!tracking || !harvesterEnabled) return false;
        if (event.getHand() != EquipmentSlot.HAND) return false;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return false;
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        if (block == null) return false;
        if (player.isSneaking()) return false;
        if (!VanillaClicks.empty(event.getItem())) return false;
        if (block.getType() != Material.COMPOSTER) return false;
        // A composter at its maximum level is left to vanilla so its output can be collected.
        if (block.getBlockData() instanceof Levelled levelled && levelled.getLevel() >= levelled.getMaximumLevel()) return false;
        Combo combo = combos.get(BlockKey.of(block));
        if (combo == null || combo.type != ComboType.HARVESTER) return false;
        if (!player.hasPermission("blockintegrations.combos")) return false;
        // A disabled storage that still holds items can still be opened, so those items can be
        // taken out.
        if (!storage.enabled() && !storage.hasItems(combo.key)) return false;
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.HARVESTER, player, block.getLocation())) return false;
        event.setCancelled(true); // cannot fill the composter
        openStorage(player, combo.key);
        return true;
    }

    boolean mayOpenStorage(Player player, Combo combo) {
        return player.hasPermission("blockintegrations.combos")
                && combo.type == ComboType.HARVESTER
                && HarvesterStorage.mayOpen(player.getUniqueId(), player.hasPermission("blockintegrations.admin"),
                        combo.owner(), combo.owner() == null ? Set.of() : warpGuests(combo.owner()));
    }

    /**
     * Whether the player may still use the storage: online, allowed to open it, in the same world
     * within ten blocks, and the harvester flag allows it there.
     */
    private boolean mayUseStorage(Player player, BlockKey key) {
        Combo combo = combos.get(key);
        if (combo == null || !player.isOnline() || !mayOpenStorage(player, combo)) return false;
        Location at = player.getLocation();
        if (at.getWorld() == null || !key.worldId().equals(at.getWorld().getUID())) return false;
        // 100.0 is ten blocks squared, which avoids a square root.
        return distanceSquared(key, at.getX(), at.getY(), at.getZ()) <= 100.0
                && BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.HARVESTER, key);
    }

    void openStorage(Player player, BlockKey key) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.HARVESTER || !harvesterEnabled) {
            lang.send(player, "harvester-storage.unavailable");
            return;
        }
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.HARVESTER, player, key)) return;
        if (!mayOpenStorage(player, combo)) {
            lang.send(player, "harvester-storage.no-access", "owner", ownerName(combo.owner()));
            return;
        }
        if (!ChatLinks.near(plugin, player, key, "chat.too-far.combo")) return;
        if (storage.inventory(key) == null) {
            lang.send(player, "harvester-storage.unavailable");
            return;
        }
        // Opened from a task; the checks are repeated there before opening.
        tasks.now(() -> {
            // The combo may have been removed or replaced since the click. The identity check
            // makes sure the task only opens storage for that same combo.
            if (!player.isOnline() || validCombo(key) != combo || !mayOpenStorage(player, combo)) return;
            Inventory inventory = storage.inventory(key);
            if (inventory == null) return;
            InventoryView view = player.openInventory(inventory);
            if (view == null) return;
            // A failure to set the title is ignored, and the inventory stays open with its default
            // title.
            try {
                PlatformAccess.title(view, lang.text(player, "harvester-storage.title",
                        "name", name(player, ComboType.HARVESTER)));
            } catch (RuntimeException ignored) {}
        });
    }

    /**
     * True when pausing on full output is on and both the output containers and the storage are full.
     */
    boolean harvesterWaiting(Combo combo, Block control) {
        if (!plugin.harvestPauseWhenFull()) return false;
        List<Inventory> outputs = Harvester.containers(plugin.core(), control);
        // With no output containers, allMatch below is true on the empty list, so waiting then
        // depends only on the storage being full.
        if (outputs.isEmpty() && !storage.enabled()) return false;
        boolean outputFull = outputs.stream().allMatch(inv -> TowerLootCapacity.isFull(inv.getStorageContents()));
        return outputFull && storage.full(combo.key);
    }

    private HarvesterStorage.Codec codec() {
        DataEncoder encoder = plugin.core().data().dataEncoder();
        return new HarvesterStorage.Codec() {
            @Override public String encode(ItemStack item) { return encoder.encodeItem(item); }
            @Override public ItemStack decode(String text) { return encoder.decodeItem(text); }
        };
    }

    private void loadStorage() {
        loadStorage(storageFile.load());
    }

    private void loadStorage(HarvesterStorage.State state) {
        Set<BlockKey> harvesters = new HashSet<>();
        for (Combo combo : combos.values()) {
            if (combo.type == ComboType.HARVESTER) harvesters.add(combo.key);
        }
        int orphans = storage.load(state, codec(), harvesters);
        if (orphans > 0) {
            plugin.getLogger().warning(orphans + " item stack(s) in harvester-storage.json belong to harvesters "
                    + "that no longer exist (broken while an older version ran); they are left out.");
        }
    }

    /**
     * Schedules one storage save 40 ticks after the first change, so several changes share one write.
     */
    private void queueStorageSave() {
        // Only one delayed save is pending at a time. Nothing is queued once the plugin is no
        // longer enabled.
        if (storageSaveQueued || !plugin.isEnabled()) return;
        storageSaveQueued = true;
        tasks.later(40L, () -> {
            // The flag is cleared before saving, so a change made during or after this save queues
            // a fresh one.
            storageSaveQueued = false;
            saveStorage(true);
        });
    }

    private void saveStorage(boolean async) {
        // Snapshot now, write off the current thread when async.
        HarvesterStorage.State state = storage.snapshot(codec());
        // The revision is taken on this thread together with the snapshot, so revision order
        // matches snapshot order even when the writes run later off-thread.
        long revision = ++storageRevision;
        // When the plugin is not enabled, the write happens on this thread instead of being handed
        // to a task.
        if (async && plugin.isEnabled()) {
            tasks.async(() -> writeStorage(revision, state));
        } else {
            writeStorage(revision, state);
        }
    }

    private synchronized void writeStorage(long revision, HarvesterStorage.State state) {
        // Writes run async and may finish out of order, so a snapshot older than the last one
        // written is dropped and cannot overwrite newer data on disk.
        if (revision <= storageWritten) return;
        storageWritten = revision;
        storageFile.save(state);
    }

    /** A harvester was broken: what it stored is dropped at its control block. */
    private void spillStorage(Combo combo) {
        if (combo.type != ComboType.HARVESTER) return;
        Block control = loadedControl(combo.key);
        if (control == null) return;
        // Items are only taken once the control block is loaded. Otherwise they stay in the
        // storage.
        List<ItemStack> items = storage.takeAll(combo.key);
        if (items.isEmpty()) return;
        // The items drop from the centre of the control block.
        Location at = control.getLocation().add(0.5, 0.5, 0.5);
        for (ItemStack item : items) {
            control.getWorld().dropItemNaturally(at, item);
        }
        DebugMessages.low("[ComboManager] Harvester removed, dropped " + items.size() + " stored stack(s)");
    }

    /**
     * Feeds stored harvests into hoppers attached to the harvesters.
     * Storages are visited round-robin, at most 64 per run.
     */
    private void drainStorages() {
        if (!harvesterEnabled || !tracking) return;
        List<BlockKey> keys = storage.keysWithItems();
        if (keys.isEmpty()) return;
        int count = keys.size();
        int limit = Math.min(count, 64);
        // floorMod keeps the start inside the list when it has shrunk since the last run. With 100
        // keys and a cursor of 128 the run starts at 28; if only 30 keys remain, it starts at 8.
        int start = Math.floorMod(drainCursor, count);
        // The cursor stays below twice the key count, so it cannot grow without bound. With 100
        // keys, runs start at 0, 64 and then 28.
        drainCursor = start + limit;
        boolean moved = false;
        for (int i = 0; i < limit; i++) {
            // The index wraps, so a run starting near the end continues from the front of the
            // list.
            Combo combo = combos.get(keys.get((start + i) % count));
            if (combo == null || combo.type != ComboType.HARVESTER) continue;
            Block control = loadedControl(combo.key);
            if (control == null || !ComboType.HARVESTER.matches(control)) continue;
            if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.HARVESTER, control.getLocation())) continue;
            moved |= drainInto(combo, control);
        }
        if (moved) queueStorageSave();
    }

    /** @return whether any stack moved. */
    private boolean drainInto(Combo combo, Block control) {
        MachineReach reach = null;
        boolean moved = false;
        for (Block spot : Harvester.hopperSpots(control)) {
            // Never load chunks to empty storage.
            if (!spot.getWorld().isChunkLoaded(spot.getX() >> 4, spot.getZ() >> 4)) continue;
            // Powered hoppers are skipped, matching vanilla, where redstone power locks a hopper.
            if (spot.getType() != Material.HOPPER || spot.isBlockPowered() || spot.isBlockIndirectlyPowered()) continue;
            if (plugin.core().compat().platform().getState(spot, false) instanceof Hopper hopper) {
                // Only hoppers in the harvester's own city, and not shut, are fed; the reach is built once.
                if (reach == null) {
                    // The reach is only built once a real hopper is found. It is then reused for
                    // every other spot of this harvester.
                    reach = new MachineReach(plugin.core().area().regions(), control.getLocation());
                }
                List<Region> here = reach.at(spot.getLocation());
                if (!MachineReach.city(here).equals(reach.city())) continue;
                if (reach.shut(here)) continue;
                // Skip hoppers where the owner has no chest access.
                if (combo.owner() != null && !ChestAccess.cityAllows(combo.owner(), spot.getLocation())) continue;
                // The storage may be gone; stop then.
                Inventory source = storage.inventory(combo.key);
                // Whatever was already moved into earlier hoppers is still reported.
                if (source == null) return moved;
                // The filter accepts any item, and each hopper gets at most one pull per run.
                if (Harvester.pullOne(source, hopper.getInventory(), item -> true)) {
                    hopperMoves++;
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Vacuums with the automatic cycle turned on. */
    List<Combo> automaticVacuums() {
        List<Combo> out = new ArrayList<>();
        for (Combo combo : combos.values()) {
            if (combo.type == ComboType.VACUUM && combo.automatic()) out.add(combo);
        }
        return out;
    }

    Block loadedBlock(BlockKey key) {
        return loadedControl(key);
    }

    /** Automatic vacuums recorded for the given owner. */
    long automaticCount(UUID owner) {
        if (owner == null) return 0;
        return combos.values().stream()
                .filter(c -> c.type == ComboType.VACUUM && c.automatic() && owner.equals(c.owner()))
                .count();
    }

    /**
     * Switches a vacuum cycle on or off and saves. Failure (not a vacuum, not the owner, feature off,
     * no owner, limit) is told to the player and returns false.
     */
    boolean setAutomatic(Player player, BlockKey key, boolean on) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.VACUUM) {
            lang.send(player, "combo.incomplete");
            return false;
        }
        if (!mayManage(player, combo)) {
            lang.send(player, "vacuum-auto.owner-only");
            return false;
        }
        // When the cycle is already in the requested state, this returns true without checking the
        // feature switch or the limit.
        if (combo.automatic() == on) return true;
        if (on && !automation.on()) {
            lang.send(player, "feature-off");
            return false;
        }
        if (on && combo.owner() == null) {
            lang.send(player, "vacuum-auto.no-owner");
            return false;
        }
        // The count is taken before this vacuum is switched on, so the limit compares the owner's
        // existing automatic vacuums.
        if (on && automation.limitReached(player.hasPermission("blockintegrations.admin"), automaticCount(combo.owner()))) {
            lang.send(player, "vacuum-auto.limit", "max", automation.maxPerPlayer());
            return false;
        }
        combo.automatic(on);
        automation.changed();
        queueSave();
        plugin.structuresChanged(combo.owner());
        return true;
    }

    private void addAutomaticLines(Player player, Combo combo, List<DialogBody> body, List<DialogButton> buttons) {
        Lang lang = plugin.lang();
        if (!automation.on()) {
            if (combo.automatic()) {
                body.add(DialogBody.plainMessage(lang.component(player, "vacuum-auto.line-disabled")));
            }
            return;
        }
        // Ticks divided by 20 give seconds. For example, an interval of 100 ticks shows as 5.0
        // seconds.
        String seconds = decimal(player, automation.intervalTicks() / 20.0);
        body.add(DialogBody.plainMessage(lang.component(player,
                combo.automatic() ? "vacuum-auto.line-on" : "vacuum-auto.line-off",
                "seconds", seconds)));
        if (combo.automatic()) body.add(DialogBody.plainMessage(lastRunLine(player, combo)));
        if (!mayManage(player, combo)) {
            body.add(DialogBody.plainMessage(lang.component(player, "vacuum-auto.owner-only")));
            return;
        }
        boolean turnOn = !combo.automatic();
        BlockKey key = combo.key;
        // Placed first among the buttons.
        buttons.add(0, new DialogButton(
                lang.component(player, turnOn ? "vacuum-auto.turn-on" : "vacuum-auto.turn-off"),
                lang.component(player, "vacuum-auto.tooltip",
                        "seconds", seconds,
                        "max", automation.maxPerPlayer() <= 0 ? "∞" : Integer.toString(automation.maxPerPlayer())),
                (p, response) -> {
                    // The menu reopens with the combo as it is now, whether or not the toggle
                    // succeeded. If the combo is gone, no menu opens.
                    setAutomatic(p, key, turnOn);
                    Combo after = validCombo(key);
                    if (after != null) openMenu(p, after);
                }));
    }

    /** How long ago the automatic cycle last ran and how much it moved. */
    Component lastRunLine(CommandSender viewer, Combo combo) {
        Lang lang = plugin.lang();
        // A negative last-run tick means the cycle has never run.
        if (combo.lastAutoRun() < 0) return lang.component(viewer, "vacuum-auto.never");
        Block control = loadedControl(combo.key);
        // When the control block is not loaded, now equals the last run, so the line shows 0
        // seconds ago.
        long now = control == null ? combo.lastAutoRun() : control.getWorld().getGameTime();
        // Ticks are turned into whole seconds. For example, a game time of 12400 with a last run
        // at 12000 gives 20 seconds. Math.max keeps the result from going below 0.
        long ago = Math.max(0L, (now - combo.lastAutoRun()) / 20L);
        return lang.component(viewer, "vacuum-auto.last",
                "ago", ago,
                "moved", combo.lastAutoMoved());
    }

    /** Per-combo dashboard lines. */
    List<Component> dashboardLines(Player viewer, Combo combo) {
        Lang lang = plugin.lang();
        List<Component> lines = new ArrayList<>();
        // The line also shows for a disabled storage that still holds items.
        if (combo.type == ComboType.HARVESTER && (storage.enabled() || storage.hasItems(combo.key))) {
            lines.add(lang.component(viewer, "harvester-storage.line",
                    "used", storage.used(combo.key), "slots", storage.sizeFor(combo.key)));
        }
        if (combo.type == ComboType.VACUUM && combo.automatic()) {
            lines.add(lang.component(viewer,
                    automation.on() ? "vacuum-auto.line-on" : "vacuum-auto.line-disabled",
                    "seconds", decimal(viewer, automation.intervalTicks() / 20.0)));
            if (automation.on()) lines.add(lastRunLine(viewer, combo));
        }
        if (combo.type.fuelMachine()) lines.addAll(fuelMachines.dashboardLines(viewer, combo));
        if (combo.type.liftOrGripper()) lines.addAll(liftGripper.dashboardLines(viewer, combo));
        return lines;
    }

    /** Releases what a removed combo holds. */
    private void spillContents(Combo combo) {
        spillStorage(combo);
        if (combo.type.fuelMachine()) fuelMachines.removed(combo, loadedControl(combo.key));
        if (combo.type.liftOrGripper()) liftGripper.removed(combo);
        if (combo.type == ComboType.XP_COLLECTOR && combo.storedXp() > 0) {
            Block altar = loadedControl(combo.key);
            int stored = combo.storedXp();
            combo.storedXp(0);
            if (altar == null) return;
            XpCollector.spillAt(altar.getLocation().add(0.5, 1.0, 0.5), stored);
            DebugMessages.low("[ComboManager] XP collector removed, spilled " + stored + " XP");
        }
    }

    private void takeXp(Player player, BlockKey key, boolean all) {
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.XP_COLLECTOR) {
            plugin.lang().send(player, "combo.incomplete");
            return;
        }
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.XP_COLLECTOR, player, key)) return;
        if (!mayManage(player, combo)) {
            plugin.lang().send(player, "combo.xp-collector.owner-only");
            return;
        }
        if (!ChatLinks.near(plugin, player, key, "chat.too-far.combo")) return;
        // For "all" the player asks for everything stored; otherwise they ask for the points
        // needed to reach the next level.
        int wanted = all ? combo.storedXp()
                : XpCollector.pointsToNextLevel(player.getExpToLevel(), player.getExp());
        // The payout never exceeds what is stored. With 30 stored and 50 wanted, 30 is paid out.
        int payout = Math.min(combo.storedXp(), wanted);
        // Zero happens when nothing is stored.
        if (payout <= 0) {
            plugin.lang().send(player, "combo.xp-collector.empty");
            return;
        }
        // The XP is deducted before it is given, so the stored amount never goes below zero.
        combo.storedXp(combo.storedXp() - payout);
        plugin.core().player().giveExperience(player, payout);
        queueSave();
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.4f);
        plugin.lang().send(player, "combo.xp-collector.taken",
                "points", payout, "left", combo.storedXp());
        openMenu(player, combo);
    }

    int warpPadLimit(Player player) {
        // -1 means no limit: either no maximum is set or the player has admin permission.
        return warpMaxPerPlayer > 0 && !player.hasPermission("blockintegrations.admin") ? warpMaxPerPlayer : -1;
    }

    private boolean warpLimitReached(Player player) {
        if (warpMaxPerPlayer <= 0 || player.hasPermission("blockintegrations.admin")) return false;
        UUID id = player.getUniqueId();
        long owned = combos.values().stream()
                .filter(c -> c.type == ComboType.WARP_PAD && id.equals(c.owner()))
                .count();
        // The count is taken before a new pad exists, so reaching the maximum already blocks one
        // more.
        return owned >= warpMaxPerPlayer;
    }

    String warpName(CommandSender viewer, Combo pad) {
        return pad.name() != null ? pad.name() : plugin.lang().plain(viewer, "combo.warp-pad.unnamed",
                "x", pad.key.x(), "y", pad.key.y(), "z", pad.key.z());
    }

    private void promptRename(Player player, BlockKey key) {
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD || !mayManage(player, combo)) {
            plugin.lang().send(player, "combo.warp-pad.not-yours");
            return;
        }
        Lang lang = plugin.lang();
        plugin.core().dialogs().prompt(plugin.host(), player,
                lang.ref("combo.warp-pad.rename.title"),
                lang.ref("combo.warp-pad.rename.question"),
                combo.name() == null ? "" : combo.name(),
                text -> rename(player, key, text),
                () -> {},
                p -> p.isOnline() && validCombo(key) == combo);
    }

    private void rename(Player player, BlockKey key, String typed) {
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD || !mayManage(player, combo)) return;
        String name = WarpPads.cleanName(typed);
        // A null result means the typed name was rejected. The message quotes 24 as the maximum
        // length.
        if (name == null) {
            plugin.lang().send(player, "combo.warp-pad.rename.invalid", "max", 24);
            return;
        }
        combo.name(name);
        queueSave();
        plugin.structuresChanged(combo.owner());
        plugin.lang().send(player, "combo.warp-pad.rename.done", "name", name);
    }

    /**
     * Starting to sneak while standing on a warp pad opens the warp dialog, at most once per 20 ticks.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWarpSneak(PlayerToggleSneakEvent event) {
        // Only the start of sneaking counts, not releasing it.
        if (!warpPadsEnabled || !event.isSneaking()) return;
        Player player = event.getPlayer();
        if (player.isInsideVehicle() || player.isFlying()) return;
        if (!player.hasPermission("blockintegrations.warppads")) return;
        // The pad is looked up at the block directly under the player's feet.
        Block below = player.getLocation().getBlock().getRelative(0, -1, 0);
        Combo pad = combos.get(BlockKey.of(below));
        if (pad == null || pad.type != ComboType.WARP_PAD) return;
        // The player must also be standing on the pad itself, not just above that block.
        if (!WarpPads.standingOn(player.getLocation(), pad.key)) return;
        long now = plugin.core().compat().platform().getCurrentTick();
        Long next = nextWarpPrompt.get(player.getUniqueId());
        if (next != null && now < next) return;                  // prompt cooldown
        if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.WARP_PADS, player, below.getLocation())) return;
        // The cooldown starts only after the flag check passes, so a denied attempt does not delay
        // the next one. A prompt at tick 1000 blocks further prompts until tick 1020.
        nextWarpPrompt.put(player.getUniqueId(), now + 20L);
        openWarpDialog(player, pad);
    }

}
