// Stand-in for the server: entities kept in memory (position, world, id, data, health), without game mechanics.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Backing of an {@link Entity}: where it is, which world tracks it, its ids, velocity, persistent data
 * and custom name, and whether it was removed. {@link Living} adds health and potion effects.
 */
public class StandinEntity extends Standin.Backing {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int entityId = IDS.incrementAndGet();
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private final PersistentDataContainer data = new SimplePersistentData();
    private Component customName;
    private int spawnTick = currentTick();
    private CreatureSpawnEvent.SpawnReason spawnReason = CreatureSpawnEvent.SpawnReason.CUSTOM;
    private boolean removed;

    protected StandinEntity(EntityType type, UUID uniqueId, Location at) {
        this.type = type;
        this.uniqueId = uniqueId;
        this.location = at.clone();
    }

    /** Spawns an entity of the given type at a location: the proxy implements {@code type}, the world tracks it. */
    public static <T extends Entity> T spawn(World world, Location at, Class<T> type) {
        return spawn(world, at, type, null);
    }

    /** As {@link #spawn(World, Location, Class)}, running {@code prepare} before the world tracks the entity. */
    public static <T extends Entity> T spawn(World world, Location at, Class<T> type, Consumer<? super T> prepare) {
        return spawn(world, at, type, CreatureSpawnEvent.SpawnReason.CUSTOM, prepare);
    }

    /**
     * Makes the entity, runs {@code prepare}, then fires CreatureSpawnEvent (living entities, with the
     * reason) or EntitySpawnEvent; unless a listener cancels it, the world tracks the entity. A
     * cancelled spawn answers the entity, removed (not valid).
     */
    public static <T extends Entity> T spawn(World world, Location at, Class<T> type, CreatureSpawnEvent.SpawnReason reason,
            Consumer<? super T> prepare) {
        EntityType entityType = typeOf(type);
        Location where = new Location(world, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
        StandinEntity backing = LivingEntity.class.isAssignableFrom(type)
                ? new Living(entityType, UUID.randomUUID(), where)
                : new StandinEntity(entityType, UUID.randomUUID(), where);
        T entity = Standin.of(type, backing);
        if (entity instanceof ExperienceOrb) {
            backing.properties().put("Count", 1);
            backing.properties().put("SpawnReason", ExperienceOrb.SpawnReason.CUSTOM);
        }
        if (reason != null) backing.spawnReason = reason;
        if (prepare != null) prepare.accept(entity);
        EntitySpawnEvent event = entity instanceof LivingEntity living
                ? new CreatureSpawnEvent(living, backing.spawnReason)
                : new EntitySpawnEvent(entity);
        backing.call(event);
        if (event.isCancelled()) backing.removed = true;
        if (!backing.removed) track(world, entity);
        return entity;
    }

    /** The entity type spawned for an entity interface; kinds that cannot be spawned are refused. */
    public static EntityType typeOf(Class<? extends Entity> type) {
        if (type == null || type == Player.class) throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        for (EntityType candidate : EntityType.values()) {
            if (candidate.getEntityClass() == type) return candidate;
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    /** The backing of a stand-in entity. */
    public static StandinEntity of(Entity entity) {
        return Standin.backing(entity);
    }

    static void track(World world, Entity entity) {
        if (Standin.backing(world) instanceof StandinWorld standin) standin.track(entity);
    }

    static void untrack(World world, Entity entity) {
        if (Standin.backing(world) instanceof StandinWorld standin) standin.untrack(entity);
    }

    protected Server server() {
        return Bukkit.getServer();
    }

    protected int currentTick() {
        Server server = server();
        return server == null ? 0 : server.getCurrentTick();
    }

    protected void call(Event event) {
        Server server = server();
        if (server != null && server.getPluginManager() != null) server.getPluginManager().callEvent(event);
    }

    // Identity and place

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the entity at once; a change of world moves it to the new world's entities. */
    public boolean teleport(Location to) {
        if (removed || to == null) return false;
        World from = getWorld();
        Location target = to.getWorld() == null
                ? new Location(from, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch()) : to.clone();
        if (target.getWorld() != from) untrack(from, self());
        location = target;
        if (target.getWorld() != from) track(target.getWorld(), self());
        return true;
    }

    /**
     * The cause is ignored and no event fires here. On the server, a player's teleport fires
     * PlayerTeleportEvent with this cause, and a listener can cancel it.
     */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return teleport(to);
    }

    /**
     * Completes at once on the calling thread and loads no chunk. The server's future completes
     * only after the target chunk has been loaded.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(to, cause));
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    /** Width and height of the entity's box. */
    protected double[] size() {
        // Fixed per type, with nothing depending on age or size: a baby mob or a large magma cube
        // keeps the listed box, unlike on the server.
        return switch (type) {
            case PLAYER -> new double[] {0.6, 1.8};
            case ITEM, SNOWBALL -> new double[] {0.25, 0.25};
            case EXPERIENCE_ORB -> new double[] {0.5, 0.5};
            case FALLING_BLOCK -> new double[] {0.98, 0.98};
            case BLOCK_DISPLAY -> new double[] {0, 0};
            case BEE -> new double[] {0.7, 0.6};
            case SPIDER -> new double[] {1.4, 0.9};
            case CAVE_SPIDER -> new double[] {0.7, 0.5};
            case CREEPER -> new double[] {0.6, 1.7};
            case ENDERMAN -> new double[] {0.6, 2.9};
            case SILVERFISH, ENDERMITE -> new double[] {0.4, 0.3};
            case VEX -> new double[] {0.4, 0.8};
            case PHANTOM -> new double[] {0.9, 0.5};
            case MAGMA_CUBE -> new double[] {1.04, 1.04};
            case ELDER_GUARDIAN -> new double[] {1.9975, 1.9975};
            case WARDEN -> new double[] {0.9, 2.9};
            case RAVAGER -> new double[] {1.95, 2.2};
            case WITHER -> new double[] {0.9, 3.5};
            case WITHER_SKELETON -> new double[] {0.7, 2.4};
            case SKELETON, STRAY, BOGGED -> new double[] {0.6, 1.99};
            default -> new double[] {0.6, 1.95};
        };
    }

    public BoundingBox getBoundingBox() {
        double[] size = size();
        double half = size[0] / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + size[1], location.getZ() + half);
    }

    public double getWidth() {
        return size()[0];
    }

    public double getHeight() {
        return size()[1];
    }

    /** The other entities of this entity's world within the given distances on each axis. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        World world = getWorld();
        if (world == null) return nearby;
        for (Entity entity : world.getNearbyEntities(location, x, y, z)) {
            if (entity != self) nearby.add(entity);
        }
        return nearby;
    }

    // Life

    public void remove() {
        if (removed) return;
        removed = true;
        untrack(getWorld(), self());
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isValid() {
        return !isDead();
    }

    public int getTicksLived() {
        return Math.max(0, currentTick() - spawnTick);
    }

    public void setTicksLived(int ticks) {
        if (ticks < 1) throw new IllegalArgumentException("Age value (" + ticks + ") must be positive");
        spawnTick = currentTick() - ticks;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Whether the entity was spawned with the SPAWNER reason. */
    public boolean fromMobSpawner() {
        return spawnReason == CreatureSpawnEvent.SpawnReason.SPAWNER;
    }

    // Names

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    public String getCustomName() {
        return customName == null ? null : PlainTextComponentSerializer.plainText().serialize(customName);
    }

    public void setCustomName(String name) {
        this.customName = name == null ? null : Component.text(name);
    }

    /** The custom name if any, else the type's name ("Zombie", "Experience Orb"). */
    public String getName() {
        if (customName != null) return getCustomName();
        StringBuilder name = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + " #" + entityId + " at " + location.getX() + "," + location.getY()
                + "," + location.getZ() + (removed ? ", removed" : "") + "}";
    }

    /** Backing of a {@link LivingEntity}: health within its maximum, potion effects, looking at blocks. */
    public static class Living extends StandinEntity {
        private double health;
        private double maxHealth;
        private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

        protected Living(EntityType type, UUID uniqueId, Location at) {
            super(type, uniqueId, at);
            this.maxHealth = defaultMaxHealth(type);
            this.health = maxHealth;
        }

        static double defaultMaxHealth(EntityType type) {
            return switch (type) {
                case BEE -> 10;
                case SILVERFISH, ENDERMITE -> 8;
                case CAVE_SPIDER -> 12;
                case VEX -> 14;
                case SPIDER, PIGLIN, MAGMA_CUBE -> 16;
                case EVOKER, VINDICATOR, PILLAGER -> 24;
                case WITCH -> 26;
                case ENDERMAN -> 40;
                case ELDER_GUARDIAN -> 80;
                case RAVAGER -> 100;
                case WITHER -> 300;
                case WARDEN -> 500;
                default -> 20;
            };
        }

        public double getHealth() {
            return health;
        }

        /** The experience a kill of this mob gives, by type: most monsters 5, animals 1 to 3. */
        public int getPossibleExperienceReward() {
            return switch (getType()) {
                case BEE -> 1 + ThreadLocalRandom.current().nextInt(3);
                case MAGMA_CUBE -> 1;   // the smallest size; the stand-in keeps no size
                case ENDERMITE, VEX -> 3;
                case ELDER_GUARDIAN, EVOKER -> 10;
                case RAVAGER -> 20;
                case WITHER -> 50;
                default -> 5;
            };
        }

        public void setHealth(double health) {
            if (health < 0 || health > maxHealth) {
                throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth);
            }
            this.health = health;
        }

        public double getMaxHealth() {
            return maxHealth;
        }

        public void setMaxHealth(double maxHealth) {
            if (maxHealth <= 0) throw new IllegalArgumentException("Max health amount (" + maxHealth + ") must be greater than 0");
            this.maxHealth = maxHealth;
            health = Math.min(health, maxHealth);
        }

        /** Lowers the stored health; nothing else happens (no events, armour or knock-back). */
        public void damage(double amount) {
            if (!isDead()) health = Math.max(0, health - amount);
        }

        /**
         * The source is ignored here, while the server records it as the damager of the hit.
         */
        public void damage(double amount, Entity source) {
            damage(amount);
        }

        @Override
        public boolean isDead() {
            return super.isDead() || health <= 0;
        }

        /** The maximum health attribute; other attributes are not kept. */
        public AttributeInstance getAttribute(Attribute attribute) {
            if (attribute == null || attribute.getKey() == null) return null;
            String key = attribute.getKey().getKey();
            if (!key.equals("max_health") && !key.equals("generic.max_health")) return null;
            return Standin.of(AttributeInstance.class, new MaxHealth(this));
        }

        public boolean addPotionEffect(PotionEffect effect) {
            return addPotionEffect(effect, false);
        }

        /**
         * Replaces any effect of the same type and answers true. No EntityPotionEffectEvent fires
         * and no tick counts durations down, so an effect lasts until it is removed. The server
         * fires the event, combines the new effect with an existing one of that type and lets
         * effects expire.
         */
        public boolean addPotionEffect(PotionEffect effect, boolean force) {
            effects.put(effect.getType(), effect);
            return true;
        }

        public Collection<PotionEffect> getActivePotionEffects() {
            return new ArrayList<>(effects.values());
        }

        public PotionEffect getPotionEffect(PotionEffectType type) {
            return effects.get(type);
        }

        public boolean hasPotionEffect(PotionEffectType type) {
            return effects.containsKey(type);
        }

        public void removePotionEffect(PotionEffectType type) {
            effects.remove(type);
        }

        public double getEyeHeight() {
            // Always 0.85 of the box height from size(), e.g. 1.53 for a player's 1.8. The server
            // uses each type's own eye height, which is 1.62 for a standing player.
            return getHeight() * 0.85;
        }

        public Location getEyeLocation() {
            Location eye = getLocation();
            eye.setY(eye.getY() + getEyeHeight());
            return eye;
        }

        /** The first block along the line of sight that is neither empty nor liquid, within the distance. */
        public Block getTargetBlockExact(int maxDistance) {
            Location eye = getEyeLocation();
            World world = eye.getWorld();
            if (world == null) return null;
            Vector direction = eye.getDirection();
            Block last = null;
            // Samples the line every 0.05 blocks and tests whole cells, so a slab or fence counts
            // as a full block, and a corner clipped by less than one step can be missed. The
            // server ray-traces the actual block shapes.
            for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
                Block block = world.getBlockAt((int) Math.floor(eye.getX() + direction.getX() * travelled),
                        (int) Math.floor(eye.getY() + direction.getY() * travelled),
                        (int) Math.floor(eye.getZ() + direction.getZ() * travelled));
                if (block.equals(last)) continue;
                last = block;
                if (!block.isEmpty() && !block.isLiquid()) return block;
            }
            return null;
        }

        /** Same world, and no solid block between the two eyes. */
        public boolean hasLineOfSight(Entity other) {
            if (other == null || other.getWorld() != getWorld()) return false;
            Location from = getEyeLocation();
            Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
            double distance = from.distance(to);
            if (distance > 128) return false;
            World world = from.getWorld();
            for (double travelled = 0; travelled < distance; travelled += 0.1) {
                double part = travelled / distance;
                Block block = world.getBlockAt((int) Math.floor(from.getX() + (to.getX() - from.getX()) * part),
                        (int) Math.floor(from.getY() + (to.getY() - from.getY()) * part),
                        (int) Math.floor(from.getZ() + (to.getZ() - from.getZ()) * part));
                // Judges each point 0.1 apart by the material's isSolid, where the server's ray
                // trace uses the block's collision shape, so a partial block here blocks sight
                // across its whole cell.
                if (block.getType().isSolid()) return false;
            }
            return true;
        }

        // Bee: hasStung and setHasStung name the same property differently.

        public boolean hasStung() {
            return Boolean.TRUE.equals(properties().get("HasStung"));
        }
    }

    /** Backing of the maximum health attribute of a living entity. */
    public static class MaxHealth extends Standin.Backing {
        private final Living living;

        MaxHealth(Living living) {
            this.living = living;
        }

        /**
         * No modifiers are kept, so the value always equals the base value. On the server,
         * modifiers are applied on top of the base.
         */
        public double getValue() {
            return living.getMaxHealth();
        }

        public double getBaseValue() {
            return living.getMaxHealth();
        }

        public void setBaseValue(double value) {
            living.setMaxHealth(value);
        }
    }
}
