// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.playermenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Entries plug-ins add to the core's player menu. */
public class PlayerMenuInterface {
    private record Registered(Plugin plugin, PlayerMenuEntry entry) {}

    private final Map<String, Registered> entries = new ConcurrentHashMap<>();

    public void register(Plugin plugin, PlayerMenuEntry entry) {
        entries.put(key(plugin, entry.id()), new Registered(plugin, entry));
    }

    public boolean unregister(Plugin plugin, String id) {
        return entries.remove(key(plugin, id)) != null;
    }

    public void unregisterAll(Plugin plugin) {
        entries.values().removeIf(registered -> registered.plugin().equals(plugin));
    }

    /** Entries the viewer sees in the menu about the target, highest priority first. */
    public List<PlayerMenuEntry> visible(Player viewer, Player target) {
        List<PlayerMenuEntry> out = new ArrayList<>();
        for (Registered registered : entries.values()) {
            try {
                if (registered.entry().visibleWhen().test(viewer, target)) out.add(registered.entry());
            } catch (RuntimeException failure) {
                // An entry that fails its check is left out.
            }
        }
        out.sort(Comparator.comparingInt(PlayerMenuEntry::priority).reversed().thenComparing(PlayerMenuEntry::id));
        return out;
    }

    /** The icons of the visible entries, in menu order. */
    public List<ItemStack> icons(Player viewer, Player target) {
        List<ItemStack> icons = new ArrayList<>();
        for (PlayerMenuEntry entry : visible(viewer, target)) icons.add(entry.icon().apply(viewer, target));
        return icons;
    }

    /** Clicks the entry (if the viewer may see it) and returns what the menu should do. */
    public PlayerMenu.Result click(Player viewer, Player target, String id, ClickType click) {
        for (PlayerMenuEntry entry : visible(viewer, target))
            if (entry.id().equals(id)) return entry.onClick().click(viewer, target, click);
        return PlayerMenu.Result.NONE;
    }

    private static String key(Plugin plugin, String id) {
        return plugin.getName() + ":" + id;
    }
}
