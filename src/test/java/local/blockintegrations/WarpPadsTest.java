/*
 * Unit tests of WarpPads' static rules with no running server. They cover name cleaning, reach and
 * distance tables, access levels, the public switch, break rights, share rows and guest toggling.
 * They also cover paging, the travel and destination lists, standing on a pad and passable blocks.
 * Most inputs are plain values or BlockKeys; the travel and destination lists take functions for
 * position and access. The location checks get a World built as a dynamic proxy that answers only
 * getUID, hashCode and equals.
 */
package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import local.blockintegrations.WarpPads.Access;
import local.blockintegrations.WarpPads.Destination;
import local.blockintegrations.WarpPads.PublicResult;
import local.blockintegrations.WarpPads.ShareResult;
import local.blockintegrations.WarpPads.ShareRow;

class WarpPadsTest {
    /**
     * Fixed identifiers keep comparisons repeatable; only their equality matters, never their
     * values.
     */
    private static final UUID WORLD = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
    private static final UUID OTHER_WORLD = UUID.fromString("7c9e6679-7425-40de-944b-e07fc1f90ae7");
    private static final UUID OWNER = UUID.fromString("11111111-0000-0000-0000-000000000001");
    private static final UUID GUEST = UUID.fromString("22222222-0000-0000-0000-000000000002");
    private static final UUID STRANGER = UUID.fromString("33333333-0000-0000-0000-000000000003");

    @Test
    void cleanNameKeepsAllowedCharactersWithoutExtraSpaces() {
        // Runs of spaces inside collapse to one, and leading and trailing spaces are dropped.
        assertEquals("Home Base", WarpPads.cleanName("  Home  Base "));
        // The section sign, tab and dollar sign are removed. Letters, digits and - _ ' . # & ! are
        // kept.
        assertEquals("Ab-_'.#&!9", WarpPads.cleanName("A\u00a7b\t-_'.#&!9$"));
        // Removed characters do not count toward the length limit, so the two letters after thirty
        // section signs survive.
        assertEquals("ab", WarpPads.cleanName("\u00a7".repeat(30) + "ab"));
        assertNull(WarpPads.cleanName(null));
        // A name left with nothing after cleaning becomes null, just like a null input.
        assertNull(WarpPads.cleanName(" \u00a7$% "));
        // Reading stops at 24 kept characters (the last one a space), which the strip then removes.
        assertEquals("x".repeat(23), WarpPads.cleanName("x".repeat(23) + "  yz"));
    }

    @Test
    void reachGrowsPerLevelWithinOneToOneHundredThousand() {
        // 1500 + 850 × 3 = 4050.
        assertEquals(4050, WarpPads.reach(1500, 850, 3));
        // A negative level counts as zero, leaving the base of 1500.
        assertEquals(1500, WarpPads.reach(1500, 850, -3));
        // A negative per-level step is ignored rather than subtracted.
        assertEquals(1500, WarpPads.reach(1500, -850, 3));
        // 1500 + 850 × 1000 is capped at 100000.
        assertEquals(100_000, WarpPads.reach(1500, 850, 1000));
        // A base below one is raised to the minimum of 1.
        assertEquals(1, WarpPads.reach(-5, 850, 0));
        // Neither the product nor the sum may wrap to a negative reach.
        assertEquals(100_000, WarpPads.reach(0, 65_536, 65_536));
        assertEquals(100_000, WarpPads.reach(Integer.MAX_VALUE, 1, 1));
    }

    @Test
    void distanceTableListsEveryLevelFromZero() {
        // Levels 0, 1 and 2 give 1500, 1500 + 850 and 1500 + 1700.
        assertEquals(List.of(1500, 2350, 3200), WarpPads.distanceTable(1500, 850, 2));
        // A negative top level still yields the level-0 entry.
        assertEquals(List.of(1500), WarpPads.distanceTable(1500, 850, -1));
    }

    @Test
    void onlyTheOwnerAndTheOwnersGuestsMayUseAPad() {
        // The owner may use the pad even with a null guest list.
        assertTrue(WarpPads.mayUse(OWNER, OWNER, null));
        assertTrue(WarpPads.mayUse(GUEST, OWNER, List.of(GUEST)));
        assertFalse(WarpPads.mayUse(STRANGER, OWNER, List.of(GUEST)));
        assertFalse(WarpPads.mayUse(STRANGER, OWNER, null));
        // Without an owner nobody may use the pad, even a listed guest.
        assertFalse(WarpPads.mayUse(GUEST, null, List.of(GUEST)));
        assertFalse(WarpPads.mayUse(null, null, null));
    }

    @Test
    void accessReportsTheMostTrustedMatch() {
        List<UUID> both = List.of(GUEST);
        // Arguments are player, owner, all-pads guests, this-pad guests and the public flag. With
        // no owner the result is NONE, whatever the lists say.
        assertEquals(Access.NONE, WarpPads.access(GUEST, null, both, both, true));
        // OWN wins even when the owner also appears in both lists.
        assertEquals(Access.OWN, WarpPads.access(OWNER, OWNER, List.of(OWNER), List.of(OWNER), true));
        // A guest in both lists gets SHARED_ALL, which ranks above SHARED_PAD.
        assertEquals(Access.SHARED_ALL, WarpPads.access(GUEST, OWNER, both, both, true));
        assertEquals(Access.SHARED_PAD, WarpPads.access(GUEST, OWNER, null, both, true));
        // An unlisted player only reaches the pad through the public flag; without it the result
        // is NONE.
        assertEquals(Access.PUBLIC, WarpPads.access(STRANGER, OWNER, both, both, true));
        assertEquals(Access.NONE, WarpPads.access(STRANGER, OWNER, null, null, false));
    }

    @Test
    void aPadIsEffectivelyPublicOnlyWhenSwitchFlagAndOwnerAreAllThere() {
        // The global switch, the pad's flag and a non-null owner must all be present.
        assertTrue(WarpPads.effectivelyPublic(true, true, OWNER));
        assertFalse(WarpPads.effectivelyPublic(false, true, OWNER));
        assertFalse(WarpPads.effectivelyPublic(true, false, OWNER));
        assertFalse(WarpPads.effectivelyPublic(true, true, null));
    }

    @Test
    void setPublicChecksOwnershipThenStateThenSwitchThenCap() {
        // The first two flags decide who may act. With both false the answer is NOT_YOURS before
        // anything else is checked.
        assertEquals(PublicResult.NOT_YOURS, WarpPads.setPublic(false, false, true, true, true, 0, -1));
        // Already public and asked for public gives UNCHANGED, even with the switch off, because
        // state is checked before the switch.
        assertEquals(PublicResult.UNCHANGED, WarpPads.setPublic(true, false, false, true, true, 9, 0));
        // Making a pad private is allowed with the switch off.
        assertEquals(PublicResult.MADE_PRIVATE, WarpPads.setPublic(true, false, false, true, false, 9, 0));
        // The second flag lets a non-owner past the ownership check, but the switch still stops
        // making the pad public.
        assertEquals(PublicResult.SWITCHED_OFF, WarpPads.setPublic(false, true, false, false, true, 0, -1));
        // The cap is reached when the count equals the limit (3 of 3); 2 of 3 passes.
        assertEquals(PublicResult.CAP_REACHED, WarpPads.setPublic(true, false, true, false, true, 3, 3));
        assertEquals(PublicResult.MADE_PUBLIC, WarpPads.setPublic(true, false, true, false, true, 2, 3));
        // A limit of 0 blocks every new public pad, while -1 means no limit, so a count of 500
        // passes.
        assertEquals(PublicResult.CAP_REACHED, WarpPads.setPublic(true, false, true, false, true, 0, 0));
        assertEquals(PublicResult.MADE_PUBLIC, WarpPads.setPublic(true, false, true, false, true, 500, -1));
        // With the second flag set, the cap is skipped, so 3 of 3 still succeeds.
        assertEquals(PublicResult.MADE_PUBLIC, WarpPads.setPublic(false, true, true, false, true, 3, 3));
    }

    @Test
    void onlyTheOwnerOrAnAdminMayBreakAnOwnedPublicPad() {
        // Arguments are player, owner, admin flag and public flag. Only an owned public pad
        // restricts breaking: to the owner or an admin.
        assertTrue(WarpPads.mayBreak(OWNER, OWNER, false, true));
        assertTrue(WarpPads.mayBreak(STRANGER, OWNER, true, true));
        assertFalse(WarpPads.mayBreak(STRANGER, OWNER, false, true));
        // An unowned pad, or one that is not public, may be broken by anyone.
        assertTrue(WarpPads.mayBreak(STRANGER, null, false, true));
        assertTrue(WarpPads.mayBreak(STRANGER, OWNER, false, false));
    }

    @Test
    void shareRowsListGuestsFirstThenOthersByNameWithoutTheOwner() {
        UUID carl = UUID.fromString("44444444-0000-0000-0000-000000000004");
        UUID nameless = UUID.fromString("0000abcd-0000-0000-0000-000000000005");
        UUID bea = UUID.fromString("66666666-0000-0000-0000-000000000006");
        Map<UUID, String> online = Map.of(OWNER, "Owner", GUEST, "bob", bea, "Bea", STRANGER, "alice");
        Map<UUID, String> stored = Map.of(carl, "carl");

        // The owner is left out even though they are in the pad list, and the duplicate entry
        // shows up once. A guest with no name from either source is shown by the first eight
        // characters of its UUID.
        List<ShareRow> rows = WarpPads.shareRows(OWNER, online, List.of(carl, GUEST, carl),
                List.of(nameless, GUEST, OWNER), stored::get);
        // Each row is id, name, online, shared for all pads and shared for this pad. Guests come
        // first by name ("0000abcd", "bob", "carl"). The other online players follow by name
        // ignoring case, so "alice" comes before "Bea".
        assertEquals(List.of(
                new ShareRow(nameless, "0000abcd", false, false, true),
                new ShareRow(GUEST, "bob", true, true, true),
                new ShareRow(carl, "carl", false, true, false),
                new ShareRow(STRANGER, "alice", true, false, false),
                new ShareRow(bea, "Bea", true, false, false)), rows);
    }

    @Test
    void pagesAreClampedAndCopied() {
        // 25 items over pages of 12 fill 3 pages, 24 fill 2, and even 0 items give 1 page.
        assertEquals(3, WarpPads.pages(25, 12));
        assertEquals(2, WarpPads.pages(24, 12));
        assertEquals(1, WarpPads.pages(0, 12));
        // Page indexes are clamped to 0 .. pages-1, so -1 becomes 0 and 7 becomes 2.
        assertEquals(0, WarpPads.clampPage(-1, 25, 12));
        assertEquals(1, WarpPads.clampPage(1, 25, 12));
        assertEquals(2, WarpPads.clampPage(7, 25, 12));

        List<Integer> all = new ArrayList<>(IntStream.range(0, 25).boxed().toList());
        // Page 9 is clamped to page 2, which holds only item 24.
        List<Integer> last = WarpPads.page(all, 9, 12);
        assertEquals(List.of(24), last);
        // Changing the source list afterwards leaves the returned page as it was, so the page is a
        // copy.
        all.set(24, -1);
        assertEquals(List.of(24), last);
        assertEquals(all.subList(12, 24), WarpPads.page(all, 1, 12));
        assertEquals(List.of(), WarpPads.page(List.of(), 3, 12));
    }

    @Test
    void travelListKeepsOtherPadsInReachWithAccessNearestFirst() {
        BlockKey source = new BlockKey(WORLD, 0, 64, 0);
        BlockKey near = new BlockKey(WORLD, 3, 64, 4);
        BlockKey edge = new BlockKey(WORLD, 0, 64, 10);
        BlockKey beyond = new BlockKey(WORLD, 0, 64, -11);
        BlockKey locked = new BlockKey(WORLD, 1, 64, 0);
        BlockKey elsewhere = new BlockKey(OTHER_WORLD, 1, 64, 0);
        Map<BlockKey, Access> access = Map.of(near, Access.SHARED_PAD, edge, Access.PUBLIC, locked, Access.NONE);

        // The source pad, the other world, the pad with NONE access and the pad 11 blocks away are
        // all dropped. The edge pad at exactly 10 stays, so the reach is inclusive. The near pad
        // is √(3² + 4²) = 5 away and is listed first.
        List<Destination<BlockKey>> list = WarpPads.travelList(source,
                List.of(edge, beyond, source, locked, elsewhere, near), key -> key,
                pad -> access.getOrDefault(pad, Access.OWN), 10);
        assertEquals(List.of(new Destination<>(near, Access.SHARED_PAD, 5.0),
                new Destination<>(edge, Access.PUBLIC, 10.0)), list);
    }

    @Test
    void destinationsAreUsablePadsNearestFirstUpToTheLimit() {
        BlockKey source = new BlockKey(WORLD, 0, 64, 0);
        List<BlockKey> pads = new ArrayList<>();
        for (int x = 1; x <= 130; x++) pads.add(new BlockKey(WORLD, x, 64, 0));
        // Reversing the pads means nearest-first order must come from sorting, not from input
        // order.
        Collections.reverse(pads);
        pads.add(source);
        pads.add(new BlockKey(OTHER_WORLD, 0, 64, 1));

        // Pads at x 1..125 are in reach; x 2 is unusable, and the source and other-world pads are
        // dropped. Sorted, this gives 1, 3, 4, … and stops at x 121 after 120 entries, which
        // equals MAX_DESTINATIONS.
        List<BlockKey> list = WarpPads.destinations(source, pads, key -> key, pad -> pad.x() != 2, 125);
        assertEquals(WarpPads.MAX_DESTINATIONS, list.size());
        assertEquals(List.of(1, 3, 4), list.subList(0, 3).stream().map(BlockKey::x).toList());
        assertEquals(121, list.get(list.size() - 1).x());
        // Only x ≥ 125 is usable, and reach 125 admits just that pad, so x 126 and beyond are too
        // far.
        assertEquals(List.of(new BlockKey(WORLD, 125, 64, 0)),
                WarpPads.destinations(source, pads, key -> key, pad -> pad.x() >= 125, 125));
    }

    @Test
    void shareTogglesGuestsUpToTheLimitButNeverTheOwner() {
        Set<UUID> guests = new HashSet<>(Set.of(OWNER));
        // The owner can never be toggled, not even removed, and stays in the set.
        assertEquals(ShareResult.SELF, WarpPads.share(guests, OWNER, OWNER, false));
        assertTrue(guests.contains(OWNER));
        guests.clear();
        assertEquals(ShareResult.ADDED, WarpPads.share(guests, OWNER, GUEST, true));
        assertEquals(ShareResult.UNCHANGED, WarpPads.share(guests, OWNER, GUEST, true));
        assertEquals(ShareResult.REMOVED, WarpPads.share(guests, OWNER, GUEST, false));
        assertEquals(ShareResult.UNCHANGED, WarpPads.share(guests, OWNER, GUEST, false));

        while (guests.size() < WarpPads.MAX_GUESTS - 1) guests.add(UUID.randomUUID());
        assertEquals(ShareResult.ADDED, WarpPads.share(guests, OWNER, GUEST, true));
        assertEquals(ShareResult.FULL, WarpPads.share(guests, OWNER, STRANGER, true));
        assertEquals(ShareResult.UNCHANGED, WarpPads.share(guests, OWNER, GUEST, true));
        guests.add(STRANGER);
        assertEquals(ShareResult.REMOVED, WarpPads.share(guests, OWNER, STRANGER, false));
    }

    @Test
    void standingOnMeansSameColumnAndFeetOnTheTopSurface() {
        World world = world(WORLD);
        BlockKey pad = new BlockKey(WORLD, 10, 64, -5);
        // The pad's top surface is y 65. Feet from 64.995 to 65.6 count, but 64.9 and 65.7 do not.
        assertTrue(WarpPads.standingOn(new Location(world, 10.5, 65.3, -4.5), pad));
        assertTrue(WarpPads.standingOn(new Location(world, 10.5, 65.6, -4.5), pad));
        assertTrue(WarpPads.standingOn(new Location(world, 10.5, 64.995, -4.5), pad));
        assertFalse(WarpPads.standingOn(new Location(world, 10.5, 65.7, -4.5), pad));
        assertFalse(WarpPads.standingOn(new Location(world, 10.5, 64.9, -4.5), pad));
        // The column is 10 ≤ x < 11 and -5 ≤ z < -4, so x 11.5 or z -3.5 leaves it.
        assertFalse(WarpPads.standingOn(new Location(world, 11.5, 65.3, -4.5), pad));
        assertFalse(WarpPads.standingOn(new Location(world, 10.5, 65.3, -3.5), pad));
        // A different world UUID, a null world or a null location all give false.
        assertFalse(WarpPads.standingOn(new Location(world(OTHER_WORLD), 10.5, 65.3, -4.5), pad));
        assertFalse(WarpPads.standingOn(new Location(null, 10.5, 65.3, -4.5), pad));
        assertFalse(WarpPads.standingOn(null, pad));
    }

    @Test
    void passableMeansAirOrANonSolidBlockThatIsNoHazard() {
        // The flag tells whether the block is solid. Air kinds pass even when flagged, and a solid
        // block like stone does not.
        assertTrue(WarpPads.passable(Material.AIR, true));
        assertTrue(WarpPads.passable(Material.CAVE_AIR, true));
        assertTrue(WarpPads.passable(Material.VOID_AIR, true));
        assertFalse(WarpPads.passable(Material.STONE, true));
        assertTrue(WarpPads.passable(Material.WATER, false));
        // Each of these non-solid blocks is refused as a hazard; the material name labels any
        // failing case.
        for (Material hazard : List.of(Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.POWDER_SNOW,
                Material.SWEET_BERRY_BUSH, Material.WITHER_ROSE, Material.NETHER_PORTAL, Material.END_PORTAL,
                Material.END_GATEWAY, Material.COBWEB)) {
            assertFalse(WarpPads.passable(hazard, false), hazard.name());
        }
    }

    /**
     * A World proxy that returns the given UUID, uses identity for hashCode and equals, and
     * answers null to every other method.
     */
    private static World world(UUID id) {
        return (World) Proxy.newProxyInstance(World.class.getClassLoader(), new Class<?>[] {World.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUID" -> id;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }
}
