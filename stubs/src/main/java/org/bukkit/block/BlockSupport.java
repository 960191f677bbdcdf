// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block;

public enum BlockSupport {
    FULL,
    CENTER,
    RIGID
}
