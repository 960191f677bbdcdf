// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.Material;

/** Building blocks of a panel: text, item icons, lists and buttons. */
public final class Ui {

    private Ui() {
    }

    /** Anything that can be a child of a panel page. */
    public interface Element {
    }

    public static Text text(String text) {
        return new Text(text);
    }

    public static Icon item(Material material) {
        return new Icon(material);
    }

    public static ListView list(String id) {
        return new ListView(id);
    }

    public static ListItem listItem(String key, String label) {
        return new ListItem(key, label);
    }

    public static Button button(String id) {
        return new Button(id);
    }

    public record Text(String text) implements Element {
    }

    public record Icon(Material material) {
    }

    public static final class ListItem {
        private final String key;
        private final String label;
        private Icon icon;

        ListItem(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public ListItem icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public String key() {
            return key;
        }

        public String label() {
            return label;
        }

        public Icon icon() {
            return icon;
        }
    }

    public static final class ListView implements Element {
        private final String id;
        private final List<ListItem> items = new ArrayList<>();
        private String empty = "";
        private String selected;
        private BiFunction<PanelAction, Object, Result> onSelect;

        ListView(String id) {
            this.id = id;
        }

        /** Text shown when the list has no items. */
        public ListView empty(String text) {
            this.empty = text;
            return this;
        }

        /** Called with the selected item's key. */
        public ListView onSelect(BiFunction<PanelAction, Object, Result> handler) {
            this.onSelect = handler;
            return this;
        }

        public ListView item(ListItem item) {
            items.add(item);
            return this;
        }

        public ListView selected(String key) {
            this.selected = key;
            return this;
        }

        public String id() {
            return id;
        }

        public List<ListItem> items() {
            return Collections.unmodifiableList(items);
        }

        public String emptyText() {
            return empty;
        }

        public String selectedKey() {
            return selected;
        }

        public Result select(PanelAction action, Object key) {
            return onSelect == null ? Result.ok() : onSelect.apply(action, key);
        }
    }

    public static final class Button implements Element {
        private final String id;
        private String label = "";
        private String tooltip;
        private Icon icon;
        private boolean primary;
        private boolean danger;
        private boolean disabled;
        private String confirmTitle;
        private String confirmQuestion;
        private Function<PanelAction, Result> onClick;

        Button(String id) {
            this.id = id;
        }

        public Button label(String label) {
            this.label = label;
            return this;
        }

        public Button tooltip(String tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Button primary() {
            this.primary = true;
            return this;
        }

        public Button danger() {
            this.danger = true;
            return this;
        }

        public Button disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        /** Asks the player to confirm before the click handler runs. */
        public Button confirm(String title, String question) {
            this.confirmTitle = title;
            this.confirmQuestion = question;
            return this;
        }

        public Button onClick(Function<PanelAction, Result> handler) {
            this.onClick = handler;
            return this;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        public String tooltip() {
            return tooltip;
        }

        public Icon icon() {
            return icon;
        }

        public boolean isPrimary() {
            return primary;
        }

        public boolean isDanger() {
            return danger;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public String confirmTitle() {
            return confirmTitle;
        }

        public String confirmQuestion() {
            return confirmQuestion;
        }

        /** Runs the click handler; a disabled button or one without handler does nothing. */
        public Result click(PanelAction action) {
            if (disabled || onClick == null) return Result.ok();
            return onClick.apply(action);
        }
    }
}
