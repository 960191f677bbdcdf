/*
 * Decides whether an actor may reach the chest or chests behind an inventory. The checks are
 * world, loaded chunk, block state, lock, and an optional city-claim plugin consulted by
 * reflection through the services manager. Any reflective or runtime failure in those plugin calls
 * makes the answer false.
 */
package local.blockintegrations;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

final class ChestAccess {
  private ChestAccess() {}

  static boolean partnerLoaded(Chest chest) {
    // A block without chest data returns false, and a single chest needs no partner chunk.
    if (!(chest.getBlockData() instanceof org.bukkit.block.data.type.Chest data)) return false;
    if (data.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) return true;
    BlockFace face = data.getFacing();
    int side = data.getType() == org.bukkit.block.data.type.Chest.Type.LEFT ? 1 : -1;
    // For a LEFT half facing north (modX 0, modZ -1), side is 1, so the partner is at x+1 with the
    // same z. From x 15, that gives chunk x 16 >> 4 = 1.
    int x = chest.getX() - side * face.getModZ();
    int z = chest.getZ() + side * face.getModX();
    return chest.getWorld().isChunkLoaded(x >> 4, z >> 4);
  }

  /** Checks whether the player may access every chest behind the inventory. */
  static boolean allowed(Player player, Inventory inventory) {
    return allowed(player.getUniqueId(), player.getWorld(), inventory);
  }

  static boolean allowed(UUID actor, World world, Inventory inventory) {
    List<Location> positions;
    if (inventory instanceof DoubleChestInventory pair) {
      Location left = pair.getLeftSide().getLocation();
      Location right = pair.getRightSide().getLocation();
      // A side without a location denies access rather than being skipped.
      if (left == null || right == null) return false;
      positions = List.of(left, right);
    } else {
      Location location = inventory.getLocation();
      if (location == null) return false;
      positions = List.of(location);
    }
    for (Location position : positions) {
      // The world must be the actor's world instance, and each half's chunk must be loaded so that
      // getBlock does not reach into an unloaded chunk.
      if (position.getWorld() == null || position.getWorld() != world
          || !position.getWorld().isChunkLoaded(position.getBlockX() >> 4, position.getBlockZ() >> 4))
        return false;
      if (!(position.getBlock().getState() instanceof Chest chest) || chest.isLocked()
          || !cityAllows(actor, position))
        return false;
    }
    return true;
  }

  /**
   * This returns true only when the role value returned for the city at the location equals one of
   * the three role names. A missing service, provider or city gives false.
   */
  static boolean cityMember(UUID actor, Location location) {
    try {
      for (Class<?> service : Bukkit.getServicesManager().getKnownServices()) {
        if (!service.getName().equals("at.esoren.stadtclaim.VystormCityApi")) continue;
        Object provider = Bukkit.getServicesManager().load(service);
        if (provider == null) return false;
        Optional<?> city = (Optional<?>) service.getMethod("cityAt", Location.class)
            .invoke(provider, location);
        if (city.isEmpty()) return false;
        Object id = city.get().getClass().getMethod("id").invoke(city.get());
        Object role = service.getMethod("role", UUID.class, UUID.class).invoke(provider, actor, id);
        return Set.of("OWNER", "ASSISTANT", "RESIDENT").contains(role);
      }
      return false;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
      return false;
    }
  }

  static boolean cityAllows(UUID actor, Location location) {
    Plugin cityPlugin = Bukkit.getPluginManager().getPlugin("VystormCityClaim");
    // Without the claim plugin, there is no claim restriction. An installed but disabled plugin,
    // or one whose service is not registered, denies access.
    if (cityPlugin == null) return true;
    if (!cityPlugin.isEnabled()) return false;
    try {
      for (Class<?> service : Bukkit.getServicesManager().getKnownServices()) {
        if (!service.getName().equals("at.esoren.stadtclaim.VystormCityApi")) continue;
        Object provider = Bukkit.getServicesManager().load(service);
        if (provider == null) return false;
        Method allowed = service.getMethod(
            "allowed", UUID.class, Location.class, String.class);
        return Boolean.TRUE.equals(allowed.invoke(provider, actor, location, "CONTAINER"));
      }
      return false;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
      return false;
    }
  }
}
