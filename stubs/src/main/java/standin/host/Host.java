// Stand-in for the server: the host that boots the in-memory server with the core and a plug-in.
package standin.host;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.CorePlugin;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import standin.server.StandinConsole;
import standin.server.StandinServer;

/**
 * Boots a {@link StandinServer} rooted at a folder (plug-in data in {@code <root>/plugins/<name>}),
 * creates the world "world" and enables the core ("VystormCore"), then plug-ins described by the
 * {@code plugin.yml} a class loader finds. Tests and the example drive it by ticks, events,
 * players and console commands.
 */
public final class Host implements AutoCloseable {
    public static final String CORE_NAME = "VystormCore";

    private final StandinServer server;
    private final World world;
    private final CorePlugin core;
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** Boots the server with the world and the core only. */
    public Host(File root) {
        server = new StandinServer(root);
        world = server.createWorld("world");
        core = new CorePlugin();
        server.getPluginManager().onDisable(plugin -> {
            if (plugin != core) CoreApi.api().ifPresent(api -> api.release(plugin));
        });
        start(core, CORE_NAME, CorePlugin.VERSION);
    }

    /** Boots the server with the world, the core, and the plug-in whose plugin.yml the loader finds. */
    public Host(File root, ClassLoader loader) {
        this(root);
        enable(loader);
    }

    /** Loads and enables the plug-in described by the {@code plugin.yml} the loader finds (name, main, version). */
    public JavaPlugin enable(ClassLoader loader) {
        URL descriptor = loader.getResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException("No plugin.yml found through " + loader);
        Map<String, Object> description;
        try (InputStream in = descriptor.openStream()) {
            description = new Yaml().load(in);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read " + descriptor, failure);
        }
        String name = text(description, "name", descriptor);
        String main = text(description, "main", descriptor);
        String version = text(description, "version", descriptor);
        if (description.get("depend") instanceof List<?> depends) {
            for (Object depend : depends) {
                if (!server.getPluginManager().isPluginEnabled(String.valueOf(depend))) {
                    throw new IllegalStateException("Could not load " + name + ": unknown dependency " + depend);
                }
            }
        }
        JavaPlugin plugin;
        try {
            plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException failure) {
            throw new IllegalStateException("Cannot create the main class " + main + " of " + name, failure);
        }
        start(plugin, name, version);
        return plugin;
    }

    private static String text(Map<String, Object> description, String key, URL descriptor) {
        Object value = description == null ? null : description.get(key);
        if (value == null) throw new IllegalArgumentException(descriptor + " has no " + key);
        return String.valueOf(value);
    }

    private void start(JavaPlugin plugin, String name, String version) {
        File dataFolder = new File(server.getPluginsFolder(), name);
        plugin.init(server, name, version, dataFolder);
        server.getPluginManager().addPlugin(plugin);
        if (plugin != core) plugins.add(plugin);
        plugin.onLoad();
        server.getPluginManager().enablePlugin(plugin);
    }

    public StandinServer server() {
        return server;
    }

    public World world() {
        return world;
    }

    public CorePlugin core() {
        return core;
    }

    /** The plug-ins enabled after the core, in order. */
    public List<JavaPlugin> plugins() {
        return List.copyOf(plugins);
    }

    /** The first plug-in enabled after the core. */
    public JavaPlugin plugin() {
        return plugins.isEmpty() ? null : plugins.get(0);
    }

    public Player addPlayer(String name) {
        return server.addPlayer(name);
    }

    public void removePlayer(Player player) {
        server.removePlayer(player);
    }

    public void tick() {
        server.tick();
    }

    public void tick(int ticks) {
        server.tick(ticks);
    }

    /** Calls the event on its listeners and answers it. */
    public <E extends Event> E callEvent(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    public ConsoleCommandSender console() {
        return server.getConsoleSender();
    }

    /** The messages the console was sent so far, as plain text. */
    public List<String> consoleMessages() {
        return StandinConsole.messages(console());
    }

    /** Runs a command line as the console (a leading "/" is dropped); false when the command is unknown. */
    public boolean runConsole(String commandLine) {
        String line = commandLine.strip();
        if (line.startsWith("/")) line = line.substring(1);
        return server.dispatchCommand(console(), line);
    }

    /** Disables the plug-ins, the last enabled first, then the core. */
    public void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(plugins.get(i));
        server.getPluginManager().disablePlugin(core);
    }

    /** Disables everything and shuts the server down. */
    @Override
    public void close() {
        disableAll();
        server.shutdown();
    }

    /** Whether a plug-in of this host is enabled. */
    public boolean isEnabled(Plugin plugin) {
        return server.getPluginManager().isPluginEnabled(plugin);
    }
}
