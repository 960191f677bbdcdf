// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException() {
    }

    public EventException(String message) {
        super(message);
    }

    public EventException(Throwable cause) {
        super(cause);
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }
}
