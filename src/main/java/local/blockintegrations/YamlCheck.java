package local.blockintegrations;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Reads and saves config.yml without throwing: a broken file becomes a readable problem. */
final class YamlCheck {

    private YamlCheck() {
    }

    /**
     * Loads config.yml (or re-reads it when {@code reload} is set) and returns null, or the
     * problem that keeps the file from being read.
     */
    static String readConfig(JavaPlugin plugin, boolean reload) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        try {
            // Parsed on its own first: the server's loader would only log a broken file and carry
            // on with an empty config.
            if (file.isFile()) new YamlConfiguration().load(file);
            if (reload) plugin.reloadConfig();
            else plugin.getConfig();
            return null;
        } catch (Exception problem) {
            String message = problem.getMessage();
            return "config.yml: " + (message == null || message.isBlank() ? problem.getClass().getSimpleName() : message.strip());
        }
    }

    /** Saves the loaded config; a failure is logged, never thrown. */
    static void saveConfig(JavaPlugin plugin) {
        try {
            plugin.saveConfig();
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Could not save config.yml: " + failure.getMessage());
        }
    }
}
