// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory.meta.components;

import java.util.List;

public interface CustomModelDataComponent {
    List<String> getStrings();

    void setStrings(List<String> strings);
}
