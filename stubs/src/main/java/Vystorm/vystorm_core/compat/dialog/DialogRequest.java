// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Content of a dialog. {@code stillValid} is checked again before any button runs;
 * {@code onClose} runs when the player dismisses the dialog. {@code closeLabel} (null: none)
 * adds a close button; buttons are laid out in {@code columns} columns.
 */
public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs,
                            List<DialogButton> buttons, Predicate<Player> stillValid, Runnable onClose,
                            String closeLabel, int columns) {

    public DialogRequest {
        body = body == null ? List.of() : List.copyOf(body);
        inputs = inputs == null ? List.of() : List.copyOf(inputs);
        buttons = buttons == null ? List.of() : List.copyOf(buttons);
        stillValid = stillValid == null ? player -> true : stillValid;
        onClose = onClose == null ? () -> {} : onClose;
        columns = Math.max(1, columns);
    }

    public DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs,
                         List<DialogButton> buttons, Predicate<Player> stillValid, Runnable onClose) {
        this(title, body, inputs, buttons, stillValid, onClose, null, 1);
    }
}
