/*
 * Lists the combos, towers and furnaces a player owns and works out a short state word for each
 * from the live world. It shows them in paged dialogs with a detail view per machine, watch
 * toggles and named groups. Watches, groups and group pause records live in the player's
 * persistent data container as newline-separated text, and each access decodes or re-encodes the
 * whole value. A repeating task checks each online player's watched machines, keeps the last seen
 * state per player and machine in memory, and sends a chat alert when a state changes, subject to
 * a cooldown.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Furnace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

final class MachineDashboard {
    /**
     * Cap on watched ids per player, enforced when decoding stored text, in toggle and in
     * watchAll.
     */
    static final int MAX_WATCHED = 32;
    private final BlockIntegrations plugin;
    /**
     * The three keys name separate string entries in the player's persistent data: watch list,
     * encoded groups, and group pause records.
     */
    private final NamespacedKey watches;
    private final NamespacedKey groupsKey;
    private final NamespacedKey pausedKey;
    /**
     * The id is kind, a colon and the serialized block key, and it is the string stored in
     * watches, groups and pause records. Record equality compares kind, key and nameKey, so the
     * contains checks in detail and toggle need all three to match a freshly listed machine.
     */
    record Machine(String kind, BlockKey key, String nameKey) {String id() {return kind + ":" + key.serialize();}}
    /**
     * notified is the wall-clock millisecond time of the last alert, or 0 when the state was only
     * stored as a baseline.
     */
    record Observation(String state, long notified) {}
    /**
     * Per player UUID, the last observation for each watched machine id; pruned by poll, toggle
     * and stop.
     */
    private final Map<UUID, Map<String, Observation>> previous = new HashMap<>();
    private BukkitTask task;

    MachineDashboard(BlockIntegrations plugin) {
        this.plugin = plugin;
        watches = new NamespacedKey(plugin.host(), "machine-watches");
        groupsKey = new NamespacedKey(plugin.host(), "machine-groups");
        pausedKey = new NamespacedKey(plugin.host(), "machine-group-paused");
    }
    /**
     * First run and period are both 200 ticks, about ten seconds at the normal 20 ticks per
     * second.
     */
    void start() {task = Bukkit.getScheduler().runTaskTimer(plugin.host(), this::poll, 200L, 200L);}
    /**
     * Clearing observations means the next polls after a restart only record baselines, because
     * shouldNotify never alerts without a previous observation.
     */
    void stop() {if (task != null) task.cancel(); previous.clear();}

    /**
     * Each kind is included only with its permission. Sorting by id keeps page contents stable
     * between opens; ids sort by kind prefix first, so combos come before furnaces and furnaces
     * before towers.
     */
    List<Machine> machines(Player p) {
        List<Machine> result = new ArrayList<>();
        if (p.hasPermission("blockintegrations.combos"))
            for (Combo c : plugin.comboManager().combosOwnedBy(p.getUniqueId()))
                result.add(new Machine("combo", c.key, c.type.nameKey()));
        if (p.hasPermission("blockintegrations.towers"))
            for (Tower t : plugin.towerManager().towersOwnedBy(p.getUniqueId()))
                result.add(new Machine("tower", t.key, t.type.nameKey()));
        if (p.hasPermission("blockintegrations.furnaces"))
            for (Map.Entry<BlockKey, FurnaceIndex.Entry> f : plugin.furnaceManager().furnacesOwnedBy(p.getUniqueId()))
                result.add(new Machine("furnace", f.getKey(), FurnaceManager.furnaceNameKey(f.getValue().type())));
        result.sort(Comparator.comparing(Machine::id));
        return result;
    }

    /**
     * Returns a state word that callers append to "dashboard.state-" and "dashboard.hint-" for
     * lookups. The unloaded check comes first so that no block is read from an unloaded chunk.
     */
    String state(Machine machine) {
        BlockKey key = machine.key();
        World world = Bukkit.getWorld(key.worldId());
        if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) return "unloaded";
        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        if (machine.kind().equals("furnace"))
            return block.getState() instanceof Furnace f ? furnaceState(f) : "incomplete";
        if (machine.kind().equals("combo")) {
            Combo combo = plugin.comboManager().combo(key);
            if (combo == null) return "incomplete";
            String structure = plugin.comboManager().state(combo);
            // Any structure state other than active is passed through unchanged, before any
            // per-type check.
            if (!structure.equals("active")) return structure;
            if (combo.type == ComboType.HARVESTER) {
                if (combo.harvestProfile() == HarvestProfile.PAUSED) return "paused";
                // The four offsets check the chunks holding the blocks next to the harvester. The
                // shift applies after the addition, and an arithmetic shift rounds down: x = 15
                // gives (15 + 1) >> 4 = 1, a neighbouring chunk, and x = -1 gives (-1 - 1) >> 4 =
                // -1.
                for (int[] offset : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                    if (!world.isChunkLoaded(key.x() + offset[0] >> 4, key.z() + offset[1] >> 4)) return "unloaded";
                if (plugin.comboManager().harvesterWaiting(combo, block)) return "output";
            }
            // Lifts, grippers and fuel machines may report their own dashboard state.
            if (combo.type.liftOrGripper()) {
                // A null result means no override, and the checks continue. Lift/gripper state is
                // consulted before fuel state, and ready is the fallback.
                String liftState = plugin.comboManager().liftGripper().dashboardState(combo);
                if (liftState != null) return liftState;
            }
            if (combo.type.fuelMachine()) {
                String fuelState = plugin.comboManager().fuelMachines().dashboardState(combo);
                if (fuelState != null) return fuelState;
            }
            return "ready";
        }
        // Any kind other than furnace or combo is handled as a tower.
        Tower tower = plugin.towerManager().tower(key);
        if (tower == null) return "incomplete";
        var structure = MachineDiagnostics.tower(tower.type, block);
        // The diagnostic enum constant name is lowercased with the root locale, so the result does
        // not depend on the server's locale.
        if (structure.state() != MachineDiagnostics.State.COMPLETE)
            return structure.state().name().toLowerCase(Locale.ROOT);
        // A tower with no target profile, or whose redstone mode rejects the current power (direct
        // or indirect), counts as paused before loot is considered.
        if (tower.targetProfile == TowerControls.TargetProfile.NONE
                || !tower.redstoneMode.active(block.isBlockPowered() || block.isBlockIndirectlyPowered()))
            return "paused";
        return plugin.towerManager().waitingForLoot(tower) ? "output" : "ready";
    }

    /**
     * The checks run in priority order: nothing to smelt gives idle; a full result slot gives
     * output; burning while cooking gives running; no burn time and no fuel gives fuel; anything
     * else, such as fuel present but not yet lit, gives waiting.
     */
    static String furnaceState(Furnace furnace) {
        FurnaceInventory inv = furnace.getInventory();
        ItemStack input = inv.getSmelting(), output = inv.getResult();
        if (empty(input)) return "idle";
        // Full means the lower of the item's own stack limit and the inventory's limit. A
        // 64-stacking result is full at 64 when the inventory allows 64, and a 16-stacking item is
        // full at 16.
        if (!empty(output) && output.getAmount() >= Math.min(output.getMaxStackSize(), inv.getMaxStackSize()))
            return "output";
        if (furnace.getBurnTime() > 0 && furnace.getCookTime() > 0) return "running";
        ItemStack fuel = inv.getFuel();
        return furnace.getBurnTime() <= 0 && empty(fuel) ? "fuel" : "waiting";
    }
    /**
     * Null, a non-positive amount and the three air materials all count as an empty slot.
     */
    private static boolean empty(ItemStack item) {
        return item == null || item.getAmount() <= 0 || item.getType() == Material.AIR
            || item.getType() == Material.CAVE_AIR || item.getType() == Material.VOID_AIR;
    }

    /**
     * Does nothing without the use permission. Page size is fixed at 12, and an out-of-range
     * request is clamped: with 25 machines the last page index is 24 / 12 = 2, so a request for 5
     * shows page 2. With no machines, (0 - 1) / 12 truncates to 0, so page 0 is shown.
     */
    void open(Player player, int requested) {
        if (!player.hasPermission("blockintegrations.use")) return;
        Lang lang = plugin.lang();
        List<Machine> list = machines(player);
        int pageSize = 12;
        int page = Math.clamp(requested, 0, Math.max(0, (list.size() - 1) / pageSize));
        List<DialogButton> buttons = new ArrayList<>();
        // The slice end is capped at the list size. Each row's detail view receives a back action
        // that reopens this same page.
        for (Machine machine : list.subList(page * pageSize, Math.min(list.size(), page * pageSize + pageSize))) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.row",
                "name", lang.component(player, machine.nameKey()), "x", machine.key().x(),
                "y", machine.key().y(), "z", machine.key().z(),
                "state", lang.component(player, "dashboard.state-" + state(machine))),
                (p, r) -> detail(p, machine, back -> open(back, page))));
        }
        if (page > 0) buttons.add(new DialogButton(lang.component(player, "dashboard.previous"), (p, r) -> open(p, page - 1)));
        // Next appears only when machines remain after the current page; for 25 machines that is
        // on pages 0 and 1.
        if ((page + 1) * pageSize < list.size())
            buttons.add(new DialogButton(lang.component(player, "dashboard.next"), (p, r) -> open(p, page + 1)));
        // The groups button shows the player's current group count.
        buttons.add(new DialogButton(lang.component(player, "groups.button", "count", groups(player).size()),
                (p, r) -> openGroups(p, null)));
        // Re-check permission at the callback boundary: the dashboard can stay open while an
        // administrator revokes this player's guide access.
        if (plugin.mayOpenGuide(player))
            buttons.add(new DialogButton(lang.component(player, "guide.title"), (p, r) -> {
                if (plugin.mayOpenGuide(p)) plugin.openGuideHub(p, false);
            }));
        // watched returns a fresh set, so removing the listed machines from it leaves stored data
        // untouched. What remains are watched ids that are not among the machines the player can
        // currently see.
        Set<String> orphaned = watched(player);
        list.forEach(m -> orphaned.remove(m.id()));
        if (!orphaned.isEmpty())
            buttons.add(new DialogButton(lang.component(player, "clear-watches", "count", orphaned.size()), (p, r) -> {
                if (!p.hasPermission("blockintegrations.use")) return;
                // Recomputed at click time. Only ids that were orphaned when the dialog opened and
                // are still not listed get removed, so watches added since then are kept.
                Set<String> selected = watched(p), removed = new HashSet<>(orphaned);
                machines(p).forEach(m -> removed.remove(m.id()));
                selected.removeAll(removed);
                p.getPersistentDataContainer().set(watches, PersistentDataType.STRING, String.join("\n", selected));
                open(p, page);
            }));
        buttons.add(new DialogButton(lang.component(player, "dashboard.refresh"), (p, r) -> open(p, page)));
        // The dialog stays valid only while the player is online and keeps the use permission.
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(lang.component(player, "dashboard.title"),
            List.of(DialogBody.plainMessage(lang.component(player, "dashboard.intro", "count", list.size(), "page", page + 1))),
            List.of(), buttons, p -> p.isOnline() && p.hasPermission("blockintegrations.use"), () -> {}));
    }

    /**
     * Rechecks permission and ownership at click time. The detail view rebuilds its text from the
     * live state, so repeat visits reflect changes.
     */
    private void detail(Player p, Machine machine, java.util.function.Consumer<Player> back) {
        // Permission and ownership may change between clicks.
        if (!p.hasPermission("blockintegrations.use") || !machines(p).contains(machine)) return;
        Lang lang = plugin.lang();
        String status = state(machine);
        List<DialogBody> body = new ArrayList<>();
        // When the world is not loaded, its UUID string stands in for the world name.
        body.add(DialogBody.plainMessage(lang.component(p, "dashboard.detail",
            "name", lang.component(p, machine.nameKey()),
            "world", java.util.Optional.ofNullable(Bukkit.getWorld(machine.key().worldId())).map(org.bukkit.generator.WorldInfo::getName).orElse(machine.key().worldId().toString()),
            "x", machine.key().x(), "y", machine.key().y(), "z", machine.key().z(),
            "state", lang.component(p, "dashboard.state-" + status))));
        body.add(DialogBody.plainMessage(lang.component(p, "dashboard.hint-" + status)));
        // Only combos that still exist contribute extra status lines.
        Combo combo = machine.kind().equals("combo")
      ? plugin.comboManager().combo(machine.key()) : null;
        if (combo != null) for (Component line : plugin.comboManager().dashboardLines(p, combo))
            body.add(DialogBody.plainMessage(line));
        plugin.core().dialogs().open(plugin.host(), p, new DialogRequest(
            lang.component(p, "dashboard.title"), body, List.of(), detailButtons(p, machine, back),
            p2 -> p2.isOnline() && p2.hasPermission("blockintegrations.use"), () -> {}));
    }

    /**
     * The watch button toggles and then re-renders this detail view with the same back action, so
     * the label flips between watch and unwatch.
     */
    private List<DialogButton> detailButtons(Player p, Machine machine, java.util.function.Consumer<Player> back) {
        Lang lang = plugin.lang();
        List<DialogButton> buttons = new ArrayList<>();
        boolean watching = watched(p).contains(machine.id());
        buttons.add(new DialogButton(lang.component(p, watching ? "dashboard.unwatch" : "dashboard.watch"),
            (p2, response) -> { toggle(p2, machine); detail(p2, machine, back); }));
        MachineGroups groups = groups(p);
        // One add/remove button per group; the number of groups is capped.
        for (String name : groups.names()) {
            // Membership is captured when the view is built, so a click removes or adds according
            // to what was shown, applied to groups freshly loaded at click time.
            boolean contains = groups.members(name).contains(machine.id());
            buttons.add(new DialogButton(lang.component(p, contains ? "groups.remove-from" : "groups.add-to",
                "group", name), (p2, response) -> {
                MachineGroups g = groups(p2);
                if (contains) g.remove(name, machine.id());
                else {
                    // add answers "ok" or an error suffix. The error message receives the member
                    // cap as its max value.
                    String error = g.add(name, machine.id());
                    if (!error.equals("ok")) lang.send(p2, "groups.error-" + error, "max", MachineGroups.MAX_MEMBERS);
                }
                saveGroups(p2, g); detail(p2, machine, back);
            }));
        }
        // The back action decides whether to return to the dashboard page or to the group this
        // detail view was opened from.
        buttons.add(new DialogButton(lang.component(p, "dashboard.back"), (p2, r) -> back.accept(p2)));
        return buttons;
    }

    /**
     * Decodes a new object on every call, so changes take effect only after saveGroups.
     */
    MachineGroups groups(Player p) {
        return MachineGroups.decode(p.getPersistentDataContainer().get(groupsKey, PersistentDataType.STRING));
    }

    private void saveGroups(Player p, MachineGroups groups) {
        String text = groups.encode();
        // An empty encoding removes the entry instead of storing empty text.
        if (text.isEmpty()) p.getPersistentDataContainer().remove(groupsKey);
        else p.getPersistentDataContainer().set(groupsKey, PersistentDataType.STRING, text);
    }

    /** Resolve group ids to machines this player can still manage, and prune only after absence is confirmed. */
    private List<Machine> members(Player p, String name) {
        MachineGroups groups = groups(p);
        Map<String, Machine> owned = new LinkedHashMap<>();
        for (Machine m : machines(p)) owned.put(m.id(), m);
        boolean changed = false;
        // Pruning covers every group, not only the one asked for. The snapshot copy allows removal
        // while iterating. Ids are dropped only when confirmedGone agrees, so machines merely
        // hidden by a missing permission stay in the group.
        for (String group : groups.names()) for (String id : Set.copyOf(groups.members(group)))
            if (!owned.containsKey(id) && confirmedGone(p, id)) changed |= groups.remove(group, id);
        if (changed) saveGroups(p, groups);
        List<Machine> out = new ArrayList<>();
        // Results follow the group's member order; ids that are not currently owned are left out
        // of the result but stay stored.
        for (String id : groups.members(name)) if (owned.containsKey(id)) out.add(owned.get(id));
        return out;
    }

    /**
     * Builds one text of per-state counts joined by commas. For example, states ready, output,
     * ready become two parts, one for ready counting 2 and one for output counting 1, in the order
     * MachineGroups.summary yields them.
     */
    private Component summary(Player p, List<Machine> members) {
        Lang lang = plugin.lang();
        if (members.isEmpty()) return lang.component(p, "groups.empty-group");
        List<String> states = new ArrayList<>();
        for (Machine m : members) states.add(state(m));
        Component out = Component.empty();
        boolean first = true;
        for (Map.Entry<String, Integer> entry : MachineGroups.summary(states)) {
            if (!first) out = out.append(Component.text(", "));
            out = out.append(lang.component(p, "groups.count", "count", entry.getValue(),
                "state", lang.component(p, "dashboard.state-" + entry.getKey())));
            first = false;
        }
        return out;
    }

    void openGroups(Player player, Component notice) {
        if (!player.hasPermission("blockintegrations.use")) return;
        Lang lang = plugin.lang();
        MachineGroups groups = groups(player);
        List<DialogBody> body = new ArrayList<>();
        if (notice != null) body.add(DialogBody.plainMessage(notice));
        // The intro text changes when the player has no groups; both variants receive the group
        // cap.
        body.add(DialogBody.plainMessage(lang.component(player, groups.size() == 0 ? "groups.intro-empty"
            : "groups.intro", "max", MachineGroups.MAX_GROUPS)));
        List<DialogButton> buttons = new ArrayList<>();
        for (String name : groups.names()) {
            // Building each row calls members, which can prune and save, so opening this list may
            // rewrite stored groups.
            List<Machine> members = members(player, name);
            buttons.add(new DialogButton(lang.component(player, "groups.row", "group", name,
                "count", members.size()).append(Component.text(" · ")).append(summary(player, members)),
                (p, r) -> openGroup(p, name, null)));
        }
        // The create button is hidden once the group cap is reached.
        if (groups.size() < MachineGroups.MAX_GROUPS)
            buttons.add(new DialogButton(lang.component(player, "groups.new"), (p, r) -> askName(p, null)));
        buttons.add(new DialogButton(lang.component(player, "dashboard.back"), (p, r) -> open(p, 0)));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(lang.component(player, "groups.title"),
            body, List.of(), buttons, p -> p.isOnline() && p.hasPermission("blockintegrations.use"), () -> {}));
    }

    /**
     * A null old name means the dialog creates a group; otherwise it renames that group and
     * pre-fills the input.
     */
    private void askName(Player player, String old) {
        Lang lang = plugin.lang();
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
            lang.component(player, old == null ? "groups.new-title" : "groups.rename-title"),
            List.of(DialogBody.plainMessage(lang.component(player, "groups.name-hint",
                "max", MachineGroups.MAX_NAME))),
            List.of(DialogInput.text("name", lang.component(player, "groups.name"))
                .initial(old == null ? "" : old).maxLength(MachineGroups.MAX_NAME).build()),
            List.of(
                new DialogButton(lang.component(player, "groups.save"), (p, response) -> {
                    MachineGroups g = groups(p);
                    // The typed text is cleaned before create or rename validates it.
                    String value = MachineGroups.clean(String.valueOf(response.getText("name")));
                    // Both calls answer "ok" or an error suffix. On error nothing is saved and the
                    // player returns to the group list with the message.
                    String error = old == null ? g.create(value) : g.rename(old, value);
                    if (!error.equals("ok")) {
                        openGroups(p, lang.component(p, "groups.error-" + error, "max", MachineGroups.MAX_GROUPS));
                        return;
                    }
                    // Pause ownership is by group name, so rename must move it consistently.
                    if (old != null) renamePauses(p, old, value);
                    // Pause records are moved before the groups are saved, and then the group
                    // opens under its new name.
                    saveGroups(p, g); openGroup(p, value, null);
                }),
                new DialogButton(lang.component(player, "dashboard.back"), (p, r) -> openGroups(p, null))),
            p -> p.isOnline() && p.hasPermission("blockintegrations.use"), () -> {}));
    }

    /**
     * An unknown name sends the player back to the group list with an error, for example after the
     * group was deleted in another dialog.
     */
    void openGroup(Player player, String name, Component notice) {
        Lang lang = plugin.lang();
        MachineGroups groups = groups(player);
        if (groups.find(name) == null) {
            openGroups(player, lang.component(player, "groups.error-unknown"));
            return;
        }
        List<Machine> members = members(player, name);
        List<DialogBody> body = new ArrayList<>();
        if (notice != null) body.add(DialogBody.plainMessage(notice));
        body.add(DialogBody.plainMessage(lang.component(player, "groups.detail", "group", name,
            "count", members.size()).append(Component.newline()).append(summary(player, members))));
        if (members.isEmpty()) body.add(DialogBody.plainMessage(lang.component(player, "groups.how-to-add")));
        List<DialogButton> buttons = new ArrayList<>();
        // Rows here open the detail view with a back action that returns to this group instead of
        // the dashboard.
        for (Machine m : members) buttons.add(new DialogButton(lang.component(player, "dashboard.row",
            "name", lang.component(player, m.nameKey()),
            "x", m.key().x(), "y", m.key().y(), "z", m.key().z(),
            "state", lang.component(player, "dashboard.state-" + state(m))),
            (p, r) -> detail(p, m, viewer -> openGroup(viewer, name, null))));
        // Pause and resume are offered only when at least one member is a combo that is currently
        // a harvester.
        boolean harvesters = members.stream().anyMatch(m -> m.kind().equals("combo") && isHarvester(m));
        if (harvesters) {
            // pause returns how many harvesters changed, and that count is shown in the notice
            // when the group re-renders.
            buttons.add(new DialogButton(lang.component(player, "groups.pause"), (p, r) ->
                openGroup(p, name, lang.component(p, "groups.paused", "count", pause(p, name, true)))));
            buttons.add(new DialogButton(lang.component(player, "groups.resume"), (p, r) ->
                openGroup(p, name, lang.component(p, "groups.resumed", "count", pause(p, name, false)))));
        }
        if (!members.isEmpty()) {
            buttons.add(new DialogButton(lang.component(player, "groups.watch-all"), (p, r) ->
                openGroup(p, name, lang.component(p, "groups.watched", "count", watchAll(p, name, true)))));
            buttons.add(new DialogButton(lang.component(player, "groups.unwatch-all"), (p, r) ->
                openGroup(p, name, lang.component(p, "groups.unwatched",
                    "count", watchAll(p, name, false)))));
        }
        buttons.add(new DialogButton(lang.component(player, "groups.rename"), (p, r) -> askName(p, name)));
        // Member ids are snapshotted when the view is built; the delete confirmation compares
        // against this snapshot.
        Set<String> targetIds = Set.copyOf(groups(player).members(name));
        // The confirmation guard also requires the dashboard feature to be enabled. Cancelling
        // returns to this group.
        buttons.add(new DialogButton(lang.component(player, "groups.delete"), (p, r) -> plugin.confirm(p,
            "groups.delete", lang.component(p, "qol.delete-group", "group", name, "count", members.size()),
            viewer -> viewer.hasPermission("blockintegrations.use") && BlockIntegrations.enabled(plugin, Feature.DASHBOARD),
            viewer -> {
                MachineGroups g = groups(viewer);
                // Pause/resume uses names as ownership. After the confirmation dialog, a same-name
                // replacement is a different group and must not be deleted.
                if (g.find(name) == null || !g.members(name).equals(targetIds)) { openGroup(viewer, name, null); return; }
                // Pause records owned by this group are dropped before the group itself is
                // deleted. Harvesters it paused stay paused, and a later resume skips them because
                // resume needs a record.
                renamePauses(viewer, name, null); g.delete(name); saveGroups(viewer, g);
                openGroups(viewer, lang.component(viewer, "groups.deleted", "group", name));
            }, viewer -> openGroup(viewer, name, null)
        )));
        buttons.add(new DialogButton(lang.component(player, "dashboard.back"), (p, r) -> openGroups(p, null)));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(lang.component(player, "groups.title"),
            body, List.of(), buttons, p -> p.isOnline() && p.hasPermission("blockintegrations.use"), () -> {}));
    }

    /**
     * Looks up the live combo, so a removed combo counts as not a harvester.
     */
    private boolean isHarvester(Machine m) {Combo combo = plugin.comboManager().combo(m.key()); return combo != null && combo.type == ComboType.HARVESTER;}

    /** Pauses or resumes the group's harvesters. Each pause records the previous profile and the
     * pausing group, so resume only undoes pauses this group made. */
    int pause(Player p, String name, boolean pause) {
        // Each record maps a machine id to the previous profile key, a tab, and the name of the
        // group that paused it.
        Map<String, String> paused = decodePaused(p.getPersistentDataContainer()
            .get(pausedKey, PersistentDataType.STRING));
        int changed = 0;
        for (Machine m : members(p, name)) {
            Combo c = plugin.comboManager().combo(m.key());
            if (c == null || c.type != ComboType.HARVESTER) continue;
            HarvestProfile old = c.harvestProfile();
            if (pause) {
                // Already paused harvesters are skipped, which keeps any existing record, for
                // example one made by another group. A failed remote change is skipped without
                // creating a record.
                if (old == HarvestProfile.PAUSED
                        || !plugin.comboManager().setHarvestProfileRemote(p, c, HarvestProfile.PAUSED)) continue;
                // For example, pausing from group Farm stores the old profile key followed by a
                // tab and "Farm" under the machine's id.
                paused.put(m.id(), old.key + "\t" + name); changed++;
            } else {
                // Only harvesters that are still paused and have a record are resumed; one paused
                // by other means stays paused.
                if (old != HarvestProfile.PAUSED || !paused.containsKey(m.id())) continue;
                String[] record = paused.get(m.id()).split("\t", 2);
                // Skip pauses made by another group, and records without a group name when the
                // machine is not in exactly one group.
                if (record.length == 2 && !record[1].equalsIgnoreCase(name)
                        || record.length == 1 && groups(p).groupsOf(m.id()).size() != 1) continue;
                // A record that parses back to PAUSED restores ALL instead, so resuming never
                // leaves the harvester paused.
                HarvestProfile restore = HarvestProfile.parse(record[0]);
                if (restore == HarvestProfile.PAUSED) restore = HarvestProfile.ALL;
                // The record is removed only when the profile change succeeds, so a failed resume
                // can be retried.
                if (plugin.comboManager().setHarvestProfileRemote(p, c, restore)) { paused.remove(m.id()); changed++; }
            }
        }
        // The whole map is rewritten each call; an empty map removes the entry.
        String text = encodePaused(paused);
        if (text.isEmpty()) p.getPersistentDataContainer().remove(pausedKey);
        else p.getPersistentDataContainer().set(pausedKey, PersistentDataType.STRING, text);
        return changed;
    }

    /**
     * Group names are matched case-insensitively. A null new name means the group is being
     * deleted.
     */
    private void renamePauses(Player player, String old, String name) {
        PersistentDataContainer data = player.getPersistentDataContainer();
        Map<String, String> paused = decodePaused(data.get(pausedKey, PersistentDataType.STRING));
        paused.replaceAll((id, value) -> {
            String[] record = value.split("\t", 2);
            if (record.length != 2 || !record[1].equalsIgnoreCase(old)) return value;
            // Deleting the group (name == null) drops its pause records.
            return name == null ? null : record[0] + "\t" + name;
        });
        // replaceAll leaves a null value for each deleted record, and the linked map accepts
        // nulls, so a second pass removes them.
        paused.values().removeIf(java.util.Objects::isNull);
        // Unlike pause, this writes the encoding even when it is empty rather than removing the
        // entry.
        data.set(pausedKey, PersistentDataType.STRING, encodePaused(paused));
    }

    /**
     * Text longer than 32768 characters is ignored entirely. Each line is split at its first '=':
     * the part before must be a valid id and non-empty, and the rest becomes the value. Entries
     * beyond 256 are dropped, and a repeated id overwrites the earlier value.
     */
    static Map<String, String> decodePaused(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.length() > 32768) return out;
        for (String line : text.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0 && MachineGroups.valid(line.substring(0, equals))
                    && out.size() < 256)
                out.put(line.substring(0, equals), line.substring(equals + 1));
        }
        return out;
    }

    /**
     * This is the inverse of decodePaused: one id=value line per entry, in map order, joined by
     * newlines.
     */
    static String encodePaused(Map<String, String> paused) {
        StringBuilder out = new StringBuilder();
        paused.forEach((id, profile) -> {
            if (!out.isEmpty()) out.append('\n');
            out.append(id).append('=').append(profile);
        });
        return out.toString();
    }

    /** Watches or unwatches every member of the group; watching stops at the watch cap. */
    int watchAll(Player p, String name, boolean watch) {
        // The watch set is read again for each member because toggle writes it in between.
        // Watching stops at the cap with a limit message, and the count covers only toggles made
        // before that point.
        int changed = 0;
        for (Machine m : members(p, name)) {
            boolean active = watched(p).contains(m.id());
            if (active == watch) continue;
            if (watch && watched(p).size() >= MAX_WATCHED) {
                plugin.lang().send(p, "dashboard.limit", "count", MAX_WATCHED); break;
            }
            toggle(p, m); changed++;
        }
        return changed;
    }

    /**
     * Decodes the stored list, drops ids whose ownership is confirmed gone, and writes back only
     * when something was dropped. The returned set is mutable and separate from the stored text.
     */
    Set<String> watched(Player p) {
        PersistentDataContainer data = p.getPersistentDataContainer();
        Set<String> selected = decode(data.get(watches, PersistentDataType.STRING));
        if (selected.removeIf(id -> confirmedGone(p, id)))
            data.set(watches, PersistentDataType.STRING, String.join("\n", selected));
        return selected;
    }

    private boolean confirmedGone(Player p, String id) {
        // Callers pass ids of the kind:key form. Any kind other than tower or combo is checked
        // against furnaces.
        String[] parts = id.split(":", 2); BlockKey key = BlockKey.parse(parts[1]);
        UUID owner = p.getUniqueId();
        boolean gone = switch (parts[0]) {
            case "tower" -> plugin.towerManager().ownershipGone(key, owner);
            case "combo" -> plugin.comboManager().ownershipGone(key, owner);
            default -> plugin.furnaceManager().ownershipGone(key, owner);
        };
        return gone;
    }

    /**
     * Text longer than 4096 characters yields an empty set. Lines with an unknown kind or a key
     * that BlockKey.parse rejects are skipped. The linked set removes duplicates, keeps order, and
     * keeps at most the first 32 valid ids.
     */
    static Set<String> decode(String text) {
        Set<String> result = new LinkedHashSet<>();
        if (text == null || text.length() > 4096) return result;
        for (String id : text.split("\\n")) {
            String[] parts = id.split(":", 2);
            if (parts.length != 2 || !Set.of("furnace", "tower", "combo").contains(parts[0])) continue;
            try {
                BlockKey.parse(parts[1]);
                if (result.size() < MAX_WATCHED) result.add(id);
            } catch (IllegalArgumentException ignored) {}
        }
        return result;
    }

    /**
     * A successful removal means the machine was watched, so the toggle unwatches. Otherwise the
     * id is added unless the cap is reached, in which case the player gets the limit message and
     * nothing is saved.
     */
    void toggle(Player p, Machine machine) {
        // Re-check permission and ownership; a stale dialog row must not authorize a change.
        if (!p.hasPermission("blockintegrations.use") || !machines(p).contains(machine)) return;
        Set<String> selected = watched(p);
        if (!selected.remove(machine.id())) {
            if (selected.size() >= MAX_WATCHED) {plugin.lang().send(p, "dashboard.limit", "count", MAX_WATCHED); return;}
            selected.add(machine.id());
        }
        p.getPersistentDataContainer().set(watches, PersistentDataType.STRING, String.join("\n", selected));
        // Forgetting the last observation makes the next poll record a fresh baseline, so the
        // player is not alerted about a change from before the toggle.
        previous.computeIfAbsent(p.getUniqueId(), ignored -> new HashMap<>()).remove(machine.id());
    }

    void poll() {
        // A disabled dashboard feature skips the whole poll, including the pruning of players who
        // left.
        if (!BlockIntegrations.enabled(plugin, Feature.DASHBOARD)) return; Set<UUID> online = new HashSet<>(); long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            online.add(p.getUniqueId());
            // Drop remembered states for players without dashboard access or watches.
            if (!p.hasPermission("blockintegrations.use")) {previous.remove(p.getUniqueId()); continue;}
            Set<String> selected = watched(p); if (selected.isEmpty()) {previous.remove(p.getUniqueId()); continue;}
            // Observations for ids no longer watched are dropped before checking.
            Map<String, Observation> known = previous.computeIfAbsent(p.getUniqueId(), ignored -> new HashMap<>()); known.keySet().retainAll(selected);
            for (Machine machine : machines(p)) {
                // Only currently owned machines are checked, so watched ids the player cannot see
                // produce no alerts.
                if (!selected.contains(machine.id())) continue; String state = state(machine); Observation old = known.get(machine.id());
                // An alert needs a previous observation, a different state and at least 120000 ms
                // since the last alert. A baseline stores notified as 0, so its first change
                // alerts at once.
                boolean notify = shouldNotify(old, state, now);
                if (notify) plugin.lang().send(p, "dashboard.alert", "world", java.util.Optional.ofNullable(Bukkit.getWorld(machine.key().worldId())).map(org.bukkit.generator.WorldInfo::getName).orElse(machine.key().worldId().toString()),
                    "name", plugin.lang().component(p, machine.nameKey()), "x", machine.key().x(), "y", machine.key().y(), "z", machine.key().z(),
                    "state", plugin.lang().component(p, "dashboard.state-" + state));
                // A change held back by the cooldown is not stored. The old observation stays
                // until the cooldown ends, and the alert then fires if the state still differs.
                // For example, output alerted at time T, then ready seen 10 s later, gives no
                // alert and no update; at T plus 120 s, if the state is still ready, the alert
                // fires.
                if (notify || old == null) known.put(machine.id(), new Observation(state, notify ? now : 0L));
            }
        }
        // Observations are kept only for players who are online during this poll.
        previous.keySet().retainAll(online);
    }

    /** A two-minute cooldown prevents an oscillating machine from turning into chat spam. */
    static boolean shouldNotify(Observation old, String state, long now) {return old != null && !old.state().equals(state) && now - old.notified() >= 120_000L;}
}
