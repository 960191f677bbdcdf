package local.blockintegrations;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Owner-name cache and resolution queue. */
final class OwnerNames {
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Deque<UUID> pending = new ArrayDeque<>();
    private final Set<UUID> queued = new HashSet<>();

    /**
     * Cached name, queuing unknown IDs. Never blocks the caller.
     *
     * @param id owner ID
     * @return cached name, or null
     */
    String name(UUID id) {
        if (id == null) {
            return null;
        }
        String cached = names.get(id);
        // The queued set is never cleared, so each ID is queued at most once per instance. A
        // failed lookup is not queued again.
        if (cached == null && queued.add(id)) {
            pending.add(id);
        }
        return cached;
    }

    /** Cached name or short ID fallback. */
    String nameOrShortId(UUID id) {
        String name = name(id);
        // The id must not be null here. The fallback is the first 8 characters of the UUID string.
        return name != null ? name : id.toString().substring(0, 8);
    }

    void seen(UUID id, String name) {
        if (id != null && name != null && !name.isBlank()) {
            names.put(id, name);
        }
    }

    /** Resolve up to {@code limit} queued IDs; failed lookups are skipped. */
    int resolve(int limit, Function<UUID, String> resolver) {
        int done = 0;
        while (done < limit && !pending.isEmpty()) {
            UUID id = pending.poll();
            // IDs that were already named still count toward the limit.
            done++;
            if (names.containsKey(id)) {
                continue;
            }
            String name;
            try {
                name = resolver.apply(id);
            } catch (RuntimeException e) {
                name = null;
            }
            seen(id, name);
        }
        return done;
    }

    /** Queued IDs still awaiting resolution. */
    int pending() {
        return pending.size();
    }
}
