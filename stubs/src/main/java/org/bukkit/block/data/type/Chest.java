// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface Chest extends Directional, Waterlogged {
    Type getType();

    enum Type {
        SINGLE,
        LEFT,
        RIGHT
    }
}
