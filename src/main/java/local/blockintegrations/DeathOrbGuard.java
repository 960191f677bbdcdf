/*
 * Keeps death spots as spheres of radius 8 that last five minutes, stored in insertion order. died
 * adds one and drops the oldest beyond 512 entries, and protects reports whether a point lies
 * inside any live sphere in the same world.
 */
package local.blockintegrations;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * A small bounded set of temporary protected regions around places where
 * players died.
 */
final class DeathOrbGuard {
    static final double RADIUS = 8.0;
    static final long MILLIS = 5L * 60L * 1000L;
    static final int MAX_PLACES = 512;

    private record Place(UUID world, double x, double y, double z, long until) {}

    private final Deque<Place> places = new ArrayDeque<>();

    void died(UUID world, double x, double y, double z, long now) {
        prune(now);
        places.addLast(new Place(world, x, y, z, now + MILLIS));
        while (places.size() > MAX_PLACES) places.removeFirst();
    }

    boolean protects(UUID world, double x, double y, double z, long now) {
        prune(now);
        for (Place place : places) {
            if (!place.world().equals(world)) continue;
            double dx = place.x() - x;
            double dy = place.y() - y;
            double dz = place.z() - z;
            if (dx * dx + dy * dy + dz * dz <= RADIUS * RADIUS) return true;
        }
        return false;
    }

    boolean isEmpty() {
        return places.isEmpty();
    }

    void clear() {
        places.clear();
    }

    /**
     * Pruning only from the head works because every entry gets the same lifetime, so deadlines
     * rise in insertion order as long as now never decreases.
     */
    private void prune(long now) {
        while (!places.isEmpty() && places.peekFirst().until() <= now) places.removeFirst();
    }
}
