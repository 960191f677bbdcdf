package local.blockintegrations;

import java.lang.reflect.Method;
import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;

/** Gives a grenade its look through the item's custom model data strings
 *  component, reached reflectively so servers without that API still load the
 *  plugin; there the grenade keeps its plain item look. */
final class GrenadeLook {

    private static final Method GET;     // ItemMeta.getCustomModelDataComponent()
    private static final Method SET;     // ItemMeta.setCustomModelDataComponent(component)
    private static final Method STRINGS; // component.setStrings(List<String>)

    static {
        // All three methods are looked up in one try, so either all are found or the catch below
        // clears them all.
        Method get = null, set = null, strings = null;
        try {
            Class<?> component = Class.forName("org.bukkit.inventory.meta.components.CustomModelDataComponent");
            get = ItemMeta.class.getMethod("getCustomModelDataComponent");
            set = ItemMeta.class.getMethod("setCustomModelDataComponent", component);
            strings = component.getMethod("setStrings", List.class);
        } catch (ReflectiveOperationException | LinkageError older) {
            // No component API: clear partial finds too, so a half-present API is not used.
            get = set = strings = null;
        }
        GET = get;
        SET = set;
        STRINGS = strings;
    }

    private GrenadeLook() {}

    /** Whether this server supports the custom model data strings component. */
    static boolean available() {
        // Checking GET alone is enough, because the three methods are either all set or all null.
        return GET != null;
    }

    /** Sets the item's custom model data strings to the given model string. Returns
     *  whether it took; it never throws. */
    static boolean apply(ItemMeta meta, String model) {
        if (GET == null) return false;
        try {
            // The change is made on the fetched component. It reaches the item only when the
            // component is set back on the meta below.
            Object component = GET.invoke(meta);
            STRINGS.invoke(component, List.of(model));
            SET.invoke(meta, component);
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }
}
