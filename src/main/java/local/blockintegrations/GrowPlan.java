package local.blockintegrations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SplittableRandom;

/** Picks which blocks a growth or seed grenade acts on, nearest to the impact
 *  point first, with ties broken by coordinates so the result does not depend on
 *  the input order. */
final class GrowPlan {

    /** The Chebyshev distance two chosen grass blocks must at least be apart. */
    static final int GRASS_SPACING = 4;

    /** What a target is. */
    enum Kind { PLANT, GRASS, DIRT }

    /** One candidate: the surface block to grow on. */
    record Target(int x, int y, int z, Kind kind) {}

    /** The per-application limits: how many targets in total, how many grass spots,
     *  and the chance for each dirt block. */
    record Settings(int applications, int grassSpots, double dirtChance) {
        Settings {
            // Applications are held to 0–256, grass spots to 0–64 and the chance to 0–1. A NaN or
            // infinite chance becomes 0.3. The isFinite check comes first because clamping NaN
            // would still give NaN.
            applications = Math.clamp(applications, 0, 256);
            grassSpots = Math.clamp(grassSpots, 0, 64);
            dirtChance = Double.isFinite(dirtChance) ? Math.clamp(dirtChance, 0, 1) : 0.3;
        }
    }

    private GrowPlan() {}

    /** Picks what to grow, nearest first: plants, then spaced-out grass, then dirt
     *  by chance, all within the application budget. */
    static List<Target> growth(List<Target> candidates, int cx, int cy, int cz, Settings settings, long seed) {
        List<Target> ordered = new ArrayList<>(candidates);
        // Squared distance keeps the same order as true distance without a square root. Ties
        // broken by x, y and z make the order independent of the input list.
        ordered.sort(Comparator.comparingInt((Target t) -> square(t.x() - cx) + square(t.y() - cy) + square(t.z() - cz))
                .thenComparingInt(Target::x).thenComparingInt(Target::y).thenComparingInt(Target::z));

        List<Target> chosen = new ArrayList<>();
        // Plants are taken first and may use the whole budget, leaving nothing for grass or dirt.
        for (Target t : ordered) {
            if (t.kind() == Kind.PLANT && chosen.size() < settings.applications()) {
                chosen.add(t);
            }
        }

        List<Target> grass = new ArrayList<>();
        for (Target t : ordered) {
            if (t.kind() == Kind.GRASS && grass.size() < settings.grassSpots()
                    && chosen.size() < settings.applications()) {
                boolean apart = true;
                for (Target g : grass) {
                    // Spacing ignores y. For example, (0,0) and (3,5) give max(3,5) = 5, which is
                    // apart, while (0,0) and (3,3) give 3 < 4, so the farther spot is skipped.
                    if (Math.max(Math.abs(g.x() - t.x()), Math.abs(g.z() - t.z())) < GRASS_SPACING) {
                        apart = false;
                        break;
                    }
                }
                if (apart) {
                    grass.add(t);
                    chosen.add(t);
                }
            }
        }

        // The same seed and candidates give the same dirt picks. A random number is drawn only for
        // dirt that passes the budget check, so the budget affects which later dirt blocks win.
        SplittableRandom pick = new SplittableRandom(seed);
        for (Target t : ordered) {
            if (t.kind() == Kind.DIRT && chosen.size() < settings.applications()
                    && pick.nextDouble() < settings.dirtChance()) {
                chosen.add(t);
            }
        }
        return List.copyOf(chosen);
    }

    /** The farmland nearest the given point, at most {@code budget} of it. */
    static List<Target> seeds(List<Target> candidates, int cx, int cy, int cz, int budget) {
        List<Target> ordered = new ArrayList<>(candidates);
        ordered.sort(Comparator.comparingInt((Target t) -> square(t.x() - cx) + square(t.y() - cy) + square(t.z() - cz))
                .thenComparingInt(Target::x).thenComparingInt(Target::y).thenComparingInt(Target::z));
        // A negative budget gives an empty list, and a budget above the count gives all
        // candidates. Kind is not checked here.
        return List.copyOf(ordered.subList(0, Math.min(Math.max(0, budget), ordered.size())));
    }

    private static int square(int value) {
        return value * value;
    }
}
