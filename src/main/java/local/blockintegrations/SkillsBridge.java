/*
 * Talks to an optional skills plugin only through the Bukkit services manager and reflection, so
 * nothing here needs that plugin's classes at compile time. Each entry point looks up the provider
 * again through api() and then invokes methods by name. When no provider is registered or a
 * reflective call fails, callers get a neutral result instead of an exception: 0 XP, false, or a
 * discipline chosen from the furnace type.
 */
package local.blockintegrations;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Optional, reflective boundary to VystormSkills. */
final class SkillsBridge {
    static final NamespacedKey OWNER_KEY = new NamespacedKey("vystormskills", "owner");

    private static final String API = "at.esoren.skills.api.VystormSkillsApi";

    private SkillsBridge() {}

    /**
     * Matches services by class-name string rather than by class object, so the API class never
     * has to be loadable from this plugin. Returns the provider of the first match, or null when
     * nothing is registered.
     */
    private static Object api() {
        for (Class<?> service : Bukkit.getServicesManager().getKnownServices()) {
            if (!service.getName().equals(API)) continue;
            RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(service);
            return provider == null ? null : provider.getProvider();
        }
        return null;
    }

    static boolean available() { return api() != null; }

    /**
     * Asks the discipline's table for the result item's XP. A non-positive value falls back to the
     * "<discipline>-default" row with an empty item name, for example "smelting-default". Negative
     * results are clamped to 0.
     */
    static double furnaceXp(Material furnace, Material result) {
        Object api = api();
        if (api == null) return 0.0;
        try {
            String discipline = discipline(api, furnace, result);
            Method table = api.getClass().getMethod("tableXp", String.class, String.class);
            double value = (double) table.invoke(api, discipline, result.name());
            if (value <= 0.0) value = (double) table.invoke(api, discipline + "-default", "");
            return Math.max(0.0, value);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return 0.0;
        }
    }

    static String discipline(Material furnace, Material result) {
        Object api = api();
        // Without the API, SMOKER maps to "cooking" and every other furnace maps to "smelting";
        // the catch below reuses this rule.
        if (api == null) return furnace == Material.SMOKER ? "cooking" : "smelting";
        try {
            return discipline(api, furnace, result);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return furnace == Material.SMOKER ? "cooking" : "smelting";
        }
    }

    private static String discipline(Object api, Material furnace, Material result)
            throws ReflectiveOperationException {
        return (String) api.getClass()
                .getMethod("furnaceDiscipline", Material.class, Material.class)
                .invoke(api, furnace, result);
    }

    /**
     * Returns true only when the reflective call completed. "blockintegrations-furnace" is passed
     * as the fourth, String argument.
     */
    static boolean award(Player player, String discipline, double amount) {
        Object api = api();
        if (api == null) return false;
        try {
            api.getClass().getMethod("awardXp", Player.class, String.class, double.class, String.class)
                    .invoke(api, player, discipline, amount, "blockintegrations-furnace");
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return false;
        }
    }
}
