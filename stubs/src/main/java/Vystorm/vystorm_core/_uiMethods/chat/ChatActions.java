// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._uiMethods.chat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Clickable chat parts. A button runs {@code /<callback command> <token>}; the core's callback
 * command hands the token to {@link #run(Player, String)}, which runs the button's action.
 */
public class ChatActions {
    /** Name of the core command that runs button callbacks. */
    public static final String CALLBACK_COMMAND = "vystormcallback";
    private static final int KEPT = 4096;

    private final Map<String, Consumer<Player>> callbacks = java.util.Collections.synchronizedMap(
            new LinkedHashMap<>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Consumer<Player>> eldest) {
                    return size() > KEPT;
                }
            });

    /** "[world x, y, z]"; a click copies the coordinates. */
    public static Component location(Location location) {
        if (location == null) return Component.empty();
        String coordinates = location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
        String world = location.getWorld() == null ? "?" : location.getWorld().getName();
        return Component.text("[" + world + " " + coordinates.replace(" ", ", ") + "]", NamedTextColor.AQUA)
                .hoverEvent(HoverEvent.showText(Component.text(coordinates)))
                .clickEvent(ClickEvent.copyToClipboard(coordinates));
    }

    /** A label that runs the command when clicked. */
    public Component command(String label, String hover, String command) {
        String line = command == null ? "" : command.startsWith("/") ? command : "/" + command;
        Component part = Component.text(label == null ? "" : label, NamedTextColor.GREEN).clickEvent(ClickEvent.runCommand(line));
        return hover == null || hover.isEmpty() ? part : part.hoverEvent(HoverEvent.showText(Component.text(hover)));
    }

    /** A label that runs the action for the clicking player. */
    public Component button(String label, String hover, Consumer<Player> action) {
        String token = UUID.randomUUID().toString();
        callbacks.put(token, action);
        return command(label, hover, "/" + CALLBACK_COMMAND + " " + token);
    }

    /** Runs the callback of a button token; false when the token is unknown or expired. */
    public boolean run(Player player, String token) {
        Consumer<Player> action = token == null ? null : callbacks.get(token);
        if (action == null) return false;
        action.accept(player);
        return true;
    }
}
