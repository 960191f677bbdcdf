package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;

/**
 * Grenades: snowballs marked with a persistent data tag (and, when
 * enabled, an item model) that fill, dig, grow, seed or light the area
 * they land in.
 *
 * <p>Each grenade is crafted from a ring of its ingredient around TNT.
 * Throwing needs the use permission and the kind's feature to be on;
 * landings are queued and resolved a few per tick.
 */
final class Grenades implements Listener {

    static final String USE = "blockintegrations.grenade.use";

    static final String CRAFT = "blockintegrations.grenade.craft";

    /**
     * How far the fill, the digger and the ground search may reach
     * downwards.
     */
    static final int MAX_FALL = 32;

    /**
     * The deferred-landing queue's hard cap. Beyond it a new
     * grenade is silently dropped.
     */
    private static final int QUEUE_LIMIT = 512;

    private final BlockIntegrations plugin;

    private final NamespacedKey key;

    private final TaskGroup tasks;

    /**
     * The impact a flight is waiting to resolve.
     *
     * @param type the grenade
     * @param world where it lands
     * @param x the landing block
     * @param y the landing block
     * @param z the landing block
     * @param actor who threw it — {@code null} for a dispenser
     */
    record Impact(GrenadeType type, World world, int x, int y,
                  int z, Player actor) { }

    private final Map<GrenadeType, NamespacedKey> recipes =
            new EnumMap<>(GrenadeType.class);

    /** The deferred landings. */
    private final ArrayDeque<Impact> queue = new ArrayDeque<>();

    /** When a player was last told that a grenade is refused — the
     * explanation is rate-limited per player. */
    private final Map<UUID, Long> lastRefusal = new HashMap<>();

    /** How many queued impacts are resolved per tick. */
    private int maxPerTick = 4;

    /** Whether the item models are added to the resource pack. */
    private boolean packModels = true;

    /** Whether the item models were added to the resource pack. */
    private boolean packRegistered;

    /** The materials the digger may open, re-read from the
     * {@code grenades.dig} section on reload. */
    private Set<Material> digMaterials = Set.of();

    Grenades(BlockIntegrations plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin.host(), "grenade");
        this.tasks = plugin.core().tasks()
                .of(plugin.host(), "BlockIntegrations/Grenades");
    }

    void start() {
        // This is read before the recipes are built, because item() stamps the model only when it
        // is on.
        this.packModels = plugin.getConfig()
                .getBoolean("grenades.pack-models", true);
        reloadSettings();
        registerRecipes();
        Bukkit.getPluginManager().registerEvents(this, plugin.host());
        handleSharedEvents(plugin.core().priority().stages());
        tasks.timer(1L, 1L, this::tick);
        if (packModels) {
            registerPack();
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Players already online at start get the recipes here, since they will not trigger a
            // join event.
            discover(online);
        }
    }

    /**
     * Re-reads the rate and the digger's materials; the budgets are
     * read live at resolution.
     */
    void reloadSettings() {
        // Values outside 1 to 64 are clamped, so every tick resolves at least one impact.
        maxPerTick = Math.clamp(plugin.getConfig()
                .getInt("grenades.max-per-tick", 4), 1, 64);
        digMaterials = digMaterials(plugin.getConfig());
    }

    void shutdown() {
        // Tasks stop first, so no tick runs against the cleared queue or removed recipes.
        tasks.close();
        queue.clear();
        HandlerList.unregisterAll(this);
        for (NamespacedKey recipe : recipes.values()) {
            try {
                Bukkit.removeRecipe(recipe);
            } catch (RuntimeException ignored) {
                // Never fatal at shutdown.
            }
        }
        recipes.clear();
    }

    /** Adds the item models to the resource pack. A failure leaves
     * the grenades looking like snowballs rather than the plugin
     * dead. */
    private void registerPack() {
        try {
            plugin.core().ressource().packs().register(plugin.host(),
                    "blockintegrations-grenades", List.of("blockintegrations"),
                    GrenadeModels.files(), 0);
            packRegistered = true;
        } catch (RuntimeException | LinkageError failure) {
            plugin.getLogger().info("Grenade item models not added to "
                    + "the resource pack (" + failure + "); grenades "
                    + "look like snowballs.");
        }
    }

    /** Whether the item models were added to the resource pack. */
    boolean packRegistered() {
        return packRegistered;
    }

    /** A grenade kind's own section, or an empty one. */
    private ConfigurationSection section(GrenadeType.Kind kind) {
        ConfigurationSection section = plugin.getConfig()
                .getConfigurationSection("grenades." + kind.section());
        // An empty section makes every lookup fall back to its default.
        return section != null ? section : new MemoryConfiguration();
    }

    /** A bounded number from a kind's section. */
    private int number(GrenadeType.Kind kind, String path,
                       int fallback, int min, int max) {
        return Math.clamp(section(kind).getInt(path, fallback), min, max);
    }

    /** The configured number of grenades one craft yields. */
    int craftYield(GrenadeType type) {
        return number(type.kind, "yield", 1, 1, 16);
    }

    /** Whether the kind's feature is on. */
    boolean on(GrenadeType type) {
        return BlockIntegrations.enabled(plugin, type.kind.feature());
    }

    /**
     * The materials the digger may open when
     * {@code grenades.dig.materials} is not set.
     */
    static final List<String> DIG_DEFAULTS = List.of(
            "DIRT", "GRASS_BLOCK", "COARSE_DIRT", "ROOTED_DIRT", "PODZOL",
            "MYCELIUM", "DIRT_PATH", "MUD", "CLAY", "MOSS_BLOCK", "SAND",
            "RED_SAND", "GRAVEL", "SANDSTONE", "RED_SANDSTONE", "STONE",
            "GRANITE", "DIORITE", "ANDESITE", "TUFF", "CALCITE",
            "DRIPSTONE_BLOCK", "DEEPSLATE", "NETHERRACK", "SOUL_SAND",
            "SOUL_SOIL", "END_STONE", "SNOW_BLOCK", "POWDER_SNOW",
            "TERRACOTTA", "WHITE_TERRACOTTA", "ORANGE_TERRACOTTA",
            "YELLOW_TERRACOTTA", "BROWN_TERRACOTTA", "RED_TERRACOTTA",
            "LIGHT_GRAY_TERRACOTTA");

    /**
     * Reads the digger's ground materials from {@code root}:
     * {@code grenades.dig.materials} when set, {@link #DIG_DEFAULTS}
     * otherwise, plus the ores when {@code grenades.dig.ores} is on,
     * minus bedrock, liquids and air. Each name goes through
     * {@link Material#matchMaterial}, so unknown names drop quietly.
     *
     * @param root the configuration root
     * @return the materials the digger may open
     */
    static Set<Material> digMaterials(ConfigurationSection root) {
        // A value that is not a list falls back to the defaults. An empty list leaves only the
        // ores, when enabled.
        List<String> names = root.isList("grenades.dig.materials")
                ? root.getStringList("grenades.dig.materials") : DIG_DEFAULTS;
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : names) {
            // Names are trimmed and matched regardless of case; unknown names and non-block
            // materials are skipped.
            Material material = Material.matchMaterial(name.trim());
            if (material != null && material.isBlock()) {
                set.add(material);
            }
        }
        // Ores follow the ores flag alone, even when listed by name.
        boolean ores = root.getBoolean("grenades.dig.ores", false);
        for (Material material : Material.values()) {
            // Matched by the name suffix, so variants such as DEEPSLATE_IRON_ORE and
            // NETHER_GOLD_ORE are covered as well.
            if (material.name().endsWith("_ORE")) {
                if (ores && material.isBlock()) {
                    set.add(material);
                } else {
                    set.remove(material);
                }
            }
        }
        // Bedrock, liquids and air are never dug, even if listed.
        set.removeAll(List.of(Material.BEDROCK, Material.WATER,
                Material.LAVA, Material.AIR));
        return set;
    }

    /**
     * The kind a thrown item carries, or {@code null} for any other
     * item.
     *
     * @param item the item in question
     * @return its kind, if the item is one of ours
     */
    GrenadeType of(ItemStack item) {
        // Only snowballs that carry metadata can be grenades; the id lookup then decides.
        if (item == null || item.getType() != Material.SNOWBALL
                || !item.hasItemMeta()) {
            return null;
        }
        String id = item.getItemMeta().getPersistentDataContainer()
                .get(key, PersistentDataType.STRING);
        return GrenadeType.byId(id);
    }

    /**
     * Builds a grenade item: a marked snowball with its model (when
     * pack models are on), name and lore.
     *
     * @param type the grenade
     * @param amount the stack size
     * @return the item
     */
    ItemStack item(GrenadeType type, int amount) {
        ItemStack item = new ItemStack(Material.SNOWBALL,
                Math.clamp(amount, 1, 16));
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer()
                .set(key, PersistentDataType.STRING, type.id());
        if (packModels) {
            GrenadeLook.apply(meta, GrenadeModels.modelString(type));
        }
        item.setItemMeta(meta);
        // The item is named for the console, since it is built with no viewer.
        CommandSender server = Bukkit.getConsoleSender();
        item = plugin.lang().name(item, server, type.nameKey());
        return plugin.lang().lore(item, server, type.loreKey(),
                "blocks", budget(type), "radius", radius(type));
    }

    /** The kind's headline number from its section — one place, so
     * the lore can never promise what the run does not deliver. */
    private int budget(GrenadeType type) {
        return switch (type.kind) {
            case FILL, DIG -> number(type.kind, "blocks", 32, 1, 256);
            case GROWTH -> number(type.kind, "applications", 24, 1, 256);
            case SEED -> number(type.kind, "plants", 16, 1, 256);
            case LIGHT -> number(type.kind, "torches", 8, 1, 64);
        };
    }

    private int radius(GrenadeType type) {
        return switch (type.kind) {
            case FILL, DIG -> number(type.kind, "radius", 4, 1, 8);
            case GROWTH, SEED -> number(type.kind, "radius", 5, 1, 8);
            case LIGHT -> number(type.kind, "radius", 8, 1, 16);
        };
    }

    /** Registers one shaped recipe per grenade type. */
    private void registerRecipes() {
        for (GrenadeType type : GrenadeType.values()) {
            NamespacedKey recipeKey = new NamespacedKey(plugin.host(),
                    "grenade_" + type.id());
            try {
                ShapedRecipe recipe = new ShapedRecipe(recipeKey,
                        item(type, craftYield(type)));
                recipe.shape("###", "#T#", "###");
                recipe.setIngredient('#', type.ingredient);
                recipe.setIngredient('T', Material.TNT);
                // Any recipe under this key is removed first, so registering again replaces it. If
                // adding fails, the key is not recorded.
                Bukkit.removeRecipe(recipeKey);
                if (Bukkit.addRecipe(recipe)) {
                    recipes.put(type, recipeKey);
                }
            } catch (RuntimeException failure) {
                plugin.getLogger().warning("Grenade recipe "
                        + type.id() + " not registered: " + failure);
            }
        }
    }

    /** Shows a player every grenade recipe, unless they may not
     * craft — a recipe they can see but only be denied is worse
     * than no recipe. */
    private void discover(Player player) {
        // Recipes are shown only after they are registered; an empty map means nothing to show.
        if (!player.hasPermission(CRAFT) || recipes.isEmpty()) {
            return;
        }
        try {
            player.discoverRecipes(recipes.values());
        } catch (RuntimeException ignored) {
            // Discovery failures are not fatal.
        }
    }

    Collection<NamespacedKey> recipeKeys() {
        return recipes.values();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        discover(event.getPlayer());
    }

    /** Sets our recipes' result only where allowed, and keeps
     * grenades out of every other recipe. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepare(PrepareItemCraftEvent event) {
        Recipe recipe = event.getRecipe();
        GrenadeType ours = null;
        if (recipe instanceof Keyed keyed) {
            for (var entry : recipes.entrySet()) {
                if (entry.getValue().equals(keyed.getKey())) {
                    ours = entry.getKey();
                }
            }
        }
        if (ours == null) {
            // Somebody else's recipe fed by a grenade — the grenade
            // would be used up as a plain snowball.
            for (ItemStack ingredient : event.getInventory().getMatrix()) {
                if (of(ingredient) != null) {
                    event.getInventory().setResult(null);
                    return;
                }
            }
            return;
        }
        boolean allowed = on(ours);
        // One viewer without the craft permission blocks the result for all viewers of the grid.
        for (HumanEntity viewer : event.getInventory().getViewers()) {
            if (!viewer.hasPermission(CRAFT)) {
                allowed = false;
            }
        }
        // The result is rebuilt from the live configuration, so yield and lore follow reloads
        // without re-registering.
        event.getInventory().setResult(allowed
                ? item(ours, craftYield(ours)) : null);
    }

    /**
     * Throwing is a player act; dispensers go through
     * {@link #onDispense}.
     */
    void handleSharedEvents(EventStages stages) {
        stages.handle(plugin.host(), PlayerInteractEvent.class,
                EventStage.ADJUST, true, this::interact);
        stages.handle(plugin.host(), EntityDamageByEntityEvent.class,
                EventStage.ADJUST, this::damage);
    }

    public void interact(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        GrenadeType type = of(event.getItem());
        if (type == null) {
            return;
        }
        Player player = event.getPlayer();
        boolean off = !on(type);
        boolean denied = !player.hasPermission(USE);
        // Denying use in hand stops the throw; the message is rate-limited separately.
        if (off || denied) {
            // Refuse the throw and explain it at most once every
            // two seconds.
            event.setUseItemInHand(Event.Result.DENY);
            long now = System.currentTimeMillis();
            // The time is stored on every refused attempt, not only when a message goes out. A
            // player who keeps clicking less than two seconds apart is told only once.
            Long last = lastRefusal.put(player.getUniqueId(), now);
            if (last == null || now - last > 2000L) {
                if (off) {
                    plugin.off(player, type.kind.feature());
                } else {
                    plugin.lang().send(player,
                            "grenade.no-permission");
                }
            }
            return;
        }
        // A refusal from the flags check also stops the throw.
        if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.GRENADES,
                player, player.getLocation())) {
            event.setUseItemInHand(Event.Result.DENY);
        }
    }

    /** A thrown grenade deals no damage to what it hits. */
    public void damage(EntityDamageByEntityEvent event) {
        // Cancelling the damage leaves the landing to onHit and the queue.
        if (event.getDamager() instanceof Snowball snowball
                && of(snowball.getItem()) != null) {
            event.setCancelled(true);
        }
    }

    /** Dispensers may only fire grenades whose feature is on, where
     * the grenades flag allows it. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        GrenadeType type = of(event.getItem());
        // Without a feature check and a flag check, a dispenser would bypass the throwing rules,
        // since it has no player to test.
        if (type != null && (!on(type) || !BlockIntegrations.flags(plugin)
                .allowed(PluginFlags.Key.GRENADES, event.getBlock().getLocation()))) {
            event.setCancelled(true);
        }
    }

    /** A landing is deferred to the queue, off the projectile's event:
     * nothing mutates the world in the middle of the impact. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(ProjectileHitEvent event) {
        if (event.getEntity() instanceof Snowball snowball) {
            GrenadeType type = of(snowball.getItem());
            if (type == null || !on(type)) {
                return;
            }
            // Landings beyond the cap are ignored: no world change and no item returned.
            if (queue.size() >= QUEUE_LIMIT) {
                return;
            }
            // A block hit starts at the open cell in front of the struck face. Entity hits, or
            // hits without a face, use the snowball's own block.
            Block start = event.getHitBlock() != null
                    && event.getHitBlockFace() != null
                    ? event.getHitBlock().getRelative(
                    event.getHitBlockFace())
                    : snowball.getLocation().getBlock();
            // Dispensers and non-player shooters leave the actor null.
            Player actor = snowball.getShooter() instanceof Player player
                    ? player : null;
            queue.add(new Impact(type, start.getWorld(), start.getX(),
                    start.getY(), start.getZ(), actor));
        }
    }

    /** Queues an impact, unless the queue is full. */
    void impact(Impact impact) {
        if (queue.size() < QUEUE_LIMIT) {
            queue.add(impact);
        }
    }

    // ----- The landing ----------------------------------------------

    /**
     * Resolves the queue at the fixed rate. An impact whose chunk
     * is not loaded is dropped, not held.
     */
    private void tick() {
        // Impacts skipped because the feature is off or the chunk is unloaded still use one of the
        // tick's slots. They are discarded, not re-queued.
        for (int n = 0; n < maxPerTick && !queue.isEmpty(); n++) {
            Impact impact = queue.poll();
            try {
                if (!on(impact.type())
                        || !loaded(impact.world(), impact.x(), impact.z())) {
                    continue;
                }
                switch (impact.type().kind) {
                    case FILL -> fill(impact);
                    case DIG -> dig(impact);
                    case GROWTH -> grow(impact);
                    case SEED -> seed(impact);
                    case LIGHT -> light(impact);
                }
            } catch (RuntimeException failure) {
                plugin.getLogger().warning("Grenade "
                        + impact.type().id() + " at " + impact.x()
                        + " " + impact.y() + " " + impact.z()
                        + " failed: " + failure);
            }
        }
    }

    private static boolean loaded(World world, int x, int z) {
        // Shifting right floors toward negative infinity, so block -1 is in chunk -1 and block 17
        // in chunk 1.
        return world.isChunkLoaded(x >> 4, z >> 4);
    }

    private static boolean inHeight(World world, int y) {
        // The maximum height is exclusive.
        return y >= world.getMinHeight() && y < world.getMaxHeight();
    }

    /**
     * Whether a block is free for terrain to materialize in: air and
     * water are, lava and void air are not, otherwise any replaceable
     * or small-flower block is.
     *
     * @param block the block in question
     * @return whether the fill may occupy it
     */
    static boolean open(Block block) {
        Material type = block.getType();
        // Water counts as open, so the fill may replace it. Lava and void air never count as open.
        if (type == Material.AIR || type == Material.CAVE_AIR
                || type == Material.WATER) {
            return true;
        }
        if (type == Material.LAVA || type == Material.VOID_AIR) {
            return false;
        }
        return Tag.REPLACEABLE.isTagged(type)
                || Tag.SMALL_FLOWERS.isTagged(type);
    }

    private boolean openAt(World world, int x, int y, int z) {
        return inHeight(world, y) && loaded(world, x, z)
                && open(world.getBlockAt(x, y, z));
    }

    /**
     * Whether grenade terrain may change this block: the grenades
     * flag (for the thrower when online), no guarding region, no
     * region denying building when there is no thrower, and the
     * thrower's own build probe.
     */
    boolean mayChange(Impact impact, Block block, Material placed) {
        Player actor = impact.actor() != null && impact.actor().isOnline()
                ? impact.actor() : null;
        if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.GRENADES, actor,
                block.getLocation())) {
            return false;
        }
        for (Region region : plugin.core().area().regions().at(block.getLocation())) {
            if (MachineReach.guards(region)) {
                return false;
            }
            // The region build flag is consulted only when there is no acting player; with a
            // player, the build probe decides.
            if (actor == null
                    && Boolean.FALSE.equals(region.flags().get("build"))) {
                return false;
            }
        }
        return actor == null || BuildProbeEvent.mayBuild(
                actor, block, placed);
    }

    /**
     * The cells a terrain change must leave alone: every cell a
     * living entity's bounding box covers. One
     * {@code getNearbyEntities} per impact; every target tests
     * against the set.
     */
    private static Set<Long> occupied(World world, int x, int y, int z,
                                      int radius) {
        Set<Long> cells = new HashSet<>();
        Location centre = new Location(world, x + 0.5, y + 0.5, z + 0.5);
        // The search half-extents are the radius plus two sideways and twelve up and down around
        // the block centre. Entities outside that box are not protected.
        for (Entity entity : world.getNearbyEntities(centre, radius + 2, 12,
                radius + 2)) {
            if (!(entity instanceof LivingEntity)) {
                continue;
            }
            BoundingBox box = entity.getBoundingBox();
            // Subtracting 1e-6 before the floor keeps a box that ends exactly on a block edge out
            // of the next cell. For example, maxX 11.0 covers cells up to 10, while maxX 11.2
            // reaches 11.
            for (int bx = (int) Math.floor(box.getMinX());
                 bx <= (int) Math.floor(box.getMaxX() - 1e-6); bx++) {
                for (int by = (int) Math.floor(box.getMinY());
                     by <= (int) Math.floor(box.getMaxY() - 1e-6); by++) {
                    for (int bz = (int) Math.floor(box.getMinZ());
                         bz <= (int) Math.floor(box.getMaxZ() - 1e-6); bz++) {
                        cells.add(cell(bx, by, bz));
                    }
                }
            }
        }
        return cells;
    }

    /** Packs a cell into one long: 26 bits each for x and z, 12
     * for y, each masked so negative coordinates do not spill into
     * their neighbours. */
    private static long cell(int x, int y, int z) {
        // Layout, high to low bits: x in bits 38-63, z in bits 12-37, y in bits 0-11. For example,
        // cell(-1, -64, 2) is (0x3ffffff << 38) | (2 << 12) | 0xfc0. Coordinates that differ by a
        // multiple of 2^26 (x, z) or 4096 (y) map to the same key.
        return ((x & 0x3ffffffL) << 38)
                | ((z & 0x3ffffffL) << 12) | (y & 0xfffL);
    }

    /**
     * Drops a returned stack at the grenade, stacked to the
     * material's own size. Unknown or item-less materials simply do
     * not drop.
     */
    private static void drop(World world, Location at, Material material,
                             int count) {
        if (count <= 0 || material == null || !material.isItem()) {
            return;
        }
        // For example, 70 cobblestone drop as one stack of 64 and one of 6. The floor of 1 keeps
        // the loop finite.
        int max = Math.max(1, material.getMaxStackSize());
        while (count > 0) {
            int n = Math.min(max, count);
            world.dropItem(at, new ItemStack(material, n));
            count -= n;
        }
    }

    private static Location centre(World world, int x, int y, int z) {
        return new Location(world, x + 0.5, y + 0.5, z + 0.5);
    }

    private void effects(World world, Location at, BlockData dust,
                         Sound place) {
        world.playSound(at, Sound.ENTITY_GENERIC_EXPLODE, 0.35f, 1.7f);
        if (place != null) {
            world.playSound(at, place, 1f, 0.8f);
        }
        if (dust != null) {
            plugin.core().particle().spawn(Particle.BLOCK,
                    at.clone().add(0, 0.3, 0), 30, 1.2, 0.4, 1.2, 0, dust);
        }
    }

    // ----- Fill / Dig / Growth / Seed / Light ------------------------

    void fill(Impact impact) {
        GrenadeType type = impact.type();
        World world = impact.world();
        int radius = radius(type);
        FillPlan.Settings settings = new FillPlan.Settings(
                budget(type), radius,
                number(type.kind, "max-rise", 3, 1, 8), MAX_FALL);
        Set<Long> occupied = occupied(world, impact.x(), impact.y(),
                impact.z(), radius);
        Material material = type.material;
        FillPlan.Result plan = FillPlan.plan(
                new FillPlan.Ground() {
                    @Override
                    public boolean open(int x, int y, int z) {
                        return openAt(world, x, y, z);
                    }

                    @Override
                    public boolean allowed(int x, int y, int z) {
                        return !occupied.contains(cell(x, y, z))
                                && mayChange(impact,
                                world.getBlockAt(x, y, z), material);
                    }
                },
                impact.x(), impact.y(), impact.z(), settings);
        int dropped = plan.dropped();
        int placed = 0;
        // A cell counts as filled only when something was actually
        // set there: a cell that was skipped must not support the
        // column above it.
        Set<Long> done = new HashSet<>();
        for (FillPlan.Placement p : plan.placements()) {
            Block block = world.getBlockAt(p.x(), p.y(), p.z());
            Block below = block.getRelative(BlockFace.DOWN);
            // Reads as "not open, or (below open and not filled by this loop)". A column therefore
            // only rises on cells this run actually set, which relies on the plan listing each
            // column lowest cell first.
            if (!open(block) || open(below)
                    && !done.contains(cell(p.x(), p.y() - 1, p.z()))) {
                dropped++;
                continue;
            }
            // On the grass fill, only top cells become grass blocks; the cells below get the fill
            // material.
            block.setType(type == GrenadeType.FILL_GRASS && p.top()
                    ? Material.GRASS_BLOCK : material, true);
            done.add(cell(p.x(), p.y(), p.z()));
            placed++;
        }
        Location at = centre(world, plan.groundX(), plan.groundY(),
                plan.groundZ());
        // Leftovers are returned by default, at the ground spot the plan found.
        if (section(type.kind).getBoolean("drop-leftovers", true)) {
            drop(world, at, type.ingredient,
                    FillPlan.returned(dropped, settings.blocks()));
        }
        effects(world, at, (type == GrenadeType.FILL_GRASS
                        ? Material.GRASS_BLOCK : material).createBlockData(),
                material.createBlockData().getSoundGroup().getPlaceSound());
        plugin.getLogger().fine("Fill grenade " + type.id() + ": "
                + placed + " placed, " + dropped + " dropped");
    }

    void dig(Impact impact) {
        GrenadeType type = impact.type();
        World world = impact.world();
        // The set is read once, so the plan and the removal loop test the same materials even if a
        // reload replaces the field in between.
        Set<Material> materials = digMaterials;
        DigPlan.Result plan = DigPlan.plan(new DigPlan.Ground() {
            @Override
            public boolean open(int x, int y, int z) {
                return openAt(world, x, y, z);
            }

            @Override
            public boolean diggable(int x, int y, int z) {
                if (!inHeight(world, y) || !loaded(world, x, z)) {
                    return false;
                }
                Block block = world.getBlockAt(x, y, z);
                if (!materials.contains(block.getType())) {
                    return false;
                }
                // A block next to liquid (above or beside) stays, so
                // digging never lets liquid flow in.
                for (BlockFace face : new BlockFace[]{BlockFace.UP,
                        BlockFace.NORTH, BlockFace.SOUTH,
                        BlockFace.EAST, BlockFace.WEST}) {
                    if (liquid(block.getRelative(face))) {
                        return false;
                    }
                }
                return mayChange(impact, block, block.getType());
            }
        }, impact.x(), impact.y(), impact.z(),
                new DigPlan.Settings(budget(type), radius(type), MAX_FALL));
        Map<Material, Integer> drops = new EnumMap<>(Material.class);
        ItemStack pickaxe = new ItemStack(Material.IRON_PICKAXE);
        ItemStack shovel = new ItemStack(Material.IRON_SHOVEL);
        BlockData dust = null;
        int removed = 0;
        for (DigPlan.Removal r : plan.removals()) {
            Block block = world.getBlockAt(r.x(), r.y(), r.z());
            // The block may have changed since the plan was made.
            if (!materials.contains(block.getType())) {
                continue;
            }
            // A replaceable block resting on top (grass, flowers,
            // snow) is broken first and its drops collected.
            Block above = block.getRelative(BlockFace.UP);
            if (above.getType() != Material.AIR
                    && above.getType() != Material.CAVE_AIR
                    && open(above) && !liquid(above)) {
                // If the flag refuses the block on top, the block under it is kept as well.
                if (!areaAllows(impact, above)) {
                    continue;
                }
                for (ItemStack drop : above.getDrops()) {
                    drops.merge(drop.getType(), drop.getAmount(),
                            Integer::sum);
                }
                // The top block is removed with physics, so the upper half of a tall plant goes
                // with it. The block below is removed next, with physics.
                above.setType(Material.AIR, true);
            }
            // Drops as if mined with an iron pickaxe, or an iron
            // shovel where the pickaxe yields nothing.
            Collection<ItemStack> got = block.getDrops(pickaxe);
            if (got.isEmpty()) {
                got = block.getDrops(shovel);
            }
            for (ItemStack drop : got) {
                drops.merge(drop.getType(), drop.getAmount(),
                        Integer::sum);
            }
            // The particles use the first removed block's look; gravel stands in when nothing was
            // dug.
            if (dust == null) {
                dust = block.getBlockData();
            }
            block.setType(Material.AIR, true);
            removed++;
        }
        Location at = centre(world, plan.groundX(), plan.groundY(),
                plan.groundZ());
        // Drops were merged per material across all removals, so each material is dropped in full
        // stacks plus one remainder.
        for (var entry : drops.entrySet()) {
            drop(world, at, entry.getKey(), entry.getValue());
        }
        effects(world, at, dust != null ? dust
                : Material.GRAVEL.createBlockData(),
                Sound.BLOCK_GRAVEL_BREAK);
        plugin.getLogger().fine("Dig grenade: " + removed + " removed");
    }

    private static boolean liquid(Block block) {
        Material type = block.getType();
        if (type == Material.WATER || type == Material.LAVA
                || type == Material.BUBBLE_COLUMN) {
            return true;
        }
        // A waterlogged block counts as liquid, too.
        return block.getBlockData() instanceof Waterlogged waterlogged
                && waterlogged.isWaterlogged();
    }

    /** Drops the impact down through open cells, at most
     * {@link #MAX_FALL} blocks, to rest on the ground. */
    private int[] ground(Impact impact) {
        World world = impact.world();
        int y = impact.y();
        // Descends while the cell below is open, for at most MAX_FALL steps. The result is the
        // cell resting above the ground, or still in mid-air if the fall ran out.
        for (int n = 0; n < MAX_FALL
                && openAt(world, impact.x(), y - 1, impact.z()); n++) {
            y--;
        }
        return new int[]{impact.x(), y, impact.z()};
    }

    private static final Set<String> CROPS = Set.of(
            "WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "MELON_STEM",
            "PUMPKIN_STEM", "SWEET_BERRY_BUSH", "COCOA",
            "TORCHFLOWER_CROP", "PITCHER_CROP");

    /** The block currently being fertilized by a grenade and the
     * thrower it is done for, so {@link #onFertilize} can check
     * every block the bone meal changes. */
    private Block fertilizedBlock;

    private Player fertilizer;

    void grow(Impact impact) {
        World world = impact.world();
        int[] g = ground(impact);
        int radius = radius(impact.type());
        List<GrowPlan.Target> targets = new ArrayList<>();
        Map<Long, Block> blocks = new HashMap<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (!FillPlan.inRadius(dx, dz, radius)
                        || !loaded(world, g[0] + dx, g[2] + dz)) {
                    continue;
                }
                // Scans from four below to three above the ground. The cell above each must also
                // be inside the world, since growth happens there.
                for (int y = g[1] - 4; y <= g[1] + 3; y++) {
                    if (!inHeight(world, y)
                            || !inHeight(world, y + 1)) {
                        continue;
                    }
                    Block block = world.getBlockAt(g[0] + dx,
                            y, g[2] + dz);
                    GrowPlan.Kind kind = growKind(block);
                    if (kind == null) {
                        continue;
                    }
                    // For grass and dirt, the checked cell is the one above, with a dandelion as
                    // the placed block. Dirt itself is checked against the flag separately when it
                    // is converted.
                    Block target = kind == GrowPlan.Kind.PLANT
                            ? block : block.getRelative(BlockFace.UP);
                    if (!mayChange(impact, target,
                            kind == GrowPlan.Kind.PLANT
                                    ? block.getType()
                                    : Material.DANDELION)) {
                        continue;
                    }
                    // Bone meal on grass spreads plants around it, so
                    // the surrounding area must allow changes too.
                    if (kind == GrowPlan.Kind.GRASS
                            && !spreadAllowed(impact, block)) {
                        continue;
                    }
                    targets.add(new GrowPlan.Target(block.getX(),
                            block.getY(), block.getZ(), kind));
                    // Maps the plan's targets back to their blocks, keyed the same way as occupied
                    // cells.
                    blocks.put(cell(block.getX(), block.getY(),
                            block.getZ()), block);
                }
            }
        }
        ConfigurationSection s = section(GrenadeType.Kind.GROWTH);
        GrowPlan.Settings settings = new GrowPlan.Settings(
                budget(impact.type()), s.getInt("grass-spots", 3),
                s.getDouble("dirt-to-grass-chance", 0.3));
        // The ground position is mixed with the world's full time. Two grenades landing on the
        // same spot at different ticks pick different growth, while the same spot and tick repeat
        // it. Multiplication binds before XOR.
        long seed = g[0] * 341873128712L ^ g[2] * 132897987541L
                ^ g[1] ^ world.getFullTime();
        int applied = 0;
        for (GrowPlan.Target t : GrowPlan.growth(targets, g[0], g[1],
                g[2], settings, seed)) {
            Block block = blocks.get(cell(t.x(), t.y(), t.z()));
            // Turning dirt into grass changes the dirt block itself,
            // so the grenades flag is checked at that block.
            if (t.kind() == GrowPlan.Kind.DIRT
                    && !areaAllows(impact, block)) {
                continue;
            }
            boolean ok = t.kind() == GrowPlan.Kind.DIRT
                    ? setGrass(block) : fertilize(impact, block);
            if (!ok) {
                continue;
            }
            applied++;
            plugin.core().particle().spawn(Particle.HAPPY_VILLAGER,
                    centre(world, t.x(), t.y() + 1, t.z()), 6,
                    0.4, 0.3, 0.4, 0, null);
        }
        Location at = centre(world, g[0], g[1], g[2]);
        effects(world, at, Material.MOSS_BLOCK.createBlockData(),
                Sound.ITEM_BONE_MEAL_USE);
        plugin.getLogger().fine("Growth grenade: "
                + applied + " applications");
    }

    /** Applies bone meal to a block on the thrower's behalf. */
    private boolean fertilize(Impact impact, Block block) {
        // The two fields are set only for the length of the applyBoneMeal call, so onFertilize
        // matches only growth this method causes. The finally block clears them even when the call
        // throws.
        fertilizedBlock = block;
        // An offline thrower or a dispenser counts as no actor.
        fertilizer = impact.actor() != null
                && impact.actor().isOnline() ? impact.actor() : null;
        try {
            return block.applyBoneMeal(BlockFace.UP);
        } finally {
            fertilizedBlock = null;
            fertilizer = null;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent event) {
        // Bone meal events for any other block are left alone, and so are all events when there
        // are no flags.
        if (!event.getBlock().equals(fertilizedBlock)
                || BlockIntegrations.flags(plugin) == PluginFlags.NONE) {
            return;
        }
        // If any changed block lies where the grenades flag refuses,
        // the whole growth is cancelled.
        for (BlockState change : event.getBlocks()) {
            if (!BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.GRENADES,
                    fertilizer, change.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /** Converts an open dirt block to grass; returns whether a
     * conversion happened (the caller counts it). */
    private static boolean setGrass(Block block) {
        if (block.getType() != Material.DIRT) {
            return false;
        }
        block.setType(Material.GRASS_BLOCK, true);
        return true;
    }

    /**
     * Whether grenade terrain may land here — the explicit
     * grenades flag alone.
     */
    private boolean areaAllows(Impact impact, Block block) {
        // The flag is asked for the thrower when online; a dispenser
        // has no actor.
        Player actor = impact.actor() != null && impact.actor().isOnline()
                ? impact.actor() : null;
        return BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.GRENADES,
                actor, block.getLocation());
    }

    /**
     * Whether bone meal on this grass block may spread: each of the
     * four corners three blocks away, one block up, must allow the
     * change.
     */
    private boolean spreadAllowed(Impact impact, Block grass) {
        // Checks the four corners three blocks out diagonally, one block up. Cells between the
        // corners are not checked individually.
        for (int[] d : new int[][]{{3, 3}, {3, -3}, {-3, 3}, {-3, -3}}) {
            Block corner = grass.getRelative(d[0], 1, d[1]);
            if (!mayChange(impact, corner, Material.DANDELION)) {
                return false;
            }
        }
        return true;
    }

    private static GrowPlan.Kind growKind(Block block) {
        Material type = block.getType();
        BlockData data = block.getBlockData();
        if (Tag.SAPLINGS.isTagged(type)) {
            return GrowPlan.Kind.PLANT;
        }
        // Crops are matched by name and only while they are below their maximum age; fully grown
        // crops are skipped.
        if (CROPS.contains(type.name())
                && data instanceof Ageable age
                && age.getAge() < age.getMaximumAge()) {
            return GrowPlan.Kind.PLANT;
        }
        Material above = block.getRelative(BlockFace.UP).getType();
        boolean air = above == Material.AIR
                || above == Material.CAVE_AIR;
        // Grass grows plants only with plain or cave air directly above it.
        if (type == Material.GRASS_BLOCK && air) {
            return GrowPlan.Kind.GRASS;
        }
        // Dirt is converted only when it has air above and grass on at least one side.
        if (type == Material.DIRT && air) {
            for (BlockFace face : new BlockFace[]{BlockFace.NORTH,
                    BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                if (block.getRelative(face).getType()
                        == Material.GRASS_BLOCK) {
                    return GrowPlan.Kind.DIRT;
                }
            }
        }
        return null;
    }

    void seed(Impact impact) {
        World world = impact.world();
        Material crop = impact.type().material;
        int[] g = ground(impact);
        int radius = radius(impact.type());
        List<GrowPlan.Target> farmland = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (!FillPlan.inRadius(dx, dz, radius)
                        || !loaded(world, g[0] + dx, g[2] + dz)) {
                    continue;
                }
                for (int y = g[1] - 4; y <= g[1] + 3; y++) {
                    if (!inHeight(world, y)
                            || !inHeight(world, y + 1)) {
                        continue;
                    }
                    Block block = world.getBlockAt(g[0] + dx,
                            y, g[2] + dz);
                    if (block.getType() == Material.FARMLAND) {
                        Block above = block.getRelative(BlockFace.UP);
                        // Seeds go only on farmland whose cell above is plain air; cave air does
                        // not count here.
                        if (above.getType() == Material.AIR
                                && mayChange(impact, above, crop)) {
                            farmland.add(new GrowPlan.Target(
                                    above.getX(), above.getY(),
                                    above.getZ(),
                                    GrowPlan.Kind.PLANT));
                        }
                    }
                }
            }
        }
        int planted = 0;
        for (GrowPlan.Target t : GrowPlan.seeds(farmland, g[0], g[1], g[2],
                budget(impact.type()))) {
            Block block = world.getBlockAt(t.x(), t.y(), t.z());
            // Rechecked at placement, since planting earlier spots or other changes may have
            // filled this one.
            if (block.getType() != Material.AIR) {
                continue;
            }
            block.setType(crop, true);
            planted++;
        }
        Location at = centre(world, g[0], g[1], g[2]);
        effects(world, at, Material.FARMLAND.createBlockData(),
                Sound.ITEM_CROP_PLANT);
        plugin.getLogger().fine("Seed grenade: " + planted + " planted");
    }

    void light(Impact impact) {
        World world = impact.world();
        GrenadeType type = impact.type();
        ConfigurationSection s = section(type.kind);
        LightPlan.Settings settings = new LightPlan.Settings(
                budget(type), radius(type),
                s.getInt("light-below", 8), s.getInt("spacing", 4));
        // Light starts from the impact cell itself, while growth and seed first drop to the
        // ground.
        int startY = impact.y();
        List<LightPlan.Spot> spots = LightPlan.plan(
                new LightPlan.Ground() {
                    @Override
                    public boolean air(int x, int y, int z) {
                        return inHeight(world, y) && loaded(world, x, z)
                                && Grenades.air(world.getBlockAt(x, y, z));
                    }

                    @Override
                    public boolean floor(int x, int y, int z) {
                        if (!inHeight(world, y - 1)) {
                            return false;
                        }
                        Block below = world.getBlockAt(x, y - 1, z);
                        // The torch floor must be solid, not liquid, sturdy at its top centre, and
                        // must not hold an inventory, so containers are never used as floors.
                        return below.getType().isSolid() && !liquid(below)
                                && below.getBlockData().isFaceSturdy(
                                BlockFace.UP,
                                BlockSupport.CENTER)
                                && !(below.getState() instanceof InventoryHolder);
                    }

                    @Override
                    public int light(int x, int y, int z) {
                        return world.getBlockAt(x, y, z).getLightFromBlocks();
                    }

                    @Override
                    public boolean allowed(int x, int y, int z) {
                        return mayChange(impact, world.getBlockAt(x, y, z),
                                Material.TORCH);
                    }
                }, impact.x(), startY, impact.z(), settings);
        int placed = 0;
        for (LightPlan.Spot spot : spots) {
            Block block = world.getBlockAt(spot.x(), spot.y(), spot.z());
            // The spot may have filled since planning; such a spot counts as unplaced, and its
            // torch is returned below.
            if (!air(block)) {
                continue;
            }
            block.setType(Material.TORCH, true);
            placed++;
        }
        // Effects and leftovers appear at the impact cell, not at a ground spot.
        Location at = centre(world, impact.x(), impact.y(), impact.z());
        if (s.getBoolean("drop-leftovers", true)) {
            // Unplaced torches are returned through the same rule as fill leftovers.
            drop(world, at, Material.TORCH,
                    FillPlan.returned(settings.torches() - placed,
                            settings.torches()));
        }
        effects(world, at, Material.GLOWSTONE.createBlockData(),
                Sound.BLOCK_WOOD_PLACE);
        plugin.getLogger().fine("Light grenade: " + placed + " torches");
    }

    private static boolean air(Block block) {
        Material type = block.getType();
        return type == Material.AIR || type == Material.CAVE_AIR;
    }

    /** The grenade ingredients as lower-case, dash-separated names. */
    static Set<String> ingredients() {
        // Keeps the grenade types' order. Types sharing an ingredient give one name, for example
        // RED_SAND becomes "red-sand".
        Set<String> names = new LinkedHashSet<>();
        for (GrenadeType type : GrenadeType.values()) {
            names.add(type.ingredient.name().toLowerCase(
                    Locale.ROOT).replace('_', '-'));
        }
        return names;
    }
}
