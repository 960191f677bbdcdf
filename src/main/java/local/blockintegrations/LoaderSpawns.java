package local.blockintegrations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Mob spawning around chunk loaders: which mob, how many, and where it
 * can believably stand - the creature itself is created through
 * {@link World#spawn}.
 *
 * Pure where it can be: the weighted pick, the cap and the darkness
 * test take plain numbers, so they are exercisable without a server.
 */
final class LoaderSpawns {
    /** Default mob weights per environment config key. */
    static final Map<String, Map<String, Integer>> DEFAULT_MOBS = defaults();

    /**
     * Keys match lower-cased World.Environment names; an environment with no key here gets no
     * defaults.
     */
    private static Map<String, Map<String, Integer>> defaults() {
        Map<String, Map<String, Integer>> all = new LinkedHashMap<>();
        Map<String, Integer> normal = new LinkedHashMap<>();
        normal.put("zombie", 100);
        normal.put("skeleton", 100);
        normal.put("spider", 100);
        normal.put("creeper", 100);
        normal.put("enderman", 10);
        normal.put("witch", 5);
        all.put("normal", Collections.unmodifiableMap(normal));
        Map<String, Integer> nether = new LinkedHashMap<>();
        nether.put("zombified_piglin", 100);
        nether.put("magma_cube", 15);
        all.put("nether", Collections.unmodifiableMap(nether));
        all.put("the_end", Map.of("enderman", 100));
        return Collections.unmodifiableMap(all);
    }

    /** A mob with its relative chance among the others. */
    record Weighted(EntityType type, int weight) {
    }

    private LoaderSpawns() {
    }

    /** Parses a config block into weighted tables per environment,
     *  ignoring names that are not living entity types and weights
     *  that are not positive. Environments without own entries use
     *  the defaults. */
    static Map<World.Environment, List<Weighted>> read(ConfigurationSection section) {
        Map<World.Environment, List<Weighted>> out = new EnumMap<>(World.Environment.class);
        for (World.Environment environment : World.Environment.values()) {
            String key = environment.name().toLowerCase(java.util.Locale.ROOT);
            Map<String, Integer> defaults = DEFAULT_MOBS.get(key);
            ConfigurationSection own = section == null ? null
                : section.getConfigurationSection(key);
            Map<String, Integer> names = new LinkedHashMap<>();
            // An environment's own non-empty entries replace its defaults completely instead of
            // merging with them.
            if (own == null || own.getKeys(false).isEmpty()) {
                if (defaults != null) names.putAll(defaults);
            } else {
                for (String name : own.getKeys(false)) {
                    // A non-numeric weight reads as 0 and is dropped below.
                    names.put(name, own.getInt(name, 0));
                }
            }
            List<Weighted> list = new ArrayList<>();
            names.forEach((name, weight) -> {
                EntityType type = type(name);
                if (type != null && weight != null && weight > 0) {
                    list.add(new Weighted(type, weight));
                }
            });
            out.put(environment, List.copyOf(list));
        }
        return out;
    }

    /** The living entity type for a config name, or null when the name
     *  is unknown or not a living entity. */
    static EntityType type(String name) {
        if (name == null) return null;
        try {
            EntityType type = EntityType.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
            // Types with no entity class are rejected along with non-living ones.
            Class<?> impl = type.getEntityClass();
            return impl != null && LivingEntity.class.isAssignableFrom(impl)
                ? type : null;
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** The weighted pick, pure: {@code roll} is any int, folded into
     *  the total weight. */
    static EntityType pick(List<Weighted> table, int roll) {
        int total = 0;
        for (Weighted entry : table) total += entry.weight();
        // An empty table, or one with no positive weight, picks nothing.
        if (total <= 0) return null;
        // floorMod keeps negative rolls in range. With zombie 100 and witch 5 the total is 105:
        // roll -1 folds to 104, which passes zombie's 100 and leaves 4, under witch's 5.
        int at = Math.floorMod(roll, total);
        for (Weighted entry : table) {
            if (at < entry.weight()) return entry.type();
            at -= entry.weight();
        }
        return table.get(table.size() - 1).type();
    }

    /** Budget of {@code perLoader} for each held chunk, clamped to
      *  the absolute hard cap. */
    static int cap(int heldChunks, int perLoader, int hardCap) {
        // For example, 4 chunks at 3 each gives 12, cut to 10 by a hard cap of 10. A negative hard
        // cap gives 0.
        return Math.max(0, Math.min(hardCap, heldChunks * Math.max(0, perLoader)));
    }

    /** A spot is dark enough when it has no block light and its light
     *  is at most the roll folded into 0 to 7. */
    static boolean dark(int blockLight, int skyLight, int darkness) {
        // darkness 13 folds to 5, and -1 folds to 7.
        return blockLight <= 0 && skyLight <= Math.floorMod(darkness, 8);
    }

    /**
     * A believable spot in the column at x/z: passable, non-liquid feet
     * and head above solid, occluding ground. Starts at a random height
     * below the surface and settles up to eight blocks down. Null when
     * no such spot is found.
     */
    static Block spot(World world, int x, int z, Random random) {
        // top is one above the highest block and min is one above the world floor, so the block
        // under the feet stays inside the world.
        int top = world.getHighestBlockYAt(x, z) + 1;
        int min = world.getMinHeight() + 1;
        if (top <= min) return null;
        // Rolls from min to top inclusive: min -63 and top 65 give nextInt(129).
        int y = min + random.nextInt(Math.max(1, top - min + 1));
        // Settle downward a little: a ground-level roll starts in air.
        for (int down = 0; down < 8 && y - down > min; down++) {
            Block feet = world.getBlockAt(x, y - down, z);
            if (!free(feet)) continue;
            Block floor = feet.getRelative(0, -1, 0);
            if (!floor.getType().isSolid() || !floor.getType().isOccluding()) continue;
            if (free(feet.getRelative(0, 1, 0))) return feet;
            return null; // a floor with no headroom
        }
        return null;
    }

    private static boolean free(Block block) {
        return block.isPassable() && !block.isLiquid();
    }

    /** True when a player who is not a spectator is within
     *  {@code margin} blocks of the anchor. */
    static boolean playerNear(World world, Location anchor, double margin) {
        double limit = margin * margin;
        for (Player player : world.getPlayers()) {
            if (player.getGameMode() == GameMode.SPECTATOR) continue;
            // Comparing squared distances spares a square root.
            if (player.getLocation().distanceSquared(anchor) <= limit) return true;
        }
        return false;
    }

    /** Spawns the mob with the NATURAL spawn reason when the server
     *  offers that spawn method, otherwise through the plain spawn.
     *  Returns null when the type has no entity class. */
    static Entity spawn(World world, Location at, EntityType type, java.util.function.Consumer<Entity> prepare) {
        Class<? extends Entity> impl = type.getEntityClass();
        if (impl == null) return null;
        // Looked up once. LOOKED is set before the attempt, so a failed lookup is not retried.
        if (!LOOKED) {
            LOOKED = true;
            try {
                Class<?> reasons = Class
                    .forName("org.bukkit.event.entity.CreatureSpawnEvent$SpawnReason");
                reason = reasons.getField("NATURAL").get(null);
                method = World.class.getMethod("spawn", Location.class, Class.class,
                    reasons, java.util.function.Consumer.class);
            } catch (ReflectiveOperationException | LinkageError none) {
                method = null; // no NATURAL reason -> everything is CUSTOM
            }
        }
        if (method != null) {
            try {
                // Exceptions thrown inside the reflective spawn also arrive as
                // ReflectiveOperationException, so they too lead to a plain spawn attempt.
                return (Entity) method.invoke(world, at, impl, reason, prepare);
            } catch (ReflectiveOperationException broken) {
                // Fall back to the plain spawn below.
            }
        }
        // The method reference adapts prepare to whatever Consumer type this overload takes.
        return world.spawn(at, impl, prepare::accept);
    }

    /**
     * Null means every spawn goes through the plain overload.
     */
    private static java.lang.reflect.Method method;
    private static Object reason;
    private static boolean LOOKED;
}
