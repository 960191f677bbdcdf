// Stand-in for the server: the services manager (providers by service class, highest priority first).
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers registered per service class; load and getRegistration answer the highest priority one. */
public class StandinServices implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, ignored -> new ArrayList<>());
        registered.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        Collections.sort(registered);
    }

    @Override
    public synchronized <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        return registered == null || registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> found = new ArrayList<>();
        for (RegisteredServiceProvider<?> registration : providers.getOrDefault(service, List.of())) {
            found.add((RegisteredServiceProvider<T>) registration);
        }
        return found;
    }

    public synchronized List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> found = new ArrayList<>();
        for (List<RegisteredServiceProvider<?>> registered : providers.values()) {
            for (RegisteredServiceProvider<?> registration : registered) {
                if (registration.getPlugin().equals(plugin)) found.add(registration);
            }
        }
        return found;
    }

    @Override
    public synchronized Collection<Class<?>> getKnownServices() {
        return new ArrayList<>(providers.keySet());
    }

    public synchronized boolean isProvidedFor(Class<?> service) {
        return providers.containsKey(service);
    }

    public synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(registered -> registered.removeIf(registration -> registration.getPlugin().equals(plugin)));
        providers.values().removeIf(List::isEmpty);
    }

    public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> registered = providers.get(service);
        if (registered == null) return;
        registered.removeIf(registration -> registration.getProvider() == provider);
        if (registered.isEmpty()) providers.remove(service);
    }

    public synchronized void unregister(Object provider) {
        providers.values().forEach(registered -> registered.removeIf(registration -> registration.getProvider() == provider));
        providers.values().removeIf(List::isEmpty);
    }
}
