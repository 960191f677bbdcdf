/*
 * Checks how PortableBlockData stores a State and its item tags. It covers encode and decode round
 * trips, the exact byte layout of format 1, the rules encode refuses to break and the corruption
 * decode reports. It also covers the write, read and setting methods that keep a state on an
 * ItemStack. The payload helper writes format-1 bytes by hand, so tests can compare encode output
 * byte for byte or feed decode counts and keys that encode would never produce. Structural faults
 * in a payload surface as IOException, while a well-formed payload describing an invalid state
 * surfaces as IllegalArgumentException, the same exception encode throws.
 */
package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import local.blockintegrations.PortableBlockData.State;

class PortableBlockDataTest {
    /**
     * Fixed owner, so anvil states, which require one, compare equal after a round trip.
     */
    private static final UUID OWNER = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
    /**
     * Every tag key is expected under this namespace, the lower-case form of the name the proxy
     * plugin reports.
     */
    private static final String NAMESPACE = "blockintegrations";

    private final PortableBlockData portable = new PortableBlockData(plugin());

    private static State furnace(Map<String, Integer> levels, double experience) {
        return new State(Material.FURNACE, "furnace", "FURNACE", levels, null, experience);
    }

    /**
     * Anvil states must carry an owner and zero experience, so the invalid cases vary exactly
     * those two arguments.
     */
    private static State anvil(Map<String, Integer> levels, UUID owner, double experience) {
        return new State(Material.ANVIL, "anvil", "ANVIL", levels, owner, experience);
    }

    @Test
    void encodedStatesDecodeToEqualStates() throws IOException {
        // A SMOKER block of kind furnace is a valid pairing. The zero fuel level is kept rather
        // than dropped, and the fractional experience of 12.5 survives because it is stored as a
        // double.
        State furnace = new State(Material.SMOKER, "furnace", "SMOKER", Map.of("speed", 3, "fuel", 0), null, 12.5);
        State anvil = anvil(Map.of("efficiency", 10, "enchantments", 5, "durability", 1), OWNER, 0);
        assertEquals(furnace, PortableBlockData.decode(PortableBlockData.encode(furnace)));
        assertEquals(anvil, PortableBlockData.decode(PortableBlockData.encode(anvil)));
    }

    @Test
    void encodeWritesFormatOneWithSortedLevels() throws IOException {
        // Map.of has no fixed iteration order, yet encode must match the hand-built payload
        // listing fuel before speed, so levels are written sorted by key. Each level is 1 to match
        // what payload writes, with count 2, no owner and zero experience.
        assertArrayEquals(payload("FURNACE", "FURNACE", 2, "fuel", "speed"),
                PortableBlockData.encode(furnace(Map.of("speed", 1, "fuel", 1), 0)));
    }

    @Test
    void encodeRejectsStatesThatDoNotBelongTogether() {
        // Each state breaks one rule: type not matching material, material outside the kind,
        // unknown kind, anvil without owner, anvil with experience, anvil durability 2, a key the
        // anvil lacks, six levels, level 11, level -1, a 33-character key, and negative, NaN or
        // infinite experience.
        List<State> invalid = List.of(
                new State(Material.FURNACE, "furnace", "SMOKER", Map.of(), null, 0),
                new State(Material.CHEST, "furnace", "CHEST", Map.of(), null, 0),
                new State(Material.FURNACE, "oven", "FURNACE", Map.of(), null, 0),
                anvil(Map.of(), null, 0),
                anvil(Map.of(), OWNER, 1),
                anvil(Map.of("durability", 2), OWNER, 0),
                anvil(Map.of("speed", 1), OWNER, 0),
                furnace(Map.of("a", 0, "b", 0, "c", 0, "d", 0, "e", 0, "f", 0), 0),
                furnace(Map.of("speed", 11), 0),
                furnace(Map.of("speed", -1), 0),
                furnace(Map.of("x".repeat(33), 1), 0),
                furnace(Map.of(), -1),
                furnace(Map.of(), Double.NaN),
                furnace(Map.of(), Double.POSITIVE_INFINITY));
        for (State state : invalid) {
            assertThrows(IllegalArgumentException.class, () -> PortableBlockData.encode(state), state::toString);
        }
        // The limits are inclusive: five levels, level 10 and a 32-character key all pass.
        assertDoesNotThrow(() -> PortableBlockData.encode(
                furnace(Map.of("a", 10, "b", 0, "c", 0, "d", 0, "x".repeat(32), 0), 0)));
    }

    @Test
    void decodeRejectsCorruptPayloads() throws IOException {
        byte[] valid = payload("FURNACE", "FURNACE", 1, "speed");
        assertEquals(furnace(Map.of("speed", 1), 0), PortableBlockData.decode(valid));

        byte[] version2 = valid.clone();
        // writeInt stores the version big-endian in four bytes, so index 3 is its low byte and
        // this turns version 1 into version 2.
        version2[3] = 2;
        assertThrows(IOException.class, () -> PortableBlockData.decode(version2));
        assertThrows(IOException.class, () -> PortableBlockData.decode(Arrays.copyOf(valid, valid.length + 1)));
        // A count of six levels is reported as IOException by decode, unlike encode, which throws
        // IllegalArgumentException for the same limit.
        assertThrows(IOException.class,
                () -> PortableBlockData.decode(payload("FURNACE", "FURNACE", 6, "a", "b", "c", "d", "e", "f")));
        assertThrows(IOException.class, () -> PortableBlockData.decode(payload("FURNACE", "FURNACE", -1)));
        assertThrows(IOException.class,
                () -> PortableBlockData.decode(payload("FURNACE", "FURNACE", 2, "speed", "speed")));
        // These payloads are well-formed, so State's own rules reject them and the exception stays
        // IllegalArgumentException: a FURNACE material given type SMOKER, and a material name that
        // does not exist.
        assertThrows(IllegalArgumentException.class,
                () -> PortableBlockData.decode(payload("FURNACE", "SMOKER", 0)));
        assertThrows(IllegalArgumentException.class,
                () -> PortableBlockData.decode(payload("NO_SUCH_BLOCK", "FURNACE", 0)));

        // The size limit is checked first and allows 4096 bytes.
        assertEquals("trailing data", assertThrows(IOException.class,
                () -> PortableBlockData.decode(Arrays.copyOf(valid, 4096))).getMessage());
        // One byte more than the previous case changes the message, which pins the limit at
        // exactly 4096.
        assertEquals("payload too large", assertThrows(IOException.class,
                () -> PortableBlockData.decode(Arrays.copyOf(valid, 4097))).getMessage());
    }

    @Test
    void writeStoresTheStateOnACopyThatReadsBack() {
        // A SMOKER item with existing lore, to see that write keeps the old lore line and leaves
        // this item untouched.
        ItemStack item = new ItemStack(Material.SMOKER);
        ItemMeta meta = item.getItemMeta();
        meta.setLore(List.of("old"));
        item.setItemMeta(meta);

        Map<String, Integer> levels = Map.of("speed", 2, "fuel", 0);
        // write returns a changed copy; the state read back takes its material, SMOKER, from the
        // item.
        ItemStack written = portable.write(item, null, "furnace", "SMOKER", levels, null, 4.0);
        State state = new State(Material.SMOKER, "furnace", "SMOKER", levels, null, 4.0);
        assertEquals(state, portable.read(written));
        assertNull(portable.read(item));

        // Besides the encoded payload, write keeps a kind:type string and one integer tag per
        // level, including zero levels that the lore omits.
        PersistentDataContainer tags = written.getItemMeta().getPersistentDataContainer();
        assertArrayEquals(PortableBlockData.encode(state),
                tags.get(new NamespacedKey(NAMESPACE, "portable_block_v1"), PersistentDataType.BYTE_ARRAY));
        assertEquals("furnace:SMOKER", tags.get(new NamespacedKey(NAMESPACE, "portable_kind"), PersistentDataType.STRING));
        assertEquals(2, tags.get(new NamespacedKey(NAMESPACE, "lvl_speed"), PersistentDataType.INTEGER));
        assertEquals(0, tags.get(new NamespacedKey(NAMESPACE, "lvl_fuel"), PersistentDataType.INTEGER));
        // Without a translator the lore holds the text keys; zero levels are not listed.
        assertEquals(List.of("old", "portable.header", "portable.level", "portable.experience", "portable.footer"),
                written.getItemMeta().getLore());
    }

    @Test
    void readIgnoresItemsWithoutValidStateForTheirMaterial() {
        // A state written for a SMOKER whose meta is moved onto a FURNACE item: read refuses it
        // because the stored material no longer matches the item.
        ItemStack written = portable.write(new ItemStack(Material.SMOKER), null, "furnace", "SMOKER", Map.of(), null, 0);
        ItemStack moved = new ItemStack(Material.FURNACE);
        moved.setItemMeta(written.getItemMeta());
        assertNull(portable.read(moved));
        assertNull(portable.read(new ItemStack(Material.SMOKER)));
        assertNull(portable.read(null));

        // Two bad payloads on a SMOKER item: four bytes holding only the version, which end before
        // the material, and a complete payload whose SMOKER material and FURNACE type break
        // State's rules. read turns both the IOException and the IllegalArgumentException into
        // null.
        for (byte[] corrupt : List.of(new byte[] {0, 0, 0, 1}, invalidState())) {
            ItemMeta meta = written.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey(NAMESPACE, "portable_block_v1"),
                    PersistentDataType.BYTE_ARRAY, corrupt);
            ItemStack item = new ItemStack(Material.SMOKER);
            item.setItemMeta(meta);
            assertNull(portable.read(item));
        }
    }

    @Test
    void settingsRoundTripAndNullLeavesTheItemUnchanged() {
        ItemStack item = new ItemStack(Material.FURNACE);
        // setting writes into the item passed in. A null value is ignored, so the earlier fast
        // survives, and a key never set reads as null.
        portable.setting(item, "mode", "fast");
        portable.setting(item, "mode", null);
        assertEquals("fast", portable.setting(item, "mode"));
        assertNull(portable.setting(item, "other"));
    }

    @Test
    void levelTagsAreLowerCaseWithUnderscores() {
        // Letters are lower-cased, spaces become underscores and hyphens are kept, all behind the
        // lvl_ prefix.
        assertEquals("lvl_fuel_rate", PortableBlockData.levelTag("Fuel Rate"));
        assertEquals("lvl_xp-boost", PortableBlockData.levelTag("xp-boost"));
    }

    @Test
    void everyKindsUpgradesFitInOneState() {
        // Each kind's upgrades must fit in one State under the limits encode enforces: at least
        // one key, at most five, each no longer than 32 characters.
        for (String kind : List.of("tower", "combo", "furnace", "anvil")) {
            Map<String, String> upgrades = PortableBlockData.upgrades(kind);
            assertFalse(upgrades.isEmpty(), kind);
            assertTrue(upgrades.size() <= 5, kind);
            upgrades.keySet().forEach(key -> assertTrue(key.length() <= 32, key));
        }
        // List.copyOf keeps the map's iteration order, so the anvil's upgrades must come back in
        // this fixed order.
        assertEquals(List.of("efficiency", "enchantments", "durability"),
                List.copyOf(PortableBlockData.upgrades("anvil").keySet()));
        assertTrue(PortableBlockData.upgrades("chest").isEmpty());
    }

    /** Format 1: version, material, kind, type, level count, key/level pairs, owner or "", experience. */
    private static byte[] payload(String material, String type, int count, String... keys) throws IOException {
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF(material);
        out.writeUTF("furnace");
        out.writeUTF(type);
        // The count is written as given rather than taken from keys.length, so tests can declare
        // six levels, -1 levels, or a count that disagrees with the pairs.
        out.writeInt(count);
        for (String key : keys) {
            out.writeUTF(key);
            out.writeInt(1);
        }
        out.writeUTF("");
        out.writeDouble(0);
        return bytes.toByteArray();
    }

    /**
     * Lets payload sit inside List.of in the loop header; writing to a ByteArrayOutputStream does
     * not fail, so the checked exception is rethrown unchecked.
     */
    private static byte[] invalidState() {
        try {
            return payload("SMOKER", "FURNACE", 0);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * A dynamic proxy Plugin: getName answers the plugin name and every other call returns null,
     * so any plugin method returning a primitive would throw NullPointerException on unboxing.
     */
    private static Plugin plugin() {
        return (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> method.getName().equals("getName") ? "BlockIntegrations" : null);
    }
}
