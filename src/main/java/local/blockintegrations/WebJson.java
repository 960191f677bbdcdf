/*
 * Static helpers that turn blocks, upgrades, grids, materials and item stacks into Gson objects
 * and arrays for the web UI. Nothing is cached and no state is shared beyond the constants, so the
 * methods can be called in any order. The item serializer is the richest path: it reads item meta
 * through the platform adapter, flattens text components to plain strings, reformats enchantment
 * keys and caps the lore.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds the JSON objects sent to the web UI.
 */
final class WebJson {
    /**
     * Limits how many lore lines item() copies; any lines past the eighth are dropped.
     */
    static final int MAX_LORE_LINES = 8;
    /**
     * Mid gray, returned when a material's map color is zero, when the color lookup throws, or
     * when a text color is null.
     */
    private static final String FALLBACK_COLOR = "#8a8a8a";

    private WebJson() {}

    static JsonObject structure(String kind, BlockKey key, String type,
                                String name, String color) {
        JsonObject json = new JsonObject();
        json.addProperty("id", key.webId());
        json.addProperty("kind", kind); json.addProperty("type", type);
        json.addProperty("name", name); json.addProperty("color", color);
        // The world is named through worldName, so a world that cannot be found still gets a
        // short, stable label.
        json.addProperty("world", worldName(key.worldId()));
        json.addProperty("x", key.x()); json.addProperty("y", key.y());
        json.addProperty("z", key.z());
        return json;
    }

    /**
     * The next value and the cost are left out of the object entirely when null, not written as
     * JSON null.
     */
    static JsonObject upgrade(String id, String name, int level, int max,
                               String value, String next, Integer cost) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id); json.addProperty("name", name);
        json.addProperty("level", level); json.addProperty("max", max);
        json.addProperty("value", value);
        if (next != null) json.addProperty("next", next);
        if (cost != null) json.addProperty("cost", cost);
        return json;
    }

    static JsonObject levelRow(int level, String value, Integer nextCost) {
        JsonObject json = new JsonObject();
        json.addProperty("level", level);
        json.addProperty("value", value);
        if (nextCost != null) json.addProperty("cost", nextCost);
        return json;
    }

    static JsonObject upgradeTable(String id, String name, int max, JsonArray rows) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id); json.addProperty("name", name);
        json.addProperty("max", max); json.add("rows", rows);
        return json;
    }

    static JsonObject block(String key, Material material, String name) {
        JsonObject json = new JsonObject();
        json.addProperty("key", key); json.addProperty("material", material.name());
        json.addProperty("name", name); json.addProperty("color", color(material));
        return json;
    }

    /**
     * Null cells are kept as JSON null so each cell keeps its position; rows are copied as they
     * are and may differ in length.
     */
    static JsonObject view(String label, String[][] rows) {
        JsonObject json = new JsonObject();
        json.addProperty("label", label);
        JsonArray grid = new JsonArray();
        for (String[] row : rows) {
            JsonArray cells = new JsonArray();
            for (String cell : row) {
                if (cell == null) cells.add(JsonNull.INSTANCE);
                else cells.add(cell);
            }
            grid.add(cells);
        }
        json.add("rows", grid);
        return json;
    }

    static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray(); values.forEach(array::add); return array;
    }

    static String color(Material material) {
        try {
            // The mask clears the top byte, so a value of 0xFF336699 becomes 0x336699 and is
            // formatted as "#336699". A result of zero (pure black) gives the fallback gray.
            int rgb = material.createBlockData().getMapColor().asRGB() & 0x00FFFFFF;
            return rgb == 0 ? FALLBACK_COLOR : String.format(Locale.ROOT, "#%06x", rgb);
        } catch (RuntimeException | LinkageError noServer) {
            return FALLBACK_COLOR;
        }
    }

    static String hex(TextColor color) {
        return color == null ? FALLBACK_COLOR : color.asHexString();
    }

    static String worldName(UUID worldId) {
        World world = Bukkit.getWorld(worldId);
        // A world that is not loaded is shown by the first eight characters of its UUID string,
        // for example "123e4567".
        return world == null ? worldId.toString().substring(0, 8) : world.getName();
    }

    static JsonObject item(PlatformCompatInterface platform, int slot,
                            ItemStack item) {
        JsonObject json = new JsonObject();
        json.addProperty("slot", slot);
        json.addProperty("material", item.getType().name());
        json.addProperty("amount", item.getAmount());
        json.addProperty("max", item.getMaxStackSize());
        // The name stays null when the item has no meta or no display name; the checks below then
        // use the material's name.
        String name = null; List<String> lore = new ArrayList<>(); JsonArray enchants = new JsonArray();
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) name = plain(platform.displayName(meta));
            List<Component> lines = platform.lore(meta);
            if (lines != null) for (Component line : lines) {
                // Collecting stops as soon as eight lines are stored.
                if (lore.size() >= MAX_LORE_LINES) break;
                lore.add(plain(line));
            }
            // Each enchantment is written as the path of its namespaced key made readable, then
            // its level, so fire_aspect at level 2 becomes "Fire Aspect 2".
            for (var entry : meta.getEnchants().entrySet())
                enchants.add(friendly(entry.getKey().getKey().getKey())
                    + " " + entry.getValue());
        }
        // A blank display name counts as missing, so the material's friendly name is shown
        // instead.
        json.addProperty("name", name == null || name.isBlank()
            ? TowerType.friendly(item.getType()) : name);
        // True only when a non-blank display name was found.
        json.addProperty("custom", name != null && !name.isBlank());
        json.add("enchants", enchants); json.add("lore", strings(lore));
        return json;
    }

    static String plain(Component component) {
        // A null component becomes an empty string, which item() treats as a blank name.
        return component == null ? ""
            : PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String friendly(String key) {
        StringBuilder result = new StringBuilder();
        // Input is lowercased and split on underscores; empty pieces from doubled or edge
        // underscores are skipped, so "DIAMOND__SWORD" becomes "Diamond Sword".
        for (String word : key.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

}
