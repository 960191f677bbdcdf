// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.configuration;

import java.util.Map;

public interface Configuration extends ConfigurationSection {
    @Override
    void addDefault(String path, Object value);

    void addDefaults(Map<String, Object> defaults);

    void addDefaults(Configuration defaults);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
