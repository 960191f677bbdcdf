package local.blockintegrations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Pure pad rules: naming and reach, ownership, access, sharing, the public toggle, destination
 * selection, row building, paging and arrival safety.
 */
final class WarpPads {
    private WarpPads() {}

    static final int MAX_NAME_LENGTH = 24;
    static final int MAX_DESTINATIONS = 120;
    static final int PAGE_SIZE = 12;
    static final int SHARE_PAGE_SIZE = 6;
    static final int MAX_GUESTS = 32;
    static final int DEFAULT_BASE_DISTANCE = 1500;
    static final int DEFAULT_DISTANCE_PER_LEVEL = 850;
    static final int OLD_BASE_DISTANCE = 256;
    static final int OLD_DISTANCE_PER_LEVEL = 128;
    static final int DEFAULT_PUBLIC_PER_PLAYER = 3;

    /** Allows letters, digits and a few punctuation marks; returns null when nothing is left. */
    static String cleanName(String raw) {
        if (raw == null) {
            return null;
        }
        StringBuilder clean = new StringBuilder();
        // Reading stops once 24 characters are kept, and the rest of the input is ignored. The
        // strip below can shorten the result further.
        for (int index = 0; index < raw.length() && clean.length() < MAX_NAME_LENGTH; ) {
            int character = raw.codePointAt(index);
            index += Character.charCount(character);
            boolean allowed = Character.isLetterOrDigit(character)
                    || " -_'.#&!".indexOf(character) >= 0;
            // no leading or back-to-back spaces
            if (allowed && !(character == ' ' && (clean.isEmpty() || clean.charAt(clean.length() - 1) == ' '))) {
                clean.appendCodePoint(character);
            }
        }
        // This removes a trailing space, which the loop cannot foresee. Example: "  Home  Base "
        // becomes "Home Base".
        String result = clean.toString().strip();
        return result.isEmpty() ? null : result;
    }

    /**
     * Base distance grows by configurable steps per level. The sum is computed as a long and
     * clamped to 1..100000, so extreme config values cannot overflow into a negative reach.
     */
    static int reach(int baseDistance, int distancePerLevel, int level) {
        // The cast makes the product a long before multiplying. Negative levels or steps count as
        // zero. Example: reach(1500, 850, 3) = 1500 + 2550 = 4050.
        long distance = baseDistance + (long) Math.max(0, level) * Math.max(0, distancePerLevel);
        return (int) Math.max(1, Math.min(100_000, distance));
    }

    /** Resolved distance for every level from zero up to {@code maxLevel}. */
    static List<Integer> distanceTable(int baseDistance, int distancePerLevel, int maxLevel) {
        List<Integer> table = new ArrayList<>();
        // A negative maxLevel still yields one entry, for level 0.
        for (int level = 0; level <= Math.max(0, maxLevel); level++) {
            table.add(reach(baseDistance, distancePerLevel, level));
        }
        return List.copyOf(table);
    }

    /**
     * This is straight-line distance; it does not compare worlds, so callers must.
     */
    static double distance(BlockKey a, BlockKey b) {
        double x = a.x() - b.x();
        double y = a.y() - b.y();
        double z = a.z() - b.z();
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * A pad's owner and that owner's guests may travel through it — and only them.
     *
     * @param guestsOfOwner the owner's guests
     */
    static boolean mayUse(UUID player, UUID owner, Collection<UUID> guestsOfOwner) {
        // && binds tighter than ||, so a null owner always gives false. Per-pad guests and the
        // public flag are not considered here.
        return owner != null && (owner.equals(player) || guestsOfOwner != null && guestsOfOwner.contains(player));
    }

    /** Who may travel through a pad, most- to least-trusted. */
    enum Access { OWN, SHARED_ALL, SHARED_PAD, PUBLIC, NONE }

    static Access access(UUID player, UUID owner, Collection<UUID> guestsOfOwner,
                         Collection<UUID> guestsOfPad, boolean publicPad) {
        // A pad with no owner refuses everyone, even when its public flag is set.
        if (owner == null) {
            return Access.NONE;
        }
        if (owner.equals(player)) {
            return Access.OWN;
        }
        // The first match wins, so a guest of the owner who is also a pad guest reports
        // SHARED_ALL.
        if (guestsOfOwner != null && guestsOfOwner.contains(player)) {
            return Access.SHARED_ALL;
        }
        if (guestsOfPad != null && guestsOfPad.contains(player)) {
            return Access.SHARED_PAD;
        }
        return publicPad ? Access.PUBLIC : Access.NONE;
    }

    /** True only while the global switch is ON and the pad is an owned public pad. */
    static boolean effectivelyPublic(boolean switchOn, boolean storedFlag, UUID owner) {
        return switchOn && storedFlag && owner != null;
    }

    enum PublicResult { MADE_PUBLIC, MADE_PRIVATE, UNCHANGED, NOT_YOURS, SWITCHED_OFF, CAP_REACHED }

    /**
     * The whole publish-toggle rule in one place. {@code ownerPublicCount} is how many pads the
     * owner has published; {@code cap} is the per-player limit (negative = unlimited; admins
     * always bypass it).
     */
    static PublicResult setPublic(boolean isOwner, boolean isAdmin, boolean switchOn,
                                  boolean current, boolean wanted,
                                  int ownerPublicCount, int cap) {
        if (!isOwner && !isAdmin) {
            return PublicResult.NOT_YOURS;
        }
        // The order of checks decides the result: a non-owner always gets NOT_YOURS, and asking
        // for the current state gives UNCHANGED before the switch or cap is checked.
        if (current == wanted) {
            return PublicResult.UNCHANGED;
        }
        if (!wanted) {
            return PublicResult.MADE_PRIVATE; // re-privatising always works, even with the switch off
        }
        if (!switchOn) {
            return PublicResult.SWITCHED_OFF;
        }
        // A cap of 0 blocks every non-admin. With cap 3 and 3 pads already public, the result is
        // CAP_REACHED.
        if (!isAdmin && cap >= 0 && ownerPublicCount >= cap) {
            return PublicResult.CAP_REACHED;
        }
        return PublicResult.MADE_PUBLIC;
    }

    /**
     * A public pad may only be broken by its owner or an admin; private and owner-less pads
     * are not restricted here.
     */
    static boolean mayBreak(UUID breaker, UUID owner, boolean isAdmin, boolean publicPad) {
        // A pad with no owner may be broken by anyone.
        return !publicPad || isAdmin || owner == null || owner.equals(breaker);
    }

    /** One row of the sharing screen. */
    record ShareRow(UUID player, String name, boolean online, boolean allPads, boolean thisPad) {}

    /**
     * Builds the sharing screen from online players and both guest sets, skipping the owner.
     * Guests (of the whole account or of this pad) come first, then everyone else, each group
     * sorted by name; duplicate-safe even if a caller passes overlapping collections.
     */
    static List<ShareRow> shareRows(UUID owner, Map<UUID, String> online,
                                    Collection<UUID> guestsOfOwner, Collection<UUID> guestsOfPad,
                                    Function<UUID, String> storedName) {
        // Copying removes duplicates. Set.copyOf throws on a null element.
        var all = guestsOfOwner == null ? Set.<UUID>of() : Set.copyOf(guestsOfOwner);
        var pad = guestsOfPad == null ? Set.<UUID>of() : Set.copyOf(guestsOfPad);
        Map<UUID, ShareRow> rows = new LinkedHashMap<>();
        var candidates = new LinkedHashSet<UUID>(online.keySet());
        candidates.addAll(all);
        candidates.addAll(pad);
        for (UUID player : candidates) {
            if (player.equals(owner)) {
                continue; // the owner is never listed
            }
            boolean isOnline = online.containsKey(player);
            // offline players fall back to the stored name, then to a short id
            String name = isOnline ? online.get(player) : storedName.apply(player);
            if (name == null || name.isBlank()) {
                // This is the first eight hex digits of the UUID string.
                name = player.toString().substring(0, 8);
            }
            rows.put(player, new ShareRow(player, name, isOnline, all.contains(player), pad.contains(player)));
        }
        // Locale.ROOT keeps the order the same under any default locale.
        Comparator<ShareRow> byName = Comparator.comparing(row -> row.name.toLowerCase(Locale.ROOT));
        return rows.values().stream()
                .sorted(Comparator.<ShareRow>comparingInt(row -> row.allPads || row.thisPad ? 0 : 1)
                        .thenComparing(byName))
                .toList();
    }

    /** Pages needed for {@code count} entries at {@code size} per page (never below one). */
    static int pages(int count, int size) {
        // Ceiling division: 25 entries at 12 per page give 3 pages, and 0 entries give 1. size
        // must be positive.
        return Math.max(1, (count + size - 1) / size);
    }

    /** The requested page, clamped so stale indices after shrinking lists stay valid. */
    static int clampPage(int page, int count, int size) {
        // A negative page becomes 0, and a page past the end becomes the last page.
        return Math.max(0, Math.min(page, pages(count, size) - 1));
    }

    /** The defensive copy of one page; empty for an empty input. */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = clampPage(page, all.size(), size) * size;
        return List.copyOf(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + size)));
    }

    /** One reachable pad, nearest first, with the access the viewer holds there. */
    record Destination<P>(P pad, Access access, double distance) {}

    /**
     * Every other pad in the source's world within {@code reach} blocks that the viewer may use,
     * nearest first, each with the viewer's access level, at most {@link #MAX_DESTINATIONS}.
     * Pads out of reach count as having no access and are left out.
     */
    static <P> List<Destination<P>> travelList(BlockKey source, Collection<P> pads,
                                               Function<P, BlockKey> key,
                                               Function<P, Access> access, int reach) {
        return pads.stream()
                .filter(pad -> !key.apply(pad).equals(source) && key.apply(pad).worldId().equals(source.worldId()))
                .map(pad -> new Destination<>(pad, distance(source, key.apply(pad)) <= reach
                        ? access.apply(pad) : Access.NONE, distance(source, key.apply(pad))))
                .filter(destination -> destination.access() != Access.NONE)
                .sorted(Comparator.comparingDouble(Destination::distance))
                .limit(MAX_DESTINATIONS)
                .toList();
    }

    enum ShareResult { ADDED, REMOVED, UNCHANGED, FULL, SELF }

    /** Applies a share toggle to the mutable guest set, limited to {@link #MAX_GUESTS} guests. */
    static ShareResult share(Set<UUID> guests, UUID owner, UUID guest, boolean allow) {
        // The self check runs first, so the owner is never added or removed as a guest.
        if (owner.equals(guest)) {
            return ShareResult.SELF;
        }
        if (!allow) {
            return guests.remove(guest) ? ShareResult.REMOVED : ShareResult.UNCHANGED;
        }
        if (guests.contains(guest)) {
            return ShareResult.UNCHANGED;
        }
        // The limit applies only to adding; removal works even on an over-full set.
        if (guests.size() >= MAX_GUESTS) {
            return ShareResult.FULL;
        }
        guests.add(guest);
        return ShareResult.ADDED;
    }

    /** Usable pads within reach in the source's world, sorted by three-dimensional distance. */
    static <P> List<P> destinations(BlockKey source, Collection<P> pads,
                                    Function<P, BlockKey> key, Predicate<P> usable, int reach) {
        return pads.stream()
                .filter(pad -> !key.apply(pad).equals(source)
                        && key.apply(pad).worldId().equals(source.worldId()))
                .filter(pad -> distance(source, key.apply(pad)) <= reach && usable.test(pad))
                .sorted(Comparator.comparingDouble(pad -> distance(source, key.apply(pad))))
                .limit(MAX_DESTINATIONS)
                .toList();
    }

    /**
     * True when the player's position is ON the given pad: same column and feet on its top
     * surface or up to 0.6 blocks above.
     */
    static boolean standingOn(Location feet, BlockKey pad) {
        if (feet == null || feet.getWorld() == null || !feet.getWorld().getUID().equals(pad.worldId())) {
            return false;
        }
        // The top surface is at y + 1. Example: pad y = 64, feet at 65.3 gives 0.3 and counts as
        // on the pad. The -0.01 allows for rounding just below the surface.
        double above = feet.getY() - (pad.y() + 1);
        return feet.getBlockX() == pad.x() && feet.getBlockZ() == pad.z() && above >= -0.01 && above <= 0.6;
    }

    /**
     * Whether a player may be placed in this block: air, or a non-solid block that is not a
     * hazard or a portal.
     */
    static boolean passable(Material material, boolean solid) {
        // Air variants count as passable whatever the solid flag says.
        if (material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
            return true;
        }
        if (solid) {
            return false;
        }
        return switch (material) {
            // Only these non-solid blocks are refused; any other non-solid block, water included,
            // is allowed.
            case LAVA, FIRE, SOUL_FIRE, POWDER_SNOW, SWEET_BERRY_BUSH, WITHER_ROSE,
                    NETHER_PORTAL, END_PORTAL, END_GATEWAY, COBWEB -> false;
            default -> true;
        };
    }
}
