// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.screen;

/** Input from an open screen: closed, mouse wheel or a click. */
public sealed interface ScreenInput permits ScreenInput.Closed, ScreenInput.Scroll, ScreenInput.Click {

    /** The screen was closed, by the player or by the core. */
    record Closed() implements ScreenInput {
    }

    /** Mouse wheel; a positive delta scrolls down. */
    record Scroll(int delta) implements ScreenInput {
    }

    /** A click; widgetId is null when no widget was hit. */
    record Click(String widgetId) implements ScreenInput {
    }
}
