// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

public interface Evoker extends Monster {
}
