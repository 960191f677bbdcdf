/*
 * Keeps the set of locked inventory slots, 9 through 35, as an integer array under one key in a
 * persistent data container. read drops out-of-range entries and treats an unreadable tag as no
 * locks. toggle reads the set, flips one slot and writes it back. write removes the key rather
 * than storing an empty array, and the TreeSet keeps stored slots in ascending order.
 */
package local.blockintegrations;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Per-container slot-lock set, stored as a small sorted integer array in PDC. */
final class SortSlotLocks {
    /**
     * Both bounds are inclusive, so 9..35 covers 27 slots; the exception message in
     * requireValidSlot repeats these numbers.
     */
    static final int FIRST_SLOT = 9;
    static final int LAST_SLOT = 35;

    private final NamespacedKey key;

    SortSlotLocks(NamespacedKey key) {
        this.key = key;
    }

    /** @return an unmodifiable set of the valid locked slots. */
    Set<Integer> read(PersistentDataContainer data) {
        // A malformed tag reads as no locks.
        int[] stored;
        try {
            stored = data.get(key, PersistentDataType.INTEGER_ARRAY);
        } catch (IllegalArgumentException malformed) {
            return Set.of();
        }
        TreeSet<Integer> valid = new TreeSet<>();
        if (stored != null) {
            for (int slot : stored) {
                if (isValidSlot(slot)) {
                    valid.add(slot);
                }
            }
        }
        return Collections.unmodifiableSet(valid);
    }

    /** Toggles one storage slot, removing the tag when no valid locks remain. */
    boolean toggle(PersistentDataContainer data, int slot) {
        requireValidSlot(slot);
        // Copies into a fresh TreeSet because read returns an unmodifiable view.
        TreeSet<Integer> updated = new TreeSet<>(read(data));
        boolean locked;
        // remove returns true only if the slot was locked, so one call both tests and unlocks it;
        // otherwise the slot is added and reported as locked.
        if (updated.remove(slot)) {
            locked = false;
        } else {
            updated.add(slot);
            locked = true;
        }
        write(data, updated);
        return locked;
    }

    void clear(PersistentDataContainer data) {
        data.remove(key);
    }

    static boolean isValidSlot(int slot) {
        return slot >= FIRST_SLOT && slot <= LAST_SLOT;
    }

    private static void requireValidSlot(int slot) {
        if (!isValidSlot(slot)) {
            throw new IllegalArgumentException("slot must be between 9 and 35");
        }
    }

    private void write(PersistentDataContainer data, Set<Integer> slots) {
        if (slots.isEmpty()) {
            data.remove(key);
            return;
        }
        // TreeSet iteration is ascending, so locks {12, 9} are stored as [9, 12].
        data.set(key, PersistentDataType.INTEGER_ARRAY,
                slots.stream().mapToInt(Integer::intValue).toArray());
    }
}
