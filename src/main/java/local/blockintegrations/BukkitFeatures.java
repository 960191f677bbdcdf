/*
 * Gives one entry point for entity, furnace, chest and anvil features whose public Bukkit methods
 * only some servers have. Each method tries the public call first and catches NoSuchMethodError,
 * then uses a fallback: reflection on the server's internal objects through call and field, a
 * stored marker, or an older public method. Reflection failures are rethrown as
 * IllegalStateException by unavailable. markDeathOrbs must run before deathOrb can recognise death
 * orbs on servers without spawn reasons. openAnvil works through the anvilViews hook, which tests
 * can replace.
 */
package local.blockintegrations;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Furnace;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;
import org.bukkit.persistence.PersistentDataType;

/**
 * Version-isolated access to Bukkit APIs that not every supported server has.
 * Newer servers use their public methods; older servers use one explicit
 * fallback path.
 */
final class BukkitFeatures {
  /**
   * markDeathOrb writes byte 1 under this key, and deathOrb only checks that the key is present,
   * not its value.
   */
  private static final NamespacedKey DEATH_XP =
      new NamespacedKey("blockintegrations", "player_death_xp");

  private BukkitFeatures() {}

  static boolean screaming(Enderman entity) {
    try {
      // On servers without this method, the fallback asks the entity's internal handle for the
      // same flag by reflection.
      return entity.isScreaming();
    } catch (NoSuchMethodError missing) {
      try {
        Object handle = call(entity, "getHandle");
        return (boolean) call(handle, "isCreepy");
      } catch (ReflectiveOperationException failure) {
        throw unavailable(failure);
      }
    }
  }

  static int orbCount(ExperienceOrb orb) {
    try {
      return orb.getCount();
    } catch (NoSuchMethodError missing) {
      try {
        Object handle = call(orb, "getHandle");
        // The fallback reads the handle's count field directly. The field is looked up on each
        // call.
        return field(handle, "count").getInt(handle);
      } catch (ReflectiveOperationException failure) {
        throw unavailable(failure);
      }
    }
  }

  static void orbCount(ExperienceOrb orb, int count) {
    // The check runs before either path, so both the public setter and the reflective field write
    // only ever receive values of 1 or more.
    if (count < 1) throw new IllegalArgumentException("Orb count must be positive");
    try {
      orb.setCount(count);
    } catch (NoSuchMethodError missing) {
      try {
        Object handle = call(orb, "getHandle");
        field(handle, "count").setInt(handle, count);
      } catch (ReflectiveOperationException failure) {
        throw unavailable(failure);
      }
    }
  }

  static boolean deathOrb(ExperienceOrb orb) {
    try {
      // The catch also covers NoClassDefFoundError, for servers where the spawn-reason type itself
      // is absent. There the answer depends on the marker, so an orb counts only if markDeathOrbs
      // reached it.
      return "PLAYER_DEATH".equals(orb.getSpawnReason().name());
    } catch (NoSuchMethodError | NoClassDefFoundError missing) {
      return orb.getPersistentDataContainer().has(DEATH_XP, PersistentDataType.BYTE);
    }
  }

  static void markDeathOrb(ExperienceOrb orb) {
    orb.getPersistentDataContainer().set(DEATH_XP, PersistentDataType.BYTE, (byte) 1);
  }

  static void markDeathOrbs(Location death) {
    if (death.getWorld() == null) return;
    // The box query has half-sizes of 8, and the distance test then keeps only a sphere of radius
    // 8. An orb offset by (6, 6, 0) has a squared distance of 72 and is skipped, even though it
    // lies inside the box.
    for (Entity entity : death.getWorld().getNearbyEntities(death, 8, 8, 8))
      if (entity instanceof ExperienceOrb orb && entity.getLocation().distanceSquared(death) <= 64)
        markDeathOrb(orb);
  }

  static boolean consumesFuel(FurnaceBurnEvent event) {
    try {
      return event.willConsumeFuel();
    } catch (NoSuchMethodError missing) {
      // Older servers only offer the burning flag, which stands in for fuel consumption.
      return event.isBurning();
    }
  }

  /** Clears the furnace's memory of used recipes. */
  static void clearRecipes(Furnace furnace) {
    try {
      furnace.setRecipesUsed(Map.of());
    } catch (NoSuchMethodError missing) {
      try {
        // The fallback empties the recipes-used map in place on the furnace's internal snapshot
        // object, instead of replacing it with a new map.
        Object snapshot = call(furnace, "getSnapshot");
        @SuppressWarnings("unchecked")
        Map<Object, Object> recipes = (Map<Object, Object>) field(snapshot, "recipesUsed").get(snapshot);
        recipes.clear();
      } catch (ReflectiveOperationException failure) {
        throw unavailable(failure);
      }
    }
  }

  /** Resolves the recipe produced by a completed furnace batch on supported servers. */
  static CookingRecipe<?> recipe(FurnaceSmeltEvent event, Furnace furnace) {
    try {
      return event.getRecipe();
    } catch (NoSuchMethodError missing) {
      try {
        // The fallback reads the last recipe matched by the live block entity's recipe cache. It
        // returns null when the cache is empty or the key does not resolve to a cooking recipe.
        Object live = call(furnace, "getTileEntity");
        Object cache = field(live, "quickCheck").get(live);
        Object key = field(cache, "lastRecipe").get(cache);
        if (key == null) return null;
        Object identifier;
        try {
          // Newer internals expose the identifier accessor, and older ones the location accessor.
          // Each resolves to a text key that NamespacedKey parses.
          identifier = call(key, "identifier");
        } catch (NoSuchMethodException older) {
          identifier = call(key, "location");
        }
        Recipe recipe = Bukkit.getRecipe(NamespacedKey.fromString(identifier.toString()));
        return recipe instanceof CookingRecipe<?> cooking ? cooking : null;
      } catch (ReflectiveOperationException failure) {
        throw unavailable(failure);
      }
    }
  }

  static Collection<BlockState> furnaceStates(Chunk chunk) {
    try {
      return chunk.getTileEntities(
          block -> block.getType() == Material.FURNACE
              || block.getType() == Material.BLAST_FURNACE
              || block.getType() == Material.SMOKER,
          false);
    } catch (NoSuchMethodError missing) {
      // The fallback checks the state type instead of the material. Blast furnace and smoker
      // states also implement Furnace.
      return Arrays.stream(chunk.getTileEntities()).filter(Furnace.class::isInstance).toList();
    }
  }

  static Collection<BlockState> chestStates(Chunk chunk) {
    try {
      return chunk.getTileEntities(
          block -> block.getType() == Material.CHEST
              || block.getType() == Material.TRAPPED_CHEST,
          false);
    } catch (NoSuchMethodError missing) {
      // The fallback also checks the state type. Trapped chests have Chest states too, so both
      // kinds are matched as in the predicate above.
      return Arrays.stream(chunk.getTileEntities()).filter(Chest.class::isInstance).toList();
    }
  }

  /** Replaceable hook that builds an anvil view, or returns null when unsupported. */
  interface AnvilViews {
    InventoryView build(Player player, Location anvil, String title) throws ReflectiveOperationException;
  }

  /**
   * This is the default hook. Replacing it changes only the builder step of openAnvil.
   */
  static AnvilViews anvilViews = BukkitFeatures::builtAnvil;

  /** Opens an anvil menu for the block at the given location. */
  static boolean openAnvil(Player player, Location anvil, String title) {
    // There are three attempts in order: the native menu for a plain anvil, then the hook's view,
    // then a forced native open. Each attempt that yields nothing falls through to the next.
    Material anvilType = anvil.getBlock().getType();
    // The native anvil menu is only used for a plain anvil block.
    if (anvilType == Material.ANVIL) {
      try {
        if (player.openAnvil(anvil, false) != null) return true;
      } catch (NoSuchMethodError ignored) {
        // Continue with the builder below.
      }
    }
    // Unsupported block types return false here, before the hook is called.
    if (!AnvilRules.supports(anvilType)) return false;
    try {
      InventoryView view = anvilViews.build(player, anvil, title);
      if (view != null) {
        player.openInventory(view);
        return true;
      }
    } catch (ReflectiveOperationException failure) {
      // Reflection failures propagate as IllegalStateException instead of falling back to the
      // forced open.
      throw unavailable(failure);
    }
    try {
      // This passes true, where the first attempt passed false, so the menu can open even for a
      // block type the first step skipped.
      return player.openAnvil(anvil, true) != null;
    } catch (NoSuchMethodError missing) {
      return false;
    }
  }

  private static InventoryView builtAnvil(Player player, Location anvil, String title)
      throws ReflectiveOperationException {
    Class<?> menu;
    try {
      // The menu-type API is looked up by name, so servers without it get null and openAnvil
      // continues to its last step.
      menu = Class.forName("org.bukkit.inventory.MenuType");
    } catch (ClassNotFoundException absent) {
      return null;
    }
    Class<?> typed = Class.forName("org.bukkit.inventory.MenuType$Typed");
    Object builder = typed.getMethod("builder").invoke(menu.getField("ANVIL").get(null));
    Class<?> locationBuilder =
        Class.forName("org.bukkit.inventory.view.builder.LocationInventoryViewBuilder");
    // Not every builder accepts a title.
    try {
      locationBuilder.getMethod("title", String.class).invoke(builder, title);
    } catch (NoSuchMethodException ignored) {
      // Keep the server-provided title on this implementation.
    }
    locationBuilder.getMethod("location", Location.class).invoke(builder, anvil);
    // The builder is asked to check reachability before the view is built for the player.
    locationBuilder.getMethod("checkReachable", boolean.class).invoke(builder, true);
    return (InventoryView) Class.forName(
            "org.bukkit.inventory.view.builder.InventoryViewBuilder")
        .getMethod("build", HumanEntity.class)
        .invoke(builder, player);
  }

  /**
   * Walks from the runtime class up through its superclasses and invokes the first declared
   * no-argument method with this name, making it accessible first. Throws NoSuchMethodException
   * when no class declares it.
   */
  private static Object call(Object target, String name) throws ReflectiveOperationException {
    Class<?> type = target.getClass();
    while (type != null) {
      try {
        var method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
      } catch (NoSuchMethodException ignored) {
        type = type.getSuperclass();
      }
    }
    throw new NoSuchMethodException(target.getClass().getName() + "." + name);
  }

  /**
   * Uses the same superclass walk as call, but returns the accessible field so callers can both
   * read and write it.
   */
  private static Field field(Object target, String name)
      throws NoSuchFieldException {
    Class<?> type = target.getClass();
    while (type != null) {
      try {
        var field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException ignored) {
        type = type.getSuperclass();
      }
    }
    throw new NoSuchFieldException(target.getClass().getName() + "." + name);
  }

  private static IllegalStateException unavailable(Exception failure) {
    return new IllegalStateException("Native Bukkit machine feature unavailable", failure);
  }
}
