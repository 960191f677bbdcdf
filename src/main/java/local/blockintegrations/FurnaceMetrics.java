/*
 * Counts smelt cycles, fuel items, output items and yield-bonus items per furnace over the last
 * minute. smelt and fuel append samples, merging those that fall in the same clock second. Each
 * window keeps a running total, so snapshot only drops expired seconds from the head before
 * returning that total. Windows are keyed by block and capped at 4096, with the earliest-added
 * evicted first, and an empty window is removed when read.
 */
package local.blockintegrations;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * One-minute in-memory performance windows for individual furnaces. Snapshot values are
 * maintained incrementally so sampling remains constant cost for every block.
 */
final class FurnaceMetrics {
    static final long WINDOW_MILLIS = 60_000L;
    private static final int MAX_TRACKED_FURNACES = 4096;
    private final LongSupplier clock;
    private final Map<BlockKey, Window> windows = new LinkedHashMap<>();

    /**
     * Milliseconds from the monotonic nanosecond timer, so wall-clock changes cannot reorder
     * samples. The other constructor accepts any millisecond source.
     */
    FurnaceMetrics() { this(() -> System.nanoTime() / 1_000_000L); }

    FurnaceMetrics(LongSupplier clock) { this.clock = clock; }

    void smelt(BlockKey key, int outputItems, boolean yieldBonus) {
        record(key, new Sample(clock.getAsLong(), 1, 0, Math.max(0, outputItems), yieldBonus ? 1 : 0));
    }

    void fuel(BlockKey key) { record(key, new Sample(clock.getAsLong(), 0, 1, 0, 0)); }

    Snapshot snapshot(BlockKey key) {
        Window window = windows.get(key);
        if (window == null) return Snapshot.EMPTY;
        prune(window, clock.getAsLong());
        if (window.samples.isEmpty()) {
            windows.remove(key);
            return Snapshot.EMPTY;
        }
        return window.snapshot;
    }

    void remove(BlockKey key) { windows.remove(key); }

    /** Removes the metrics of all furnaces in the given chunk. */
    void removeChunk(UUID worldId, int chunkX, int chunkZ) {
        windows.keySet().removeIf(key -> key.worldId().equals(worldId)
                && (key.x() >> 4) == chunkX && (key.z() >> 4) == chunkZ);
    }

    void clear() { windows.clear(); }

    private void record(BlockKey key, Sample sample) {
        Window window = windows.get(key);
        if (window == null) {
            // The LinkedHashMap keeps insertion order, so the first key is the earliest-added
            // furnace still tracked.
            if (windows.size() >= MAX_TRACKED_FURNACES) windows.remove(windows.keySet().iterator().next());
            window = new Window();
            windows.put(key, window);
        }
        long second = sample.time() / 1000L;
        Sample last = window.samples.peekLast();
        // A sample in the same second as the tail replaces the tail with their sum. The old tail
        // is subtracted from the total, merged, and the merged sample is added back below. Samples
        // at 5200 ms and 5900 ms both fall in second 5 and become one.
        if (last != null && last.time() / 1000L == second) {
            window.snapshot = window.snapshot.subtract(last);
            last = last.add(sample);
            window.samples.removeLast();
        } else last = sample;
        window.samples.addLast(last);
        window.snapshot = window.snapshot.add(last);
        prune(window, sample.time());
    }

    private void prune(Window window, long now) {
        // Whole seconds at or before the cutoff expire. With now = 70500, the cutoff second is 10,
        // so a sample from second 10 is dropped and second 11 stays.
        long cutoffSecond = (now - WINDOW_MILLIS) / 1000L;
        while (!window.samples.isEmpty() && window.samples.peekFirst().time() / 1000L <= cutoffSecond) {
            Sample expired = window.samples.removeFirst();
            window.snapshot = window.snapshot.subtract(expired);
        }
    }

    record Snapshot(long smeltCycles, long fuelItems, long outputItems, long yieldBonusItems) {
        static final Snapshot EMPTY = new Snapshot(0, 0, 0, 0);
        Snapshot add(Sample sample) {
            return new Snapshot(smeltCycles + sample.smelt(), fuelItems + sample.fuel(),
                    outputItems + sample.output(), yieldBonusItems + sample.yieldBonus());
        }
        Snapshot subtract(Sample sample) {
            return new Snapshot(smeltCycles - sample.smelt(), fuelItems - sample.fuel(),
                    outputItems - sample.output(), yieldBonusItems - sample.yieldBonus());
        }
    }

    /** Aggregate counts for one second to keep memory bounded under burst traffic. */
    private record Sample(long time, long smelt, long fuel, long output, long yieldBonus) {
        Sample add(Sample other) {
            return new Sample(time, smelt + other.smelt, fuel + other.fuel,
                    output + other.output, yieldBonus + other.yieldBonus);
        }
    }

    private static final class Window {
        final Deque<Sample> samples = new ArrayDeque<>();
        Snapshot snapshot = Snapshot.EMPTY;
    }
}
