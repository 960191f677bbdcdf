// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

/** A refusal from a web route: HTTP status plus the message shown on the page. */
public class WebException extends RuntimeException {

    private final int status;

    public WebException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int status() {
        return status;
    }

    public static WebException badRequest(String message) {
        return new WebException(400, message);
    }

    public static WebException forbidden(String message) {
        return new WebException(403, message);
    }

    public static WebException notFound(String message) {
        return new WebException(404, message);
    }

    public static WebException conflict(String message) {
        return new WebException(409, message);
    }
}
