package local.blockintegrations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Material;

/** Every furnace the plugin knows about, with its owner, type and upgrade levels. */
final class FurnaceIndex {

    /** One known furnace: who owns it, which kind it is, and the level of each
     *  upgrade installed in it. */
    record Entry(UUID owner, Material type, Map<String, Integer> levels) {
        /**
         * Copying freezes the levels, so later changes to the caller's map do not reach the entry.
         * It also makes equality compare levels by content, which put relies on. Map.copyOf
         * rejects null upgrade names and null levels.
         */
        Entry { levels = Map.copyOf(levels); }

        /** Whether any upgrade is above level zero. */
        boolean upgraded() {
            return levels.values().stream().anyMatch(level -> level > 0);
        }
    }

    /** The order furnaces are listed in: world first, then x, z and y. */
    private static final Comparator<Map.Entry<BlockKey, Entry>> ORDER =
            Comparator.<Map.Entry<BlockKey, Entry>, String>comparing(e -> e.getKey().worldId().toString())
                    .thenComparingInt(e -> e.getKey().x())
                    .thenComparingInt(e -> e.getKey().z())
                    .thenComparingInt(e -> e.getKey().y());

    private final Map<BlockKey, Entry> entries = new HashMap<>();

    /** The file format version this build writes. */
    static final int SCHEMA = 1;

    /** Records a furnace, or updates it.
     *
     *  @return whether anything was recorded or changed */
    boolean put(BlockKey key, Entry entry) {
        // HashMap.put returns the previous entry, or null for a new furnace, so a new furnace
        // counts as a change. Putting an entry equal to the current one returns false. A null
        // entry throws here.
        return !entry.equals(entries.put(key, entry));
    }

    /** The entry for this furnace, or null if none is recorded. */
    Entry get(BlockKey key) {
        return entries.get(key);
    }

    /** Forgets a furnace, returning what was recorded for it, or null. */
    Entry remove(BlockKey key) {
        return entries.remove(key);
    }

    /** How many of the known furnaces have any upgrades in them at all. */
    int upgradedCount() {
        return (int) entries.values().stream().filter(Entry::upgraded).count();
    }

    /** How many furnaces are on file. */
    int size() {
        return entries.size();
    }

    /** Every furnace recorded for this owner, in the order {@link #ORDER} gives. */
    List<Map.Entry<BlockKey, Entry>> of(UUID owner) {
        List<Map.Entry<BlockKey, Entry>> result = new ArrayList<>();
        for (Map.Entry<BlockKey, Entry> entry : entries.entrySet()) {
            if (owner.equals(entry.getValue().owner())) {
                // Copying into Map.entry gives a detached pair, so callers cannot write back into
                // the index through setValue.
                result.add(Map.entry(entry.getKey(), entry.getValue()));
            }
        }
        // Sorting makes the listing order independent of HashMap iteration order. Worlds compare
        // by the text of their id, not by UUID order.
        result.sort(ORDER);
        return result;
    }

    /** Every furnace recorded, in the order {@link #ORDER} gives: world first, then
     *  {@code x}, {@code z}, {@code y}. */
    List<Map.Entry<BlockKey, Entry>> all() {
        List<Map.Entry<BlockKey, Entry>> result = new ArrayList<>();
        for (Map.Entry<BlockKey, Entry> entry : entries.entrySet()) {
            result.add(Map.entry(entry.getKey(), entry.getValue()));
        }
        result.sort(ORDER);
        return result;
    }

    /** The furnaces as they are written to disk: {@link BlockKey#serialize() the
     *  position's text form} mapped to a {@link Saved furnace}. */
    record State(Map<String, Saved> furnaces) {
        /**
         * A furnace map missing from the file (null) loads as an empty map.
         */
        State { furnaces = furnaces == null ? Map.of() : Map.copyOf(furnaces); }

        static State empty() {
            return new State(Map.of());
        }
    }

    /** One furnace on disk: its owner's id, its material name, and the level of each
     *  upgrade installed. */
    record Saved(String owner, String type, Map<String, Integer> levels) {
        Saved { levels = levels == null ? Map.of() : Map.copyOf(levels); }
    }

    /** Captures the entries for writing, keeping only upgrades above level zero. */
    State save() {
        Map<String, Saved> out = new LinkedHashMap<>();
        for (Map.Entry<BlockKey, Entry> entry : entries.entrySet()) {
            // A TreeMap writes each furnace's upgrades sorted by name, so the same levels always
            // serialize the same way. Levels at zero are dropped here and read back as absent.
            Map<String, Integer> levels = new TreeMap<>();
            entry.getValue().levels().forEach((upgrade, level) -> {
                if (level > 0) levels.put(upgrade, level);
            });
            out.put(entry.getKey().serialize(),
                    new Saved(entry.getValue().owner().toString(), entry.getValue().type().name(), levels));
        }
        return new State(out);
    }

    /** Replaces the entries with what was saved. Anything malformed loses only that
     *  furnace. */
    void load(State state) {
        // Clearing first makes load a full replacement: an empty state leaves the index empty.
        entries.clear();
        for (Map.Entry<String, Saved> saved : state.furnaces().entrySet()) {
            // Bad position text, owner id or material name throws IllegalArgumentException. Null
            // fields throw too. Either way, only that furnace is dropped.
            try {
                BlockKey key = BlockKey.parse(saved.getKey());
                UUID owner = UUID.fromString(saved.getValue().owner());
                Material type = Material.valueOf(saved.getValue().type());
                // Furnaces saved with a material that is no longer a furnace are dropped without
                // error.
                if (!FurnaceManager.isFurnace(type)) continue;
                Map<String, Integer> levels = new LinkedHashMap<>();
                // Null or negative saved levels become 0. For example, -3 loads as 0 and is
                // dropped again on the next save.
                saved.getValue().levels().forEach((upgrade, level) -> levels.put(upgrade, Math.max(0, level == null ? 0 : level)));
                entries.put(key, new Entry(owner, type, levels));
            } catch (RuntimeException ignored) {
                // malformed entry: skip this furnace
            }
        }
    }
}
