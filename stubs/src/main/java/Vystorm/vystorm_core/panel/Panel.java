// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One rendered panel page: title, subtitle, icon, body children and footer buttons. */
public final class Panel {

    private final String title;
    private String subtitle;
    private Ui.Icon icon;
    private final List<Ui.Element> children = new ArrayList<>();
    private final List<Ui.Button> footer = new ArrayList<>();

    private Panel(String title) {
        this.title = title;
    }

    public static Panel page(String title) {
        return new Panel(title);
    }

    public Panel subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public Panel icon(Ui.Icon icon) {
        this.icon = icon;
        return this;
    }

    public Panel child(Ui.Element child) {
        children.add(child);
        return this;
    }

    public Panel footer(Ui.Button... buttons) {
        footer.addAll(List.of(buttons));
        return this;
    }

    public String title() {
        return title;
    }

    public String subtitle() {
        return subtitle;
    }

    public Ui.Icon icon() {
        return icon;
    }

    public List<Ui.Element> children() {
        return Collections.unmodifiableList(children);
    }

    public List<Ui.Button> footer() {
        return Collections.unmodifiableList(footer);
    }
}
