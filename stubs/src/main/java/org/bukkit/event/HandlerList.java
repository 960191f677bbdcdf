// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * getHandlerLists returns an unmodifiable copy made with List.copyOf in this stub, so a caller
 * that adds to or removes from the result gets an UnsupportedOperationException; the server API
 * instead returns a modifiable ArrayList copy of its registry.
 */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            slots.put(priority, new ArrayList<>());
        }
        ALL.add(this);
    }

    public static void bakeAll() {
        for (HandlerList list : ALL) {
            list.bake();
        }
    }

    public static void unregisterAll() {
        for (HandlerList list : ALL) {
            synchronized (list) {
                for (List<RegisteredListener> slot : list.slots.values()) {
                    slot.clear();
                }
                list.baked = null;
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.unregister(listener);
        }
    }

    public static List<HandlerList> getHandlerLists() {
        return List.copyOf(ALL);
    }

    public static List<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        List<RegisteredListener> found = new ArrayList<>();
        for (HandlerList list : ALL) {
            for (RegisteredListener listener : list.getRegisteredListeners()) {
                if (listener.getPlugin().equals(plugin)) {
                    found.add(listener);
                }
            }
        }
        return found;
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> slot = slots.get(listener.getPriority());
        if (slot.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        slot.add(listener);
        baked = null;
    }

    public void registerAll(Collection<RegisteredListener> listeners) {
        for (RegisteredListener listener : listeners) {
            register(listener);
        }
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (slots.get(listener.getPriority()).remove(listener)) {
            baked = null;
        }
    }

    public synchronized void unregister(Plugin plugin) {
        boolean changed = false;
        for (List<RegisteredListener> slot : slots.values()) {
            changed |= slot.removeIf(listener -> listener.getPlugin().equals(plugin));
        }
        if (changed) {
            baked = null;
        }
    }

    public synchronized void unregister(Listener listener) {
        boolean changed = false;
        for (List<RegisteredListener> slot : slots.values()) {
            changed |= slot.removeIf(registered -> registered.getListener().equals(listener));
        }
        if (changed) {
            baked = null;
        }
    }

    public synchronized void bake() {
        if (baked != null) {
            return;
        }
        List<RegisteredListener> all = new ArrayList<>();
        for (EventPriority priority : EventPriority.values()) {
            all.addAll(slots.get(priority));
        }
        baked = all.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] handlers = baked;
        if (handlers == null) {
            bake();
            handlers = baked;
        }
        return handlers;
    }
}
