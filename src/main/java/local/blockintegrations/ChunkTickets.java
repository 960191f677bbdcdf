package local.blockintegrations;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Managed-ticket logic for the chunk loader. A budget ({@link #cap}) bounds how many
 * chunks can be held at once, a queue places new tickets a few per tick, and a placed
 * ticket is only removed when no loader still wants that chunk.
 *
 * <p>Kept free of Bukkit; the platform ticket calls live behind {@link Server}.
 */
final class ChunkTickets {

    /** A chunk in a world, by chunk coordinates. */
    record ChunkRef(UUID world, int x, int z) {}

    /**
     * The platform ticket operations. {@link #add} reports whether the ticket was
     * actually placed; only placed tickets are later removed.
     */
    interface Server {
        boolean add(ChunkRef chunk);

        void remove(ChunkRef chunk);
    }

    private final Server server;

    // chunk -> the loaders that want it (so a shared chunk isn't torn down early)
    private final Map<ChunkRef, Set<BlockKey>> holders = new HashMap<>();
    // loader -> the chunks it's currently granted (bookkeeping for release)
    private final Map<BlockKey, List<ChunkRef>> granted = new HashMap<>();

    /** New tickets waiting to be placed, in order. Duplicate-free via {@link #pendingSet}. */
    private final Deque<ChunkRef> pending = new ArrayDeque<>();
    private final Set<ChunkRef> pendingSet = new HashSet<>();
    /** Chunks whose ticket we actually placed (so we remove exactly those). */
    private final Set<ChunkRef> placed = new HashSet<>();

    private int cap;

    ChunkTickets(Server server, int cap) {
        this.server = server;
        cap(cap);
    }

    /** Sets the chunk budget (never negative). */
    void cap(int cap) { this.cap = Math.max(0, cap); }

    int cap() { return cap; }

    int heldChunks() { return holders.size(); }

    int placedTickets() { return placed.size(); }

    int pendingTickets() { return pending.size(); }

    List<ChunkRef> chunks(BlockKey loader) { return List.copyOf(granted.getOrDefault(loader, List.of())); }

    boolean holds(BlockKey loader) { return granted.containsKey(loader); }

    boolean placed(ChunkRef c) { return placed.contains(c); }

    Set<BlockKey> loaders() { return Set.copyOf(granted.keySet()); }

    /**
     * Set a loader's grant to exactly {@code wanted}: release what it no longer needs,
     * add what it newly needs (only as many as the cap allows — an already-held chunk
     * is shared and always granted). Returns how many chunks it now holds.
     */
    int request(BlockKey loader, List<ChunkRef> wanted) {
        // Duplicates in the wanted list collapse to one entry while order is kept, so earlier
        // chunks (the centre first, from square) claim budget slots before later ones.
        Set<ChunkRef> want = new LinkedHashSet<>(wanted);
        List<ChunkRef> before = granted.getOrDefault(loader, List.of());
        // free chunks it no longer wants
        for (ChunkRef c : before) {
            // Releasing dropped chunks before adding new ones frees their budget slots for this
            // same request.
            if (!want.contains(c)) letGo(loader, c);
        }
        List<ChunkRef> now = new ArrayList<>();
        for (ChunkRef c : want) {
            Set<BlockKey> h = holders.get(c);
            if (h != null) { h.add(loader); now.add(c); continue; }    // shared — free either way
            // The budget counts held chunks, not placed tickets, so a chunk still waiting in the
            // queue already uses a slot. With cap 9 and 9 held, a new chunk is skipped, but a
            // chunk another loader holds is still granted.
            if (holders.size() >= cap) continue;                        // budget full — skip
            Set<BlockKey> fresh = new HashSet<>();
            fresh.add(loader);
            holders.put(c, fresh);
            // queue the ticket unless it is already placed or already queued
            if (!placed.contains(c) && pendingSet.add(c)) pending.add(c);
            now.add(c);
        }
        // A loader left with nothing is dropped entirely, so holds() reports false for it.
        if (now.isEmpty()) granted.remove(loader);
        else granted.put(loader, List.copyOf(now));
        return now.size();
    }

    /** A loader was removed/unpowered: free all its chunks. */
    void release(BlockKey loader) {
        List<ChunkRef> before = granted.remove(loader);
        if (before == null) return;
        for (ChunkRef c : before) letGo(loader, c);
    }

    private void letGo(BlockKey loader, ChunkRef c) {
        Set<BlockKey> h = holders.get(c);
        if (h == null) return;
        h.remove(loader);
        if (!h.isEmpty()) return;            // another loader still wants it
        holders.remove(c);
        // nobody wants it anymore: cancel a still-queued ticket, or remove the placed one
        if (pendingSet.remove(c)) pending.remove(c);
        if (placed.remove(c)) server.remove(c);
    }

    /** Place up to {@code budget} queued tickets this tick. Returns how many were attempted. */
    int tick(int budget) {
        int done = 0;
        // A budget of zero or less places nothing and leaves the queue untouched.
        while (done < budget && !pending.isEmpty()) {
            ChunkRef c = pending.poll();
            pendingSet.remove(c);
            // a chunk nothing still wants was dropped while queued — don't place a ghost ticket
            if (!holders.containsKey(c)) continue;
            // A refused ticket is not queued again: the chunk stays held and counts against the
            // cap, but it is never passed to remove. It still counts as an attempt.
            if (server.add(c)) placed.add(c);   // only record it if the ticket was actually placed
            done++;
        }
        return done;
    }

    /** Drop every ticket we hold and reset, so a fresh loader fleet can rebuild cleanly. */
    void releaseAll() {
        // Only placed tickets go back to the server; queued ones were never sent, so clearing the
        // queue is enough.
        for (ChunkRef c : placed) server.remove(c);
        placed.clear();
        pending.clear();
        pendingSet.clear();
        holders.clear();
        granted.clear();
    }

    /**
     * The chunks of a {@code side}×{@code side} square area (Chebyshev radius
     * {@code (side-1)/2}) centred on {@code (cx,cz)} in {@code world}, leaving out the
     * offsets listed in {@code skip} as {@code "dx,dz"}. Side 1 is the centre alone,
     * 3 radius-1, 5 radius-2, and so on.
     */
    static List<ChunkRef> square(UUID world, int cx, int cz, int side, Set<String> skip) {
        // Side is at least 1, and an even side rounds down. Side 4 gives radius 1 and a 3×3 area
        // (9 chunks); side 5 gives radius 2 and 25 chunks, minus any skipped.
        int n = Math.max(1, side);
        int radius = (n - 1) / 2;
        List<ChunkRef> out = new ArrayList<>();
        // centre first, then ring by ring outward
        out.add(new ChunkRef(world, cx, cz));
        for (int ring = 1; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Each ring adds 8×ring chunks, for example 8 for ring 1 and 16 for ring 2.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue; // perimeter of this ring only
                    // Skip entries must match this exact form, with signed offsets and no spaces,
                    // such as "-1,0".
                    if (skip != null && skip.contains(dx + "," + dz)) continue;
                    out.add(new ChunkRef(world, cx + dx, cz + dz));
                }
            }
        }
        return out;
    }
}
