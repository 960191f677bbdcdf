// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.plugin;

import java.util.Collection;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    Collection<Class<?>> getKnownServices();
}
