/*
 * Checks the text form of named machine groups: that encoding and decoding round-trip, which
 * limits and filters decode applies to bad or oversized input, which machine ids count as valid,
 * and how group names are cleaned.
 */
package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MachineGroupsTest {
    /**
     * A fixed world id keeps the serialized block keys, and so the expected texts, identical on
     * every run.
     */
    private static final UUID WORLD = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
    private static final String FURNACE = id("furnace", 1);
    private static final String TOWER = id("tower", 2);
    private static final String COMBO = id("combo", 3);

    /**
     * An id is a machine kind, a colon and a serialized block key; callers vary x so that the ids
     * differ.
     */
    private static String id(String kind, int x) {
        return kind + ":" + new BlockKey(WORLD, x, 64, -2).serialize();
    }

    @Test
    void encodedGroupsDecodeToTheSameGroups() {
        MachineGroups groups = new MachineGroups();
        groups.create("Base");
        groups.create("Farm");
        groups.add("base", FURNACE);
        groups.add("Base", TOWER);
        groups.add("Base", COMBO);
        String text = groups.encode();
        // Each group is one line of name, tab and members joined by |, and the lines are joined by
        // a newline with none at the end; adding to "base" reached "Base", so group lookup ignores
        // case.
        assertEquals("Base\t" + FURNACE + "|" + TOWER + "|" + COMBO + "\nFarm\t", text);

        MachineGroups decoded = MachineGroups.decode(text);
        assertEquals(List.of("Base", "Farm"), decoded.names());
        assertEquals(List.of(FURNACE, TOWER, COMBO), List.copyOf(decoded.members("Base")));
        assertTrue(decoded.members("Farm").isEmpty());
        assertEquals(text, decoded.encode());
    }

    @Test
    void decodeIgnoresNullAndTextLongerThan32768Characters() {
        assertEquals(0, MachineGroups.decode(null).size());
        assertEquals(List.of("g"), MachineGroups.decode("g" + " ".repeat(32_767)).names());
        // The limit covers the whole text: 1 + 32 767 = 32 768 characters still decode, and one
        // more character yields no groups.
        assertEquals(0, MachineGroups.decode("g" + " ".repeat(32_768)).size());
    }

    @Test
    void decodeDropsBadLinesAndIds() {
        MachineGroups groups = MachineGroups.decode(String.join("\n",
                "Solo",
                "Base\tchest:" + new BlockKey(WORLD, 1, 64, -2).serialize() + "|" + FURNACE
                        + "| " + TOWER + " |furnace:nope|" + FURNACE,
                "BASE\t" + COMBO,
                "\t" + COMBO,
                "  \u00a7&  \t" + COMBO,
                "A\u00a7b&c\t"));
        // A line without a tab still makes an empty group, BASE repeats Base in another case and
        // is dropped, names that clean to blank are dropped, and "A§b&c" becomes "A b c".
        assertEquals(List.of("Solo", "Base", "A b c"), groups.names());
        assertTrue(groups.members("solo").isEmpty());
        // The chest id and furnace:nope are rejected, the spaced tower id is trimmed, the second
        // furnace is a duplicate, and COMBO from the dropped BASE line is not merged in.
        assertEquals(List.of(FURNACE, TOWER), List.copyOf(groups.members("base")));
    }

    @Test
    void decodeKeepsAtMostEightGroupsOfThirtyTwoMembers() {
        List<String> ids = new ArrayList<>();
        for (int x = 0; x < 40; x++) ids.add(id("furnace", x));
        StringBuilder text = new StringBuilder("g0\t" + String.join("|", ids));
        for (int group = 1; group <= 8; group++) text.append("\ng").append(group);

        MachineGroups groups = MachineGroups.decode(text.toString());
        assertEquals(List.of("g0", "g1", "g2", "g3", "g4", "g5", "g6", "g7"), groups.names());
        // Forty members are cut to the first 32, and nine groups are cut to the first eight, so g8
        // is lost.
        assertEquals(ids.subList(0, 32), List.copyOf(groups.members("g0")));
    }

    @Test
    void validIdsAreAKnownKindAndABlockKey() {
        assertTrue(MachineGroups.valid(FURNACE));
        assertFalse(MachineGroups.valid(null));
        // A bare block key has no kind, chest is not a machine kind, kinds match case-sensitively,
        // and a malformed key after a valid kind fails.
        assertFalse(MachineGroups.valid(new BlockKey(WORLD, 1, 64, -2).serialize()));
        assertFalse(MachineGroups.valid("chest:" + new BlockKey(WORLD, 1, 64, -2).serialize()));
        assertFalse(MachineGroups.valid("Furnace:" + new BlockKey(WORLD, 1, 64, -2).serialize()));
        assertFalse(MachineGroups.valid(FURNACE + ":5"));
        assertFalse(MachineGroups.valid("tower:1,2,3"));
    }

    @Test
    void cleanRemovesSeparatorsCollapsesSpaceAndTruncates() {
        assertEquals("a b", MachineGroups.clean("a\t\tb"));
        assertEquals("a b c d e", MachineGroups.clean(" a|b,c\u00a7d&e\r\n"));
        assertEquals("", MachineGroups.clean(null));
        // 25 characters are cut to 24, and the space left at the end is stripped.
        assertEquals("x".repeat(23), MachineGroups.clean("x".repeat(23) + " y"));
    }
}
