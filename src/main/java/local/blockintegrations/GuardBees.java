/*
 * Makes bees from upgraded hives attack nearby hostile mobs, and optionally players and tamed
 * pets. Hive positions are gathered from chunks flagged in their persistent data, either when
 * remember is called or when a flagged chunk loads. A repeating patrol reads each hive's upgrade
 * tier, assigns up to that many bees to visible targets, and stands down bees that got no
 * assignment this round. The damage handler cancels any sting by an assigned bee that hits
 * something other than its current, still eligible target. The defending map is the state shared
 * by patrol, the handler and stop.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Beehive;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;

final class GuardBees {

    private final UtilityUpgradeManager manager;
    /**
     * Block keys of hives to patrol; patrol drops keys whose chunk is unloaded or whose tier is 0,
     * and load adds them back when a flagged chunk loads.
     */
    private final Set<BlockKey> hives = new HashSet<>();
    private final NamespacedKey guardedChunk;
    /**
     * Each bee the last patrol assigned, mapped to the entity it was told to attack; standDown,
     * stop and sting compare against this target.
     */
    private final Map<Bee, LivingEntity> defending = new HashMap<>();

    GuardBees(UtilityUpgradeManager manager) {
        this.manager = manager;
        guardedChunk = new NamespacedKey(manager.plugin.host(), "has-guard-hives");
    }

    void remember(Block hive) {
        // The chunk flag lets load skip chunks without guard hives instead of scanning their tile
        // entities on every chunk load.
        hive.getChunk().getPersistentDataContainer().set(guardedChunk, PersistentDataType.BYTE, (byte) 1);
        hives.add(BlockKey.of(hive));
    }

    private void load(Chunk chunk) {
        if (!chunk.getPersistentDataContainer().has(guardedChunk, PersistentDataType.BYTE)) return;
        for (BlockState state : chunk.getTileEntities()) {
            // Every beehive in a flagged chunk is added, upgraded or not; patrol removes those
            // whose tier reads 0.
            if (state instanceof Beehive) hives.add(BlockKey.of(state.getBlock()));
        }
    }

    void start() {
        final BlockIntegrations plugin = manager.plugin;
        // Chunks loaded before the load listener is registered are scanned once here.
        for (final World world : plugin.getServer().getWorlds())
            for (final Chunk chunk : world.getLoadedChunks()) load(chunk);

        final EventStages stages = plugin.core().priority().stages();
        stages.handle(plugin.host(), ChunkLoadEvent.class, EventStage.OBSERVE, event -> load(event.getChunk()));
        stages.handle(plugin.host(), EntityDamageByEntityEvent.class, EventStage.PROTECT, this::sting);
        manager.tasks.timer(20L, 20L, this::patrol);
    }

    private int tier(Location hive) {
        // Shifting block coordinates right by 4 gives chunk coordinates, so a hive in an unloaded
        // chunk reads as tier 0 without loading the chunk.
        return hive != null && hive.getWorld().isChunkLoaded(hive.getBlockX() >> 4, hive.getBlockZ() >> 4)
                ? manager.tier(hive.getBlock(), UtilityUpgrade.HIVE) : 0;
    }

    private boolean eligible(Location hive, Entity entity, int radius) {
        if (!(entity instanceof LivingEntity) || !entity.isValid() || entity.isDead() || radius == 0) return false;
        // Distances are compared squared: with radius 5, an entity 6 blocks away (36 > 25) is
        // rejected.
        if (!entity.getWorld().equals(hive.getWorld()) || entity.getLocation().distanceSquared(hive) > radius * radius)
            return false;
        if (entity instanceof Player player) {
            if (!manager.plugin.getConfig().getBoolean("guard-hives.target-players", false)) return false;
            final GameMode mode = player.getGameMode();
            if (mode != GameMode.SURVIVAL && mode != GameMode.ADVENTURE) return false;
        } else if (entity instanceof Tameable pet && pet.isTamed()) {
            if (!manager.plugin.getConfig().getBoolean("guard-hives.target-pets", false))
                return false;
        } else if (!(entity instanceof Enemy)) return false;
        // Only candidates that passed the type and config checks reach the final region check
        // between hive and entity.
        return manager.region(hive, entity.getLocation());
    }

    private void patrol() {
        final Set<Bee> assigned = new HashSet<>();
        // Iterates a copy because keys are removed from the set inside the loop.
        for (final BlockKey key : List.copyOf(hives)) {
            final World world = Bukkit.getWorld(key.worldId());
            if (world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ())) {
                hives.remove(key);
                continue;
            }
            // With the feature off the key is kept but no bee is assigned, so the sweep below
            // stands down every defender.
            if (!manager.plugin.on(Feature.HIVE)) continue;
            final Block block = world.getBlockAt(key.x(), key.y(), key.z());
            final int tier = manager.tier(block, UtilityUpgrade.HIVE);
            if (tier == 0) hives.remove(key);
            else defend(block, tier, assigned);
        }
        // Iterates a copy because standDown removes entries from the map.
        for (final Bee bee : List.copyOf(defending.keySet()))
            if (!assigned.contains(bee)) standDown(bee, defending.get(bee));
    }

    void defend(Block block, int tier, Set<Bee> assigned) {
        final Location hive = block.getLocation();
        final int radius = UtilityUpgrade.guardRadius(tier);
        final List<Bee> guards = new ArrayList<>();
        final List<LivingEntity> enemies = new ArrayList<>();
        for (final Entity entity : block.getWorld().getNearbyEntities(hive, radius, radius, radius)) {
            // getNearbyEntities searches a box, so the squared-distance test trims guards in its
            // corners; bees that have already stung are never guards.
            if (entity instanceof Bee bee && hive.equals(bee.getHive()) && !bee.hasStung()
                    && bee.getLocation().distanceSquared(hive) <= radius * radius) guards.add(bee);
            else if (eligible(hive, entity, radius)) enemies.add((LivingEntity) entity);
        }
        if (enemies.isEmpty()) return;
        // Too few guards outside: release the bees resting in the hive.
        if (guards.size() < tier && block.getState() instanceof Beehive nest && nest.getEntityCount() > 0)
            for (final Bee resident : nest.releaseEntities()) {
                // Released bees get this hive as home so they pass the same guard test on later
                // patrols.
                resident.setHive(hive);
                if (!resident.hasStung()) guards.add(resident);
            }
        // Nearest enemies come first, so each guard takes the closest enemy it can see.
        enemies.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(hive)));
        int count = 0;
        for (final Bee bee : guards) {
            final LivingEntity target = enemies.stream().filter(bee::hasLineOfSight).findFirst().orElse(null);
            if (target == null) continue;
            defending.put(bee, target);
            if (!target.equals(bee.getTarget())) bee.setTarget(target);
            bee.setAnger(40);
            assigned.add(bee);
            // At most tier bees are assigned: with tier 2 and four guards that each see an enemy,
            // the loop stops after the second.
            if (++count == tier) break;
        }
    }

    private void standDown(Bee bee, LivingEntity old) {
        // Only the target this class assigned is cleared, so a bee that picked another target on
        // its own keeps it.
        if (bee.isValid() && old != null && old.equals(bee.getTarget())) {
            bee.setTarget(null);
            bee.setAnger(0);
        }
        defending.remove(bee);
    }

    void stop() {
        // Resets only bees still chasing their recorded target; the map itself is left untouched.
        defending.forEach((bee, target) -> {
            if (bee.isValid() && target.equals(bee.getTarget())) {
                bee.setTarget(null);
                bee.setAnger(0);
            }
        });
    }

    private void sting(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Bee bee) || !defending.containsKey(bee)) return;
        final Location hive = bee.getHive();
        final int radius = UtilityUpgrade.guardRadius(tier(hive));
        // A defending bee may only hurt its assigned target, and only while that target is still
        // eligible under the radius of the hive's current tier; every other hit is cancelled.
        if (!event.getEntity().equals(defending.get(bee)) || !eligible(hive, event.getEntity(), radius)) {
            event.setCancelled(true);
            return;
        }
        if (manager.plugin.on(Feature.GUARD_SURVIVAL))
            manager.tasks.now(() -> {
                // The cancel flag and bee validity are read when the scheduled task runs; clearing
                // hasStung keeps the bee usable as a guard, since defend skips bees that have
                // stung.
                if (!event.isCancelled() && bee.isValid()) bee.setHasStung(false);
            });
    }
}
