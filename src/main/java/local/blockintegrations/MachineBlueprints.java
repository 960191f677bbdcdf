/*
 * Turns target versus current machine levels into a flat list of one-level construction steps,
 * then prices that list. Each key in the list is repeated once per missing level. Both pricing
 * methods replay the steps against a private copy of the current levels, so each step is priced at
 * the level it would be bought at and the caller's map is never changed.
 */
package local.blockintegrations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntBiFunction;

/** Pure helpers for machine upgrade steps. */
final class MachineBlueprints {
    private MachineBlueprints() {
    }

    /** Missing machine levels expanded into individual construction steps. */
    static <E extends Enum<E>> List<E> steps(Map<E, Integer> target, Map<E, Integer> current) {
        List<E> result = new ArrayList<>();
        // Sorting by key uses enum ordinal order, so the result does not depend on the target
        // map's iteration order; with A declared before B, target {B=2, A=1} and empty current
        // give [A, B, B].
        target.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            // Negative current levels count as zero, and a current level at or above the target
            // adds no steps.
            int from = Math.max(0, current.getOrDefault(entry.getKey(), 0));
            for (int level = from; level < entry.getValue(); level++) {
                result.add(entry.getKey());
            }
        });
        return result;
    }

    /** Number of leading steps payable with one balance snapshot. */
    static <E extends Enum<E>> int affordable(List<E> steps, Map<E, Integer> current,
                                              ToIntBiFunction<E, Integer> cost, long balance) {
        HashMap<E, Integer> next = new HashMap<>(current);
        int paid = 0;
        for (E step : steps) {
            int level = next.getOrDefault(step, 0);
            // Negative prices are clamped to zero, and the loop stops at the first unaffordable
            // step, so a cheaper step later in the list is never counted.
            int price = Math.max(0, cost.applyAsInt(step, level));
            if (price > balance) {
                break;
            }
            balance -= price;
            next.put(step, level + 1);
            paid++;
        }
        return paid;
    }

    /** Total purchase cost for a step sequence. */
    static <E extends Enum<E>> long cost(List<E> steps, Map<E, Integer> current,
                                         ToIntBiFunction<E, Integer> cost) {
        HashMap<E, Integer> next = new HashMap<>(current);
        long total = 0;
        for (E step : steps) {
            int level = next.getOrDefault(step, 0);
            total += Math.max(0, cost.applyAsInt(step, level));
            next.put(step, level + 1);
        }
        return total;
    }
}
