/*
 * Tests the chest preference rules: editing the preferred list and the overflow chest, ranking a
 * chest key, the versioned text codec and the store that keeps that text in a persistent data
 * container. Positions are built in one fixed world and differ only in x, so each expected key and
 * encoded string can be written out in full.
 */
package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import local.blockintegrations.ChestPreferences.Position;
import local.blockintegrations.ChestPreferences.Preferences;

class ChestPreferencesTest {
    /**
     * A fixed world id keeps the keys and the encoded text the same on every run.
     */
    private static final UUID WORLD = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");

    private static Position at(int x) {
        return new Position(WORLD, x, 64, -3);
    }

    private static List<Position> positions(int from, int to) {
        return IntStream.rangeClosed(from, to).mapToObj(ChestPreferencesTest::at).toList();
    }

    @Test
    void addAppendsMovesRepeatsToTheEndAndStopsAtEight() {
        // Adding 1 and then 2 gives [1, 2]. Adding 1 again moves it to the end, which gives [2,
        // 1].
        Preferences prefs = ChestPreferences.add(ChestPreferences.add(Preferences.empty(), at(1)), at(2));
        assertEquals(List.of(at(2), at(1)), ChestPreferences.add(prefs, at(1)).preferred());

        // Eight is the limit: a ninth new position is refused and a ninth entry in the constructor
        // throws, but a position already in the list is only moved to the end.
        Preferences full = new Preferences(positions(1, 8), null);
        assertThrows(IllegalArgumentException.class, () -> ChestPreferences.add(full, at(9)));
        List<Position> moved = new ArrayList<>(positions(2, 8));
        moved.add(at(1));
        assertEquals(moved, ChestPreferences.add(full, at(1)).preferred());
        assertThrows(IllegalArgumentException.class, () -> new Preferences(positions(1, 9), null));
    }

    @Test
    void addingOrRemovingTheOverflowClearsItAndCatchAll() {
        // The third argument turns on catch-all. Adding or removing a preferred position leaves
        // the overflow alone, but adding or removing the overflow position itself clears both
        // overflow and catch-all.
        Preferences prefs = new Preferences(List.of(at(1), at(2)), at(3), true);
        assertEquals(new Preferences(List.of(at(1), at(2), at(4)), at(3), true), ChestPreferences.add(prefs, at(4)));
        assertEquals(new Preferences(List.of(at(1), at(2), at(3)), null, false), ChestPreferences.add(prefs, at(3)));
        assertEquals(new Preferences(List.of(at(2)), at(3), true), ChestPreferences.remove(prefs, at(1)));
        assertEquals(new Preferences(List.of(at(1), at(2)), null, false), ChestPreferences.remove(prefs, at(3)));
    }

    @Test
    void setOverflowTakesThePositionOutOfThePreferredList() {
        Preferences prefs = new Preferences(List.of(at(1), at(2)), null);
        // The two-argument setOverflow leaves catch-all off.
        Preferences overflow = ChestPreferences.setOverflow(prefs, at(1), true);
        assertEquals(new Preferences(List.of(at(2)), at(1), true), overflow);
        assertFalse(ChestPreferences.setOverflow(overflow, at(3)).catchAll());
    }

    @Test
    void rankOrdersPreferredThenUnlistedThenOverflowForEitherHalf() {
        // A key is the world id and x, y, z joined by colons.
        assertEquals(WORLD + ":10:64:-3", at(10).key());
        Preferences prefs = new Preferences(List.of(at(1), at(2)), at(3));
        assertEquals(0, ChestPreferences.rank(at(1).key(), prefs));
        assertEquals(1, ChestPreferences.rank(at(2).key(), prefs));
        // A listed position ranks by its index. An unlisted one ranks 8, after the eight possible
        // preferred slots, and the overflow ranks 9.
        assertEquals(8, ChestPreferences.rank(at(4).key(), prefs));
        assertEquals(9, ChestPreferences.rank(at(3).key(), prefs));
        // Either half of a double chest matches, and the better rank wins.
        assertEquals(0, ChestPreferences.rank(at(2).key() + "|" + at(1).key(), prefs));
        assertEquals(1, ChestPreferences.rank(at(3).key() + "|" + at(2).key(), prefs));
        assertEquals(9, ChestPreferences.rank(at(4).key() + "|" + at(3).key(), prefs));
        // Keys match exactly, not by prefix.
        assertEquals(8, ChestPreferences.rank(at(1).key() + "0", prefs));
    }

    @Test
    void encodeWritesVersionedRecordsThatDecodeBack() {
        Preferences catchAll = new Preferences(List.of(at(1), at(-2)), at(3), true);
        String text = ChestPreferences.encode(catchAll);
        // The text is "v1" followed by a P record for each preferred position in order and a C
        // record for a catch-all overflow.
        assertEquals("v1;P:" + at(1).key() + ";P:" + at(-2).key() + ";C:" + at(3).key(), text);
        assertEquals(catchAll, ChestPreferences.decode(text));

        Preferences plain = new Preferences(List.of(), at(3));
        // A plain overflow is written as an O record, and empty preferences encode to an empty
        // string.
        assertEquals("v1;O:" + at(3).key(), ChestPreferences.encode(plain));
        assertEquals(plain, ChestPreferences.decode(ChestPreferences.encode(plain)));

        Preferences full = new Preferences(positions(1, 8), at(9), true);
        assertEquals(full, ChestPreferences.decode(ChestPreferences.encode(full)));
        assertEquals("", ChestPreferences.encode(Preferences.empty()));
    }

    @Test
    void decodeReadsMalformedTextAsEmpty() {
        String one = "P:" + at(1).key(), two = "P:" + at(2).key();
        List<String> nine = new ArrayList<>(List.of("v1"));
        positions(1, 9).forEach(position -> nine.add("P:" + position.key()));
        List<String> ten = new ArrayList<>(nine);
        ten.add("P:" + at(10).key());
        // Each of these decodes to empty instead of partly: a wrong or missing version, a trailing
        // separator, a repeated position, an overflow that is also preferred, both O and C, an
        // unknown or lower-case tag, a bad id, the wrong number of parts, a non-number, and nine
        // or ten preferred entries.
        for (String bad : Arrays.asList(null, "", "v1", "v1;", "v1x;" + one, "v2;" + one, "v1;" + one + ";",
                "v1;" + one + ";" + one, "v1;" + one + ";O:" + at(1).key(),
                "v1;O:" + at(1).key() + ";C:" + at(2).key(), "v1;X:" + at(1).key(), "v1;" + two + ";p:" + at(1).key(),
                "v1;P:not-a-uuid:1:2:3", "v1;P:" + WORLD + ":1:2", "v1;P:" + WORLD + ":1:2:3:4",
                "v1;P:" + WORLD + ":1:x:3", String.join(";", nine), String.join(";", ten))) {
            assertEquals(Preferences.empty(), ChestPreferences.decode(bad), String.valueOf(bad));
        }
    }

    @Test
    void decodeAcceptsAtMost4096Characters() {
        String head = "v1;P:" + WORLD + ":", tail = "1:64:-3";
        // Zeros pad the x of "1" so that the text is exactly MAX_ENCODED_LENGTH long and still
        // parses as x = 1. One more zero goes over the limit, and the text decodes to empty.
        String longest = head + "0".repeat(ChestPreferences.MAX_ENCODED_LENGTH - head.length() - tail.length()) + tail;
        assertEquals(List.of(at(1)), ChestPreferences.decode(longest).preferred());
        assertEquals(Preferences.empty(), ChestPreferences.decode(head + "0" + longest.substring(head.length())));
    }

    @Test
    void storeWritesTheEncodedTextAndRemovesItWhenEmpty() {
        // The container comes from a chest item's meta, so the test needs no placed block.
        PersistentDataContainer data = new ItemStack(Material.CHEST).getItemMeta().getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey("blockintegrations", "chest_preferences");
        ChestPreferences store = new ChestPreferences(key);
        Preferences prefs = new Preferences(List.of(at(1)), at(2), true);

        store.write(data, prefs);
        assertEquals(ChestPreferences.encode(prefs), data.get(key, PersistentDataType.STRING));
        assertEquals(prefs, store.read(data));

        // Writing empty preferences removes the key instead of storing an empty string.
        store.write(data, Preferences.empty());
        assertFalse(data.has(key));
        assertEquals(Preferences.empty(), store.read(data));

        // A value of another type under the key reads as empty instead of failing.
        data.set(key, PersistentDataType.INTEGER, 7);
        assertEquals(Preferences.empty(), store.read(data));
    }
}
