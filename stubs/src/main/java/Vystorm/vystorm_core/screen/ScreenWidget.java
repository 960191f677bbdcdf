// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.screen;

import net.kyori.adventure.text.Component;

/**
 * One widget of a screen layout. Position (u, v) is the top-left corner and sizes are in layout
 * units; colours are ARGB. A text height of 0 lets the core fit the text to the widget.
 */
public record ScreenWidget(Kind kind, String id, double u, double v, double width, double height,
        Component text, int fill, int highlight, Object icon, MapGrid grid, Align align,
        double textHeight, boolean selected, boolean enabled) {

    public enum Kind {
        LABEL,
        BUTTON,
        FILL,
        ICON,
        MAP
    }

    public enum Align {
        START,
        CENTER,
        END
    }

    /** A grid of maps (128 x 128 pixels each) drawn as one picture. */
    public record MapGrid(int columns, int rows) {
        public int pixelWidth() {
            return columns * 128;
        }

        public int pixelHeight() {
            return rows * 128;
        }
    }

    static final int BUTTON_FILL = 0xC0303640;
    static final int BUTTON_HIGHLIGHT = 0xF04A5464;

    public static ScreenWidget label(String id, double u, double v, double width, double height, Component text) {
        return new ScreenWidget(Kind.LABEL, id, u, v, width, height, text, 0, 0, null, null, Align.CENTER,
                0.0, false, true);
    }

    public static ScreenWidget button(String id, double u, double v, double width, double height, String label) {
        return new ScreenWidget(Kind.BUTTON, id, u, v, width, height, Component.text(label), BUTTON_FILL,
                BUTTON_HIGHLIGHT, null, null, Align.CENTER, 0.0, false, true);
    }

    public static ScreenWidget fill(String id, double u, double v, double width, double height, int argb) {
        return new ScreenWidget(Kind.FILL, id, u, v, width, height, null, argb, 0, null, null, Align.CENTER,
                0.0, false, true);
    }

    /** The icon is a Material or an ItemStack. */
    public static ScreenWidget icon(String id, double u, double v, double width, double height, Object icon) {
        return new ScreenWidget(Kind.ICON, id, u, v, width, height, null, 0, 0, icon, null, Align.CENTER,
                0.0, false, true);
    }

    /** A map picture; the placeholder shows until pixels arrive. */
    public static ScreenWidget map(String id, double u, double v, double width, double height, MapGrid grid,
            Component placeholder) {
        return new ScreenWidget(Kind.MAP, id, u, v, width, height, placeholder, 0, 0, null, grid, Align.CENTER,
                0.0, false, true);
    }

    public ScreenWidget withAlign(Align align) {
        return new ScreenWidget(kind, id, u, v, width, height, text, fill, highlight, icon, grid, align,
                textHeight, selected, enabled);
    }

    public ScreenWidget withTextHeight(double textHeight) {
        return new ScreenWidget(kind, id, u, v, width, height, text, fill, highlight, icon, grid, align,
                textHeight, selected, enabled);
    }

    public ScreenWidget withSelected(boolean selected) {
        return new ScreenWidget(kind, id, u, v, width, height, text, fill, highlight, icon, grid, align,
                textHeight, selected, enabled);
    }

    public ScreenWidget withEnabled(boolean enabled) {
        return new ScreenWidget(kind, id, u, v, width, height, text, fill, highlight, icon, grid, align,
                textHeight, selected, enabled);
    }

    public ScreenWidget withFill(int fill) {
        return new ScreenWidget(kind, id, u, v, width, height, text, fill, highlight, icon, grid, align,
                textHeight, selected, enabled);
    }

    public ScreenWidget withHighlight(int highlight) {
        return new ScreenWidget(kind, id, u, v, width, height, text, fill, highlight, icon, grid, align,
                textHeight, selected, enabled);
    }

    public boolean contains(double x, double y) {
        return x >= u && x < u + width && y >= v && y < v + height;
    }
}
