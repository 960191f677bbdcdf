// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Piston extends Directional {
    boolean isExtended();
}
