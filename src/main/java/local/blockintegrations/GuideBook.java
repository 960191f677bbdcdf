/*
 * Builds the in-game guide: a fixed catalogue of entries for combos, towers, traps and other
 * blocks, filtered by permission and feature switches, grouped for display, and rendered into
 * pages of text lines. Filtering goes through the Access interface, so the caller supplies the
 * permission and switch checks. page reads localized strings from Lang and per-language guide JSON
 * from the combo, tower and furnace managers, bundled in Data. Missing JSON objects or fields
 * produce empty strings that add drops, so a page still renders, just with fewer lines.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.lang.Lang;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

final class GuideBook {

    static final String COMBO_PERMISSION = "blockintegrations.combos";
    static final String TOWER_PERMISSION = "blockintegrations.towers";
    static final String FURNACE_PERMISSION = "blockintegrations.furnaces";
    static final String WORKSTATION_PERMISSION = "blockintegrations.workstations";
    /**
     * Picture for the tower parts entry.
     */
    static final String TOWER_PARTS_PICTURE = "tutorial/tower-parts.gif";

    private GuideBook() {
    }

    enum Group {
        COMBOS, TOWERS, TRAPS, OTHER;

        /**
         * Lang key for the group heading; the traps group reuses the trap title key.
         */
        String labelKey() {
            return switch (this) {
                case COMBOS -> "guide.combos.label";
                case TOWERS -> "guide.towers.label";
                case TRAPS -> "trap.title";
                case OTHER -> "guide.screen.group-other";
            };
        }
    }

    enum Kind {
        COMBO, TOWER_PARTS, TOWER, TRAP, FURNACES, WORKSTATIONS, ANVILS
    }

    /**
     * One guide entry; combo, tower and trap are all null except the one matching kind for COMBO,
     * TOWER and TRAP entries, and picture is null for furnaces, workstations and anvils.
     */
    record Spec(String id,
                Group group,
                Kind kind,
                String permission,
                String picture,
                ComboType combo,
                TowerType tower,
                TrapStructure.Type trap) {
    }

    /**
     * Supplied by the caller so visibility can be checked per viewer without this class knowing
     * how permissions or switches are stored.
     */
    interface Access {
        boolean permitted(String permission);

        boolean on(Feature feature);

        boolean comboOn(ComboType type);
    }

    /**
     * Built once when the class loads; its order is the order entries are listed in.
     */
    static final List<Spec> SPECS = specs();

    private static List<Spec> specs() {
        // Order: every combo in enum order, the tower parts entry, every tower, the four trap
        // types listed below, then furnaces, workstations and anvils; ids look like "tower:parts"
        // or "trap:sling".
        final List<Spec> out = new ArrayList<>();
        for (final ComboType type : ComboType.values())
            out.add(new Spec("combo:" + type.configKey, Group.COMBOS, Kind.COMBO,
                    COMBO_PERMISSION, picture(type), type, null, null));

        out.add(new Spec("tower:parts", Group.TOWERS, Kind.TOWER_PARTS,
                TOWER_PERMISSION, TOWER_PARTS_PICTURE, null, null, null));
        for (final TowerType type : TowerType.values())
            out.add(new Spec("tower:" + type.configKey, Group.TOWERS, Kind.TOWER,
                    TOWER_PERMISSION, picture(type), null, type, null));

        for (final TrapStructure.Type type : new TrapStructure.Type[] {
                TrapStructure.Type.THROW, TrapStructure.Type.SPIKES, TrapStructure.Type.TAR,
                TrapStructure.Type.SLING
        })
            out.add(new Spec("trap:" + type.name().toLowerCase(Locale.ROOT), Group.TRAPS, Kind.TRAP,
                    "blockintegrations.traps", picture(type), null, null, type));

        out.add(new Spec("furnaces", Group.OTHER, Kind.FURNACES,
                FURNACE_PERMISSION, null, null, null, null));
        out.add(new Spec("workstations", Group.OTHER, Kind.WORKSTATIONS,
                WORKSTATION_PERMISSION, null, null, null, null));
        out.add(new Spec("anvils", Group.OTHER, Kind.ANVILS,
                "blockintegrations.anvils", null, null, null, null));
        // List.copyOf returns an unmodifiable list, so SPECS cannot be changed by callers.
        return List.copyOf(out);
    }

    static String picture(ComboType type) {
        return switch (type) {
            case SORTER -> "tutorial/sorter.gif";
            case VACUUM -> "tutorial/vacuum.gif";
            case LAUNCHER -> "tutorial/launcher.gif";
            case BOOSTER -> "tutorial/booster.gif";
            // Float launcher and heal share one picture.
            case FLOAT_LAUNCHER, HEAL -> "tutorial/float-lift-heal.gif";
            case HARVESTER -> "tutorial/harvester.gif";
            case WARP_PAD -> "tutorial/warp-pad.gif";
            case XP_COLLECTOR -> "tutorial/xp-collector.gif";
            case CHUNK_LOADER -> "tutorial/chunk-loader.gif";
            case XP_BURNER -> "tutorial/xp-burner.gif";
            case MEGA_TORCH -> "tutorial/mega-torch.gif";
            case ITEM_LIFT -> "tutorial/item-lift.gif";
            case MOB_GRIPPER -> "tutorial/mob-gripper.gif";
        };
    }

    static String picture(TowerType type) {
        return switch (type) {
            case ZOMBIE_STARTER, PLAYER_STARTER -> "tutorial/towers-starter.gif";
            case ARCHER, CANNON -> "tutorial/towers-archer-cannon.gif";
            case FLAME, PIGLIN, DRAGON -> "tutorial/towers-flame-piglin-dragon.gif";
        };
    }

    /**
     * Position of the tower within the picture it shares: archer is 1 and cannon 2 in the
     * archer-cannon picture, and dragon is 3 in the flame-piglin-dragon one; the tower page prints
     * this number.
     */
    static int pictureNumber(TowerType type) {
        return switch (type) {
            case ZOMBIE_STARTER, ARCHER, FLAME -> 1;
            case PLAYER_STARTER, CANNON, PIGLIN -> 2;
            case DRAGON -> 3;
        };
    }

    static String picture(TrapStructure.Type type) {
        // Every trap type except sling shares one picture.
        return type == TrapStructure.Type.SLING ? "tutorial/sling-trap.gif" : "tutorial/traps.gif";
    }

    static boolean visible(Spec spec, Access access) {
        // Permission is checked first, so without it an entry is hidden whatever the switches say.
        if (!access.permitted(spec.permission())) return false;
        return switch (spec.kind()) {
            case COMBO -> access.on(Feature.BLOCKS) && access.comboOn(spec.combo());
            case TOWER_PARTS, TOWER -> access.on(Feature.TOWERS);
            case TRAP -> access.on(Feature.TRAPS);
            case FURNACES -> access.on(Feature.FURNACES);
            // The workstations entry shows if either brewing or campfires is switched on.
            case WORKSTATIONS -> access.on(Feature.BREWING) || access.on(Feature.CAMPFIRES);
            case ANVILS -> access.on(Feature.ANVILS);
        };
    }

    static List<Spec> visible(Access access) {
        return SPECS.stream().filter(spec -> visible(spec, access)).toList();
    }

    /**
     * Groups come out in enum order and only if they have an entry: visible trap and anvil entries
     * alone give TRAPS then OTHER.
     */
    static List<Group> groups(List<Spec> entries) {
        final List<Group> out = new ArrayList<>();
        for (final Group group : Group.values())
            if (entries.stream().anyMatch(spec -> spec.group() == group)) out.add(group);
        return out;
    }

    /**
     * The heading flag marks the upgrades section title; all other lines are plain text.
     */
    record Line(String text, boolean heading) {
        static Line text(String text) {
            return new Line(text, false);
        }

        static Line heading(String text) {
            return new Line(text, true);
        }
    }

    /**
     * color is an RGB int; picture may be null.
     */
    record Page(String title, int color, String picture, List<Line> lines) {
    }

    /**
     * Holds one language's guide JSON from the three managers so a single fetch can feed several
     * page calls; any of the objects may be null.
     */
    record Data(String language, JsonObject combos, JsonObject towers, JsonObject furnaces) {
        static Data of(BlockIntegrations plugin, String language) {
            return new Data(language, plugin.comboManager().webGuide(language),
                    plugin.towerManager().webGuide(language), plugin.furnaceManager().webGuide(language));
        }
    }

    static int[] trapLines(TrapStructure.Type type) {
        return switch (type) {
            case THROW -> new int[] {0, 2, 3, 4, 5, 7};
            case SPIKES, TAR -> new int[] {0, 3, 4, 5, 6, 7};
            case SLING -> new int[] {1, 3, 4, 5, 7};
        };
    }

    static Page page(BlockIntegrations plugin, Data data, Spec spec) {
        final Lang lang = plugin.lang();
        final String language = data.language();
        final List<Line> lines = new ArrayList<>();
        switch (spec.kind()) {
            case COMBO -> {
                // type is null when the JSON has no entry for this combo; string then returns
                // empty text and upgrades gets null, adding nothing.
                final JsonObject type = type(data.combos(), spec.combo().configKey);
                add(lines, string(type, "description"));
                add(lines, lang.plain(language, "web.ui.guide-build",
                        "structure", string(type, "structure")));
                add(lines, plugin.comboManager().guideNote(language, spec.combo()));
                add(lines, lang.plain(language, "combo.guide.open"));
                upgrades(lines, lang, language, type == null ? null : type.getAsJsonArray("upgrades"));
                return new Page(lang.plain(language, spec.combo().nameKey()),
                        rgb(spec.combo().color), spec.picture(), lines);
            }
            case TOWER_PARTS -> {
                for (final String note : strings(data.towers(), "notes")) add(lines, note);
                return new Page(lang.plain(language, "guide.screen.tower-parts"),
                        0xE3B04B, spec.picture(), lines);
            }
            case TOWER -> {
                final TowerType tower = spec.tower();
                final JsonObject type = type(data.towers(), tower.configKey);
                add(lines, lang.plain(language, "guide.screen.picture-number",
                        "number", pictureNumber(tower)));
                // The archer's foundation is shown as localized "any copper" text instead of a
                // block name.
                final Object foundation = tower == TowerType.ARCHER
                        ? lang.plain(language, "tower.any-copper")
                        : TowerType.friendly(tower.foundation);
                add(lines, lang.plain(language, "tower.guide.structure",
                        "name", lang.plain(language, tower.nameKey()),
                        "core", TowerType.friendly(tower.core),
                        "pedestal", TowerType.friendly(tower.pedestal),
                        "foundation", foundation,
                        "ring", TowerType.friendly(tower.ring),
                        "upgrades", lang.plain(language, tower.upgradeable
                                ? "tower.guide.upgradeable" : "tower.guide.starter")));
                add(lines, string(type, "style"));
                // Base stats are added only when the tower's JSON entry exists, so no line with
                // empty values is printed.
                if (type != null)
                    add(lines, lang.plain(language, "web.ui.guide-base",
                            "damage", string(type, "damage"), "range", string(type, "range"),
                            "ticks", string(type, "ticks")));
                if (tower.upgradeable) upgrades(lines, lang, language, type == null
                        ? null : type.getAsJsonArray("upgrades"));
                else add(lines, lang.plain(language, "web.ui.guide-no-upgrades"));
                return new Page(lang.plain(language, tower.nameKey()), rgb(tower.color),
                        spec.picture(), lines);
            }
            case TRAP -> {
                final List<String> guide = lang.lines(language, "trap.guide").stream()
                        .map(WebJson::plain).toList();
                // Indices are used only when the localized guide has exactly 8 lines, the layout
                // trapLines assumes; any other size shows every line.
                final int[] picked = guide.size() == 8 ? trapLines(spec.trap()) : null;
                if (picked == null) guide.forEach(text -> add(lines, text));
                else for (final int index : picked) add(lines, guide.get(index));
                return new Page(lang.plain(language, "trap.type." + spec.trap().name().toLowerCase(Locale.ROOT)),
                        0xE3B04B, spec.picture(), lines);
            }
            case FURNACES -> {
                add(lines, lang.plain(language, "web.ui.guide-furnace-build"));
                for (final String note : strings(data.furnaces(), "notes")) add(lines, note);
                final JsonArray tables = data.furnaces() == null ? null
                        : data.furnaces().getAsJsonArray("upgrades");
                upgrades(lines, lang, language, tables);
                return new Page(lang.plain(language, "guide.furnaces.label"), 0xE3B04B, null, lines);
            }
            // Covers WORKSTATIONS, the only kind without its own case.
            default -> {
                for (final Component line : lang.lines(language, "workstation.guide"))
                    add(lines, WebJson.plain(line));
                return new Page(lang.plain(language, "workstation.guide-title"),
                        0xE3B04B, null, lines);
            }
            case ANVILS -> {
                add(lines, lang.plain(language, "qol.workstation-click"));
                add(lines, lang.plain(language, "anvil.description"));
                return new Page(lang.plain(language, "switches.anvils"), 0xA0A0A0, null, lines);
            }
        }
    }

    static void upgrades(List<Line> lines, Lang lang, String language, JsonArray tables) {
        // Without tables no heading is added.
        if (tables == null || tables.isEmpty()) return;
        lines.add(Line.heading(lang.plain(language, "web.ui.guide-upgrades")));
        for (final JsonElement element : tables) {
            final JsonObject table = element.getAsJsonObject();
            final JsonArray rows = table.getAsJsonArray("rows");
            if (rows == null || rows.isEmpty()) continue;
            final List<String> costs = new ArrayList<>();
            for (final JsonElement row : rows) {
                final JsonObject level = row.getAsJsonObject();
                // Rows without a cost are left out of the cost list.
                if (level.has("cost")) costs.add(level.get("cost").getAsString());
            }
            // One line per table, spanning its first to last row: rows valued 1, 2 and 3 with
            // costs 5 and 10 give from 1, to 3 and costs "5, 10".
            lines.add(Line.text(lang.plain(language, "guide.screen.upgrade",
                    "name", string(table, "name"),
                    "from", string(rows.get(0).getAsJsonObject(), "value"),
                    "to", string(rows.get(rows.size() - 1).getAsJsonObject(), "value"),
                    "max", string(table, "max"), "costs", String.join(", ", costs))));
        }
    }

    private static void add(List<Line> lines, String text) {
        // Null or blank text is dropped; kept text is stripped.
        if (text != null && !text.isBlank()) lines.add(Line.text(text.strip()));
    }

    private static JsonObject type(JsonObject guide, String key) {
        if (guide == null || !guide.has("types")) return null;
        for (final JsonElement element : guide.getAsJsonArray("types")) {
            final JsonObject type = element.getAsJsonObject();
            // Linear search for the entry whose "type" field equals the key.
            if (key.equals(string(type, "type"))) return type;
        }
        return null;
    }

    private static String string(JsonObject json, String key) {
        // A missing or JSON-null field gives an empty string, which add then drops.
        return json == null || !json.has(key) || json.get(key).isJsonNull()
                ? "" : json.get(key).getAsString();
    }

    private static List<String> strings(JsonObject json, String key) {
        final List<String> out = new ArrayList<>();
        // A missing array yields an empty list, so the notes loops add nothing.
        if (json == null || !json.has(key)) return out;
        for (final JsonElement element : json.getAsJsonArray(key))
            out.add(element.getAsString());
        return out;
    }

    private static int rgb(TextColor color) {
        // Falls back to 0xF2F2F2 when a type has no color.
        return color == null ? 0xF2F2F2 : color.value();
    }
}
