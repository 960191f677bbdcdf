// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

/** How a panel was shown; NONE when it could not be shown at all. */
public enum PanelOpenResult {
    NONE,
    PANEL,
    DIALOG,
    FALLBACK
}
