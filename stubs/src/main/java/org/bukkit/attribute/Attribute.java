// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;

public interface Attribute extends Keyed {
}
