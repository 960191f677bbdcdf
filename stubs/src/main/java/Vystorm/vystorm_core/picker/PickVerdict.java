// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.picker;

/** Whether a candidate may be picked; a denial carries the message shown to the player. */
public record PickVerdict(boolean allowed, String message) {

    public static PickVerdict ok() {
        return new PickVerdict(true, "");
    }

    public static PickVerdict deny(String message) {
        return new PickVerdict(false, message == null ? "" : message);
    }
}
