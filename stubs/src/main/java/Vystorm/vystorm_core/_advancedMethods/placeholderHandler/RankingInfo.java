// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

/** Label and description of a ranking. */
public record RankingInfo(String label, String description) {

    public static RankingInfo of(String label, String description) {
        return new RankingInfo(label, description);
    }
}
