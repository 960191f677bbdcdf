// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A block of text in a dialog. */
public record DialogBody(Component message) {

    public static DialogBody plainMessage(Component message) {
        return new DialogBody(message == null ? Component.empty() : message);
    }
}
