// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
