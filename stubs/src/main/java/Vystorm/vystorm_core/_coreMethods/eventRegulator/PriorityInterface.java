// Stand-in for the core plug-in: the event service behind API.priority().
package Vystorm.vystorm_core._coreMethods.eventRegulator;

public class PriorityInterface {
    private final EventStages stages = new EventStages();

    public EventStages stages() {
        return stages;
    }
}
