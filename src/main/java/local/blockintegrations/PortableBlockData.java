/*
 * Stores a block's kind, type, upgrade levels, owner and stored experience on an item, so the
 * block can be carried and placed again with the same state. write clones the item and saves the
 * state as a versioned binary payload, a kind:type tag and one integer tag per level, then appends
 * readable lore. read pulls the payload back and decode parses it within fixed bounds. Both encode
 * and decode pass through validate, which ties kind, type, material and upgrade keys together.
 * Lore is translated through Lang when one is given, otherwise the raw keys are written.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.lang.Lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Round-trip state carried in block items. */
final class PortableBlockData {
    /**
     * Tag name for kindKey, whose stored value comes from kindTag.
     */
    static final String KIND_TAG = "portable_kind";
    private final NamespacedKey key;
    private final NamespacedKey kindKey;
    private final Lang lang;

    /** Creates the state codec without lore translation. */
    PortableBlockData(Plugin plugin) {
        this(plugin, null);
    }

    /** Creates the codec with display-only item-lore translation. */
    PortableBlockData(Plugin plugin, Lang lang) {
        // read looks the payload up by this key alone, so items written under another key name
        // read as having no state.
        this.key = new NamespacedKey(plugin, "portable_block_v1");
        this.kindKey = new NamespacedKey(plugin, KIND_TAG);
        // May be null; text then returns raw keys, and the experience line passes null to
        // BlockIntegrations.locale.
        this.lang = lang;
    }

    /** Complete state carried by one portable item. */
    record State(Material material, String kind, String type, Map<String, Integer> levels,
                 UUID owner, double experience) {
        State {
            // Stores an immutable copy of the levels; Map.copyOf throws on a null key or value, so
            // such a map fails here.
            levels = Map.copyOf(levels);
        }
    }

    /**
     * Clone an item with one complete state snapshot.
     *
     * @param item prepared item
     * @param viewer lore language target, or null for the console
     * @param kind state domain
     * @param type concrete block type
     * @param levels upgrade levels, including dormant zeroes
     * @param owner owner, or null
     * @param experience stored experience
     * @return item with state and readable lore
     */
    ItemStack write(ItemStack item, CommandSender viewer, String kind, String type, Map<String, Integer> levels,
                    UUID owner, double experience) {
        // Works on a clone, so the prepared item is left as it was; the state takes its material
        // from the item, which read later requires to match.
        ItemStack clone = item.clone();
        ItemMeta meta = clone.getItemMeta();
        State state = new State(item.getType(), kind, type, levels, owner, experience);
        // encode validates first, so an inconsistent state throws IllegalArgumentException before
        // any tag is set.
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE_ARRAY, encode(state));
        meta.getPersistentDataContainer().set(kindKey, PersistentDataType.STRING, kindTag(kind, type));
        // Every level, zeroes included, also gets its own lvl_ integer tag in the plugin
        // namespace, next to the payload.
        for (var entry : levels.entrySet()) {
            meta.getPersistentDataContainer().set(new NamespacedKey(key.getNamespace(),
                    levelTag(entry.getKey())), PersistentDataType.INTEGER, entry.getValue());
        }
        // New lines are appended after any lore the item already has.
        List<String> lore = new ArrayList<>(meta.hasLore() ? meta.getLore() : List.of());
        lore.add(text(viewer, "portable.header", "title", text(viewer, titleKey(state))));
        // Only positive levels are listed, in key order; dormant zero levels stay stored but
        // unlisted.
        levels.entrySet().stream().filter(e -> e.getValue() > 0)
                .sorted(Map.Entry.comparingByKey()).forEach(e -> lore.add(text(viewer,
                        "portable.level", "upgrade", text(viewer, upgradeKey(kind, e.getKey())), "level", e.getValue())));
        if (owner != null) {
            // When the offline player has no name, the first eight characters of the UUID are
            // shown.
            var offline = Bukkit.getOfflinePlayer(owner);
            String name = offline.getName();
            lore.add(text(viewer, "portable.owner", "owner",
                    name == null ? owner.toString().substring(0, 8) : name));
        }
        // Zero experience adds no line; otherwise it is shown with two decimals.
        if (experience > 0) {
            // Formatted as the furnace menu shows it, in the viewer's locale.
            lore.add(text(viewer, "portable.experience", "xp", String.format(BlockIntegrations.locale(lang == null
                    ? null : lang.language(viewer == null ? Bukkit.getConsoleSender() : viewer)), "%.2f", experience)));
        }
        lore.add(text(viewer, "portable.footer"));
        meta.setLore(lore);
        clone.setItemMeta(meta);
        return clone;
    }

    /** Store a string setting under the given path; null leaves the item unchanged. */
    void setting(ItemStack item, String name, String value) {
        if (value == null) {
            return;
        }
        // Unlike write, this changes the given item itself; settings share the namespace of the
        // payload and the lvl_ tags.
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey(key.getNamespace(), name),
                PersistentDataType.STRING, value);
        item.setItemMeta(meta);
    }

    /** Read a string setting stored under the given path, or null when absent. */
    String setting(ItemStack item, String name) {
        // Returns null when no string is stored under that name.
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(key.getNamespace(), name),
                PersistentDataType.STRING);
    }

    /** Namespaced item tag for one upgrade level. */
    static String levelTag(String key) {
        // For example, Speed Boost becomes lvl_speed_boost: the key is lower-cased and every
        // character outside a-z, 0-9, underscore and dash becomes an underscore.
        return "lvl_" + key.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    /** Upgrade keys and their name keys for one kind. */
    static Map<String, String> upgrades(String kind) {
        var result = new LinkedHashMap<String, String>();
        // Unknown kinds give an empty map; entries keep the order of each enum's values or the
        // fixed list.
        switch (kind) {
            case "tower" -> {
                for (var upgrade : TowerUpgrade.values()) {
                    result.put(upgrade.configKey, upgrade.nameKey());
                }
            }
            case "combo" -> {
                for (var upgrade : ComboUpgrade.values()) {
                    result.put(upgrade.configKey, upgrade.nameKey());
                }
            }
            case "furnace" -> {
                for (var upgrade : FurnaceUpgrade.values()) {
                    result.put(upgrade.configKey, upgrade.nameKey());
                }
            }
            case "workstation" -> {
                // Workstation and anvil name keys use fixed prefixes, the same ones upgradeKey
                // builds.
                for (String upgrade : List.of("speed", "fuel", "yield", "extra", "strength", "duration")) {
                    result.put(upgrade, "workstation.upgrade." + upgrade);
                }
            }
            case "anvil" -> {
                for (String upgrade : AnvilRules.UPGRADES) {
                    result.put(upgrade, "anvil.path." + upgrade);
                }
            }
            default -> {
            }
        }
        return result;
    }

    /** Kind-prefixed key matching each portable registry entry. */
    static String kindTag(String kind, String type) {
        // For example, kind furnace and type SMOKER give furnace:SMOKER.
        return kind + ":" + type;
    }

    /** Decoded item state, or null when absent, corrupt or not matching the item's material. */
    State read(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        // Only the payload decides the state; the kind tag and the lvl_ tags are not consulted
        // here.
        byte[] data = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.BYTE_ARRAY);
        if (data == null) {
            return null;
        }
        try {
            State state = decode(data);
            // A payload copied onto an item of another material is treated as absent.
            return state.material() == item.getType() ? state : null;
        } catch (IOException | IllegalArgumentException e) {
            DebugMessages.mid("[PortableBlockData] Invalid block data discarded: " + e.getMessage());
            return null;
        }
    }

    /**
     * Encode a validated state snapshot as versioned bytes.
     *
     * @param state product state
     * @return versioned byte encoding
     */
    static byte[] encode(State state) {
        validate(state);
        try {
            var bytes = new ByteArrayOutputStream();
            var out = new DataOutputStream(bytes);
            // Layout: version 1, material, kind, type, level count, key and value pairs, owner
            // text (empty for none), experience; decode reads the same order.
            out.writeInt(1);
            out.writeUTF(state.material().name());
            out.writeUTF(state.kind());
            out.writeUTF(state.type());
            out.writeInt(state.levels().size());
            // Sorting the keys makes equal states encode to identical bytes.
            for (var entry : new TreeMap<>(state.levels()).entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue());
            }
            out.writeUTF(state.owner() == null ? "" : state.owner().toString());
            out.writeDouble(state.experience());
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Decode and validate one bounded state payload.
     *
     * @param data versioned byte encoding
     * @return validated state snapshot
     * @throws IOException when the payload is corrupt
     */
    static State decode(byte[] data) throws IOException {
        // Payloads over 4096 bytes are refused before any parsing.
        if (data.length > 4096) {
            throw new IOException("payload too large");
        }
        var input = new DataInputStream(new ByteArrayInputStream(data));
        // Only version 1 is understood; any other leading int is rejected.
        if (input.readInt() != 1) {
            throw new IOException("unknown version");
        }
        var material = Material.valueOf(input.readUTF());
        String kind = input.readUTF();
        String type = input.readUTF();
        int count = input.readInt();
        // The count is bounded before the loop, to the same limit of 5 that validate enforces, so
        // a corrupt count cannot drive a long read loop.
        if (count < 0 || count > 5) {
            throw new IOException("invalid level count");
        }
        var levels = new HashMap<String, Integer>();
        for (int i = 0; i < count; i++) {
            // A non-null result from put means the payload repeats a key.
            if (levels.put(input.readUTF(), input.readInt()) != null) {
                throw new IOException("duplicate level");
            }
        }
        String ownerText = input.readUTF();
        // An empty owner string decodes as no owner, mirroring encode.
        var state = new State(material, kind, type, levels,
                ownerText.isEmpty() ? null : UUID.fromString(ownerText), input.readDouble());
        // With a ByteArrayInputStream, available() reports the unread bytes, so anything left
        // after the experience value is rejected.
        if (input.available() != 0) {
            throw new IOException("trailing data");
        }
        validate(state);
        return state;
    }

    /** Ensure kind/type/material/upgrades belong together. */
    private static void validate(State state) {
        // combo needs a known ComboType that accepts the material as its control; tower needs the
        // TowerType's core to equal the material. furnace, workstation and anvil need the type to
        // equal the material name. Workstation and anvil also require an owner, zero experience,
        // and only their own upgrade keys, each within its maximum. Any other kind is invalid.
        boolean valid = switch (state.kind()) {
            case "combo" -> ComboType.byConfigKey(state.type()) != null
                    && ComboType.byConfigKey(state.type()).isControl(state.material());
            case "tower" -> TowerType.byConfigKey(state.type()) != null
                    && TowerType.byConfigKey(state.type()).core == state.material();
            case "furnace" -> state.type().equals(state.material().name())
                    && Set.of(Material.FURNACE, Material.BLAST_FURNACE,
                    Material.SMOKER).contains(state.material());
            case "workstation" -> state.type().equals(state.material().name())
                    && WorkstationStats.supports(state.material())
                    && WorkstationStats.upgrades(state.material()).containsAll(state.levels().keySet())
                    && state.owner() != null
                    && state.experience() == 0.0
                    && state.levels().entrySet().stream().allMatch(e -> e.getValue() <= WorkstationStats.maximum(e.getKey()));
            case "anvil" -> state.type().equals(state.material().name())
                    && AnvilRules.supports(state.material())
                    && state.owner() != null
                    && state.experience() == 0.0
                    && AnvilRules.UPGRADES.containsAll(state.levels().keySet())
                    && state.levels().entrySet().stream().allMatch(e ->
                    e.getValue() <= AnvilRules.maximum(e.getKey()));
            default -> false;
        };
        // Bounds shared by every kind: at most 5 levels, finite non-negative experience, keys up
        // to 32 characters, levels from 0 to 10; for example a furnace state with one level of 11
        // fails here.
        if (!valid || state.levels().size() > 5 || !Double.isFinite(state.experience()) || state.experience() < 0
                || state.levels().entrySet().stream().anyMatch(e -> e.getKey().length() > 32
                || e.getValue() < 0 || e.getValue() > 10)) {
            throw new IllegalArgumentException("invalid block state");
        }
    }

    /** Build-time lore text or stable key when no translator is wired. */
    private String text(CommandSender viewer, String key, Object... values) {
        // Without a Lang, the key itself becomes the text and the values are dropped.
        if (lang == null) {
            return key;
        }
        return viewer == null ? lang.text(Bukkit.getConsoleSender(), key, values)
                : lang.text(viewer, key, values);
    }

    /** Product-title translation source. */
    private static String titleKey(State state) {
        // write calls this only after encode has validated the state, so the combo and tower
        // lookups are non-null there; any kind not listed falls to the furnace name.
        return switch (state.kind()) {
            case "combo" -> ComboType.byConfigKey(state.type()).nameKey();
            case "tower" -> TowerType.byConfigKey(state.type()).nameKey();
            case "workstation" -> WorkstationManager.nameKey(state.material());
            case "anvil" -> "anvil.title";
            default -> FurnaceManager.furnaceNameKey(state.material());
        };
    }

    /** Lore label key for one upgrade, or the config key itself when unknown. */
    private static String upgradeKey(String kind, String configKey) {
        // Workstation and anvil keys map by prefix; combo, tower and furnace search their enum by
        // configKey, and an unmatched key falls through to the raw configKey.
        if (kind.equals("workstation")) {
            return "workstation.upgrade." + configKey;
        }
        if (kind.equals("anvil")) {
            return "anvil.path." + configKey;
        }
        if (kind.equals("combo")) {
            for (ComboUpgrade upgrade : ComboUpgrade.values()) {
                if (upgrade.configKey.equals(configKey)) {
                    return upgrade.nameKey();
                }
            }
        }
        if (kind.equals("tower")) {
            for (TowerUpgrade upgrade : TowerUpgrade.values()) {
                if (upgrade.configKey.equals(configKey)) {
                    return upgrade.nameKey();
                }
            }
        }
        if (kind.equals("furnace")) {
            for (FurnaceUpgrade upgrade : FurnaceUpgrade.values()) {
                if (upgrade.configKey.equals(configKey)) {
                    return upgrade.nameKey();
                }
            }
        }
        return configKey;
    }
}
