// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
