// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory.view.builder;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryView;

public interface LocationInventoryViewBuilder<V extends InventoryView> extends InventoryViewBuilder<V> {
    LocationInventoryViewBuilder<V> checkReachable(boolean checkReachable);

    LocationInventoryViewBuilder<V> location(Location location);
}
