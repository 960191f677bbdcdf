// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface RespawnAnchor extends BlockData {
    int getCharges();
}
