// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends WorldInfo, Keyed {
    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);

    Chunk[] getLoadedChunks();

    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    Map<Plugin, Collection<Chunk>> getPluginChunkTickets();

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
            Predicate<? super Entity> filter);

    Collection<Entity> getNearbyEntities(BoundingBox boundingBox);

    Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<? super Entity> filter);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    long getFullTime();

    long getGameTime();

    Difficulty getDifficulty();

    boolean getAllowMonsters();

    <T> T getGameRuleValue(GameRule<T> rule);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    <T extends Entity> T spawn(Location location, Class<T> clazz, CreatureSpawnEvent.SpawnReason reason,
            Consumer<? super T> function);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);

    enum Environment {
        NORMAL,
        NETHER,
        THE_END,
        CUSTOM
    }
}
