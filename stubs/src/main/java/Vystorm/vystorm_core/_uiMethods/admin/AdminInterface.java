// Stand-in for the core plug-in: the admin service behind API.admin().
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import Vystorm.vystorm_core.lifecycle.FeatureDiagnosticsInterface;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Admin dashboard modules, update sources and diagnostics. */
public class AdminInterface {
    private record Registered(Plugin plugin, AdminModule module) {}

    private final Map<String, Registered> modules = new ConcurrentHashMap<>();
    private final UpdateChecker updates = new UpdateChecker();
    private final FeatureDiagnosticsInterface diagnostics = new FeatureDiagnosticsInterface();

    public void register(Plugin plugin, AdminModule module) {
        modules.put(plugin.getName() + ":" + module.id(), new Registered(plugin, module));
    }

    public void unregisterAll(Plugin plugin) {
        modules.values().removeIf(entry -> entry.plugin().equals(plugin));
    }

    public List<AdminModule> modules() {
        return modules.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getValue().module()).toList();
    }

    /**
     * Runs a dashboard button for the sender: checks the module's and the action's permission and
     * dispatches {@code <commandRoot> <fixedArgs> <arguments>}. False when refused.
     */
    public boolean run(CommandSender sender, AdminModule module, AdminAction action, String arguments) {
        if (module.permission() != null && !module.permission().isEmpty() && !sender.hasPermission(module.permission()))
            return false;
        if (action.permission() != null && !action.permission().isEmpty() && !sender.hasPermission(action.permission()))
            return false;
        StringBuilder line = new StringBuilder(module.commandRoot());
        if (action.fixedArgs() != null && !action.fixedArgs().isBlank()) line.append(' ').append(action.fixedArgs().trim());
        if (arguments != null && !arguments.isBlank()) line.append(' ').append(arguments.trim());
        return Bukkit.dispatchCommand(sender, line.toString());
    }

    public UpdateChecker updates() {
        return updates;
    }

    public FeatureDiagnosticsInterface diagnostics() {
        return diagnostics;
    }
}
