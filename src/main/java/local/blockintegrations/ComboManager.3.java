package local.blockintegrations;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.compat.dialog.DialogResponseView;
import Vystorm.vystorm_core.lang.Lang;

import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps the live combo blocks by BlockKey and handles their range previews, upgrade purchases,
 * blueprints and dialog menus. Checks compare combos by identity through validCombo, so a rebuilt
 * block at the same key counts as a different combo.
 */
final class ComboManager implements Listener {
    private final BlockIntegrations plugin;
    private final StateFile<CombosState> store;
    private final Map<BlockKey, Combo> combos = new HashMap<>();

    private boolean enabled;
    private boolean harvesterEnabled = true;
    private int maximumLevel;
    private int healAuraRadius;
    private final Map<UUID, Set<UUID>> warpGuests = new HashMap<>();
    private boolean warpPublicOn;
    private int warpPublicPerPlayer;
    private final HarvesterStorage storage;
    private final VacuumAutomation automation;
    private final LiftGripper liftGripper;
    private final FuelMachines fuelMachines;

    // Gespeicherter Ausbauzustand eines Kombiblocks (Bauplan).
    record ComboPrint(ComboType type, EnumMap<
                ComboUpgrade, Integer> levels, HarvestProfile profile, boolean automatic) {
        /**
         * The automatic setting defaults to false.
         */
        ComboPrint(ComboType type, EnumMap<ComboUpgrade, Integer> levels, HarvestProfile profile) {
            this(type, levels, profile, false);
        }
    }

    // Zeigt die Reichweite, in der der jeweilige Kombiblock wirkt. Die Vorschau
    // endet, sobald der Betrachter die Rechte verliert oder der Block nicht mehr gilt.
    private void showRange(Player viewer, Block control, Combo combo) {
        if (combo == null || plugin.radiusPreviews() == null) {
            return;
        }
        double radius;
        Location center;
        // Types not listed here have no range to show, so no preview opens.
        switch (combo.type) {
            case HARVESTER -> {
                radius = range(control, ComboType.HARVESTER, plugin.comboBaseRange(ComboType.HARVESTER));
                center = control.getLocation().add(0.5, 0.5, 0.5);
            }
            case SORTER, VACUUM -> {
                // Das Sammelfenster sitzt direkt über dem Block unter der Steuereinheit.
                Block pattern = control.getRelative(0, -1, 0);
                radius = range(control, combo.type, plugin.comboBaseRange(combo.type));
                // The window is centred on the top face of the block below the control block. With
                // the control at y=64, the centre is at y=64.0.
                center = pattern.getLocation().add(0.5, 1.0, 0.5);
            }
            case HEAL -> {
                // The heal aura starts from its own configured radius instead of comboBaseRange.
                radius = range(control, ComboType.HEAL, healAuraRadius);
                center = control.getLocation().add(0.5, 1.0, 0.5);
            }
            case XP_COLLECTOR -> {
                radius = range(control, ComboType.XP_COLLECTOR, plugin.comboBaseRange(ComboType.XP_COLLECTOR));
                center = control.getLocation().add(0.5, 0.5, 0.5);
            }
            case MEGA_TORCH -> {
                radius = fuelMachines.torchRadiusOf(combo);
                center = control.getLocation().add(0.5, 0.5, 0.5);
            }
            case MOB_GRIPPER -> {
                radius = liftGripper.gripperRadiusOf(combo);
                center = control.getLocation().add(0.5, 0.5, 0.5);
            }
            default -> {
                return;
            }
        }
        // The preview stays active only while this exact combo object is still the valid one at
        // the key. A replaced block ends it.
        BlockKey key = combo.key;
        plugin.radiusPreviews().show(viewer, center, radius, candidate -> candidate.hasPermission("blockintegrations.combos")
                && validCombo(key) == combo);
    }

    // Kauft eine Stufe zum zuletzt angezeigten Angebot und meldet das Ergebnis.
    private void upgradeCombo(Player player, BlockKey key, ComboUpgrade upgrade, int expectedLevel, int expectedCost) {
        Lang lang = plugin.lang();
        UpgradeResult result = applyUpgrade(player, key, upgrade, expectedLevel, expectedCost);
        // The combo is looked up after the purchase and may be null if the block is gone, so
        // reopening the menu is guarded.
        Combo combo = combos.get(key);
        // STORAGE was already reported inside applyUpgrade. AREA_DENIED and UNSUPPORTED fall
        // through to default and send nothing.
        switch (result.outcome()) {
            case NO_PERMISSION -> lang.send(player, "combo.no-upgrade");
            case GONE -> {
                player.closeInventory();
                lang.send(player, "combo.incomplete");
            }
            case MAXED -> lang.send(player, "upgrade.maxed");
            case CHANGED -> {
                lang.send(player, "upgrade.offer-changed");
                if (combo != null) {
                    openMenu(player, combo);
                }
            }
            case NEED_XP -> lang.send(player, "upgrade.need-xp", "cost", result.cost());
            case DONE -> {
                if (combo != null) {
                    openMenu(player, combo);
                }
            }
            default -> {
                // Übrige Ergebnisse: keine weitere Meldung hier.
            }
        }
    }

    // Das ganze Kaufgeschäft mit seinen Prüfungen. expectedLevel/-Cost
    // vergleichen mit dem zuletzt angezeigten Angebot (nur wenn >= 0).
    UpgradeResult applyUpgrade(Player player, BlockKey key, ComboUpgrade upgrade,
            int expectedLevel, int expectedCost) {
        // Upgrades bought from the menu play a sound and send a message.
        return applyUpgrade(player, key, upgrade, expectedLevel, expectedCost, true);
    }

    // Mit announce=false gibt es weder Ton noch Erfolgsmeldung.
    UpgradeResult applyUpgrade(Player player, BlockKey key, ComboUpgrade upgrade,
            int expectedLevel, int expectedCost, boolean announce) {
        Lang lang = plugin.lang();
        // Both the base permission and the upgrade permission are required.
        if (!player.hasPermission("blockintegrations.combos") || !player.hasPermission("blockintegrations.combos.upgrade")) {
            return UpgradeResult.of(UpgradeResult.Outcome.NO_PERMISSION);
        }
        // A read-only store is refused before any experience is taken. This is the only outcome
        // that sends its own message from here.
        if (store.readOnly()) {
            lang.send(player, "upgrade-storage");
            return UpgradeResult.of(UpgradeResult.Outcome.STORAGE);
        }
        Combo combo = validCombo(key);
        if (combo == null) {
            return UpgradeResult.of(UpgradeResult.Outcome.GONE);
        }
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, player, key)) {
            return UpgradeResult.of(UpgradeResult.Outcome.AREA_DENIED);
        }
        if (!combo.type.supports(upgrade)) {
            return UpgradeResult.of(UpgradeResult.Outcome.UNSUPPORTED);
        }
        // A refusal for a warp pad is reported as NO_PERMISSION, the same as a missing permission.
        if (!mayUpgradeWarpPad(player, combo)) {
            return UpgradeResult.of(UpgradeResult.Outcome.NO_PERMISSION);
        }
        int currentLevel = combo.level(upgrade);
        // A maxed upgrade is reported with cost 0.
        if (currentLevel >= maxLevel(combo.type, upgrade)) {
            return new UpgradeResult(UpgradeResult.Outcome.MAXED, currentLevel, 0);
        }
        int cost = upgradeCost(combo.type, upgrade, currentLevel);
        // A negative expectedLevel skips the offer check. Otherwise both the level and the cost
        // must match the offer the player saw, or nothing is charged. For example, if the menu
        // showed level 2 for 30 and the block is now at level 3, the result is CHANGED with the
        // current level and cost.
        if (expectedLevel >= 0 && (currentLevel != expectedLevel || cost != expectedCost)) {
            return new UpgradeResult(UpgradeResult.Outcome.CHANGED, currentLevel, cost);
        }
        // The cost is paid only through this callback, and only when combo.upgrade calls it. A
        // false result is reported as NEED_XP with the cost that was asked.
        if (!combo.upgrade(upgrade, maxLevel(combo.type, upgrade), () -> takeExperience(player, cost))) {
            return new UpgradeResult(UpgradeResult.Outcome.NEED_XP, currentLevel, cost);
        }
        // Saving and the structure refresh happen only after a successful purchase. Every earlier
        // return leaves the combo unchanged.
        queueSave();
        plugin.structuresChanged(combo.owner());
        DebugMessages.low("[ComboManager] Upgrade applied: " + combo.type.configKey
                + "/" + upgrade.configKey + " level=" + combo.level(upgrade));
        if (announce) {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.7f, 1.35f);
            lang.send(player, "upgrade.done", "upgrade",
                    lang.plain(player, combo.type.upgradeNameKey(upgrade)), "level",
                    combo.level(upgrade), "cost", cost);
        }
        return new UpgradeResult(UpgradeResult.Outcome.DONE, combo.level(upgrade), cost);
    }

    // Chat-Pfad: Ohne Rechte oder bei unvollständigem Block wird gemeldet statt
    // still nichts zu tun.
    private void openComboFromChat(Player player, BlockKey key) {
        if (!player.hasPermission("blockintegrations.combos")) {
            plugin.lang().send(player, "combo.no-use");
            return;
        }
        Combo combo = validCombo(key);
        if (combo == null) {
            plugin.lang().send(player, "combo.incomplete");
            return;
        }
        // With upgrades disabled globally, only types that have their own menu still open. A type
        // whose feature is off never opens.
        if (!featureOn(combo.type) || (!enabled && !hasOwnMenu(combo.type))) {
            plugin.lang().send(player, "feature-off");
            return;
        }
        // The menu opens only when the player is near enough. The key names the message used when
        // the player is too far away.
        if (ChatLinks.near(plugin, player, key, "chat.too-far.combo")) {
            openMenu(player, combo);
        }
    }

    // Das Dialogmenü für Kombiblöcke mit Stufen, Kosten und typabhängigen Zusätzen.
    private void openMenu(Player player, Combo combo) {
        Lang lang = plugin.lang();
        BlockKey key = combo.key;
        // Ein Launcher mit vollständigem Schleimfeld trägt einen eigenen Namen.
        boolean slimeField = combo.type == ComboType.LAUNCHER
                && SlimeFieldStructure.complete(loadedControl(key));
        String title = lang.plain(player,
                slimeField ? "combo.slime-field.name" : combo.type.nameKey());
        List<DialogButton> buttons = new ArrayList<>();
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(lang.component(player, "combo.dialog.header",
                "name", title, "max", maximumLevel)));
        if (slimeField) {
            body.add(DialogBody.plainMessage(lang.component(player,
                    "combo.slime-field.info")));
        }
        if (enabled) {
            for (ComboUpgrade upgrade : ComboUpgrade.values()) {
                if (!combo.type.supports(upgrade)) {
                    continue;
                }
                int top = maxLevel(combo.type, upgrade);
                // Upgrades whose maximum is 0 or less are hidden completely.
                if (top <= 0) {
                    continue;
                }
                // The shown level is capped at the current maximum. A stored level 7 with a
                // maximum of 5 shows as 5/5, with no buy button.
                int shown = Math.min(combo.level(upgrade), top);
                int cost = shown >= top ? 0 : upgradeCost(combo.type, upgrade, shown);
                String upgradeName = lang.plain(player,
                        combo.type.upgradeNameKey(upgrade));
                String value = upgradeValue(player, combo.type, upgrade, shown);
                body.add(DialogBody.plainMessage(shown >= top
                        ? lang.component(player, "combo.dialog.line-max",
                                "upgrade", upgradeName, "level", shown, "max", top,
                                "value", value)
                        : lang.component(player, "combo.dialog.line", "upgrade", upgradeName,
                                "level", shown, "max", top, "value", value, "cost", cost)));
                if (shown >= top) {
                    continue;
                }
                if (!mayUpgradeWarpPad(player, combo)) {
                    continue;                // ohne Ausbaurecht kein Kaufknopf
                }
                Component label = lang.component(player, "combo.dialog.button",
                        "upgrade", upgradeName, "cost", cost);
                // The button remembers the level and cost that were shown, so applyUpgrade can
                // detect a changed offer.
                BiConsumer<Player, DialogResponseView> action = (p, r) ->
                        upgradeCombo(p, key, upgrade, shown, cost);
                // The warp pad range tooltip shows the current reach, the next reach and the reach
                // at the top level. Other range upgrades show the value of the next level. Fuel
                // machines and lifts or grippers get no tooltip.
                buttons.add(new DialogButton(label,
                        // Warp-Pad zeigt die Reichweite vor und nach dem Kauf,
                        // andere Reichweiten den Wert der nächsten Stufe.
                        combo.type == ComboType.WARP_PAD && upgrade == ComboUpgrade.RANGE
                                ? lang.component(player, "combo.warp-pad.dialog.distance-tooltip",
                                        "from", warpReachAt(shown), "to",
                                        warpReachAt(shown + 1), "max",
                                        warpReachAt(maximumLevel))
                                : upgrade == ComboUpgrade.RANGE && !combo.type.fuelMachine()
                                        && !combo.type.liftOrGripper()
                                ? net.kyori.adventure.text.Component.text(
                                        upgradeValue(player, combo.type, upgrade, shown + 1))
                                : null,
                        action));
            }
        }
        // Baupläne nur bei sichtbarem Upgrade-Menü und mit Ausbaurecht.
        if (enabled && BlockIntegrations.enabled(plugin, Feature.BLUEPRINTS)
                && player.hasPermission("blockintegrations.combos.upgrade")) {
            // Der Bauplan ist der aktuelle Ausbauzustand dieses Blocks.
            ComboPrint mine = blueprintOf(combo);
            buttons.add(new DialogButton(lang.component(player, "blueprint.save"),
                    lang.component(player, "blueprint.save-hover"),
                    (p, r) -> {
                        // This saves the state from when the menu opened, not from when the button
                        // is clicked. It replaces any earlier blueprint of this type held by the
                        // player.
                        p.getPersistentDataContainer().set(blueprintKey(mine.type()),
                                PersistentDataType.STRING, new Gson().toJson(mine));
                        lang.send(p, "blueprint.saved");
                    }));
            ComboPrint print = blueprint(player, combo.type);
            // The type is checked again because the stored blueprint may hold another type.
            if (print != null && print.type() == combo.type) {
                List<ComboUpgrade> steps = MachineBlueprints.steps(
                        print.levels(), mine.levels());
                boolean profile = combo.type == ComboType.HARVESTER
                        && print.profile() != combo.harvestProfile()
                        && mayManage(player, combo);
                // Die Automatik zählt nur für Verwalter und nur, wenn sie eingeschaltet ist.
                boolean automatic = combo.type == ComboType.VACUUM
                        && print.automatic() != combo.automatic()
                        && mayManage(player, combo) && automation.on();
                // The apply button appears only if something differs: missing levels, or a profile
                // or automatic setting this player may change.
                if (!steps.isEmpty() || profile || automatic) {
                    // The total is summed as a long from the current levels onward, using the same
                    // costs as single purchases.
                    long total = MachineBlueprints.cost(steps, mine.levels(),
                            (u, l) -> upgradeCost(combo.type, u, l));
                    buttons.add(new DialogButton(lang.component(player, "blueprint.apply",
                            "steps", steps.size(), "cost", total),
                            lang.component(player, "blueprint.apply-hover"),
                            (p, r) -> applyBlueprint(p, key)));
                }
            }
        }
        if (combo.type == ComboType.HARVESTER) {
            body.add(DialogBody.plainMessage(lang.component(player, "harvest-profile.current",
                    "profile", lang.plain(player, combo.harvestProfile().nameKey()))));
            if (mayManage(player, combo)) {
                buttons.add(new DialogButton(lang.component(player, "harvest-profile.open"),
                        (p, r) -> openHarvestProfiles(p, combo)));
            }
            // The storage line also shows while storage is disabled if items are still held, so
            // they can still be reached.
            if (storage.enabled() || storage.hasItems(key)) {
                int used = storage.used(key);
                int slots = storage.sizeFor(key);
                body.add(DialogBody.plainMessage(lang.component(player,
                        "harvester-storage.line", "used", used, "slots", slots)));
                if (mayOpenStorage(player, combo)) {
                    // Inserted at index 0 so the storage button comes first.
                    buttons.add(0, new DialogButton(lang.component(player, "harvester-storage.button",
                            "used", used, "slots", slots),
                            lang.component(player, "harvester-storage.button-tooltip"),
                            (p, r) -> openStorage(p, key)));
                }
            }
        }
        if (combo.type == ComboType.VACUUM) {
            addAutomaticLines(player, combo, body, buttons);
        }
        if (combo.type.fuelMachine()) {
            fuelMachines.addMenu(player, combo, body, buttons);
        }
        if (combo.type.liftOrGripper()) {
            liftGripper.addMenu(player, combo, body, buttons);
        }
        if (combo.type == ComboType.WARP_PAD) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.dialog.name",
                    "name", warpName(player, combo))));
            body.add(DialogBody.plainMessage(lang.component(player, "combo.warp-pad.dialog.use",
                    "guests", combo.owner() == null ? 0 : warpGuests(combo.owner()).size(),
                    "pad_guests", combo.padGuests().size())));
            // Ein öffentliches Pad bei abgeschalteter Funktion bekommt eine eigene Zeile.
            body.add(DialogBody.plainMessage(lang.component(player,
                    !warpPublicOn && combo.publicPad() ? "combo.warp-pad.dialog.public-off"
                            : isPublic(combo) ? "combo.warp-pad.dialog.public-yes"
                                    : "combo.warp-pad.dialog.public-no",
                    "owner", ownerName(combo.owner()))));
            // Hinweis für Spieler, die das Pad nicht ausbauen dürfen.
            if (enabled && !mayUpgradeWarpPad(player, combo)) {
                body.add(DialogBody.plainMessage(lang.component(player,
                        "combo.warp-pad.dialog.owner-upgrades")));
            }
            if (mayManage(player, combo)) {
                buttons.add(new DialogButton(lang.component(player, "combo.warp-pad.dialog.rename"),
                        lang.component(player, "combo.warp-pad.dialog.rename-tooltip"),
                        (p, r) -> promptRename(p, key)));
                // Der Wechsel läuft über eine Bestätigungsseite.
                if (warpPublicOn || combo.publicPad()) {
                    // The button flips the current state. It also appears when public pads are
                    // switched off but this pad is still public, so the pad can be made private.
                    boolean makePublic = !combo.publicPad();
                    buttons.add(new DialogButton(lang.component(player, makePublic
                                    ? "combo.warp-pad.dialog.make-public"
                                    : "combo.warp-pad.dialog.make-private"),
                            lang.component(player, makePublic
                                    ? "combo.warp-pad.dialog.make-public-tooltip"
                                    : "combo.warp-pad.dialog.make-private-tooltip",
                                    "max", warpPublicPerPlayer < 0 ? "∞"
                                            : Integer.toString(warpPublicPerPlayer)),
                            (p, r) -> openPublicConfirm(p, key, makePublic)));
                }
                buttons.add(new DialogButton(lang.component(player, "combo.warp-pad.dialog.share"),
                        lang.component(player, "combo.warp-pad.dialog.share-tooltip"),
                        (p, r) -> openSharePage(p, key, 0)));
            }
        }
        if (combo.type == ComboType.XP_COLLECTOR) {
            body.add(DialogBody.plainMessage(lang.component(player, "combo.xp-collector.dialog.stored",
                    "stored", combo.storedXp(), "capacity", xpCapacity(combo))));
            // Only managers can take experience, and only when some is stored. A manager with
            // nothing stored sees neither the buttons nor the owner-only hint.
            if (mayManage(player, combo) && combo.storedXp() > 0) {
                buttons.add(new DialogButton(lang.component(player, "combo.xp-collector.dialog.take-level"),
                        (p, r) -> takeXp(p, key, false)));
                buttons.add(new DialogButton(lang.component(player, "combo.xp-collector.dialog.take-all",
                        "stored", combo.storedXp()),
                        (p, r) -> takeXp(p, key, true)));
            } else if (!mayManage(player, combo)) {
                body.add(DialogBody.plainMessage(lang.component(player,
                        "combo.xp-collector.dialog.owner-only")));
            }
        }
        if ((combo.type == ComboType.SORTER || combo.type == ComboType.VACUUM)
                && BlockIntegrations.enabled(plugin, Feature.SORT_LOCKS)) {
            buttons.add(new DialogButton(lang.component(player, "chest-priority.menu.button"),
                    lang.component(player, "chest-priority.menu.tooltip"),
                    (p, r) -> plugin.openChestPriorities(p)));
        }
        plugin.addWebButton(buttons, player,
                "combo/" + key.webId());
        buttons.add(PortableMenuButtons.back(plugin.core(), plugin::openBlockGuideMenu));
        buttons.add(PortableMenuButtons.home(plugin.core()));
        // The dialog stays open only while the player is online, still has permission and the
        // combo is unchanged. A slime-field launcher's dialog also closes once the field is
        // incomplete.
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "combo.dialog.title", "name", title), body,
                List.of(), buttons,
                // Der Dialog gilt nur, solange Spieler, Rechte und Block unverändert sind.
                (p) -> p.isOnline() && p.hasPermission("blockintegrations.combos")
                        && validCombo(key) == combo
                        && (!slimeField || SlimeFieldStructure.complete(loadedControl(key))),
                () -> {}, "Schließen", 3));
    }

    /**
     * Every condition is checked again on each use, so the profile dialog closes or refuses as
     * soon as one fails.
     */
    private boolean canEditHarvestProfile(Player player, Combo combo) {
        return harvesterEnabled && player.isOnline()
                && player.hasPermission("blockintegrations.combos")
                && combo.type == ComboType.HARVESTER
                && validCombo(combo.key) == combo && mayManage(player, combo);
    }

    private void openHarvestProfiles(Player player, Combo combo) {
        // Permission and validity are checked before distance. The distance check reports on its
        // own.
        if (!canEditHarvestProfile(player, combo)) {
            plugin.lang().send(player, "harvest-profile.unavailable");
            return;
        }
        if (!ChatLinks.near(plugin, player, combo.key, "chat.too-far.combo")) {
            return;
        }
        Lang lang = plugin.lang();
        List<DialogButton> buttons = new ArrayList<>();
        for (HarvestProfile profile : HarvestProfile.values()) {
            buttons.add(new DialogButton(
                    lang.component(player, profile.nameKey()),
                    lang.component(player, "harvest-profile.details." + profile.key),
                    (p, r) -> {
                        // The dialog reopens only after a successful change, so it shows the new
                        // current profile.
                        if (setHarvestProfile(p, combo, profile)) {
                            openHarvestProfiles(p, combo);
                        }
                    }));
        }
        // Going back uses the chat path, which checks permission, validity and distance again.
        buttons.add(PortableMenuButtons.back(plugin.core(),
                p -> openComboFromChat(p, combo.key)));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, "harvest-profile.title"),
                List.of(DialogBody.plainMessage(lang.component(player,
                                "harvest-profile.current", "profile",
                                lang.plain(player, combo.harvestProfile().nameKey()))),
                        DialogBody.plainMessage(lang.component(player,
                                "harvest-profile.help"))),
                List.of(), buttons, (p) -> canEditHarvestProfile(p, combo),
                () -> {}, "Schließen", 2));
    }

    /**
     * There is no distance check here, unlike openHarvestProfiles. A null combo returns false.
     */
    boolean setHarvestProfileRemote(Player player, Combo combo, HarvestProfile profile) {
        if (combo == null || !canEditHarvestProfile(player, combo)) {
            return false;
        }
        combo.harvestProfile(profile);
        queueSave();
        return true;
    }

}
