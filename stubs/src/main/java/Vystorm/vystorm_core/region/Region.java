// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.region;

import java.util.Map;

import org.bukkit.Location;

/**
 * A box-shaped area of one world. {@code kind} is e.g. "spawn", "safe", "city" or "arena";
 * flags map names (e.g. "build") to values. Higher priority wins where regions overlap.
 */
public record Region(String id, String kind, String world, int minX, int minY, int minZ,
                     int maxX, int maxY, int maxZ, int priority, Map<String, Object> flags) {

    public Region {
        int x0 = Math.min(minX, maxX), x1 = Math.max(minX, maxX);
        int y0 = Math.min(minY, maxY), y1 = Math.max(minY, maxY);
        int z0 = Math.min(minZ, maxZ), z1 = Math.max(minZ, maxZ);
        minX = x0; maxX = x1; minY = y0; maxY = y1; minZ = z0; maxZ = z1;
        flags = flags == null ? Map.of() : Map.copyOf(flags);
    }

    /** Unique key: kind and id. */
    public String key() {
        return kind + ":" + id;
    }

    /** Whether the block at the location lies inside (bounds inclusive). */
    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().getName().equals(world)) return false;
        int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
