// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** Placeholder namespaces of all plug-ins; texts resolve {@code %<namespace>_<id>%}. */
public class PlaceholderInterface {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-z0-9]+)_([A-Za-z0-9_.-]+)%");

    private final Map<String, PlaceholderNamespace> namespaces = new ConcurrentHashMap<>();

    /** The plug-in's namespace, created on first use. */
    public PlaceholderNamespace register(Plugin plugin, String namespace) {
        String key = namespace.toLowerCase(Locale.ROOT);
        PlaceholderNamespace existing = namespaces.get(key);
        if (existing != null && !existing.plugin().equals(plugin))
            throw new IllegalStateException("Placeholder namespace " + namespace + " belongs to " + existing.plugin().getName());
        return namespaces.computeIfAbsent(key, k -> new PlaceholderNamespace(plugin, k));
    }

    public Optional<PlaceholderNamespace> namespace(String namespace) {
        return Optional.ofNullable(namespace == null ? null : namespaces.get(namespace.toLowerCase(Locale.ROOT)));
    }

    public void unregisterAll(Plugin plugin) {
        namespaces.values().removeIf(ns -> ns.plugin().equals(plugin));
    }

    /** Replaces every known placeholder in the text for the viewer; unknown ones stay. */
    public String apply(OfflinePlayer viewer, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderNamespace ns = namespaces.get(matcher.group(1));
            String value = ns == null ? null : ns.resolve(viewer, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
