package local.blockintegrations;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Where a torch-lighter puts torches. A flood fill outward from the
 * start position finds the dark floor that is actually reachable through
 * air within the radius, so rooms sealed off by a wall never get a torch.
 *
 * Pure logic over a read-only callback, so the search is testable
 * without a world.
 */
final class LightPlan {
    /** How far the fill may climb or descend from the start. */
    static final int HEIGHT = 4;

    /** Light level a torch emits. */
    static final int TORCH_LIGHT = 14;

    /** What the flood fill needs to know about the world, in injectable
     *  form. The fill only moves through air cells it reached by
     *  stepping one block along an axis, so it stays in one connected
     *  space.
     *
     *  {@code allowed} is asked last and only for spots that would
     *  otherwise be chosen. */
    interface Ground {
        boolean air(int x, int y, int z);

        boolean floor(int x, int y, int z);

        int light(int x, int y, int z);

        boolean allowed(int x, int y, int z);
    }

    /** Plan parameters, kept out of the method signature. */
    record Settings(int torches, int radius, int lightBelow, int spacing) {
        Settings {
            // For example, torches 100 becomes 64 and radius 0 becomes 1.
            torches = Math.clamp(torches, 0, 64);
            radius = Math.clamp(radius, 1, 16);
            lightBelow = Math.clamp(lightBelow, 1, 15);
            spacing = Math.clamp(spacing, 1, 16);
        }
    }

    /** One planned torch position. */
    record Spot(int x, int y, int z) {
    }

    private LightPlan() {
    }

    /**
     * The floor blocks to light, nearest the start first, never closer
     * than {@code settings.spacing} to an already-chosen torch and never
     * within the light reach of one.
     *
     * @return at most {@code settings.torches} spots, nearest first
     */
    static List<Spot> plan(Ground ground, int playerX, int playerY, int playerZ,
        Settings settings) {
        // The start cell must be air, since the fill only ever walks through air.
        if (settings.torches() == 0 || !ground.air(playerX, playerY, playerZ)) return List.of();
        int r = settings.radius();

        Set<Long> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{ playerX, playerY, playerZ });
        seen.add(key(playerX, playerY, playerZ));
        List<Spot> found = new ArrayList<>();

        int[][] step = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 },
            { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            // Every queued cell is air, the start cell included, so any of them can become a spot
            // when reported as floor and darker than lightBelow.
            if (ground.floor(cell[0], cell[1], cell[2])
                && ground.light(cell[0], cell[1], cell[2]) < settings.lightBelow) {
                found.add(new Spot(cell[0], cell[1], cell[2]));
            }
            for (int[] d : step) {
                int x = cell[0] + d[0];
                int y = cell[1] + d[1];
                int z = cell[2] + d[2];
                // Bounds are tested first, then seen, then air. Because seen is marked before the
                // air test, each cell reaches the world callback at most once.
                if (Math.abs(y - playerY) > 4
                    || !FillPlan.inRadius(x - playerX, z - playerZ, r)
                    || !seen.add(key(x, y, z))
                    || !ground.air(x, y, z)) continue;
                queue.add(new int[]{ x, y, z });
            }
        }

        found.sort(Comparator.comparingInt((Spot s) -> d2(s, playerX, playerY, playerZ))
            // Ties break by position, so the order is deterministic.
            .thenComparingInt(Spot::y)
            .thenComparingInt(Spot::x)
            .thenComparingInt(Spot::z));

        // Two measures: the straight-line distance keeps torches spread
        // out, and the block-step distance skips spots that a chosen
        // torch already lights to the threshold.
        List<Spot> torches = new ArrayList<>();
        // Torch light drops one per block step, so within litBy steps it still reaches lightBelow.
        // lightBelow 8 gives 6; at 15 litBy is -1 and only spacing applies.
        int litBy = TORCH_LIGHT - settings.lightBelow;
        for (Spot cell : found) {
            if (torches.size() >= settings.torches) break;
            boolean close = false;
            for (Spot placed : torches) {
                int gx = cell.x - placed.x;
                int gy = cell.y - placed.y;
                int gz = cell.z - placed.z;
                // With spacing 5, squared distances under 25 are too close.
                if (gx * gx + gy * gy + gz * gz < settings.spacing * settings.spacing
                    || Math.abs(gx) + Math.abs(gy) + Math.abs(gz) <= litBy) {
                    close = true;
                    break;
                }
            }
            if (close || !ground.allowed(cell.x, cell.y, cell.z)) continue;
            torches.add(cell);
        }
        return List.copyOf(torches);
    }

    private static int d2(Spot s, int x, int y, int z) {
        int dx = s.x - x;
        int dy = s.y - y;
        int dz = s.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** x and z take 26 bits each, y takes 12: comfortably beyond any
     *  world the fill can reach. */
    private static long key(int x, int y, int z) {
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }
}
