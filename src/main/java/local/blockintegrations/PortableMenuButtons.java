/*
 * Builds dialog buttons whose labels come from the core language translations and whose click
 * handlers send the player elsewhere. The home and category buttons reopen the core GUI directory
 * at index 0, and the category button also passes the category's group. The back button hands the
 * clicking player to a caller-supplied action.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.compat.dialog.DialogButton;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Shared navigation buttons for dialogs. */
final class PortableMenuButtons {
    private PortableMenuButtons() {}

    static DialogButton home(API core) {
        return new DialogButton(core.lang().core().translatable("menu.home"),
                (player, response) -> core.gui().openDirectory(player, 0));
    }

    static DialogButton category(API core, MenuCategory category) {
        // The title key is the category's langKey with ".title" appended, so a langKey of "tools"
        // gives "tools.title".
        return new DialogButton(Component.text("? ").append(core.lang().core()
                .translatable(category.langKey() + ".title")),
                (player, response) -> core.gui().openDirectory(player, 0, category.group()));
    }

    static DialogButton back(API core, Consumer<Player> action) {
        return new DialogButton(core.lang().core().translatable("menu.back"),
                (player, response) -> action.accept(player));
    }
}
