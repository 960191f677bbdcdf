// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.InventoryViewBuilder;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

public interface MenuType {
    MenuType.Typed<AnvilView, LocationInventoryViewBuilder<AnvilView>> ANVIL = standin.server.StandinInventoryView.anvilMenu();

    interface Typed<V extends InventoryView, B extends InventoryViewBuilder<V>> extends MenuType {
        B builder();
    }
}
