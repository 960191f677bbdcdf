// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.lifecycle;

/** Status rows of features, shown on the core's diagnostics page. */
public final class FeatureDiagnostics {
    private FeatureDiagnostics() {}

    public enum State {
        ACTIVE,
        DEGRADED,
        UNAVAILABLE
    }

    /** One row: feature name, owning plug-in, state and a detail text (may hold language references). */
    public record Status(String name, String owner, State state, String detail) {}
}
