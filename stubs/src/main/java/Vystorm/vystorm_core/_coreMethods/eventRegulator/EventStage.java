// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._coreMethods.eventRegulator;

import org.bukkit.event.EventPriority;

/** Stages of staged event dispatch, delivered in this order. */
public enum EventStage {
    PROTECT(EventPriority.LOWEST),
    ADJUST(EventPriority.LOW),
    ACT(EventPriority.NORMAL),
    OBSERVE(EventPriority.HIGHEST);

    private final EventPriority priority;

    EventStage(EventPriority priority) {
        this.priority = priority;
    }

    /** The Bukkit priority this stage runs at. */
    public EventPriority priority() {
        return priority;
    }
}
