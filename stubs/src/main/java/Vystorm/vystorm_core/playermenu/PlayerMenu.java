// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.playermenu;

/** The core's menu about another player (opened by the viewer on a target). */
public final class PlayerMenu {
    private PlayerMenu() {}

    /** What the menu does after an entry was clicked. */
    public enum Result {
        /** Keep the menu open as it is. */
        NONE,
        /** Draw the menu again, so icons show the new state. */
        REFRESH,
        /** Close the menu. */
        CLOSE
    }
}
