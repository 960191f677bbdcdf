/*
 * Builds the client elements: tower markers, label patches for existing markers, loot-full toasts,
 * and tooltips for portable items matched by item custom data. marker and labelPatch share
 * markerId, so a patch replaces only the label of the marker already shown. Tooltip ids are
 * lowercased, and tooltipWithLevels adds per-upgrade lines whose values the client reads from the
 * hovered item. Colours come from the tower type as "#FF" plus six hex digits.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.web.ClientElement;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

/**
 * Pure builders for the client elements this plugin uses: custom item hover
 * text for its portable blocks, radar markers for towers, and a loot-full toast.
 */
final class TowerClientView {
    /**
     * Custom-data path holding the item's kind tag; tooltips match it against
     * PortableBlockData.kindTag.
     */
    static final String KIND_PATH = "PublicBukkitValues.blockintegrations:portable_kind";

    private TowerClientView() { }

    static String markerId(BlockKey key) {
        // Uses the first 8 characters of the world UUID plus block coordinates, e.g. a tower at
        // 10, 64, -3 gives "tower/<8 chars>/10/64/-3".
        return "tower/" + key.worldId().toString().substring(0, 8)
                + "/" + key.x() + "/" + key.y() + "/" + key.z();
    }

    static String label(Lang lang, String language, String name, int storedExperience) {
        // The experience-bearing text key is used only when the tower holds positive experience.
        return storedExperience > 0
                ? lang.plain(language, "client.tower-marker-xp",
                "name", name, "xp", storedExperience)
                : lang.plain(language, "client.tower-marker", "name", name);
    }

    static ClientElement.Marker marker(BlockKey key, String worldKey,
                                       TowerType type, String label) {
        String color = color(type);
        return ClientElement.marker(markerId(key))
                .at(key.x() + 0.5, key.y() + 1.6, key.z() + 0.5)
                .world(worldKey)
                .label(ClientElement.Text.of(label, color))
                .color(color)
                .icon(ClientElement.Icon.item(type.core))
                .maxDistance(512.0)
                .showDistance(true)
                .clampToScreen(false);
    }

    /** Label-only upsert for an existing marker (same id). */
    static ClientElement.Marker labelPatch(BlockKey key, TowerType type, String label) {
        return ClientElement.marker(markerId(key))
                .label(ClientElement.Text.of(label, color(type)));
    }

    static ClientElement.Toast lootFullWithAction(Lang lang, String language, String name) {
        // Adds an action to the plain toast and lengthens its duration from 6000 to 8000.
        return lootFull(lang, language, name)
                .action(lang.plain(language, "client.loot-open"))
                .duration(8000);
    }

    static ClientElement.Toast lootFull(Lang lang, String language, String name) {
        return ClientElement.toast(ClientElement.Text.of(
                        lang.plain(language, "client.loot-full-title"), "#FFFFFF55").bold())
                .text(lang.plain(language, "client.loot-full-text", "name", name))
                .icon(ClientElement.Icon.item(Material.CHEST))
                .style(ClientElement.Toast.Style.WARNING)
                .duration(6000);
    }

    static String tooltipId(String kind, String type) {
        // Locale.ROOT keeps lowercasing independent of the server locale: kind "Tower" and type
        // "ARCHER" give "portable/tower/archer".
        return ("portable/" + kind + "/" + type).toLowerCase(Locale.ROOT);
    }

    static ClientElement.Tooltip tooltip(Lang lang, String language,
                                         String kind, String type, String name) {
        return ClientElement.tooltip(tooltipId(kind, type))
                .matchCustomData(KIND_PATH, PortableBlockData.kindTag(kind, type))
                .line(ClientElement.Text.of(lang.plain(language, "client.tooltip-title",
                        "name", name), "#FFFFAA00"))
                .line(ClientElement.Text.of(lang.plain(language, "client.tooltip-" + kind),
                        "#FFAAAAAA"));
    }

    /** The custom_data path carrying one upgrade's level. */
    static String levelPath(String upgradeKey) {
        return "PublicBukkitValues.blockintegrations:" + PortableBlockData.levelTag(upgradeKey);
    }

    /**
     * Like {@link #tooltip} plus one line per upgrade the kind has, each
     * prefixed by the upgrade's localized name and showing the level read
     * from the hovered item's data; at most eight lines in total.
     */
    static ClientElement.Tooltip tooltipWithLevels(Lang lang, String language,
                                                   String kind, String type, String name) {
        ClientElement.Tooltip tooltip = tooltip(lang, language, kind, type, name);
        // Starts at 2 for the title and description lines that tooltip already added.
        int added = 2;
        for (Map.Entry<String, String> upgrade : PortableBlockData.upgrades(kind).entrySet()) {
            // The check uses the value before the increment, so upgrades are added while it is 2
            // through 7: at most six upgrade lines, eight lines in all.
            if (added++ >= 8) {
                break;
            }
            tooltip.line(ClientElement.Text
                    .of(lang.plain(language, upgrade.getValue()) + ": ", "#FFAAAAAA")
                    .then(ClientElement.data(levelPath(upgrade.getKey())), "#FFFFFFFF"));
        }
        return tooltip;
    }

    static String color(TowerType type) {
        // The type's colour value is printed as six hex digits after an opaque alpha, e.g.
        // 0xFF0000 gives "#FFFF0000".
        return String.format(Locale.ROOT, "#FF%06X", type.color.value());
    }
}
