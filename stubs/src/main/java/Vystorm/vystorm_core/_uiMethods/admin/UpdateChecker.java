// Stand-in for the core plug-in: the update service behind API.admin().updates().
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Remembers which update source each plug-in named; this stand-in makes no network requests. */
public class UpdateChecker {
    private final Map<String, Integer> spigotResources = new ConcurrentHashMap<>();

    /** Checks the plug-in against a SpigotMC resource id. */
    public void spigot(Plugin plugin, int resourceId) {
        spigotResources.put(plugin.getName(), resourceId);
    }

    public OptionalInt spigotResource(Plugin plugin) {
        Integer id = spigotResources.get(plugin.getName());
        return id == null ? OptionalInt.empty() : OptionalInt.of(id);
    }
}
