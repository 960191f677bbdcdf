// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.compat;

import java.lang.reflect.Field;
import java.util.Locale;

import org.bukkit.attribute.Attribute;

/** Probes for server classes and members that differ between versions. */
public class ServerCompat {

    /** Whether the server has the class, without initialising it. */
    public static boolean hasClass(String name) {
        try {
            Class.forName(name, false, ServerCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError missing) {
            return false;
        }
    }

    /**
     * The attribute under its modern name ("max_health") or, on older servers, its legacy name
     * ("generic.max_health"); null when neither exists.
     */
    public Attribute attribute(String modern, String legacy) {
        Attribute found = constant(modern);
        return found != null ? found : constant(legacy);
    }

    private static Attribute constant(String name) {
        if (name == null) return null;
        String field = name.toUpperCase(Locale.ROOT).replace('.', '_');
        try {
            Field constant = Attribute.class.getField(field);
            Object value = constant.get(null);
            return value instanceof Attribute attribute ? attribute : null;
        } catch (ReflectiveOperationException | LinkageError missing) {
            return null;
        }
    }
}
