// Stand-in for the server: the plug-in manager (plug-ins, listeners by priority, events).
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the plug-ins by name, registers their listeners on the events' handler lists and calls events. */
public class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Consumer<Plugin>> disableHooks = new ArrayList<>();

    public StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    /** Adds a loaded plug-in; its name must be free. */
    public void addPlugin(Plugin plugin) {
        String key = plugin.getName().toLowerCase(Locale.ROOT);
        if (plugins.containsKey(key)) throw new IllegalArgumentException("Plugin already loaded: " + plugin.getName());
        plugins.put(key, plugin);
    }

    /** Enables a plug-in; when its onEnable throws, the failure is logged and the plug-in disabled. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("Enabling " + plugin);
        try {
            java(plugin).setEnabled(true);
        } catch (Throwable failure) {
            server.report(failure, "Error occurred while enabling " + plugin + " (Is it up to date?)");
            disablePlugin(plugin);
        }
    }

    /** Runs after each plug-in is disabled, once its tasks and listeners are gone. */
    public void onDisable(Consumer<Plugin> hook) {
        disableHooks.add(hook);
    }

    @Override
    public Plugin getPlugin(String name) {
        return name == null ? null : plugins.get(name.toLowerCase(Locale.ROOT));
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin);
        try {
            java(plugin).setEnabled(false);
        } catch (Throwable failure) {
            server.report(failure, "Error occurred while disabling " + plugin);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        for (Consumer<Plugin> hook : List.copyOf(disableHooks)) {
            try {
                hook.accept(plugin);
            } catch (Throwable failure) {
                server.report(failure, "Error occurred while releasing " + plugin);
            }
        }
    }

    /** Disables every plug-in, the last enabled first. */
    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
    }

    @Override
    public void callEvent(Event event) {
        // Only a synchronous event fired off the main thread is refused here; Bukkit also throws
        // when an asynchronous event is fired from the main thread or from inside synchronized
        // code, and this stub lets both through.
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (EventException failure) {
                Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                server.report(cause, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin());
            } catch (Throwable failure) {
                server.report(failure, "Could not pass event " + event.getEventName() + " to " + registration.getPlugin());
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This stub does not check that the plug-in is enabled: Bukkit throws
        // IllegalPluginAccessException when a disabled plug-in registers listeners, while here
        // they are registered and callEvent skips them until the plug-in is enabled.
        Map<RegisteredListener, HandlerList> registrations = new LinkedHashMap<>();
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (owner, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(owner, event);
                } catch (InvocationTargetException failure) {
                    throw new EventException(failure.getCause());
                } catch (Throwable failure) {
                    throw new EventException(failure);
                }
            };
            registrations.put(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()),
                    handlerList(type));
        }
        registrations.forEach((registration, handlers) -> handlers.register(registration));
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        // Like registerEvents, this skips Bukkit's check that the plug-in is enabled, so a
        // disabled plug-in can register here without an exception.
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The handler list of an event class: its own static getHandlerList(), else the nearest superclass's. */
    static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> at = type; at != null && Event.class.isAssignableFrom(at) && at != Event.class; at = at.getSuperclass()) {
            try {
                Method method = at.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException missing) {
                // look at the superclass
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot read the handler list of " + at.getName(), failure);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    private static JavaPlugin java(Plugin plugin) {
        if (plugin instanceof JavaPlugin java) return java;
        throw new IllegalArgumentException("Not a JavaPlugin: " + plugin);
    }
}
