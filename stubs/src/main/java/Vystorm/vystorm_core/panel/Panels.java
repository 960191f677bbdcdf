// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** One plug-in's panels: registered specs and the panels each player has open. */
public final class Panels {

    private final Plugin plugin;
    private final PanelService service;
    private final Map<String, PanelSpec> specs = new ConcurrentHashMap<>();
    private final Map<UUID, Open> open = new ConcurrentHashMap<>();

    Panels(Plugin plugin, PanelService service) {
        this.plugin = plugin;
        this.service = service;
    }

    /** A panel a player has open, with its session values and the last rendered page. */
    public static final class Open {
        private final String name;
        private final Map<String, Object> session = new HashMap<>();
        private Panel page;
        private Result last;

        Open(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        public Panel page() {
            return page;
        }

        public Result lastResult() {
            return last;
        }
    }

    public void register(String name, PanelSpec spec) {
        specs.put(name, spec);
    }

    public void unregister(String name) {
        specs.remove(name);
        open.values().removeIf(panel -> panel.name.equals(name));
    }

    public PanelOpenResult open(Player player, String name) {
        return open(player, name, null);
    }

    /**
     * Shows the panel: the fallback view when the spec has one and the player's client cannot show
     * panels, otherwise the rendered panel. NONE when the panel is unknown or the player has no access.
     */
    public PanelOpenResult open(Player player, String name, Result pending) {
        PanelSpec spec = specs.get(name);
        if (spec == null || player == null || !spec.canAccess(player)) return PanelOpenResult.NONE;
        if (spec.hasFallback() && service.usesFallback(player)) {
            open.remove(player.getUniqueId());
            FallbackContext context = new FallbackContext(name, pending, result -> open(player, name, result));
            spec.fallback(player, context);
            return PanelOpenResult.FALLBACK;
        }
        Open panel = open.compute(player.getUniqueId(),
                (id, current) -> current != null && current.name.equals(name) ? current : new Open(name));
        panel.last = pending;
        render(player, spec, panel);
        return PanelOpenResult.PANEL;
    }

    public void close(Player player, String name) {
        if (player == null) return;
        open.computeIfPresent(player.getUniqueId(), (id, current) -> current.name.equals(name) ? null : current);
    }

    /** The panel the player has open from this plug-in, or null. */
    public Open current(Player player) {
        return open.get(player.getUniqueId());
    }

    /** Runs a click on a button of the player's open panel. */
    public Result click(Player player, String buttonId) {
        Open panel = open.get(player.getUniqueId());
        if (panel == null || panel.page == null) return Result.error("no panel open");
        for (Ui.Button button : panel.page.footer()) {
            if (button.id().equals(buttonId)) return press(player, panel, button);
        }
        for (Ui.Element child : panel.page.children()) {
            if (child instanceof Ui.Button button && button.id().equals(buttonId)) {
                return press(player, panel, button);
            }
        }
        return Result.error("unknown button " + buttonId);
    }

    /** A button with a confirmation question asks it as a yes/no dialog and runs its handler on yes only. */
    private Result press(Player player, Open panel, Ui.Button button) {
        DialogInterface dialogs = service.dialogs();
        if (button.confirmQuestion() == null || button.isDisabled() || dialogs == null) {
            return act(player, panel, button::click);
        }
        dialogs.open(plugin, player, new DialogRequest(Component.text(String.valueOf(button.confirmTitle())),
                List.of(DialogBody.plainMessage(Component.text(button.confirmQuestion()))), List.of(),
                List.of(new DialogButton(Component.text("Yes"), (p, response) -> act(p, panel, button::click)),
                        new DialogButton(Component.text("No"), (p, response) -> {})),
                p -> true, () -> {}, null, 2));
        return Result.ok();
    }

    /** Runs a selection in a list of the player's open panel. */
    public Result select(Player player, String listId, Object key) {
        Open panel = open.get(player.getUniqueId());
        if (panel == null || panel.page == null) return Result.error("no panel open");
        for (Ui.Element child : panel.page.children()) {
            if (child instanceof Ui.ListView list && list.id().equals(listId)) {
                return act(player, panel, action -> list.select(action, key));
            }
        }
        return Result.error("unknown list " + listId);
    }

    private Result act(Player player, Open panel, java.util.function.Function<PanelAction, Result> handler) {
        PanelSpec spec = specs.get(panel.name);
        if (spec == null || !spec.canAccess(player)) {
            open.remove(player.getUniqueId());
            return Result.error("panel closed");
        }
        Result result = handler.apply(new PanelAction(player, panel.session, () -> render(player, spec, panel)));
        panel.last = result;
        return result;
    }

    private void render(Player player, PanelSpec spec, Open panel) {
        panel.page = spec.render(new PanelContext(player, panel.session,
                (key, values) -> service.text(plugin, player, key, values)));
    }
}
