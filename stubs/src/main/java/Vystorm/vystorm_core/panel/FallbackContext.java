// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

import java.util.Optional;
import java.util.function.Consumer;

/** Hand-over to a panel's fallback view: the pending result of the last action, if any. */
public final class FallbackContext {

    private final String panel;
    private final Result result;
    private final Consumer<Result> reopen;
    private boolean shown;

    public FallbackContext(String panel, Result result, Consumer<Result> reopen) {
        this.panel = panel;
        this.result = result;
        this.reopen = reopen;
    }

    public String panel() {
        return panel;
    }

    public Optional<Result> result() {
        return shown ? Optional.empty() : Optional.ofNullable(result);
    }

    /** Marks the pending result as shown by the fallback, so the core does not show it again. */
    public void resultShown() {
        shown = true;
    }

    public boolean isResultShown() {
        return shown;
    }

    /** Shows the same panel again with a new pending result. */
    public void reopen(Result result) {
        reopen.accept(result);
    }
}
