// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled;
    private Server server;
    private String name;
    private String version;
    private File dataFolder;
    private File configFile;
    private FileConfiguration newConfig;
    private Logger logger;

    /**
     * Unlike Bukkit, whose constructor throws IllegalStateException unless the server's plug-in
     * class loader loaded the class, this stub constructor checks nothing, so tests can create a
     * plug-in directly.
     */
    public JavaPlugin() {
    }

    /** Called once by the host before the plug-in is loaded. */
    public final void init(Server server, String name, String version, File dataFolder) {
        // In Bukkit this set-up is package-private and run by the server's loader. This stub makes
        // it public, and the null check on server makes a second call throw.
        if (this.server != null) {
            throw new IllegalStateException("Plugin already initialized");
        }
        this.server = server;
        this.name = name;
        this.version = version;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = Logger.getLogger(name);
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    /** Runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        // Bukkit declares setEnabled protected. This stub makes it public, so any caller can
        // switch the plug-in on or off.
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults == null) {
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not read default config", ex);
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream input = in) {
            Files.createDirectories(outFile.getParentFile().toPath());
            if (!outFile.exists() || replace) {
                try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                    input.transferTo(out);
                }
            } else {
                getLogger().log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " v" + version;
    }
}
