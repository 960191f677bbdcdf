// Stand-in for the server: the command map (labels, aliases, prefix:label) that runs commands.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** Commands by label; each is also known as {@code prefix:label}, and so are its aliases. */
public class StandinCommandMap implements CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    /** Registers under a label; false when the plain label was taken and only {@code prefix:label} points here. */
    public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = add(label, command, false, prefix);
        for (String alias : command.getAliases()) add(alias, command, true, prefix);
        command.register(this);
        return registered;
    }

    private boolean add(String label, Command command, boolean alias, String prefix) {
        label = label.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + label, command);
        Command existing = live(label);
        if (existing != null && (alias || existing.getName().equalsIgnoreCase(label))) return false;
        known.put(label, command);
        return true;
    }

    /** The command for a label or {@code prefix:label}; commands unregistered from this map are gone. */
    public synchronized Command getCommand(String label) {
        return live(label.toLowerCase(Locale.ROOT));
    }

    private Command live(String label) {
        Command command = known.get(label);
        if (command != null && !command.isRegistered()) {
            known.values().removeIf(entry -> entry == command);
            return null;
        }
        return command;
    }

    /** The labels known, with their commands (prefixed labels and aliases included). */
    public synchronized Map<String, Command> getKnownCommands() {
        known.values().removeIf(command -> !command.isRegistered());
        return new LinkedHashMap<>(known);
    }

    public synchronized void clearCommands() {
        for (Command command : known.values()) command.unregister(this);
        known.clear();
    }

    /** Runs a command line ("label args..."); false when no command has that label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        if (words.length == 0 || words[0].isEmpty()) return false;
        String label = words[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        try {
            target.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | Error failure) {
            throw new IllegalStateException("Unhandled exception executing '" + commandLine + "' in " + target.getName(), failure);
        }
        return true;
    }

    /** Completions for a partly typed line: labels while the first word is typed, then the command's own. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String typed = commandLine.toLowerCase(Locale.ROOT);
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Command> entry : getKnownCommands().entrySet()) {
                if (entry.getKey().startsWith(typed)) labels.add(entry.getKey());
            }
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return null;
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, label, args);
    }
}
