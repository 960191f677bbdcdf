// Stand-in for the core plug-in: the dialog service behind API.dialogs().
package Vystorm.vystorm_core.compat.dialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import Vystorm.vystorm_core.lang.Lang;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the dialog each player has open. A button press checks the request's
 * {@code stillValid} again, closes the dialog and then runs the button's action.
 */
public class DialogInterface {
    /** A dialog open for a player, with the plug-in that opened it. */
    public record Open(Plugin plugin, DialogRequest request) {}

    private final Map<UUID, Open> open = new ConcurrentHashMap<>();

    /** Shows the dialog, replacing any dialog the player has open; nothing opens when the check fails. */
    public void open(Plugin plugin, Player player, DialogRequest request) {
        if (!request.stillValid().test(player)) return;
        open.put(player.getUniqueId(), new Open(plugin, request));
    }

    /**
     * A one-field text prompt. The title and question may be language references. {@code onText}
     * gets the typed text, {@code onCancel} runs on cancel or close.
     */
    public void prompt(Plugin plugin, Player player, String title, String question, String initial,
                       Consumer<String> onText, Runnable onCancel, Predicate<Player> stillValid) {
        DialogRequest request = new DialogRequest(
                Lang.resolveComponent(title, player),
                List.of(DialogBody.plainMessage(Lang.resolveComponent(question, player))),
                List.of(DialogInput.text("text", Component.empty()).initial(initial).maxLength(256).build()),
                List.of(new DialogButton(Component.text("OK"), (p, response) -> onText.accept(
                                response.getText("text") == null ? "" : response.getText("text"))),
                        new DialogButton(Component.text("Cancel"), (p, response) -> onCancel.run())),
                stillValid, onCancel, null, 2);
        open(plugin, player, request);
    }

    /** The dialog the player has open. */
    public Optional<DialogRequest> current(Player player) {
        Open current = open.get(player.getUniqueId());
        return current == null ? Optional.empty() : Optional.of(current.request());
    }

    /**
     * Presses a button of the player's dialog with the entered input values (missing inputs keep
     * their initial text). False when no dialog is open, the index is wrong or the check fails
     * (the dialog is then closed).
     */
    public boolean press(Player player, int button, Map<String, String> values) {
        Open current = open.get(player.getUniqueId());
        if (current == null) return false;
        DialogRequest request = current.request();
        if (button < 0 || button >= request.buttons().size()) return false;
        open.remove(player.getUniqueId(), current);
        if (!request.stillValid().test(player)) return false;
        Map<String, String> texts = new HashMap<>();
        for (DialogInput input : request.inputs()) {
            String value = values == null ? null : values.get(input.id());
            value = value == null ? input.initial() : value;
            texts.put(input.id(), value.length() > input.maxLength() ? value.substring(0, input.maxLength()) : value);
        }
        DialogButton pressed = request.buttons().get(button);
        if (pressed.action() != null) pressed.action().accept(player, new DialogResponseView(texts));
        return true;
    }

    /** The player dismisses the dialog: it closes and its onClose runs. */
    public boolean close(Player player) {
        Open current = open.remove(player.getUniqueId());
        if (current == null) return false;
        current.request().onClose().run();
        return true;
    }

    /** Drops every dialog a plug-in opened, without running callbacks. */
    public void removeAll(Plugin plugin) {
        open.values().removeIf(entry -> entry.plugin().equals(plugin));
    }

    /** Drops the player's dialog without callbacks (the player left). */
    public void forget(Player player) {
        open.remove(player.getUniqueId());
    }
}
