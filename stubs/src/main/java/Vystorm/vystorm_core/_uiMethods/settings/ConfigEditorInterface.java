// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._uiMethods.settings;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The core's config editor: plug-ins declare their config file, labels, numeric ranges and which
 * paths are feature switches. {@link #set} writes a value into the file and runs the reload.
 */
public class ConfigEditorInterface {
    public record Label(String label, String description) {}

    public record Range(double min, double max, double step) {}

    /** What one plug-in declared. */
    public static final class Declared {
        private String file;
        private Runnable reload;
        private final Map<String, Label> labels = new LinkedHashMap<>();
        private final Map<String, Range> ranges = new LinkedHashMap<>();
        private final Map<String, Label> features = new LinkedHashMap<>();
        private final Set<String> notFeatures = new LinkedHashSet<>();

        public String file() { return file; }
        public Map<String, Label> labels() { return labels; }
        public Map<String, Range> ranges() { return ranges; }
        public Map<String, Label> features() { return features; }
        public Set<String> notFeatures() { return notFeatures; }
    }

    private final Map<Plugin, Declared> declared = new ConcurrentHashMap<>();

    public void register(Plugin plugin, String file, Runnable reload) {
        Declared entry = of(plugin);
        entry.file = file;
        entry.reload = reload;
    }

    public void label(Plugin plugin, String path, String label, String description) {
        of(plugin).labels.put(path, new Label(label, description));
    }

    public void range(Plugin plugin, String path, double min, double max, double step) {
        of(plugin).ranges.put(path, new Range(min, max, step));
    }

    /** Declares an on/off switch of a feature. */
    public void feature(Plugin plugin, String path, String label, String description) {
        Declared entry = of(plugin);
        entry.features.put(path, new Label(label, description));
        entry.notFeatures.remove(path);
    }

    /** Declares that a boolean path is a plain option, not a feature switch. */
    public void notFeature(Plugin plugin, String path) {
        Declared entry = of(plugin);
        entry.notFeatures.add(path);
        entry.features.remove(path);
    }

    public Declared declared(Plugin plugin) {
        return of(plugin);
    }

    public void unregister(Plugin plugin) {
        declared.remove(plugin);
    }

    /**
     * Writes a value into the registered file (numbers outside a declared range are refused),
     * then runs the reload. Returns null on success, otherwise the problem.
     */
    public String set(Plugin plugin, String path, Object value) {
        Declared entry = declared.get(plugin);
        if (entry == null || entry.file == null) return "no config file registered";
        Range range = entry.ranges.get(path);
        if (range != null) {
            if (!(value instanceof Number number)) return "not a number";
            double v = number.doubleValue();
            if (v < range.min() || v > range.max()) return "out of range " + range.min() + ".." + range.max();
        }
        File file = new File(plugin.getDataFolder(), entry.file);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        try {
            yaml.save(file);
        } catch (IOException failure) {
            return "could not save: " + failure.getMessage();
        }
        if (entry.reload != null) entry.reload.run();
        return null;
    }

    private Declared of(Plugin plugin) {
        return declared.computeIfAbsent(plugin, p -> new Declared());
    }
}
