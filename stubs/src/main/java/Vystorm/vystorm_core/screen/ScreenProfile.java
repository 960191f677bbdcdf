// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.screen;

/** How much of a player's view a screen may use, and the scale for text and controls. */
public record ScreenProfile(double viewWidth, double viewHeight, double scale) {

    /** A 16:9 view with a 70 degree vertical field of view, at distance 1. */
    public static final ScreenProfile DEFAULT = of(70.0, 16.0 / 9.0, 1.0);

    public static ScreenProfile of(double verticalFov, double aspect, double scale) {
        double height = 2.0 * Math.tan(Math.toRadians(verticalFov) / 2.0);
        return new ScreenProfile(height * aspect, height, scale);
    }
}
