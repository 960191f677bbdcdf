// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.screen;

import java.util.List;
import java.util.Optional;

/** A screen's size and widgets, in units of the player's view at distance 1. */
public record ScreenLayout(double width, double height, List<ScreenWidget> widgets) {

    public ScreenLayout {
        widgets = List.copyOf(widgets);
    }

    public Optional<ScreenWidget> widget(String id) {
        return widgets.stream().filter(widget -> widget.id().equals(id)).findFirst();
    }
}
