// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
