// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.picker;

/** What a world pick selects. */
public enum PickKind {
    BLOCK,
    CONTAINER
}
