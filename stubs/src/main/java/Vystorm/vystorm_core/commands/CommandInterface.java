// Stand-in for the core plug-in: the command service behind API.command().
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import Vystorm.vystorm_core.lang.Lang;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Registers command trees with the server's command map and runs them: subcommands first, then
 * the node's arguments in order; completion offers visible, permitted subcommands and argument
 * suggestions.
 */
public class CommandInterface {
    private record Registered(Plugin plugin, Lang lang, CommandSpec spec, Command command) {}

    private final Map<String, Registered> registered = new ConcurrentHashMap<>();

    public void register(Plugin plugin, Lang lang, CommandSpec spec) {
        Command command = new Command(spec.name(), "", "/" + spec.name(), spec.aliases()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                run(spec, sender, label, args);
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                return complete(spec, sender, args);
            }
        };
        if (spec.permission() != null) command.setPermission(spec.permission());
        registered.put(spec.name(), new Registered(plugin, lang, spec, command));
        Bukkit.getServer().getCommandMap().register(plugin.getName().toLowerCase(Locale.ROOT), command);
    }

    /** Sends the command lists to all players again, so gates that changed take effect on clients. */
    public void refresh() {
        for (Player player : Bukkit.getOnlinePlayers()) player.updateCommands();
    }

    /** Removes the plug-in's commands from the command map. */
    public void unregisterAll(Plugin plugin) {
        registered.values().removeIf(entry -> {
            if (!entry.plugin().equals(plugin)) return false;
            entry.command().unregister(Bukkit.getServer().getCommandMap());
            return true;
        });
    }

    /** The tree registered under a root name, or null. */
    public CommandSpec spec(String root) {
        Registered entry = root == null ? null : registered.get(root.toLowerCase(Locale.ROOT));
        return entry == null ? null : entry.spec();
    }

    /** Runs a command line ("root sub args...") for the sender; false when no such root is registered. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        for (Registered entry : registered.values()) {
            CommandSpec spec = entry.spec();
            if (spec.name().equalsIgnoreCase(words[0]) || spec.aliases().contains(words[0].toLowerCase(Locale.ROOT))) {
                run(spec, sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return true;
            }
        }
        return false;
    }

    /** Runs the tree for the sender with the typed arguments. */
    public static void run(CommandSpec root, CommandSender sender, String label, String[] args) {
        CommandSpec node = root;
        List<String> path = new ArrayList<>(List.of(label == null ? root.name() : label));
        if (!node.visible()) { fail(sender, "Unknown command."); return; }
        if (!node.permitted(sender)) { fail(sender, "You do not have permission to use this command."); return; }
        int i = 0;
        while (i < args.length) {
            CommandSpec sub = node.sub(args[i]);
            if (sub == null) break;
            if (!sub.permitted(sender)) { fail(sender, "You do not have permission to use this command."); return; }
            node = sub;
            path.add(sub.name());
            i++;
        }
        Map<String, Object> values = new HashMap<>();
        Map<String, String> inputs = new HashMap<>();
        for (Arg<?> arg : node.args()) {
            if (i >= args.length) {
                if (arg.isOptional()) continue;
                usage(sender, node, path);
                return;
            }
            try {
                values.put(arg.name(), arg.parse(args[i]));
            } catch (IllegalArgumentException invalid) {
                fail(sender, invalid.getMessage());
                return;
            }
            inputs.put(arg.name(), args[i]);
            i++;
        }
        if (i < args.length || node.executes() == null) {
            usage(sender, node, path);
            return;
        }
        if (node.playerOnly() && !(sender instanceof Player)) {
            fail(sender, "Only players can use this command.");
            return;
        }
        node.executes().accept(new CommandContext(sender, values, inputs));
    }

    /** Completions for the last (partly typed) argument. */
    public static List<String> complete(CommandSpec root, CommandSender sender, String[] args) {
        if (args.length == 0 || !root.visible() || !root.permitted(sender)) return List.of();
        CommandSpec node = root;
        int i = 0;
        while (i < args.length - 1) {
            CommandSpec sub = node.sub(args[i]);
            if (sub == null || !sub.permitted(sender)) break;
            node = sub;
            i++;
        }
        Map<String, Object> values = new HashMap<>();
        Map<String, String> inputs = new HashMap<>();
        int position = 0;
        for (; i < args.length - 1; i++, position++) {
            if (position >= node.args().size()) return List.of();
            Arg<?> arg = node.args().get(position);
            inputs.put(arg.name(), args[i]);
            try {
                values.put(arg.name(), arg.parse(args[i]));
            } catch (IllegalArgumentException invalid) {
                values.put(arg.name(), null);
            }
        }
        String prefix = args[args.length - 1];
        CommandContext context = new CommandContext(sender, values, inputs);
        Set<String> offered = new LinkedHashSet<>();
        if (position == 0)
            for (CommandSpec sub : node.subs()) if (sub.visible() && sub.permitted(sender)) offered.add(sub.name());
        if (position < node.args().size()) offered.addAll(node.args().get(position).suggest(context, prefix));
        List<String> out = new ArrayList<>();
        String lower = prefix.toLowerCase(Locale.ROOT);
        for (String option : offered) if (option != null && option.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(option);
        return out;
    }

    private static void usage(CommandSender sender, CommandSpec node, List<String> path) {
        StringBuilder line = new StringBuilder("/" + String.join(" ", path));
        List<String> subs = new ArrayList<>();
        for (CommandSpec sub : node.subs()) if (sub.visible() && sub.permitted(sender)) subs.add(sub.name());
        if (!subs.isEmpty()) line.append(" <").append(String.join("|", subs)).append('>');
        for (Arg<?> arg : node.args()) line.append(' ').append(arg.usage());
        fail(sender, "Usage: " + line);
    }

    private static void fail(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.RED));
    }
}
