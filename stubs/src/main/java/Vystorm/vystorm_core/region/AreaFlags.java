// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.region;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Registry of the area flags plug-ins offer. */
public class AreaFlags {
    private final Map<String, AreaFlag> flags = new ConcurrentHashMap<>();
    private final RegionService regions;

    public AreaFlags(RegionService regions) {
        this.regions = regions;
    }

    /** Registers (or replaces) a flag and returns it. */
    public AreaFlag register(Plugin plugin, String id, AreaFlag.Kind kind, String labelRef, String descriptionRef) {
        AreaFlag flag = new AreaFlag(plugin, id, kind, labelRef, descriptionRef, regions);
        flags.put(flag.key(), flag);
        return flag;
    }

    public AreaFlag get(String key) {
        return flags.get(key);
    }

    public List<AreaFlag> all() {
        return flags.values().stream().sorted(java.util.Comparator.comparing(AreaFlag::key)).toList();
    }

    public void unregisterAll(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(java.util.Locale.ROOT) + ":";
        flags.keySet().removeIf(key -> key.startsWith(prefix));
    }
}
