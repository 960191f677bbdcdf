package local.blockintegrations;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * The legend under a build picture: which blocks a guide page's build uses,
 * counted from the same {@link GuidePictures} steps that draw the picture.
 */
final class GuideLegend {

    private GuideLegend() {
    }

    /**
     * Labels a row can carry instead of the block's own name.
     */
    enum Label {
        ANY_COPPER("any-copper", "ANY FULL COPPER BLOCK"),
        COPPER_OR_CHAIN("copper-or-chain", "COPPER BLOCK OR CHAIN"),
        ANY_ICE("any-ice", "ANY ICE"),
        ANCHOR_UNCHARGED("anchor-uncharged", "RESPAWN ANCHOR, UNCHARGED"),
        LAVA_CAULDRON("lava-cauldron", "CAULDRON WITH LAVA"),
        ANY_CHAIN("any-chain", "ANY CHAIN"),
        ANY_CONTAINER("any-container", "ANY CONTAINER"),
        ANY_BUTTON("any-button", "ANY BUTTON");

        final String key;
        final String english;

        Label(String key, String english) {
            this.key = key;
            this.english = english;
        }

        String textKey() {
            return "guide.legend.label." + key;
        }
    }

    /**
     * Per-use notes shown after a row.
     */
    enum Note {
        OPTIONAL("optional", "OPTIONAL FIELD"),
        HEAD("head", "HEAD"),
        PEDESTAL("pedestal", "PEDESTAL"),
        FOUNDATION("foundation", "FOUNDATION"),
        RING("ring", "RING");

        final String key;
        final String english;

        Note(String key, String english) {
            this.key = key;
            this.english = english;
        }

        String textKey() {
            return "guide.legend.note." + key;
        }
    }

    /**
     * One legend row.
     */
    record Row(Material material, int count, Label label, Note note) {
        /**
         * The RGB of the shade the picture shows for this block.
         */
        int swatch() {
            // Uses the same shade index the picture is drawn with, so the swatch matches what the
            // map shows.
            return GuideColors.rgb(GuideColors.shade(material, 2));
        }

        /**
         * The shaded map colour byte of the swatch.
         */
        int swatchByte() {
            return GuideColors.shade(material, 2);
        }

        /**
         * The vanilla translation key of the block.
         */
        String translationKey() {
            return "block.minecraft." + material.name().toLowerCase(Locale.ROOT);
        }

        /**
         * The English name of the block, through {@link TowerType#friendly}.
         */
        String english() {
            return TowerType.friendly(material);
        }

        /**
         * What the entry shows as its icon; see {@link GuideLegend#icon}.
         */
        Material icon() {
            return GuideLegend.icon(material);
        }
    }

    /**
     * A page's legend: its picture number and its rows.
     */
    record Legend(int number, List<Row> rows) {
        int blockCount() {
            // The sum of the row counts, which equals the number of cells over all steps.
            return rows.stream().mapToInt(Row::count).sum();
        }
    }

    /**
     * A value per cell, by material and step index.
     */
    private interface PerCell<T> {
        T of(Material material, int step);
    }

    /**
     * A value per material.
     */
    private interface PerMaterial<T> {
        T of(Material material);
    }

    /**
     * The legend for one book entry, {@code null} for pages without a build.
     */
    static Legend of(GuideBook.Spec spec) {
        return switch (spec.kind()) {
            case COMBO -> new Legend(0, combo(spec.combo()));
            // Traps carry no notes; buttons of any kind share one label.
            case TRAP -> new Legend(0, rows(GuidePictures.trapSteps(spec.trap()), (m, s) -> null, GuideLegend::trapLabel));
            // Smelting and smithing build nothing: no blocks, no legend.
            case ANVILS, FURNACES, WORKSTATIONS -> null;
            // The parts entry shows the archer tower with each part's role.
            case TOWER_PARTS -> new Legend(0, rows(GuidePictures.towerSteps(TowerType.ARCHER), (m, s) -> role(TowerType.ARCHER, m), m -> m == Material.COPPER_BLOCK ? Label.ANY_COPPER : null));
            // Only tower entries carry a picture number; the other entries use 0.
            case TOWER -> new Legend(GuideBook.pictureNumber(spec.tower()), tower(spec.tower()));
        };
    }

    /**
     * The build steps of one entry, the same ones the pictures draw.
     * {@code null} where {@link #of} found no build.
     */
    static List<List<GuidePictures.Cell>> steps(GuideBook.Spec spec) {
        return switch (spec.kind()) {
            case COMBO -> switch (spec.combo()) {
                case LAUNCHER -> GuidePictures.launcherSteps();
                case ITEM_LIFT -> GuidePictures.itemLiftSteps();
                // Must match the arguments combo() uses, or the legend and the picture disagree.
                default -> GuidePictures.comboSteps(spec.combo(), 0, 0);
            };
            case TRAP -> GuidePictures.trapSteps(spec.trap());
            case TOWER -> GuidePictures.towerSteps(spec.tower());
            case TOWER_PARTS -> GuidePictures.towerSteps(TowerType.ARCHER);
            case ANVILS, FURNACES, WORKSTATIONS -> null;
        };
    }

    /**
     * The legend rows for a combo. The launcher's last step is marked
     * optional.
     */
    static List<Row> combo(ComboType combo) {
        switch (combo) {
            case LAUNCHER -> {
                var steps = GuidePictures.launcherSteps();
                // The index of the last step. With no steps this is -1 and no step gets the
                // optional note.
                int tail = steps.size() - 1;
                // Only cells of the last step are marked optional; the same block in earlier steps
                // stays in its own row.
                return rows(steps, (m, s) -> s == tail ? Note.OPTIONAL : null, m -> null);
            }
            case ITEM_LIFT -> {
                return rows(GuidePictures.itemLiftSteps(), (m, s) -> null, m -> comboLabel(combo, m));
            }
            // Every other combo leaves the switch and takes the generic path below.
            default -> {
            }
        }
        // The same comboSteps arguments as in steps(), so the legend counts exactly the cells the
        // picture draws.
        return rows(GuidePictures.comboSteps(combo, 0, 0), (m, s) -> null, m -> comboLabel(combo, m));
    }

    static List<Row> tower(TowerType tower) {
        return rows(GuidePictures.towerSteps(tower), (m, s) -> null, m -> tower == TowerType.ARCHER && m == Material.COPPER_BLOCK ? Label.ANY_COPPER : null);
    }

    /**
     * Rows in first-seen order, counts summed per material and note.
     */
    private static List<Row> rows(List<List<GuidePictures.Cell>> steps, PerCell<Note> note, PerMaterial<Label> label) {
        var rows = new LinkedHashMap<String, Row>();
        for (int s = 0; s < steps.size(); s++)
            for (GuidePictures.Cell cell : steps.get(s)) {
                Material material = cell.material();
                Note n = note.of(material, s);
                // The key pairs the material with its note, so one block with two notes gets two
                // rows: a launcher's copper in the last step counts apart from its other copper.
                // An empty segment stands for no note.
                String key = material.name() + "/" + (n == null ? "" : n.name());
                Row old = rows.get(key);
                // Putting to an existing key keeps its first-seen position in the LinkedHashMap,
                // so rows follow the order the build first uses each block. The label depends only
                // on the material, so replacing the row never changes it.
                rows.put(key, new Row(material, old == null ? 1 : old.count() + 1, label.of(material), n));
            }
        // The returned rows are unmodifiable.
        return List.copyOf(rows.values());
    }

    static Label comboLabel(ComboType combo, Material material) {
        if (material == Material.COPPER_BLOCK)
            return combo == ComboType.FLOAT_LAUNCHER && FloatLauncherStructure.chainVariant ? Label.COPPER_OR_CHAIN : Label.ANY_COPPER;
        if (material == Material.BLUE_ICE && combo == ComboType.BOOSTER)
            return Label.ANY_ICE;
        if (material == Material.RESPAWN_ANCHOR && combo == ComboType.CHUNK_LOADER)
            return Label.ANCHOR_UNCHARGED;
        // Applies to every combo, not only those listed above.
        if (material == Material.LAVA_CAULDRON)
            return Label.LAVA_CAULDRON;
        if (Chains.is(material))
            return Label.ANY_CHAIN;
        // A chest counts as any container only in the item lift; elsewhere it keeps its own name.
        if (material == Material.CHEST && combo == ComboType.ITEM_LIFT)
            return Label.ANY_CONTAINER;
        return null;
    }

    static Label trapLabel(Material material) {
        // Matches every material whose name ends in _BUTTON.
        return material.name().endsWith("_BUTTON") ? Label.ANY_BUTTON : null;
    }

    /**
     * Which tower role a material plays.
     */
    static Note role(TowerType tower, Material material) {
        // Checked in this order: if one material fills two roles, the first match wins.
        if (material == tower.core) return Note.HEAD;
        if (material == tower.pedestal) return Note.PEDESTAL;
        if (material == tower.foundation) return Note.FOUNDATION;
        if (material == tower.ring) return Note.RING;
        return null;
    }

    /**
     * Icons for blocks whose own item is absent or unlike the block.
     * Everything not listed gets its block's item.
     */
    static final Map<Material, Material> ICONS = Map.ofEntries(Map.entry(Material.LIGHT_WEIGHTED_PRESSURE_PLATE, Material.GOLD_BLOCK), Map.entry(Material.HEAVY_WEIGHTED_PRESSURE_PLATE, Material.IRON_BLOCK), Map.entry(Material.STONE_BUTTON, Material.STONE), Map.entry(Material.LAVA_CAULDRON, Material.LAVA_BUCKET), Map.entry(Material.CHEST, Material.CHEST_MINECART), Map.entry(Material.ZOMBIE_HEAD, Material.ZOMBIE_SPAWN_EGG), Map.entry(Material.SKELETON_SKULL, Material.SKELETON_SPAWN_EGG), Map.entry(Material.CREEPER_HEAD, Material.CREEPER_SPAWN_EGG), Map.entry(Material.WITHER_SKELETON_SKULL, Material.WITHER_SKELETON_SPAWN_EGG), Map.entry(Material.PIGLIN_HEAD, Material.PIGLIN_SPAWN_EGG), Map.entry(Material.DRAGON_HEAD, Material.ENDER_DRAGON_SPAWN_EGG));

    static Material icon(Material material) {
        // Materials that are not listed are their own icon.
        return ICONS.getOrDefault(material, material);
    }

    /**
     * The icon for a screen: a player head becomes a plain item stack, other
     * icons stay as they are.
     */
    static Object screenIcon(Object icon) {
        // Compares by identity, so only the PLAYER_HEAD material itself is replaced; an ItemStack
        // or any other object comes back as it is.
        return icon == Material.PLAYER_HEAD ? new ItemStack(Material.PLAYER_HEAD) : icon;
    }

    /**
     * Legends by entry id for the entries that have one.
     */
    static Map<String, Legend> all() {
        var out = new LinkedHashMap<String, Legend>();
        for (GuideBook.Spec spec : GuideBook.SPECS) {
            Legend legend = of(spec);
            // Entries without a build are skipped; the map keeps the order of GuideBook.SPECS.
            if (legend != null) out.put(spec.id(), legend);
        }
        return out;
    }

    /**
     * One localised legend line.
     */
    static Component line(Lang lang, CommandSender viewer, Legend legend) {
        Component blocks = Component.empty();
        for (int i = 0; i < legend.rows().size(); i++) {
            Row row = legend.rows().get(i);
            if (i > 0) blocks = blocks.append(Component.text(", "));
            // Uses the multiplication sign here; the English lines below use a plain x.
            blocks = blocks.append(Component.text(row.count() + "× "));
            // Labels are translated on the server; block names are sent as translatable components
            // and fall back to the English name.
            blocks = blocks.append(row.label() != null ? Component.text(lang.plain(viewer, row.label().textKey())) : Component.translatable(row.translationKey(), row.english()));
            if (row.note() != null) blocks = blocks.append(Component.text(" (" + lang.plain(viewer, row.note().textKey())
                    + ")"));
        }
        // The row list fills the "blocks" placeholder of the guide.legend.line text.
        return lang.component(viewer, "guide.legend.line", "blocks", blocks);
    }

    // ---- direct access by type

    static Legend of(ComboType combo) {
        // Direct lookups carry no picture number.
        return new Legend(0, combo(combo));
    }

    static Legend of(TowerType tower) {
        return new Legend(0, tower(tower));
    }

    static Legend of(TrapStructure.Type trap) {
        return new Legend(0, rows(GuidePictures.trapSteps(trap), (m, s) -> null, GuideLegend::trapLabel));
    }

    /**
     * The legend as English lines.
     */
    static List<String> english(Legend legend) {
        List<String> out = new ArrayList<>();
        // No labels or notes here: each row shows only its count and the block's own name.
        for (Row row : legend.rows()) out.add(row.count() + "x " + row.english());
        return out;
    }
}
