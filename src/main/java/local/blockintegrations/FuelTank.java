package local.blockintegrations;

import java.util.function.ToDoubleFunction;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The fuel tank of a fuel machine: liters are consumed per tick and refilled from a {@link Source}
 * when the tank cannot cover the amount. The static helpers are pure functions.
 */
final class FuelTank {
    /** Unburnt liters in the tank. */
    double left;
    /** The material last taken from the source; null once the tank ran dry. */
    Material burning;

    /**
     * One tick of consumption. Pulls from the source while the tank cannot cover {@code amount}.
     * Returns false once the source runs out; the tank is then emptied.
     */
    boolean consume(double amount, Source source) {
        // The negated comparison also catches NaN. A zero, negative or NaN amount consumes nothing
        // and reports success.
        if (!(amount > 0.0)) {
            return true;
        }
        // Several items may be pulled in one call. With left 0.5, amount 2 and items worth 1 each,
        // two are pulled and left ends at 0.5.
        while (left < amount) {
            double next = source.takeOne();
            // A zero, negative or NaN value from the source counts as run out.
            if (!(next > 0.0)) {
                // When the source runs out, the partial liters already in the tank are discarded
                // rather than kept.
                left = 0.0;
                burning = null;
                return false;
            }
            left += next;
        }
        left -= amount;
        return true;
    }

    /**
     * Adds up to {@code offered} whole liters, limited to the room left below {@code capacity}.
     * Returns liters taken.
     */
    int deposit(int offered, int capacity) {
        // The room is floored to whole liters: capacity 10 with left 3.4 gives 6. When left is
        // above capacity, the room is 0.
        int room = (int) Math.floor(Math.max(0.0, capacity - left));
        // A negative offer takes nothing.
        int taken = Math.max(0, Math.min(offered, room));
        left += taken;
        return taken;
    }

    /** Liters per tick for {@code chunks} active chunks at {@code efficiency} under a mode factor. */
    static double perTick(int chunks, double efficiency, double modeFactor) {
        // Negative inputs are clamped to 0, so the result is never negative.
        return Math.max(0, chunks) * Math.max(0.0, efficiency) * Math.max(0.0, modeFactor);
    }

    /** Converts xp per chunk per minute into xp per chunk per tick (1200 ticks a minute). */
    static double xpPerChunkTick(double xpPerChunkMinute) {
        // For example, 60 xp a minute becomes 0.05 per tick.
        return Math.max(0.0, xpPerChunkMinute) / 1200.0;
    }

    /** Efficiency from an upgrade level: 1.0 - level * step, never below {@code floor}. */
    static double efficiency(int level, double step, double floor) {
        // With step 0.1 and floor 0.5, level 3 gives 0.7 and level 6 gives 0.4, which is raised to
        // 0.5.
        return Math.max(floor, 1.0 - Math.max(0, level) * Math.max(0.0, step));
    }

    /** Whole ticks the tank plus inventory content still covers; -1 when {@code perTick} is not positive. */
    static long ticksLeft(double left, double inInventory, double perTick) {
        if (!(perTick > 0.0)) {
            return -1L;
        }
        // The 1e-9 stops float error from losing a tick: 0.3 / 0.1 is 2.9999999999999996, which
        // becomes 3.
        return (long) Math.floor((Math.max(0.0, left) + Math.max(0.0, inInventory)) / perTick + 1e-9);
    }

    /** Summed liter value of all items in {@code contents}. */
    static double stored(ItemStack[] contents, ToDoubleFunction<ItemStack> value) {
        double total = 0.0;
        if (contents != null) {
            for (ItemStack item : contents) {
                if (!HarvesterStorage.empty(item)) {
                    // An item's value counts once per item in the stack: 4 items worth 2.5 each
                    // give 10.
                    total += value.applyAsDouble(item) * item.getAmount();
                }
            }
        }
        return total;
    }

    /** A Source that removes one fuel item from the inventory per call and returns its value. */
    static Source inventory(Inventory inventory, ToDoubleFunction<ItemStack> valueOf, FuelTank tank) {
        return () -> {
            // A null inventory acts as an empty source, so consume then empties the tank and
            // returns false.
            if (inventory == null) {
                return 0.0;
            }
            ItemStack[] contents = inventory.getContents();
            // The first slot in order with a positive value is used. Items worth nothing are
            // skipped, not removed.
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack item = contents[slot];
                if (HarvesterStorage.empty(item)) {
                    continue;
                }
                double value = valueOf.applyAsDouble(item);
                if (value > 0.0) {
                    tank.burning = item.getType();
                    if (item.getAmount() <= 1) {
                        inventory.setItem(slot, null);
                    } else {
                        item.setAmount(item.getAmount() - 1);
                        // The stack is written back with setItem so the change reaches the
                        // inventory even when getContents hands out copies.
                        inventory.setItem(slot, item);
                    }
                    return value;
                }
            }
            return 0.0;
        };
    }

    /** Supplies the liters of the next fuel item, or 0 when none is left. */
    interface Source {
        double takeOne();
    }
}
