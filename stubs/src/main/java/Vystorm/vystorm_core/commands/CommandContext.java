// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.commands;

import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Who runs a command and the parsed arguments (absent optional arguments are null). */
public class CommandContext {
    private final CommandSender sender;
    private final Map<String, Object> values;
    private final Map<String, String> inputs;

    public CommandContext(CommandSender sender, Map<String, Object> values, Map<String, String> inputs) {
        this.sender = sender;
        this.values = values;
        this.inputs = inputs;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The sender as a player, or null for the console. */
    public Player player() {
        return sender instanceof Player player ? player : null;
    }

    public boolean isPlayer() {
        return sender instanceof Player;
    }

    /** The parsed value of an argument, or null when it was not given. */
    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        return (T) values.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOr(String name, T fallback) {
        Object value = values.get(name);
        return value == null ? fallback : (T) value;
    }

    /** The text typed for an argument, or null. */
    public String input(String name) {
        return inputs.get(name);
    }

    /** The value when it is the keyword (ignoring case), otherwise null. */
    public Object keyword(Object value, String keyword) {
        return value != null && keyword != null && String.valueOf(value).equalsIgnoreCase(valueName(keyword)) ? value : null;
    }

    /** The word players type for a keyword. */
    public String valueName(String keyword) {
        return keyword == null ? null : keyword.toLowerCase(Locale.ROOT);
    }
}
