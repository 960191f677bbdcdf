/*
 * Indexes cylindrical areas by world and chunk so a point lookup tests only the areas registered
 * in that point's chunk. rebuild replaces the whole index from a collection, registering each area
 * in every chunk its bounding square touches, and covering finds the first area containing a
 * point, optionally filtered by a predicate. The static helpers normalize configured spawn reasons
 * and decide whether a spawn is suppressed.
 */
package local.blockintegrations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Spatial materialization of active projection areas.  A lookup tests only
 * the candidate list in the target&apos;s chunk instead of every area.
 */
final class TorchIndex {

    /** One cylindrical area of constant radius around a block. */
    record Area(BlockKey key, int radius) {
        /**
         * Measured from the block center: the horizontal distance must be within radius and the
         * vertical offset within radius too. For radius 2 at block (0,64,0), point (2.0,64.5,0.5)
         * has dx 1.5, dz 0, so 2.25 <= 4 is covered, while (2.6,64.5,2.6) gives 2.1² + 2.1² = 8.82
         * > 4 and is not.
         */
        boolean covers(double x, double y, double z) {
            double dx = x - (key.x() + 0.5D);
            double dz = z - (key.z() + 0.5D);
            double dy = y - (key.y() + 0.5D);
            return dx * dx + dz * dz <= (double) radius * radius && Math.abs(dy) <= radius;
        }
    }

    /** Spawn reasons used when no usable reasons are configured. */
    static final Set<String> DEFAULT_REASONS = Set.of("NATURAL", "JOCKEY");

    /**
     * World UUID to packed chunk key to the areas overlapping that chunk; one area appears in
     * several lists.
     */
    private final Map<UUID, Map<Long, List<Area>>> byWorld = new HashMap<>();
    private int areas;

    /**
     * Discards all previous content; areas with a non-positive radius are skipped and not counted
     * by size.
     */
    void rebuild(Collection<Area> active) {
        byWorld.clear();
        areas = 0;
        for (Area area : active) {
            if (area.radius() <= 0) {
                continue;
            }
            areas++;
            Map<Long, List<Area>> chunks = byWorld.computeIfAbsent(area.key().worldId(), id -> new HashMap<>());
            // The shift binds looser than + and -, so this is (x - radius) >> 4 with flooring: x
            // 5, radius 8 gives -3 >> 4 = -1 and 13 >> 4 = 0, registering chunks -1 and 0.
            int minX = area.key().x() - area.radius() >> 4;
            int maxX = area.key().x() + area.radius() >> 4;
            int minZ = area.key().z() - area.radius() >> 4;
            int maxZ = area.key().z() + area.radius() >> 4;
            for (int cx = minX; cx <= maxX; cx++) {
                for (int cz = minZ; cz <= maxZ; cz++) {
                    chunks.computeIfAbsent(pack(cx, cz), k -> new ArrayList<>(1)).add(area);
                }
            }
        }
    }

    int size() {
        return areas;
    }

    Area covering(UUID world, double x, double y, double z) {
        return covering(world, x, y, z, key -> true);
    }

    Area covering(UUID world, double x, double y, double z, Predicate<BlockKey> active) {
        Map<Long, List<Area>> chunks = byWorld.get(world);
        if (chunks == null) {
            return null;
        }
        // Floors before casting so negative coordinates land in the right chunk: x -0.5 floors to
        // -1, chunk -1, whereas truncation would give 0.
        List<Area> here = chunks.get(pack((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4));
        if (here == null) {
            return null;
        }
        // With overlapping areas, the first in rebuild order that covers the point and passes the
        // predicate wins.
        for (Area area : here) {
            if (area.covers(x, y, z) && active.test(area.key())) {
                return area;
            }
        }
        return null;
    }

    static long pack(int chunkX, int chunkZ) {
        // chunkX fills the high 32 bits and chunkZ the low 32; masking stops a negative z from
        // sign-extending over x, e.g. (1, -1) packs to 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    /** Normalized non-empty configured reasons, or {@link #DEFAULT_REASONS} when nothing usable is listed. */
    static Set<String> reasons(List<String> configured) {
        if (configured == null || configured.isEmpty()) {
            return DEFAULT_REASONS;
        }
        Set<String> out = new HashSet<>();
        for (String reason : configured) {
            if (reason != null && !reason.isBlank()) {
                // Trimmed and upper-cased, so " natural " matches "NATURAL"; the returned set is
                // immutable.
                out.add(reason.trim().toUpperCase(Locale.ROOT));
            }
        }
        return out.isEmpty() ? DEFAULT_REASONS : Set.copyOf(out);
    }

    /** Whether a spawn with this reason must be suppressed for this entity. */
    static boolean blocks(Set<String> reasons, String reason, boolean hostile, boolean animal, boolean animalsToo) {
        // A null or unlisted reason never blocks; a listed reason blocks hostiles always and
        // animals only when animalsToo is set.
        return reason != null && reasons.contains(reason) && (hostile || (animalsToo && animal));
    }
}
