/*
 * Declares the plugin's area flags and a check interface for them, with an allow-all instance for
 * when area flags are unavailable. create picks between NONE and Registered. Registered registers
 * every Key once at construction and keeps the returned AreaFlag per key in an EnumMap. The
 * default methods all route to check, choosing the player or location-only form and whether to
 * prompt. The BlockKey variants first rebuild a Location from the stored world id and coordinates.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.EnumMap;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Plugin-owned area flags and their allow-all fallback. */
interface PluginFlags {
    /** Area flag identifiers. */
    enum Key {
        COMBOS(true),
        SORTER(true),
        VACUUM(false),
        LAUNCHER(true),
        BOOSTER(true),
        FLOAT_LIFT(true),
        HEAL_BLOCK(false),
        HARVESTER(false),
        WARP_PADS(true),
        XP_COLLECTOR(false),
        CHUNK_LOADER(false),
        XP_BURNER(true),
        MEGA_TORCH(false),
        ITEM_LIFT(false),
        MOB_GRIPPER(false),
        TOWERS(false),
        TRAPS(false),
        FURNACE_UPGRADES(false),
        WORKSTATIONS(false),
        ANVILS(true),
        GRENADES(true);

        /**
         * Selects the registered kind: true registers the flag as AreaFlag.Kind.PLAYER and false
         * as AreaFlag.Kind.WORLD.
         */
        final boolean playerAction;

        Key(boolean playerAction) {
            this.playerAction = playerAction;
        }

        /**
         * Lower-case id with dashes, for example FLOAT_LIFT becomes float-lift; the registry uses
         * it as the flag name and in the lang keys area-flag.<id> and area-flag.<id>-desc.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    PluginFlags NONE = (flag, player, location, prompt) -> true;

    boolean check(Key flag, Player player, Location location, boolean prompt);

    default boolean allowed(Key flag, Location location) {
        return check(flag, null, location, false);
    }

    default boolean allowed(Key flag, Player player, Location location) {
        return check(flag, player, location, false);
    }

    default boolean tell(Key flag, Player player, Location location) {
        return check(flag, player, location, true);
    }

    default boolean allowed(Key flag, BlockKey block) {
        return check(flag, null, block, false);
    }

    default boolean tell(Key flag, Player player, BlockKey block) {
        return check(flag, player, block, true);
    }

    private boolean check(Key flag, Player player, BlockKey block, boolean prompt) {
        // NONE answers before the world lookup; for any other implementation, a world id that
        // Bukkit cannot find makes the check deny.
        if (this == NONE) {
            return true;
        }
        World world = Bukkit.getWorld(block.worldId());
        return world != null && check(flag, player, new Location(world, block.x(), block.y(), block.z()), prompt);
    }

    /** Registered flags, or allow-all when area flags are unsupported. */
    static PluginFlags create(boolean available, BlockIntegrations plugin) {
        return available ? new Registered(plugin) : NONE;
    }

    /** Active implementation backed by the core's area flag registry. */
    final class Registered implements PluginFlags {
        private final EnumMap<Key, AreaFlag> flags = new EnumMap<>(Key.class);

        Registered(BlockIntegrations plugin) {
            AreaFlags registry = plugin.core().area().flags();
            for (Key flag : Key.values()) {
                String base = "area-flag." + flag.id();
                flags.put(flag, registry.register(plugin.host(), flag.id(),
                        flag.playerAction ? AreaFlag.Kind.PLAYER : AreaFlag.Kind.WORLD,
                        plugin.lang().ref(base), plugin.lang().ref(base + "-desc")));
            }
        }

        @Override
        public boolean check(Key flag, Player player, Location location, boolean prompt) {
            AreaFlag registered = flags.get(flag);
            // With no player, the location-only check is used and prompt is ignored, which is why
            // the BlockKey and location-only defaults pass null.
            if (player == null) {
                return registered.allowed(location);
            }
            return prompt ? registered.allowedOrTell(player, location)
                    : registered.allowed(player, location);
        }
    }
}
