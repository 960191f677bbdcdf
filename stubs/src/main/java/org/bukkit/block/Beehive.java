// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.entity.Bee;

public interface Beehive extends EntityBlockStorage<Bee> {
}
