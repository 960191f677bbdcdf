// Stand-in for the server: a player held in memory (inventory, open window, permissions, experience, messages received).
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identified;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Backing of a {@link Player}. It is online while its server lists it. Chat messages and action bars
 * it receives are kept in order; {@link #plainMessages(Player)} answers them as plain text.
 */
public class StandinPlayer extends StandinEntity.Living {
    private final StandinServer server;
    private final String name;
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> actionBars = new ArrayList<>();
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Set<NamespacedKey> recipes = new HashSet<>();
    private PlayerInventory inventory;
    private InventoryView crafting;
    private InventoryView open;
    private InventoryView closing;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private boolean sprinting;
    private boolean flying;
    private int level;
    private float exp;
    private int totalExperience;

    protected StandinPlayer(StandinServer server, String name, UUID id, Location at) {
        super(EntityType.PLAYER, id, at);
        this.server = server;
        this.name = name;
    }

    /** Makes the player standing at {@code at}; its world tracks it. The server adds it to the online players. */
    public static Player create(StandinServer server, String name, UUID id, Location at) {
        StandinPlayer backing = new StandinPlayer(server, name, id, at);
        Player player = Standin.of(Player.class, backing);
        backing.inventory = StandinInventory.player(player);
        backing.crafting = StandinInventoryView.create(player, StandinInventory.create(player, InventoryType.CRAFTING),
                backing.inventory, "Crafting");
        track(player.getWorld(), player);
        return player;
    }

    /** The backing of a stand-in player. */
    public static StandinPlayer of(Player player) {
        return Standin.backing(player);
    }

    @Override
    protected Server server() {
        return server != null ? server : super.server();
    }

    public StandinServer getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    public Locale locale() {
        return Locale.US;
    }

    public String getLocale() {
        return "en_us";
    }

    @Override
    public double getEyeHeight() {
        return sneaking ? 1.27 : 1.62;
    }

    // Online state

    public boolean isOnline() {
        return server != null && server.getPlayer(getUniqueId()) == self;
    }

    public Player getPlayer() {
        return isOnline() ? self() : null;
    }

    @Override
    public boolean isValid() {
        return isOnline() && !isDead();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Players cannot be removed; the server removes them when they leave");
    }

    /** Moves the player after a PlayerTeleportEvent (which may cancel or redirect it); a new world fires PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to == null || isDead()) return false;
        World from = getWorld();
        PlayerTeleportEvent event = new PlayerTeleportEvent(self(), getLocation(), to.clone(), cause);
        call(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        if (!super.teleport(event.getTo())) return false;
        if (getWorld() != from) call(new PlayerChangedWorldEvent(self(), from));
        return true;
    }

    @Override
    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(self(), command);
    }

    // Messages

    public void sendMessage(String message) {
        messages.add(Component.text(message));
    }

    public void sendMessage(Component message) {
        messages.add(message);
    }

    public void sendMessage(Component message, MessageType type) {
        messages.add(message);
    }

    public void sendMessage(Identity source, Component message, MessageType type) {
        messages.add(message);
    }

    public void sendMessage(Identified source, Component message, MessageType type) {
        messages.add(message);
    }

    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        messages.add(message);
    }

    public void sendActionBar(Component message) {
        actionBars.add(message);
    }

    /** A particle burst only this player was shown. */
    public record Particles(org.bukkit.Particle particle, Location location, int count) {}

    private final List<Particles> particles = new ArrayList<>();

    public <T> void spawnParticle(org.bukkit.Particle particle, Location location, int count, T data) {
        particles.add(new Particles(particle, location == null ? null : location.clone(), count));
    }

    /** The particles shown to this player only, oldest first (the live list). */
    public List<Particles> particles() {
        return particles;
    }

    /** The chat messages received, oldest first (the live list: clear it to start over). */
    public List<Component> messages() {
        return messages;
    }

    /** The action bars received, oldest first (the live list). */
    public List<Component> actionBars() {
        return actionBars;
    }

    /** The chat messages a stand-in player received, as plain text. */
    public static List<String> plainMessages(Player player) {
        return plain(of(player).messages);
    }

    /** The action bars a stand-in player received, as plain text. */
    public static List<String> plainActionBars(Player player) {
        return plain(of(player).actionBars);
    }

    private static List<String> plain(List<Component> components) {
        List<String> lines = new ArrayList<>();
        for (Component component : components) lines.add(plain(component));
        return lines;
    }

    /**
     * A component as the reader sees it: a game name that a client would translate shows its
     * fallback, or the last part of its key in words ("block.minecraft.oak_planks" as "Oak Planks").
     */
    public static String plain(Component component) {
        return PLAIN.serialize(component);
    }

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.basic().toBuilder().mapper(TranslatableComponent.class, translatable -> {
                if (translatable.fallback() != null) return translatable.fallback();
                String key = translatable.key();
                StringBuilder words = new StringBuilder();
                for (String word : key.substring(key.lastIndexOf('.') + 1).split("_")) {
                    if (word.isEmpty()) continue;
                    if (!words.isEmpty()) words.append(' ');
                    words.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                return words.toString();
            }).build())
            .build();

    // Permissions

    /** Grants ({@code true}) or denies ({@code false}) a permission; a denial holds even for an operator. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    public void unsetPermission(String permission) {
        permissions.remove(permission.toLowerCase(Locale.ROOT));
    }

    public boolean isPermissionSet(String permission) {
        return permissions.containsKey(permission.toLowerCase(Locale.ROOT));
    }

    /** A permission set on the player answers its value; one not set answers whether the player is an operator. */
    public boolean hasPermission(String permission) {
        Boolean value = permissions.get(permission.toLowerCase(Locale.ROOT));
        return value != null ? value : op;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    // State

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("Mode cannot be null");
        this.gameMode = mode;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        this.flying = value;
    }

    public int discoverRecipes(Collection<NamespacedKey> keys) {
        int added = 0;
        for (NamespacedKey key : keys) if (recipes.add(key)) added++;
        return added;
    }

    public boolean hasDiscoveredRecipe(NamespacedKey key) {
        return recipes.contains(key);
    }

    // Experience: the progress into the level is a fraction of the points that level needs.

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        if (exp < 0 || exp > 1) throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        this.exp = exp;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int exp) {
        if (exp < 0) throw new IllegalArgumentException("Total experience points must not be negative (" + exp + ")");
        this.totalExperience = exp;
    }

    /** Points needed to go from the current level to the next. */
    public int getExpToLevel() {
        if (level >= 31) return 9 * level - 158;
        if (level >= 16) return 5 * level - 38;
        return 2 * level + 7;
    }

    /** Adds points (negative takes them) to the progress and the total, moving through levels as the game does. */
    public void giveExp(int amount) {
        exp += (float) amount / getExpToLevel();
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + amount));
        while (exp < 0) {
            float points = exp * getExpToLevel();
            if (level > 0) {
                level--;
                exp = 1 + points / getExpToLevel();
            } else {
                exp = 0;
            }
        }
        while (exp >= 1) {
            exp = (exp - 1) * getExpToLevel();
            level++;
            exp /= getExpToLevel();
        }
    }

    public void giveExpLevels(int amount) {
        level = Math.max(0, level + amount);
    }

    // Inventories

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return open != null ? open : crafting;
    }

    /** Opens a window on the inventory after an InventoryOpenEvent; null when a listener cancelled it. */
    public InventoryView openInventory(Inventory top) {
        InventoryView view = StandinInventoryView.create(self(), top, inventory, null);
        return open(view) ? view : null;
    }

    public void openInventory(InventoryView view) {
        open(view);
    }

    /** An anvil window for the block at {@code at} (the player's place when null); unless forced, only at an anvil. */
    public InventoryView openAnvil(Location at, boolean force) {
        Location where = at != null ? at : getLocation();
        if (!force && (where.getWorld() == null || where.getBlock().getType() != Material.ANVIL)) return null;
        InventoryView view = StandinInventoryView.create(self(), StandinInventory.anvil(null, where), inventory, null);
        return open(view) ? view : null;
    }

    private boolean open(InventoryView view) {
        if (open != null) closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        call(event);
        if (event.isCancelled()) return false;
        open = view;
        StandinInventory top = StandinInventory.of(view.getTopInventory());
        if (top != null) top.addViewer(self());
        return true;
    }

    /** Closes the open window, firing InventoryCloseEvent; the player's own crafting view stays. */
    public void closeInventory() {
        InventoryView view = open;
        if (view == null || view == closing) return;
        closing = view;
        try {
            call(new InventoryCloseEvent(view));
        } finally {
            closing = null;
        }
        if (open == view) open = null;
        StandinInventory top = StandinInventory.of(view.getTopInventory());
        if (top != null) top.removeViewer(self());
    }

    @Override
    public String toString() {
        return "StandinPlayer{" + name + "}";
    }
}
