// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

/** Outcome of a panel action: success flag and a message, empty when there is none. */
public record Result(boolean success, String message) {

    public Result {
        message = message == null ? "" : message;
    }

    public static Result ok() {
        return new Result(true, "");
    }

    public static Result ok(String message) {
        return new Result(true, message);
    }

    public static Result error(String message) {
        return new Result(false, message);
    }
}
