// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.List;

/** A plug-in's section of the admin dashboard: its command root and the buttons wrapping its commands. */
public record AdminModule(String id, String titleRef, String pluginName, String commandRoot,
                          String permission, String openCommand, List<AdminAction> actions) {
    public AdminModule {
        actions = actions == null ? List.of() : List.copyOf(actions);
    }
}
