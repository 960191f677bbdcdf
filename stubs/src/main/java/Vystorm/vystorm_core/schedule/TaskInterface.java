// Stand-in for the core plug-in: the scheduling service behind API.tasks().
package Vystorm.vystorm_core.schedule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/** Creates named task groups and closes all groups of a plug-in when it goes away. */
public class TaskInterface {
    private final Map<Plugin, List<TaskGroup>> groups = new ConcurrentHashMap<>();

    public TaskGroup of(Plugin plugin, String name) {
        TaskGroup group = new TaskGroup(plugin, name);
        groups.computeIfAbsent(plugin, p -> new CopyOnWriteArrayList<>()).add(group);
        return group;
    }

    /** Closes every group the plug-in created. */
    public void closeAll(Plugin plugin) {
        List<TaskGroup> owned = groups.remove(plugin);
        if (owned != null) owned.forEach(TaskGroup::close);
    }
}
