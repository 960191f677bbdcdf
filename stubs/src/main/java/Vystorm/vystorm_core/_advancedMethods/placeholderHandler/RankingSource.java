// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

/** Supplies the top rows of a ranking, best first. */
@FunctionalInterface
public interface RankingSource {

    /** One ranked player with the value that ranks them. */
    record Row(UUID id, String name, double value) {}

    List<Row> top(int count);
}
