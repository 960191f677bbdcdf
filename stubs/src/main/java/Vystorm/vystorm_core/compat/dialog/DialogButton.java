// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.compat.dialog;

import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** A dialog button; the action gets the clicking player and the values of the dialog's inputs. */
public record DialogButton(Component label, Component tooltip, BiConsumer<Player, DialogResponseView> action) {

    public DialogButton(Component label, BiConsumer<Player, DialogResponseView> action) {
        this(label, null, action);
    }
}
