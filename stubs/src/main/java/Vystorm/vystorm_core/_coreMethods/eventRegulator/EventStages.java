// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Staged event dispatch: handlers run PROTECT, ADJUST, ACT, OBSERVE in that order, and also for
 * cancelled events (handlers check the cancel state themselves).
 */
public class EventStages {
    private final Map<Plugin, List<Listener>> listeners = new ConcurrentHashMap<>();

    /** Delivers events of the type in the stage, cancelled ones included. */
    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, Consumer<E> handler) {
        handle(plugin, type, stage, true, handler);
    }

    /** Delivers events of the type in the stage; cancelled ones (such as air clicks) only with {@code receiveCancelled}. */
    public <E extends Event> void handle(Plugin plugin, Class<E> type, EventStage stage, boolean receiveCancelled,
                                         Consumer<E> handler) {
        Listener listener = new Listener() {};
        Bukkit.getPluginManager().registerEvent(type, listener, stage.priority(), (ignored, event) -> {
            if (type.isInstance(event)) handler.accept(type.cast(event));
        }, plugin, !receiveCancelled);
        listeners.computeIfAbsent(plugin, p -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Removes every handler the plug-in registered here. */
    public void unregisterAll(Plugin plugin) {
        List<Listener> owned = listeners.remove(plugin);
        if (owned != null) owned.forEach(HandlerList::unregisterAll);
    }
}
