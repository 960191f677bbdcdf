// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._parsersDebuggerEtc.debugger;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Debug log with three levels: high (problems), mid (lifecycle), low (details). */
public final class DebugMessages {
    private static final Logger LOG = Logger.getLogger("VystormCore");

    private DebugMessages() {}

    public static void high(String message) {
        LOG.log(Level.WARNING, message);
    }

    public static void high(String message, Throwable failure) {
        LOG.log(Level.WARNING, message, failure);
    }

    public static void mid(String message) {
        LOG.log(Level.INFO, message);
    }

    public static void low(String message) {
        LOG.log(Level.FINE, message);
    }
}
