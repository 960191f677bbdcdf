package local.blockintegrations;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Material-to-value table read from config.
 *
 * <p>Exact names are materials always valued. Names containing {@code *} are wildcard rules,
 * for example {@code IRON_*}. The first matching rule in insertion order wins.
 */
final class MaterialValues {
    private final Map<Material, Double> exact = new EnumMap<>(Material.class);
    private final Map<String, Double> patterns = new LinkedHashMap<>();
    private final Map<Material, Double> resolved = new EnumMap<>(Material.class);
    private Map<Material, Double> defaults = Map.of();

    private MaterialValues() {
    }

    /** @param entries material keys or wildcard patterns */
    static MaterialValues of(Map<String, ? extends Number> entries) {
        MaterialValues values = new MaterialValues();
        entries.forEach((pattern, value) -> values.put(pattern, value == null ? 0.0 : value.doubleValue()));
        return values;
    }

    /**
     * Read an overridable material section. A missing or empty section falls back to the
     * defaults; otherwise the section's entries are used, with exact defaults as fallbacks.
     */
    static MaterialValues read(ConfigurationSection root, Map<String, ? extends Number> defaults) {
        // A missing or empty section keeps the default wildcards too. Otherwise only exact
        // defaults survive as fallbacks, and default wildcards are dropped.
        if (root == null || root.getKeys(false).isEmpty()) {
            return of(defaults);
        }

        MaterialValues values = new MaterialValues();
        values.defaults = of(defaults).exact;
        for (String key : root.getKeys(false)) {
            values.put(key, root.getDouble(key, 0.0));
        }
        // Default zeros become exact entries, so config wildcards cannot revalue them.
        values.defaults.forEach((material, value) -> {
            if (value == 0.0) {
                values.exact.putIfAbsent(material, 0.0);
            }
        });
        return values;
    }

    private void put(String pattern, double value) {
        // Blank keys and NaN or infinite values are dropped. Negative values are stored as zero.
        if (pattern == null || pattern.isBlank() || !Double.isFinite(value)) {
            return;
        }
        // Keys are trimmed and upper-cased, so "iron_*" and "IRON_*" are the same rule.
        String key = pattern.trim().toUpperCase(Locale.ROOT);
        value = Math.max(0, value);
        if (key.indexOf('*') >= 0) {
            // For a repeated pattern the first value is kept, while a repeated exact name keeps
            // the last value.
            patterns.putIfAbsent(key, value);
        } else {
            Material material = Material.getMaterial(key);
            // Names that are not materials are ignored.
            if (material != null) {
                exact.put(material, value);
            }
        }
    }

    /**
     * Value for a material, or zero when absent or unknown.
     *
     * @param material material to resolve
     * @return non-negative value
     */
    double value(Material material) {
        return value(material, 0.0);
    }

    /**
     * Value for a material.
     *
     * @param material material to resolve
     * @param fallback value for absent or unknown materials
     * @return configured value, or the fallback
     */
    double value(Material material, double fallback) {
        // A null material gives zero, not the fallback.
        if (material == null) {
            return 0.0;
        }
        Double direct = exact.get(material);
        if (direct != null) {
            return direct;
        }
        // The cache holds wildcard and default results. It stays valid because entries are only
        // added while the table is being built.
        Double cached = resolved.get(material);
        if (cached != null) {
            return cached;
        }
        // NaN marks "no default". A matching wildcard then overrides an exact default, except for
        // default zeros, which read made exact.
        double value = defaults.getOrDefault(material, Double.NaN);

        String name = material.name();
        // LEGACY_ materials never match wildcards, but they can still take an exact default.
        if (!name.startsWith("LEGACY_")) {
            Iterator<Map.Entry<String, Double>> rules = patterns.entrySet().iterator();
            while (rules.hasNext()) {
                Map.Entry<String, Double> rule = rules.next();
                if (matches(rule.getKey(), name)) {
                    value = rule.getValue();
                    break;
                }
            }
        }
        // The fallback is not cached, so each caller gets its own fallback for unvalued materials.
        if (Double.isNaN(value)) {
            return fallback;
        }
        resolved.put(material, value);
        return value;
    }

    /**
     * Whether the material produces value.
     *
     * @param material material to resolve
     * @return true when value is greater than zero
     */
    boolean accepts(Material material) {
        return value(material) > 0.0;
    }

    /**
     * Number of configured exact entries and wildcard rules.
     *
     * @return configured rule count
     */
    int size() {
        return exact.size() + patterns.size();
    }

    /**
     * Parts must appear in order and must not overlap. The -1 limit keeps a trailing empty part,
     * so "IRON_*" matches any name starting with IRON_. "A*A" does not match "A".
     */
    static boolean matches(String pattern, String name) {
        List<String> parts = List.of(pattern.split("\\*", -1));
        int cursor = 0;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            if (i == 0) {
                if (!name.startsWith(part)) {
                    return false;
                }
                cursor = part.length();
                continue;
            }
            if (i == parts.size() - 1) {
                return name.length() - part.length() >= cursor && name.endsWith(part);
            }
            int found = name.indexOf(part, cursor);
            if (found < 0) {
                return false;
            }
            cursor = found + part.length();
        }
        // Only a pattern without '*' reaches this line, and it then requires an exact match.
        return cursor == name.length();
    }
}
