// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core;

import java.util.Optional;

/** Static entry point: the core binds its API here on enable and unbinds it on disable. */
public final class CoreApi {
    private static volatile API bound;

    private CoreApi() {}

    public static void bind(API api) {
        bound = api;
    }

    public static void unbind() {
        bound = null;
    }

    public static Optional<API> api() {
        return Optional.ofNullable(bound);
    }

    /** Whether the bound core is at least the given dotted version; false when nothing is bound. */
    public static boolean atLeast(String version) {
        API api = bound;
        return api != null && compareVersions(api.version(), version) >= 0;
    }

    /** Whether the bound core offers a capability; false when nothing is bound. */
    public static boolean has(String capability) {
        API api = bound;
        return api != null && capability != null && api.capabilities().contains(capability);
    }

    /** Compares dotted numeric versions ("0.84.0"); a non-numeric part counts as 0. */
    public static int compareVersions(String a, String b) {
        String[] left = (a == null ? "0" : a).split("[.-]");
        String[] right = (b == null ? "0" : b).split("[.-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? number(left[i]) : 0;
            int r = i < right.length ? number(right[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException notNumeric) {
            return 0;
        }
    }
}
