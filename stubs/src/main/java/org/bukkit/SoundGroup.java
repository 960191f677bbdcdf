// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit;

public interface SoundGroup {
    Sound getPlaceSound();
}
