/*
 * Builds and serves a per-player menu for ordering preferred storage chests plus one overflow
 * chest, in two forms: a declarative panel drawn by the GUI core, and a 27-slot chest inventory
 * used as its fallback. Both forms read the player's preferences through the plugin and turn them
 * into Row lists via rows and label. Button, list and slot clicks go to handlers that re-check
 * permission and the feature switch, write the changed preferences back, then refresh or reopen
 * the view. In the panel, the selected row lives in the session under KEY_SELECTED; the chest form
 * keeps no selection and asks for confirmation through a dialog instead. Adding a chest uses
 * either the block the player looks at or, when the core reports world-pick support, the picker in
 * ChestPriorityPick.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class ChestPriorityPanel {
    static final String NAME = "chest-priorities";
    static final String KEY_SELECTED = "selected";

    /**
     * These are raw slots of the fallback chest. Preferred rows take slots 0 upward, one per row
     * in stored order, so they stay clear of the overflow slot only while there are fewer than
     * nine of them; the action items and status sit on the third row.
     */
    static final int SLOT_OVERFLOW = 8;
    static final int SLOT_ADD = 18;
    static final int SLOT_SET_OVERFLOW = 20;
    static final int SLOT_STATUS = 22;
    static final int SLOT_CLEAR = 26;

    private final BlockIntegrations plugin;
    private final API core;
    private final Panels panels;
    /**
     * This is fixed once at registration from the core capability. It switches the add flow
     * between the world picker and the looked-at block, and chooses which hint texts are shown.
     */
    private final boolean worldPick;

    private ChestPriorityPanel(BlockIntegrations plugin, API core, Panels panels, boolean worldPick) {
        this.plugin = plugin;
        this.core = core;
        this.panels = panels;
        this.worldPick = worldPick;
    }

    /**
     * The access predicate checks the plugin state, the permission and the SORT_LOCKS feature; it
     * is evaluated by the panel core, while each handler re-checks through allowed. The render
     * callback is bound to the new instance, so each render reads fresh preferences.
     */
    static ChestPriorityPanel register(BlockIntegrations plugin, API core) {
        ChestPriorityPanel panel = new ChestPriorityPanel(plugin, core,
                core.gui().panels().of(plugin.host()), has("world-pick"));
        PanelSpec.Builder spec = PanelSpec.builder(plugin.lang().ref("chest-priority.menu.title"))
                .access(player -> plugin.isEnabled()
                        && player.hasPermission("blockintegrations.use")
                        && BlockIntegrations.enabled(plugin, Feature.SORT_LOCKS))
                .render(panel::render);
        // A core that lacks dialogFallback throws NoSuchMethodError here; it is swallowed so that
        // registration still completes without that option.
        try {
            spec.dialogFallback(true);
        } catch (NoSuchMethodError ignored) {
        }
        // With context fallback, the chest view receives the fallback context and any pending
        // result, which lets a picker return to the panel. Otherwise the chest opens with no
        // context and no status.
        if (has("panel-fallback-context")) {
            ChestPriorityPick.contextFallback(spec, panel);
        } else {
            spec.fallback(player -> panel.openChest(player, null, null));
        }
        panel.panels.register(NAME, spec.build());
        return panel;
    }

    /**
     * A LinkageError (for example when CoreApi.has itself is absent) or a runtime failure counts
     * as the capability not being supported.
     */
    static boolean has(String capability) {
        try {
            return CoreApi.has(capability);
        } catch (LinkageError | RuntimeException old) {
            return false;
        }
    }

    /**
     * Any open result other than NONE counts as success, including opening through a fallback.
     */
    boolean open(Player player) {
        return panels.open(player, NAME) != PanelOpenResult.NONE;
    }

    /**
     * The panel is closed for every online player before it is unregistered, so no one keeps
     * viewing a panel whose name is gone.
     */
    void close() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            panels.close(player, NAME);
        }
        panels.unregister(NAME);
    }

    /**
     * Preferred positions come first in stored order with overflow false, then the overflow
     * position last if one is set. For example, two preferred plus an overflow give three rows,
     * with the overflow at index 2. Both the panel numbering and the chest slot layout depend on
     * this order.
     */
    static List<Row> rows(ChestPreferences.Preferences prefs,
                          Function<ChestPreferences.Position, String> label) {
        List<Row> rows = new ArrayList<>();
        for (ChestPreferences.Position p : prefs.preferred()) {
            rows.add(new Row(p.key(), label.apply(p), false));
        }
        if (prefs.overflow() != null) {
            rows.add(new Row(prefs.overflow().key(), label.apply(prefs.overflow()), true));
        }
        return rows;
    }

    /**
     * The result is the world name followed by the block coordinates, e.g. "world 10 64 -3". If
     * the world is not loaded or the lookup throws, the first eight characters of the world UUID
     * string stand in for the name.
     */
    static String label(ChestPreferences.Position p) {
        World world = null;
        try {
            world = Bukkit.getWorld(p.world());
        } catch (RuntimeException ignored) {
        }
        String name = world == null
                ? p.world().toString().substring(0, 8)
                : world.getName();
        return name + " " + p.x() + " " + p.y() + " " + p.z();
    }

    /**
     * A null key yields null. Preferred entries are searched before the overflow, so a key present
     * in both resolves to the preferred entry. Handlers use this to confirm that a key from the
     * session or a click still exists, because preferences can change between rendering and
     * clicking.
     */
    static ChestPreferences.Position find(ChestPreferences.Preferences prefs, String key) {
        if (key == null) {
            return null;
        }
        for (ChestPreferences.Position p : prefs.preferred()) {
            if (p.key().equals(key)) {
                return p;
            }
        }
        return prefs.overflow() != null && prefs.overflow().key().equals(key)
                ? prefs.overflow() : null;
    }

    /**
     * Blocks rejected by priorityChest produce a message key that depends on worldPick. Otherwise
     * a Position is built from the world UID and block coordinates and written back through
     * ChestPreferences.add. An IllegalArgumentException from that add or write is reported as the
     * limit message. Callers detect success through Outcome.added, which matches the success key.
     */
    Outcome add(Player player, Block target) {
        if (!plugin.priorityChest(target)) {
            return new Outcome(worldPick ? "chest-priority.look-at-chest"
                    : "chest-priority.menu.look-again");
        }
        ChestPreferences.Position position = new ChestPreferences.Position(
                target.getWorld().getUID(), target.getX(), target.getY(), target.getZ());
        try {
            plugin.writeChestPriorities(player,
                    ChestPreferences.add(plugin.chestPriorities(player), position));
            return new Outcome("chest-priority.add", "chest", label(position));
        } catch (IllegalArgumentException limit) {
            return new Outcome("chest-priority.limit");
        }
    }

    /**
     * The outcome's placeholder values are passed straight to the language lookup, giving a plain
     * string for Result messages.
     */
    String text(Player player, Outcome outcome) {
        return plugin.lang().plain(player, outcome.key(), outcome.values());
    }

    /**
     * The selection read from the session may be stale; panel() drops it when no row matches. The
     * anonymous Actions forwards each callback to this instance's handlers, so the static builder
     * needs no access to plugin state.
     */
    Panel render(PanelContext ctx) {
        ChestPreferences.Preferences prefs = plugin.chestPriorities(ctx.player());
        Object selected = ctx.session() == null ? null : ctx.session().get(KEY_SELECTED);
        View view = new View(rows(prefs, ChestPriorityPanel::label),
                selected == null ? null : selected.toString(),
                prefs.preferred().size(),
                worldPick);
        return panel(ctx, view, new Actions() {
            @Override
            public Result overflow(PanelAction action) {
                return ChestPriorityPanel.this.overflow(action);
            }

            @Override
            public Result select(PanelAction action, String key) {
                return ChestPriorityPanel.this.select(action, key);
            }

            @Override
            public Result add(PanelAction action) {
                return ChestPriorityPanel.this.add(action);
            }

            @Override
            public Result remove(PanelAction action, String key) {
                return ChestPriorityPanel.this.remove(action, key);
            }

            @Override
            public Result clear(PanelAction action) {
                return ChestPriorityPanel.this.clear(action);
            }
        });
    }

    static Panel panel(PanelContext ctx, View view, Actions actions) {
        // A selected key that matches no current row, for example one removed through the chest
        // view, is treated as no selection. Remove then stays disabled rather than acting on a
        // stale key.
        String selected = view.rows().stream().anyMatch(r -> r.key().equals(view.selected()))
                ? view.selected() : null;
        Ui.ListView list = Ui.list("chests")
                .empty(ctx.text("chest-priority.menu.empty"))
                .onSelect((action, value) -> actions.select(action, (String) value));
        // Only preferred rows are counted, so the overflow row gets no number. For example, rows
        // [A, B, overflow] are labelled 1, 2 and the overflow text.
        int number = 0;
        for (Row row : view.rows()) {
            String key = row.key();
            String label = row.overflow()
                    ? ctx.text("chest-priority.menu.row-overflow", "chest", row.label())
                    : ctx.text("chest-priority.menu.row", "number", ++number, "chest", row.label());
            list.item(Ui.listItem(key, label)
                    .icon(Ui.item(row.overflow() ? Material.BARREL : Material.CHEST)));
        }
        if (selected != null) {
            list.selected(selected);
        }
        // This is an effectively final copy of the checked selection for the Remove lambda. Remove
        // therefore acts on the key that was valid when this panel was drawn.
        final String chosen = selected;
        // Add is disabled once MAX_PREFERRED preferred entries exist, Remove needs a selection,
        // and Clear needs at least one row. Remove and Clear ask for confirmation before their
        // callbacks fire.
        return Panel.page(ctx.text("chest-priority.menu.title"))
                .subtitle(ctx.text("chest-priority.menu.count",
                        "count", view.preferred(), "max", ChestPreferences.MAX_PREFERRED))
                .icon(Ui.item(Material.CHEST))
                .child(Ui.text(ctx.text("chest-priority.menu.intro")))
                .child(list)
                .child(Ui.text(ctx.text(view.worldPick()
                        ? "chest-priority.menu.pick-hint" : "chest-priority.menu.look-hint")))
                .footer(
                        Ui.button("add")
                                .label(ctx.text("chest-priority.menu.add"))
                                .icon(Ui.item(Material.HOPPER)).primary()
                                .disabled(view.preferred() >= ChestPreferences.MAX_PREFERRED)
                                .onClick(actions::add),
                        Ui.button("overflow")
                                .label(ctx.text("qol.overflow-short"))
                                .tooltip(ctx.text("qol.overflow"))
                                .icon(Ui.item(Material.BARREL))
                                .onClick(actions::overflow),
                        Ui.button("remove")
                                .label(ctx.text("chest-priority.menu.remove"))
                                .icon(Ui.item(Material.BARRIER))
                                .danger().disabled(chosen == null)
                                .confirm(ctx.text("chest-priority.menu.remove"),
                                        ctx.text("chest-priority.menu.remove-confirm"))
                                .onClick(action -> actions.remove(action, chosen)),
                        Ui.button("clear")
                                .label(ctx.text("chest-priority.menu.clear"))
                                .icon(Ui.item(Material.LAVA_BUCKET))
                                .danger().disabled(view.rows().isEmpty())
                                .confirm(ctx.text("chest-priority.menu.clear"),
                                        ctx.text("chest-priority.menu.clear-confirm"))
                                .onClick(actions::clear)
                );
    }

    /**
     * This is checked again on every action because a view can stay open after a permission or
     * feature change. Unlike the registration access predicate, it also requires the player to be
     * online but does not check plugin.isEnabled.
     */
    private boolean allowed(Player player) {
        return player != null && player.isOnline()
                && player.hasPermission("blockintegrations.use")
                && BlockIntegrations.enabled(plugin, Feature.SORT_LOCKS);
    }

    /**
     * Every refusal from allowed reports the feature-off message, including a missing permission.
     */
    private Result denied() {
        return Result.error(plugin.lang().ref("feature-off"));
    }

    /**
     * The handler runs the plugin's chest priority command with the arguments a typed
     * "chestpriority overflow" would give, then refreshes. The command's own outcome is not
     * inspected; ok is returned whenever the player is allowed.
     */
    Result overflow(PanelAction action) {
        if (!allowed(action.player())) {
            return denied();
        }
        plugin.chestPriorityCommand(action.player(), new String[]{"chestpriority", "overflow"});
        action.refresh();
        return Result.ok();
    }

    /**
     * The key is validated against the current preferences before it is stored. Without a session
     * nothing is stored, but the panel is still refreshed.
     */
    Result select(PanelAction action, String key) {
        if (!allowed(action.player())) {
            return denied();
        }
        if (find(plugin.chestPriorities(action.player()), key) == null) {
            return Result.error(plugin.lang().ref("chest-priority.menu.select-first"));
        }
        if (action.session() != null) {
            action.session().put(KEY_SELECTED, key);
        }
        action.refresh();
        return Result.ok();
    }

    /**
     * The limit is checked before any picker opens, so the player is not sent into a picker that
     * would refuse. With worldPick, the picker's Result is returned as is and no refresh happens
     * here.
     */
    Result add(PanelAction action) {
        Player player = action.player();
        if (!allowed(player)) {
            return denied();
        }
        if (plugin.chestPriorities(player).preferred().size() >= ChestPreferences.MAX_PREFERRED) {
            return Result.error(plugin.lang().plain(player, "chest-priority.limit"));
        }
        if (worldPick) {
            return ChestPriorityPick.fromPanel(plugin, core, action, this);
        }
        Outcome outcome = add(player, plugin.lookedAtBlock(player));
        if (!outcome.added()) {
            return Result.error(text(player, outcome));
        }
        action.refresh();
        return Result.ok(text(player, outcome));
    }

    /**
     * The key is resolved again against fresh preferences. The message uses the label of the
     * stored position, and the selection is dropped because that key no longer exists.
     */
    Result remove(PanelAction action, String key) {
        Player player = action.player();
        if (!allowed(player)) {
            return denied();
        }
        ChestPreferences.Preferences prefs = plugin.chestPriorities(player);
        ChestPreferences.Position position = find(prefs, key);
        if (position == null) {
            return Result.error(plugin.lang().ref("chest-priority.menu.select-first"));
        }
        plugin.writeChestPriorities(player, ChestPreferences.remove(prefs, position));
        if (action.session() != null) {
            action.session().remove(KEY_SELECTED);
        }
        action.refresh();
        return Result.ok(plugin.lang().plain(player, "chest-priority.remove",
                "chest", label(position)));
    }

    /**
     * Empty preferences replace the stored ones, and the selection is dropped so that no stale key
     * survives into the next render.
     */
    Result clear(PanelAction action) {
        Player player = action.player();
        if (!allowed(player)) {
            return denied();
        }
        plugin.writeChestPriorities(player, ChestPreferences.Preferences.empty());
        if (action.session() != null) {
            action.session().remove(KEY_SELECTED);
        }
        action.refresh();
        return Result.ok(plugin.lang().plain(player, "chest-priority.cleared"));
    }

    /**
     * A fresh inventory is built on every call. The rows snapshot is captured by the click
     * callback, so clicks are read against the layout that was actually drawn. The method returns
     * false when the player is not allowed or inventory creation throws; contextFallback relies on
     * this to decide whether the result was shown.
     */
    boolean openChest(Player player, Object context, Result status) {
        if (!allowed(player)) {
            return false;
        }
        ChestPreferences.Preferences prefs = plugin.chestPriorities(player);
        List<Row> rows = rows(prefs, ChestPriorityPanel::label);

        final Inventory inventory;
        try {
            inventory = core.gui().createInventory(plugin.host(), null,
                    player.getUniqueId(), 27,
                    plugin.lang().plain(player, "chest-priority.menu.title"),
                    new GuiCallbacks() {
                        @Override
                        public void click(InventoryClickEvent event) {
                            // Every click is cancelled, including clicks in the player's own
                            // inventory, so no item can be moved in or out.
                            event.setCancelled(true);
                            // Only clicks in the top inventory act on the layout; bottom-inventory
                            // raw slots would otherwise collide with row slots.
                            if (event.getClickedInventory() != event.getView().getTopInventory()) {
                                return;
                            }
                            int slot = event.getRawSlot();
                            // Handling is deferred to a scheduled task because it closes and
                            // reopens inventories, which Bukkit does not allow safely inside the
                            // click event.
                            Bukkit.getScheduler().runTask(plugin.host(), () ->
                                    chestClick(player, context, rows, slot));
                        }
                    });
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Chest priorities chest unavailable: " + failure);
            return false;
        }

        // The status may be null here; chestItems then shows the default book item.
        for (Map.Entry<Integer, ItemStack> item : chestItems(player, rows,
                prefs.preferred().size(), status).entrySet()) {
            inventory.setItem(item.getKey(), item.getValue());
        }
        player.openInventory(inventory);
        return true;
    }

    /**
     * Preferred rows fill slots 0, 1, 2 and so on in order, and the overflow row goes to
     * SLOT_OVERFLOW; for rows [A, overflow, B], A goes to 0 and B to 1. The status slot shows an
     * emerald for success or redstone for an error when there is a non-empty message, and a book
     * otherwise. Clear appears only when rows exist.
     */
    Map<Integer, ItemStack> chestItems(Player player, List<Row> rows, int preferred, Result status) {
        Map<Integer, ItemStack> out = new HashMap<>();
        int number = 0;
        for (Row row : rows) {
            if (row.overflow()) {
                out.put(SLOT_OVERFLOW, item(Material.BARREL,
                        text(player, "chest-priority.menu.row-overflow", "chest", row.label()),
                        text(player, "chest-priority.menu.chest-remove")));
            } else {
                // The slot index is zero-based while the shown number is one-based, so slot 0
                // reads as chest 1.
                out.put(number, item(Material.CHEST,
                        text(player, "chest-priority.menu.row",
                                "number", number + 1, "chest", row.label()),
                        text(player, "chest-priority.menu.chest-remove")));
                number++;
            }
        }
        out.put(SLOT_SET_OVERFLOW, item(Material.BARREL, text(player, "qol.overflow")));
        out.put(SLOT_ADD, item(Material.HOPPER,
                text(player, "chest-priority.menu.add"),
                text(player, worldPick ? "chest-priority.menu.pick-hint" : "chest-priority.menu.look-hint"),
                text(player, "chest-priority.menu.count",
                        "count", preferred, "max", ChestPreferences.MAX_PREFERRED)));
        if (status != null && !status.message().isEmpty()) {
            out.put(SLOT_STATUS, item(status.success() ? Material.EMERALD : Material.REDSTONE,
                    Component.text(status.message())));
        } else {
            out.put(SLOT_STATUS, item(Material.BOOK,
                    text(player, "chest-priority.menu.title"),
                    text(player, "chest-priority.menu.intro")));
        }
        if (!rows.isEmpty()) {
            out.put(SLOT_CLEAR, item(Material.LAVA_BUCKET,
                    text(player, "chest-priority.menu.clear")));
        }
        return out;
    }

    /**
     * Row clicks are handled before the fixed slots, because rowAt maps row slots that could
     * otherwise overlap them. Each removal asks for confirmation. The confirmed action resolves
     * the key again, since preferences may change while the dialog is open, and the dialog then
     * reopens the chest with the returned Result.
     */
    void chestClick(Player player, Object context, List<Row> rows, int slot) {
        if (!allowed(player)) {
            return;
        }
        Row row = rowAt(rows, slot);
        if (row != null) {
            confirm(player, "chest-priority.menu.remove",
                    "chest-priority.menu.remove-confirm", context, () -> {
                        ChestPreferences.Preferences prefs = plugin.chestPriorities(player);
                        ChestPreferences.Position position = find(prefs, row.key());
                        if (position == null) {
                            return Result.error(plugin.lang().plain(player,
                                    "chest-priority.menu.select-first"));
                        }
                        plugin.writeChestPriorities(player, ChestPreferences.remove(prefs, position));
                        return Result.ok(plugin.lang().plain(player, "chest-priority.remove",
                                "chest", row.label()));
                    });
            return;
        }
        switch (slot) {
            // At the limit, the chest is reopened with an error in the status slot instead of
            // being added to.
            case SLOT_ADD -> {
                if (plugin.chestPriorities(player).preferred().size() >= ChestPreferences.MAX_PREFERRED) {
                    openChest(player, context, Result.error(
                            plugin.lang().plain(player, "chest-priority.limit")));
                    return;
                }
                if (worldPick) {
                    // The inventory is closed first so that the world picker can take over the
                    // player's view.
                    player.closeInventory();
                    ChestPriorityPick.fromChest(plugin, core, player, context, this);
                    return;
                }
                Outcome outcome = add(player, plugin.lookedAtBlock(player));
                // The chest is reopened in both cases, carrying the outcome text as a success or
                // error status.
                openChest(player, context, outcome.added()
                        ? Result.ok(text(player, outcome)) : Result.error(text(player, outcome)));
            }
            case SLOT_SET_OVERFLOW -> {
                plugin.chestPriorityCommand(player,
                        new String[]{"chestpriority", "overflow"});
                openChest(player, context, null);
            }
            case SLOT_CLEAR -> {
                // This uses the snapshot, and an empty snapshot means no clear item was drawn, so
                // a click on that empty slot does nothing.
                if (rows.isEmpty()) {
                    return;
                }
                confirm(player, "chest-priority.menu.clear",
                        "chest-priority.menu.clear-confirm", context, () -> {
                            plugin.writeChestPriorities(player,
                                    ChestPreferences.Preferences.empty());
                            return Result.ok(plugin.lang().plain(player,
                                    "chest-priority.cleared"));
                        });
            }
            // Slots with no item or purpose are ignored.
            default -> {
            }
        }
    }

    /**
     * This mirrors the placement in chestItems and must stay in step with it. For rows [A, B,
     * overflow], slot 0 gives A, slot 1 gives B, slot 8 gives the overflow, and slot 5 gives null.
     */
    static Row rowAt(List<Row> rows, int slot) {
        int number = 0;
        for (Row row : rows) {
            if (row.overflow() ? slot == SLOT_OVERFLOW : slot == number) {
                return row;
            }
            if (!row.overflow()) {
                number++;
            }
        }
        return null;
    }

    /**
     * The inventory is closed before the dialog opens. The confirm button runs the supplier and
     * reopens the chest with its Result, the allowed predicate gates the dialog, and dismissing it
     * reopens the chest with no status.
     */
    private void confirm(Player player, String titleKey, String questionKey,
                         Object context, Supplier<Result> yes) {
        Lang lang = plugin.lang();
        player.closeInventory();
        core.dialogs().open(plugin.host(), player, new DialogRequest(
                lang.component(player, titleKey),
                List.of(DialogBody.plainMessage(
                        lang.component(player, questionKey))),
                List.of(),
                List.of(new DialogButton(
                        lang.component(player, "chest-priority.menu.confirm-button"),
                        (p, response) -> openChest(p, context, yes.get()))),
                this::allowed,
                () -> openChest(player, context, null),
                "Schließen", 2));
    }

    /**
     * Italic is switched off because item names and lore are shown in italics by default.
     */
    private Component text(Player player, String key, Object... values) {
        return plugin.lang().component(player, key, values)
                .decoration(TextDecoration.ITALIC, false);
    }

    /**
     * The title becomes the display name and each further component becomes a lore line, all
     * non-italic. The meta is edited through the core's platform compatibility layer.
     */
    private ItemStack item(Material type, Component title, Component... lore) {
        PlatformCompatInterface platform = core.compat().platform();
        ItemStack item = new ItemStack(type);
        platform.editMeta(item, meta -> {
            platform.displayName(meta, title.decoration(TextDecoration.ITALIC, false));
            List<Component> lines = new ArrayList<>();
            for (Component line : lore) {
                lines.add(line.decoration(TextDecoration.ITALIC, false));
            }
            platform.lore(meta, lines);
        });
        return item;
    }

    /**
     * These are the callbacks the static panel builder binds to list selection and footer buttons;
     * render supplies an implementation that forwards to this class.
     */
    interface Actions {
        Result select(PanelAction action, String key);
        Result add(PanelAction action);
        Result remove(PanelAction action, String key);
        Result clear(PanelAction action);
        Result overflow(PanelAction action);
    }

    /**
     * The key identifies a stored position, and overflow marks the overflow entry, which gets no
     * number and a barrel icon.
     */
    record Row(String key, String label, boolean overflow) {
    }

    /**
     * This is a snapshot of what the panel shows. The preferred count drives the count subtitle
     * and the Add disable check.
     */
    record View(List<Row> rows, String selected, int preferred, boolean worldPick) {
    }

    /**
     * This holds a language key plus alternating placeholder names and values for the lookup.
     * added is true only for the success key.
     */
    record Outcome(String key, Object... values) {
        boolean added() {
            return "chest-priority.add".equals(key);
        }
    }
}
