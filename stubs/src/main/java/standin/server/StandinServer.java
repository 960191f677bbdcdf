// Stand-in for the server: the in-memory server (worlds, players, plug-ins, scheduler, commands, services).
package standin.server;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;

/**
 * A server held in memory. Creating one makes it the {@link Bukkit} server and clears the event
 * handler lists; everything runs on the main thread, the one that calls {@link #tick()}.
 */
public class StandinServer implements Server {
    public static final String BUKKIT_VERSION = "1.21.4-R0.1-SNAPSHOT";

    private static volatile StandinServer current;

    private final File root;
    private final Logger logger = Logger.getLogger("Server");
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> played = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> offline = new LinkedHashMap<>();
    // The player each one was when leaving: a rejoin keeps that player's data and inventory.
    private final Map<UUID, Player> departed = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinCommandMap commandMap = new StandinCommandMap();
    private final StandinServices services = new StandinServices();
    private final ConsoleCommandSender console = StandinConsole.create();
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    private volatile Thread mainThread = Thread.currentThread();
    private int currentTick;

    public StandinServer(File root) {
        this.root = root;
        HandlerList.unregisterAll();
        Bukkit.setServer(null);
        Bukkit.setServer(this);
        current = this;
    }

    /** The server made last. */
    public static StandinServer get() {
        return current;
    }

    /** Disables every plug-in and lets go of the {@link Bukkit} server and the handler lists. */
    public void shutdown() {
        pluginManager.disablePlugins();
        for (Player player : new ArrayList<>(online.values())) removePlayer(player);
        HandlerList.unregisterAll();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        if (current == this) current = null;
    }

    public File getWorldContainer() {
        return root;
    }

    public File getPluginsFolder() {
        return new File(root, "plugins");
    }

    public Logger getLogger() {
        return logger;
    }

    /** Logs a failure caught by the server (listener, task, plug-in) and keeps it for {@link #errors()}. */
    public void report(Throwable failure, String message) {
        errors.add(failure);
        logger.log(Level.SEVERE, message, failure);
    }

    /** The failures caught so far. */
    public List<Throwable> errors() {
        synchronized (errors) {
            return List.copyOf(errors);
        }
    }

    // Ticks

    /** Advances one tick on the calling thread, which becomes the main thread, and runs the tasks due. */
    public void tick() {
        mainThread = Thread.currentThread();
        currentTick++;
        scheduler.run(currentTick);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    @Override
    public int getCurrentTick() {
        return currentTick;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    // Worlds

    /** Creates a world, or answers the one with that name. */
    public World createWorld(String name) {
        World world = getWorld(name);
        if (world != null) return world;
        world = StandinWorld.create(this, name);
        worlds.put(name.toLowerCase(Locale.ROOT), world);
        return world;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World getWorld(String name) {
        return name == null ? null : worlds.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : worlds.values()) {
            if (world.getUID().equals(uid)) return world;
        }
        return null;
    }

    // Players

    /** The id the server gives a player by name (as an offline-mode server does). */
    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player joins at the first world's spawn, with the data and inventory kept from leaving; fires PlayerJoinEvent. */
    public Player addPlayer(String name) {
        UUID id = playerId(name);
        if (online.containsKey(id)) throw new IllegalStateException(name + " is already online");
        if (worlds.isEmpty()) throw new IllegalStateException("No world to join");
        World world = worlds.values().iterator().next();
        Player player = StandinPlayer.create(this, name, id, new Location(world, 0.5, 64, 0.5));
        Player before = departed.remove(id);
        if (before != null) {
            before.getPersistentDataContainer().copyTo(player.getPersistentDataContainer(), true);
            player.getInventory().setContents(before.getInventory().getContents());
        }
        online.put(id, player);
        played.put(id, name);
        offline.remove(id);
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    /** A player leaves: the open inventory closes, PlayerQuitEvent fires, the player leaves the world. */
    public void removePlayer(Player player) {
        if (online.get(player.getUniqueId()) != player) return;
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        online.remove(player.getUniqueId());
        departed.put(player.getUniqueId(), player);
        StandinWorld world = Standin.backing(player.getWorld());
        if (world != null) world.untrack(player);
    }

    /** Whether a player with this id has ever joined. */
    public boolean hasPlayed(UUID id) {
        return played.containsKey(id);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(online.values()));
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : online.values()) {
            String candidate = player.getName().toLowerCase(Locale.ROOT);
            if (candidate.startsWith(lower) && candidate.length() - lower.length() < delta) {
                found = player;
                delta = candidate.length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        if (player != null) return player;
        return offline.computeIfAbsent(id, ignored -> StandinOfflinePlayer.create(this, id, played.get(id)));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        OfflinePlayer known = getOfflinePlayerIfCached(name);
        if (known != null) return known;
        UUID id = playerId(name);
        // The id always comes from playerId, as on an offline-mode server; a Bukkit server in
        // online mode looks the name's profile up online instead, which this stub never does.
        return offline.computeIfAbsent(id, ignored -> StandinOfflinePlayer.create(this, id, name));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        for (Map.Entry<UUID, String> entry : played.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) return getOfflinePlayer(entry.getKey());
        }
        return null;
    }

    /**
     * Only players who joined this server object since it was made are listed, unlike Bukkit,
     * which lists every player with saved data in the world folder.
     */
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> all = new ArrayList<>();
        for (UUID id : played.keySet()) all.add(getOfflinePlayer(id));
        return all.toArray(new OfflinePlayer[0]);
    }

    // Plug-ins, scheduler, services, commands

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinServices getServicesManager() {
        return services;
    }

    @Override
    public StandinCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line through the command map; an unknown command tells the sender so and answers false. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    // Recipes

    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) return false;
        if (recipes.containsKey(keyed.getKey())) throw new IllegalStateException("Duplicate recipe ignored with ID " + keyed.getKey());
        recipes.put(keyed.getKey(), recipe);
        return true;
    }

    @Override
    public Recipe getRecipe(NamespacedKey recipeKey) {
        return recipeKey == null ? null : recipes.get(recipeKey);
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    /** The recipes added, in order. */
    public List<Recipe> getRecipes() {
        return new ArrayList<>(recipes.values());
    }

    // Inventories and block data

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return StandinInventory.create(owner, size, title);
    }

    @Override
    public BlockData createBlockData(Material material) {
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Not a block type: " + material);
        return StandinBlockData.create(material);
    }

    /** Parses {@code [minecraft:]type[key=value,...]}; the states set the block data's matching properties. */
    @Override
    public BlockData createBlockData(String data) {
        String text = data == null ? "" : data.trim();
        int bracket = text.indexOf('[');
        Material material = Material.matchMaterial(bracket < 0 ? text : text.substring(0, bracket));
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Could not parse data: " + data);
        BlockData blockData = createBlockData(material);
        if (bracket < 0) return blockData;
        if (!text.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
        for (String state : text.substring(bracket + 1, text.length() - 1).split(",")) {
            if (state.isBlank()) continue;
            String[] pair = state.split("=", 2);
            if (pair.length != 2) throw new IllegalArgumentException("Could not parse data: " + data);
            setState(blockData, pair[0].trim(), pair[1].trim(), data);
        }
        return blockData;
    }

    private static void setState(BlockData blockData, String key, String value, String data) {
        // A state is found through a no-argument get or is method named after the camel-cased key,
        // so "waterlogged" finds isWaterlogged and "face" finds getAttachedFace; a state the game
        // accepts but whose getter is named otherwise is rejected here, unlike the game's own
        // parser, which works from the block's state names.
        String property = key.equals("face") ? "AttachedFace" : camel(key);
        Method getter = null;
        for (Method method : blockData.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && (method.getName().equals("get" + property) || method.getName().equals("is" + property))) {
                getter = method;
            }
        }
        if (getter == null) throw new IllegalArgumentException("Could not parse data: " + data + " (no state " + key + ")");
        Class<?> type = getter.getReturnType();
        Object parsed;
        try {
            if (type == int.class) {
                parsed = Integer.parseInt(value);
            } else if (type == boolean.class) {
                if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException(value);
                parsed = Boolean.parseBoolean(value);
            } else if (type.isEnum()) {
                parsed = enumValue(type, value.toUpperCase(Locale.ROOT));
            } else {
                throw new IllegalArgumentException(value);
            }
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("Could not parse data: " + data + " (" + key + "=" + value + ")");
        }
        try {
            Method setter = blockData.getClass().getMethod("set" + property, type);
            setter.invoke(blockData, parsed);
        } catch (NoSuchMethodException missing) {
            Standin.Backing backing = Standin.backing(blockData);
            if (backing == null) throw new IllegalArgumentException("Could not parse data: " + data + " (" + key + " is read-only)");
            backing.properties().put(property, parsed);
        } catch (ReflectiveOperationException failure) {
            Throwable cause = failure.getCause() == null ? failure : failure.getCause();
            throw new IllegalArgumentException("Could not parse data: " + data + " (" + cause.getMessage() + ")", cause);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    private static String camel(String key) {
        StringBuilder name = new StringBuilder();
        for (String part : key.split("_")) {
            if (!part.isEmpty()) name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return name.toString();
    }

    @Override
    public String getBukkitVersion() {
        return BUKKIT_VERSION;
    }

    public String getVersion() {
        return "Standin (MC: " + BUKKIT_VERSION.substring(0, BUKKIT_VERSION.indexOf('-')) + ")";
    }

    public String getName() {
        return "Standin";
    }

    @Override
    public String toString() {
        return "StandinServer{root=" + root + ", tick=" + currentTick + "}";
    }
}
