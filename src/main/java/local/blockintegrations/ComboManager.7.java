package local.blockintegrations;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

final class ComboManager implements Listener {
    private final BlockIntegrations plugin;

    private final Map<BlockKey, Combo> combos = new HashMap<>();
    private int maximumLevel;
    private final TaskGroup tasks;
    private final Map<UUID, Set<UUID>> warpGuests = new HashMap<>();
    private final Map<UUID, Long> nextWarp = new HashMap<>();
    private boolean warpPadsEnabled;
    private int warpBaseDistance;
    private int warpDistancePerLevel;
    private boolean warpPublicOn;
    private int warpPublicPerPlayer;

    boolean isPublic(Combo pad) {
        return pad.type == ComboType.WARP_PAD
                && WarpPads.effectivelyPublic(warpPublicOn, pad.publicPad(), pad.owner());
    }

    private WarpPads.Access access(Player player, Combo pad) {
        if (pad.type != ComboType.WARP_PAD) return WarpPads.Access.NONE;
        // A pad without an owner has no owner-wide guest set, so null is passed.
        return WarpPads.access(player.getUniqueId(), pad.owner(),
                pad.owner() == null ? null : warpGuests.get(pad.owner()),
                pad.padGuests(), isPublic(pad));
    }

    private boolean mayTravel(Player player, Combo pad) {
        return access(player, pad) != WarpPads.Access.NONE;
    }

    /**
     * Whether the player may upgrade this combo: anything but an owned warp
     * pad, or an owned pad they may manage.
     */
    private boolean mayUpgradeWarpPad(Player player, Combo combo) {
        // Anyone may upgrade an unowned pad. An owned pad needs manage rights.
        return combo.type != ComboType.WARP_PAD || combo.owner() == null || mayManage(player, combo);
    }

    /**
     * How far a warp pad can reach, in blocks, at its range level (capped at
     * the maximum level).
     */
    private int warpReach(Combo pad) {
        return warpReachAt(pad.level(ComboUpgrade.RANGE));
    }

    private int warpReachAt(int level) {
        // Levels above maximumLevel give no extra reach.
        return WarpPads.reach(warpBaseDistance, warpDistancePerLevel, Math.min(level, maximumLevel));
    }

    private void openWarpDialog(Player player, Combo source) {
        openWarpDialog(player, source, 0);
    }

    /**
     * The destination list: every pad the player may reach from this one,
     * twelve per page. A pad whose own reach falls short of the way back is
     * marked as one-way.
     */
    private void openWarpDialog(Player player, Combo source, int requestedPage) {
        Lang lang = plugin.lang();
        // This is an identity check. The source must still be the very combo registered at its
        // key, not a rebuilt one at the same spot.
        if (validCombo(source.key) != source) {
            lang.send(player, "combo.incomplete");
            return;
        }
        if (!mayTravel(player, source)) {
            lang.send(player, "combo.warp-pad.no-access");
            return;
        }

        int reach = warpReach(source);
        List<WarpPads.Destination<Combo>> targets =
                WarpPads.travelList(source.key, combos.values(), c -> c.key, c -> access(player, c), reach);
        if (targets.isEmpty()) {
            lang.send(player, "combo.warp-pad.no-destinations", "blocks", reach);
            return;
        }

        // The requested page may come from an older list that has since shrunk, so it is passed
        // through clampPage with the same page size of 12 that is used for slicing.
        int page = WarpPads.clampPage(requestedPage, targets.size(), 12);
        int pages = WarpPads.pages(targets.size(), 12);
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.travel.body",
                "name", warpName(player, source), "blocks", reach)));
        // The page line is shown only when there is more than one page.
        if (pages > 1) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.travel.page",
                    "page", page + 1, "pages", pages, "count", targets.size())));
        }

        List<DialogButton> buttons = new ArrayList<>();
        // Buttons capture keys, not combos. warp looks both pads up again when clicked.
        BlockKey sourceKey = source.key;
        for (WarpPads.Destination<Combo> entry : WarpPads.page(targets, page, 12)) {
            Combo target = entry.pad();
            BlockKey targetKey = target.key;
            String owner = switch (entry.access()) {
                case OWN -> lang.plain(player, "combo.warp-pad.travel.own");
                case SHARED_PAD -> lang.plain(player, "combo.warp-pad.travel.shared-pad",
                        "owner", ownerName(target.owner()));
                case PUBLIC -> lang.plain(player, "combo.warp-pad.travel.public",
                        "owner", ownerName(target.owner()));
                default -> lang.plain(player, "combo.warp-pad.travel.shared",
                        "owner", ownerName(target.owner()));
            };
            // This is how far the target's own reach falls short of the way back, rounded up. For
            // example, a distance of 140.3 with a target reach of 120 gives 21, and the button is
            // marked one-way for 21 blocks. At zero or below, no mark is added.
            int shortfall = (int) Math.ceil(entry.distance() - warpReach(target));
            buttons.add(new DialogButton(
                    lang.component(player, entry.access() == WarpPads.Access.PUBLIC
                            ? "combo.warp-pad.travel.button-public" : "combo.warp-pad.travel.button",
                            "name", warpName(player, target), "distance",
                            (int) Math.round(entry.distance()))
                            .append(shortfall > 0
                                    ? Component.space().append(lang.component(player, "warp-one-way", "blocks", shortfall))
                                    : Component.empty()),
                    lang.component(player, "combo.warp-pad.travel.tooltip", "owner", owner,
                                    "x", targetKey.x(), "y", targetKey.y(), "z", targetKey.z())
                            .append(Component.newline()).append(lang.component(player,
                                    "combo.warp-pad.travel.reach-note", "blocks", reach)),
                    (p, r) -> warp(p, sourceKey, targetKey)));
        }
        if (page > 0) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.previous"),
                    (p, r) -> openWarpDialog(p, source, page - 1)));
        }
        if (page + 1 < pages) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.next"),
                    (p, r) -> openWarpDialog(p, source, page + 1)));
        }

        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "combo.warp-pad.travel.title"), body, List.of(), buttons,
                p -> p.isOnline() && validCombo(sourceKey) == source, () -> {},
                "Schließen", 2));
    }

    /** How many pads this player has declared public. */
    private int publicPadsOf(UUID owner) {
        // An unowned pad counts toward nobody's cap.
        if (owner == null) return 0;
        return (int) combos.values().stream()
                .filter(c -> c.type == ComboType.WARP_PAD && owner.equals(c.owner()) && c.publicPad())
                .count();
    }

    /** How many pads are open to anyone. */
    int publicWarpPadCount() {
        // This goes through isPublic, so pads flagged public count only while public pads are
        // switched on.
        return (int) combos.values().stream().filter(this::isPublic).count();
    }

    /** Re-checks that the pad still exists and is still theirs (dialogs act on a past screen). */
    private boolean mayManagePad(Player player, BlockKey key, Combo expected) {
        Combo combo = validCombo(key);
        // Identity, not equality. A pad broken and rebuilt at the same key counts as a different
        // pad, so actions from the old screen are refused.
        return player.isOnline() && combo != null && combo == expected
                && combo.type == ComboType.WARP_PAD && mayManage(player, combo);
    }

    /** Asks before making a pad public, or private again. */
    private void openPublicConfirm(Player player, BlockKey key, boolean makePublic) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD || !mayManage(player, combo)) {
            lang.send(player, "combo.warp-pad.not-yours");
            return;
        }
        String name = warpName(player, combo);
        List<DialogBody> body = List.of(DialogBody.plainMessage(lang.component(player,
                makePublic ? "combo.warp-pad.public.confirm-public"
                           : "combo.warp-pad.public.confirm-private",
                "name", name, "blocks", warpReach(combo))));
        List<DialogButton> buttons = List.of(
                new DialogButton(lang.component(player, makePublic
                        ? "combo.warp-pad.public.confirm-public-button"
                        : "combo.warp-pad.public.confirm-private-button"),
                        (p, r) -> {
                            // After the change, the combo is fetched again by key, and the menu
                            // reopens only if the pad still exists.
                            setPadPublic(p, key, makePublic);
                            Combo after = validCombo(key);
                            if (after != null) openMenu(p, after);
                        }),
                PortableMenuButtons.back(plugin.core(), p -> {
                    Combo back = validCombo(key);
                    if (back != null) openMenu(p, back);
                }));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, makePublic
                        ? "combo.warp-pad.public.confirm-public-title"
                        : "combo.warp-pad.public.confirm-private-title"),
                body, List.of(), buttons,
                p -> mayManagePad(p, key, combo),
                () -> {}, "Schließen", 2));
    }

    /** Makes a pad public or private and tells the player the outcome. */
    WarpPads.PublicResult setPadPublic(Player player, BlockKey key, boolean wanted) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD) {
            lang.send(player, "combo.warp-pad.gone");
            return WarpPads.PublicResult.UNCHANGED;
        }
        // Only making a pad public needs an owner. Making an unowned pad private still goes
        // through setPublic.
        if (wanted && combo.owner() == null) {
            lang.send(player, "combo.warp-pad.public.no-owner");
            return WarpPads.PublicResult.UNCHANGED;
        }
        WarpPads.PublicResult result = WarpPads.setPublic(
                player.getUniqueId().equals(combo.owner()),
                player.hasPermission("blockintegrations.admin"), warpPublicOn,
                combo.publicPad(), wanted,
                publicPadsOf(combo.owner()), warpPublicPerPlayer);
        String name = warpName(player, combo);
        switch (result) {
            case MADE_PUBLIC -> {
                combo.publicPad(true);
                queueSave();
                plugin.structuresChanged(combo.owner());
                lang.send(player, "combo.warp-pad.public.now-public", "name", name);
            }
            case MADE_PRIVATE -> {
                combo.publicPad(false);
                queueSave();
                plugin.structuresChanged(combo.owner());
                lang.send(player, "combo.warp-pad.public.now-private", "name", name);
            }
            case NOT_YOURS -> lang.send(player, "combo.warp-pad.not-yours");
            case SWITCHED_OFF -> lang.send(player, "combo.warp-pad.public.switched-off");
            case CAP_REACHED -> lang.send(player, "combo.warp-pad.public.cap",
                    "max", warpPublicPerPlayer);
            default -> {}
        }
        return result;
    }

    /**
     * Keeps warp pads, and the crying obsidian under them, from being broken
     * by players who may not break them while public pads are switched on.
     */
    public void onPublicPadBreak(BlockBreakEvent event) {
        // Breaks that are already cancelled, or that happen while warp pads or public pads are
        // off, are left alone.
        if (!warpPadsEnabled || !warpPublicOn || event.isCancelled()) return;
        var block = event.getBlock();
        // The broken block is first checked as a pad itself. If it is crying obsidian instead, the
        // pad looked for is the block directly above it.
        Combo pad = combos.get(BlockKey.of(block));
        if (pad == null || pad.type != ComboType.WARP_PAD) {
            pad = block.getType() == Material.CRYING_OBSIDIAN
                    ? combos.get(BlockKey.of(block.getRelative(0, 1, 0))) : null;
        }
        if (pad == null || pad.type != ComboType.WARP_PAD) return;
        Player player = event.getPlayer();
        if (WarpPads.mayBreak(player.getUniqueId(), pad.owner(),
                player.hasPermission("blockintegrations.admin"), isPublic(pad))) return;
        event.setCancelled(true);
        plugin.lang().send(player, "combo.warp-pad.public.protected",
                "owner", ownerName(pad.owner()));
    }

    /**
     * Who may travel here: six players per page, each with one switch for
     * this pad and one for every pad of the owner's. Offline players are
     * marked.
     */
    private void openSharePage(Player player, BlockKey key, int requestedPage) {
        Lang lang = plugin.lang();
        Combo combo = validCombo(key);
        if (combo == null || combo.type != ComboType.WARP_PAD || !mayManage(player, combo)) {
            lang.send(player, "combo.warp-pad.not-yours");
            return;
        }
        if (combo.owner() == null) {
            lang.send(player, "combo.warp-pad.public.no-owner");
            return;
        }
        UUID owner = combo.owner();
        // Insertion order keeps the online players in the server's listing order when the rows are
        // built.
        Map<UUID, String> online = new LinkedHashMap<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            online.put(other.getUniqueId(), other.getName());
        }
        List<WarpPads.ShareRow> rows = WarpPads.shareRows(owner, online,
                warpGuests(owner), combo.padGuests(), ComboManager::storedName);
        // Share rows are paged six at a time, so each page holds twelve switch buttons plus
        // navigation.
        int page = WarpPads.clampPage(requestedPage, rows.size(), 6);
        int pages = WarpPads.pages(rows.size(), 6);
        String name = warpName(player, combo);
        String ownerName = ownerName(owner);

        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(lang.component(player,
                "combo.warp-pad.share-page.body", "name", name, "owner", ownerName)));
        if (rows.isEmpty()) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.share-page.empty")));
        }
        if (pages > 1) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.travel.page",
                    "page", page + 1, "pages", pages, "count", rows.size())));
        }
        List<DialogButton> buttons = new ArrayList<>();
        for (WarpPads.ShareRow row : WarpPads.page(rows, page, 6)) {
            String shown = row.online() ? row.name()
                    : lang.plain(player, "combo.warp-pad.share-page.offline", "player", row.name());
            UUID guest = row.player();
            String guestName = row.name();
            buttons.add(new DialogButton(
                    lang.component(player, row.thisPad()
                            ? "combo.warp-pad.share-page.pad-on" : "combo.warp-pad.share-page.pad-off",
                            "player", shown),
                    lang.component(player, row.thisPad()
                            ? "combo.warp-pad.share-page.pad-on-tooltip"
                            : "combo.warp-pad.share-page.pad-off-tooltip",
                            "player", guestName, "name", name),
                    (p, r) -> {
                        // Re-check the act, not a stale click: the pad may
                        // have been broken in the seconds the page sat open.
                        if (!mayManagePad(p, key, combo)) {
                            lang.send(p, "combo.warp-pad.not-yours");
                            return;
                        }
                        sendPadShareResult(p, guestName, name,
                                sharePad(combo, guest, !combo.padGuests().contains(guest)));
                        // The same page reopens so the switches show the new state.
                        openSharePage(p, key, page);
                    }));
            buttons.add(new DialogButton(
                    lang.component(player, row.allPads()
                            ? "combo.warp-pad.share-page.all-on" : "combo.warp-pad.share-page.all-off",
                            "player", shown),
                    lang.component(player, row.allPads()
                            ? "combo.warp-pad.share-page.all-on-tooltip"
                            : "combo.warp-pad.share-page.all-off-tooltip",
                            "player", guestName, "owner", ownerName),
                    (p, r) -> {
                        if (!mayManagePad(p, key, combo)) {
                            lang.send(p, "combo.warp-pad.not-yours");
                            return;
                        }
                        sendShareResult(p, guestName,
                                shareWarpPads(owner, guest, !warpGuests(owner).contains(guest)));
                        openSharePage(p, key, page);
                    }));
        }
        if (page > 0) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.previous"),
                    (p, r) -> openSharePage(p, key, page - 1)));
        }
        if (page + 1 < pages) {
            buttons.add(new DialogButton(lang.component(player, "dashboard.next"),
                    (p, r) -> openSharePage(p, key, page + 1)));
        }
        buttons.add(PortableMenuButtons.back(plugin.core(), p -> {
            Combo back = validCombo(key);
            if (back != null) openMenu(p, back);
        }));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "combo.warp-pad.share-page.title", "name", name),
                body, List.of(), buttons, p -> mayManagePad(p, key, combo), () -> {},
                "Schließen", 2));
    }

    /** Allows or revokes one guest on this pad; a pad without an owner stays unchanged. */
    WarpPads.ShareResult sharePad(Combo pad, UUID guest, boolean allow) {
        // An unowned pad keeps no guest list changes.
        if (pad.owner() == null) return WarpPads.ShareResult.UNCHANGED;
        WarpPads.ShareResult result = WarpPads.share(pad.padGuests(), pad.owner(), guest, allow);
        // Only a real change is saved. FULL, SELF and UNCHANGED leave storage alone.
        if (result == WarpPads.ShareResult.ADDED || result == WarpPads.ShareResult.REMOVED) {
            queueSave();
        }
        return result;
    }

    private void sendPadShareResult(Player owner, String guestName, String padName,
                                    WarpPads.ShareResult result) {
        Lang lang = plugin.lang();
        switch (result) {
            case ADDED -> lang.send(owner, "combo.warp-pad.share.pad-added",
                    "player", guestName, "name", padName);
            case REMOVED -> lang.send(owner, "combo.warp-pad.share.pad-removed",
                    "player", guestName, "name", padName);
            case FULL -> lang.send(owner, "combo.warp-pad.share.pad-full",
                    "max", 32);
            case SELF -> lang.send(owner, "combo.warp-pad.share.self");
            case UNCHANGED -> lang.send(owner, "combo.warp-pad.share.unchanged", "player", guestName);
        }
    }

    /** The name the server has stored for a player, or null. */
    private static String storedName(UUID player) {
        return Bukkit.getOfflinePlayer(player).getName();
    }

    private static String ownerName(UUID owner) {
        // A missing owner is shown as "?".
        if (owner == null) return "?";
        String name = Bukkit.getOfflinePlayer(owner).getName();
        // If the server has no stored name, the first 8 characters of the UUID are shown, which is
        // its first hex group.
        return name == null ? owner.toString().substring(0, 8) : name;
    }

    private void warp(Player player, BlockKey sourceKey, BlockKey targetKey) {
        Lang lang = plugin.lang();
        Combo source = validCombo(sourceKey);
        Combo target = combos.get(targetKey);
        if (source == null || source.type != ComboType.WARP_PAD || target == null
                || target.type != ComboType.WARP_PAD) {
            lang.send(player, "combo.warp-pad.gone");
            return;
        }
        // Only from the source pad's own top face.
        if (!WarpPads.standingOn(player.getLocation(), sourceKey)) {
            lang.send(player, "combo.warp-pad.stand-on-pad");
            return;
        }
        // Access is checked again for both pads at the moment of travel, because the dialog may
        // have been opened under older shares or public settings.
        if (!player.hasPermission("blockintegrations.warppads") || !mayTravel(player, source)
                || !mayTravel(player, target)) {
            lang.send(player, "combo.warp-pad.no-access");
            return;
        }
        // Only the source pad's reach limits the jump, so a one-way trip to a pad with a shorter
        // reach is allowed.
        if (WarpPads.distance(sourceKey, targetKey) > warpReach(source)) {
            lang.send(player, "combo.warp-pad.too-far", "blocks", warpReach(source));
            return;
        }

        // The platform tick counter is the clock used for the cooldown deadlines.
        long now = plugin.core().compat().platform().getCurrentTick();
        Long ready = nextWarp.get(player.getUniqueId());
        if (ready != null && now < ready) {
            // Ticks become seconds at 20 per tick-second. For example, 50 ticks left shows 2.5
            // seconds.
            lang.send(player, "combo.warp-pad.cooldown",
                    "seconds", decimal(player, (ready - now) / 20.0));
            return;
        }

        // The target world is resolved before any chunk is requested. An unloaded world counts as
        // a gone pad.
        World world = Bukkit.getWorld(targetKey.worldId());
        if (world == null) {
            lang.send(player, "combo.warp-pad.gone");
            return;
        }
        Block sourceBlock = loadedControl(sourceKey);
        if (sourceBlock == null) {
            return;
        }
        if (!BlockIntegrations.flags(plugin).tell(
                PluginFlags.Key.WARP_PADS, player, sourceBlock.getLocation())) {
            return;
        }
        // The cooldown comes from the source block and the warp pad's base cooldown, in ticks like
        // now.
        long cooldown = cooldown(sourceBlock, ComboType.WARP_PAD, plugin.comboBaseCooldown(ComboType.WARP_PAD));
        UUID playerId = player.getUniqueId();
        long deadline = now + cooldown;
        // The deadline is stored before the chunk load starts, so a second click during the load
        // already hits the cooldown. The same value is handed to the callback so it can tell
        // whether this attempt is still the current one.
        nextWarp.put(playerId, deadline);
        plugin.core().compat().platform().getChunkAtAsync(world, targetKey.chunkX(), targetKey.chunkZ())
                .whenComplete((chunk, failure) -> {
                    Runnable finish = () -> {
                        // The callback goes on only while the plugin is enabled and the stored
                        // deadline is still this attempt's. If a newer warp replaced it, or the
                        // entry was removed, this load ends silently.
                        if (!plugin.isEnabled()
                                || !java.util.Objects.equals(deadline, nextWarp.get(playerId))) {
                            return;
                        }
                        if (failure != null || chunk == null) {
                            // The two-argument remove clears the cooldown only if it still belongs
                            // to this attempt, so after a failed load the player can try again at
                            // once.
                            nextWarp.remove(playerId, deadline);
                            Player waiting = Bukkit.getPlayer(playerId);
                            if (waiting != null) {
                                plugin.lang().send(waiting, "warp-failed");
                            }
                            return;
                        }
                        finishWarp(playerId, sourceKey, targetKey, deadline);
                    };
                    // whenComplete may run off the main thread. Bukkit state is only touched from
                    // the primary thread, so the work runs directly there or is handed to the task
                    // group.
                    if (Bukkit.isPrimaryThread()) {
                        finish.run();
                        return;
                    }
                    // If no task can be scheduled, the warp is dropped and the deadline stays in
                    // nextWarp. The player still waits out the cooldown.
                    try {
                        tasks.now(finish);
                    } catch (IllegalStateException ignored) {
                        // No task could be scheduled; the warp is dropped.
                    }
                });
    }

}
