// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;

/**
 * Something shown by the Vystorm client mod: a world marker or an item tooltip, identified by id.
 * Toasts are one-off notices and have no id. Colours are "#AARRGGBB" strings.
 */
public interface ClientElement {

    String id();

    static Marker marker(String id) {
        return new Marker(id);
    }

    static Toast toast(Text title) {
        return new Toast(title);
    }

    static Tooltip tooltip(String id) {
        return new Tooltip(id);
    }

    /** A value the client reads from the hovered item's custom data at this path. */
    static Data data(String customDataPath) {
        return new Data(customDataPath);
    }

    record Data(String path) {
    }

    /** Styled text: a sequence of parts, each plain text or a data reference, with a colour. */
    record Text(List<Part> parts) {

        public record Part(String text, Data data, String color, boolean bold) {
        }

        public Text {
            parts = List.copyOf(parts);
        }

        public static Text of(String text, String color) {
            return new Text(List.of(new Part(text, null, color, false)));
        }

        /** The same text in bold. */
        public Text bold() {
            List<Part> bold = new ArrayList<>();
            for (Part part : parts) bold.add(new Part(part.text(), part.data(), part.color(), true));
            return new Text(bold);
        }

        /** Appends a data reference in the given colour. */
        public Text then(Data data, String color) {
            List<Part> more = new ArrayList<>(parts);
            more.add(new Part(null, data, color, false));
            return new Text(more);
        }

        /** Appends plain text in the given colour. */
        public Text then(String text, String color) {
            List<Part> more = new ArrayList<>(parts);
            more.add(new Part(text, null, color, false));
            return new Text(more);
        }
    }

    record Icon(Material item) {
        public static Icon item(Material material) {
            return new Icon(material);
        }
    }

    /** A marker at a world position. Unset fields keep their current value when patched. */
    final class Marker implements ClientElement {
        private final String id;
        private Double x;
        private Double y;
        private Double z;
        private String world;
        private Text label;
        private String color;
        private Icon icon;
        private Double maxDistance;
        private Boolean showDistance;
        private Boolean clampToScreen;

        Marker(String id) {
            this.id = id;
        }

        @Override
        public String id() {
            return id;
        }

        public Marker at(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        /** The world key, e.g. "minecraft:overworld". */
        public Marker world(String world) {
            this.world = world;
            return this;
        }

        public Marker label(Text label) {
            this.label = label;
            return this;
        }

        public Marker color(String color) {
            this.color = color;
            return this;
        }

        public Marker icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Marker maxDistance(double blocks) {
            this.maxDistance = blocks;
            return this;
        }

        public Marker showDistance(boolean show) {
            this.showDistance = show;
            return this;
        }

        public Marker clampToScreen(boolean clamp) {
            this.clampToScreen = clamp;
            return this;
        }

        /** A copy with the fields set in the patch replacing this marker's. */
        public Marker merged(Marker patch) {
            Marker out = new Marker(id);
            out.x = patch.x != null ? patch.x : x;
            out.y = patch.y != null ? patch.y : y;
            out.z = patch.z != null ? patch.z : z;
            out.world = patch.world != null ? patch.world : world;
            out.label = patch.label != null ? patch.label : label;
            out.color = patch.color != null ? patch.color : color;
            out.icon = patch.icon != null ? patch.icon : icon;
            out.maxDistance = patch.maxDistance != null ? patch.maxDistance : maxDistance;
            out.showDistance = patch.showDistance != null ? patch.showDistance : showDistance;
            out.clampToScreen = patch.clampToScreen != null ? patch.clampToScreen : clampToScreen;
            return out;
        }

        public Text label() {
            return label;
        }

        public String world() {
            return world;
        }
    }

    /** Extra tooltip lines for items whose custom data at a path has a given value. */
    final class Tooltip implements ClientElement {
        private final String id;
        private String matchPath;
        private String matchValue;
        private final List<Text> lines = new ArrayList<>();

        Tooltip(String id) {
            this.id = id;
        }

        @Override
        public String id() {
            return id;
        }

        public Tooltip matchCustomData(String path, String value) {
            this.matchPath = path;
            this.matchValue = value;
            return this;
        }

        public Tooltip line(Text line) {
            lines.add(line);
            return this;
        }

        public String matchPath() {
            return matchPath;
        }

        public String matchValue() {
            return matchValue;
        }

        public List<Text> lines() {
            return Collections.unmodifiableList(lines);
        }
    }

    /** A short notice; with an action it shows a button labelled with the action text. */
    final class Toast {

        public enum Style {
            INFO,
            SUCCESS,
            WARNING,
            ERROR
        }

        private final Text title;
        private String text = "";
        private Icon icon;
        private Style style = Style.INFO;
        private int duration = 5000;
        private String action;

        Toast(Text title) {
            this.title = title;
        }

        public Toast text(String text) {
            this.text = text;
            return this;
        }

        public Toast icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Toast style(Style style) {
            this.style = style;
            return this;
        }

        /** How long it stays, in milliseconds. */
        public Toast duration(int millis) {
            this.duration = millis;
            return this;
        }

        public Toast action(String label) {
            this.action = label;
            return this;
        }

        public Text title() {
            return title;
        }

        public String text() {
            return text;
        }

        public Icon icon() {
            return icon;
        }

        public Style style() {
            return style;
        }

        public int duration() {
            return duration;
        }

        public String action() {
            return action;
        }
    }
}
