// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Bee extends Animals {
    Location getHive();

    void setHive(Location hive);

    boolean hasStung();

    void setHasStung(boolean stung);

    void setAnger(int anger);
}
