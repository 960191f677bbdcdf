// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Language texts of one owner (a plug-in or the core itself), read from YAML files
 * {@code lang/<code>.yml}. Keys may be nested or dotted; a value is a string or a list of lines.
 * Placeholders are written {@code {name}} and filled from name/value pairs.
 */
public class Lang {
    public static final String DEFAULT_LANGUAGE = "en_US";
    public static final String AUTO = "auto";

    private static final Pattern REF = Pattern.compile("\\{lang:([^:{}]+):([^{}]+)}");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.-]+)}");
    private static final Map<String, Lang> OWNERS = new ConcurrentHashMap<>();

    private final String owner;
    private final String pattern;
    private final Function<String, InputStream> resources;
    private final Map<String, Map<String, Object>> loaded = new ConcurrentHashMap<>();
    private volatile String configured = AUTO;

    /**
     * @param owner     name used in references ({@code {lang:<owner>:<key>}}), lower-cased
     * @param pattern   resource path with {@code %s} for the language code, e.g. {@code lang/%s.yml}
     * @param resources opens a resource by path, or returns null when it does not exist
     */
    public Lang(String owner, String pattern, Function<String, InputStream> resources) {
        this.owner = owner.toLowerCase(Locale.ROOT);
        this.pattern = pattern;
        this.resources = resources;
        OWNERS.put(this.owner, this);
    }

    /** The texts of a plug-in, read through {@link Plugin#getResource(String)}. */
    public static Lang of(Plugin plugin) {
        return new Lang(plugin.getName(), "lang/%s.yml", plugin::getResource);
    }

    /** The Lang registered for an owner name, or null. */
    public static Lang owner(String name) {
        return name == null ? null : OWNERS.get(name.toLowerCase(Locale.ROOT));
    }

    /** Forgets an owner, so its references stay unresolved. */
    public static void forget(String name) {
        if (name != null) OWNERS.remove(name.toLowerCase(Locale.ROOT));
    }

    public String owner() {
        return owner;
    }

    // ---- references ----

    /** A deferred reference that the core resolves wherever it shows a text. */
    public String ref(String key) {
        return "{lang:" + owner + ":" + key + "}";
    }

    /** Replaces every {@code {lang:<owner>:<key>}} reference in the default language. */
    public static String resolve(String text) {
        return resolve(text, (String) null);
    }

    /** Replaces every reference with the text in the viewer's language. */
    public static String resolve(String text, CommandSender viewer) {
        if (text == null || !text.contains("{lang:")) return text;
        Matcher matcher = REF.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            Lang lang = owner(matcher.group(1));
            String value = lang == null ? matcher.group(2) : lang.plain(lang.language(viewer), matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Replaces every reference with the text in the given language (null: each owner's set language). */
    public static String resolve(String text, String language) {
        if (text == null || !text.contains("{lang:")) return text;
        Matcher matcher = REF.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            Lang lang = owner(matcher.group(1));
            String value = lang == null ? matcher.group(2)
                    : lang.plain(language == null ? lang.language((CommandSender) null) : language, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** A resolved reference as a component for the viewer. */
    public static Component resolveComponent(String text, CommandSender viewer) {
        String resolved = resolve(text, viewer);
        return Component.text(resolved == null ? "" : resolved);
    }

    // ---- language choice ----

    /** "auto" follows each player's client locale; a code fixes one language for everybody. */
    public void setLanguage(String language) {
        configured = language == null || language.isBlank() ? AUTO : language.trim();
    }

    public String configuredLanguage() {
        return configured;
    }

    /** The language code a sender reads, e.g. "en_US". */
    public String language(CommandSender sender) {
        if (!AUTO.equalsIgnoreCase(configured)) return resolveLanguage(configured);
        if (sender instanceof Player player) {
            Locale locale = player.locale();
            if (locale != null) return resolveLanguage(locale.toString());
        }
        return DEFAULT_LANGUAGE;
    }

    /** The available language closest to a requested code ("de", "de-de", "de_DE"...), else the default. */
    public String resolveLanguage(String requested) {
        if (requested == null || requested.isBlank() || AUTO.equalsIgnoreCase(requested.trim()))
            return AUTO.equalsIgnoreCase(configured) ? DEFAULT_LANGUAGE : resolveLanguage(configured);
        String[] parts = requested.trim().replace('-', '_').split("_");
        String language = parts[0].toLowerCase(Locale.ROOT);
        String country = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
        List<String> candidates = new ArrayList<>();
        if (!country.isEmpty()) candidates.add(language + "_" + country);
        candidates.add(language + "_" + language.toUpperCase(Locale.ROOT));
        candidates.add(language);
        for (String candidate : candidates) if (!texts(candidate).isEmpty()) return candidate;
        return DEFAULT_LANGUAGE;
    }

    /** Drops the loaded files, so the next text is read again. */
    public void reload() {
        loaded.clear();
    }

    // ---- texts ----

    /** Sends the text (each line of a multi-line text) to the sender. */
    public void send(CommandSender sender, String key, Object... values) {
        if (sender == null) return;
        for (Component line : lines(sender, key, values)) sender.sendMessage(line);
    }

    public Component component(CommandSender sender, String key, Object... values) {
        return component(language(sender), key, values);
    }

    public Component component(String language, String key, Object... values) {
        List<Component> lines = lines(language, key, values);
        if (lines.size() == 1) return lines.get(0);
        Component joined = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) joined = joined.append(Component.newline());
            joined = joined.append(lines.get(i));
        }
        return joined;
    }

    public List<Component> lines(CommandSender sender, String key, Object... values) {
        return lines(language(sender), key, values);
    }

    public List<Component> lines(String language, String key, Object... values) {
        List<Component> out = new ArrayList<>();
        for (String line : raw(language, key)) out.add(fill(line, values));
        return out;
    }

    public String plain(CommandSender sender, String key, Object... values) {
        return plain(language(sender), key, values);
    }

    public String plain(String language, String key, Object... values) {
        List<String> out = new ArrayList<>();
        for (String line : raw(language, key)) out.add(fillPlain(line, values));
        return String.join("\n", out);
    }

    /** The text as a string, for places that take strings (inventory titles). */
    public String text(CommandSender sender, String key, Object... values) {
        return plain(sender, key, values);
    }

    /** The text in the set language, for texts shown to nobody in particular. */
    public Component translatable(String key, Object... values) {
        return component(language((CommandSender) null), key, values);
    }

    /** Sets the item's display name to the text (not italic). */
    public ItemStack name(ItemStack item, CommandSender viewer, String key, Object... values) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.displayName(component(viewer, key, values).decoration(TextDecoration.ITALIC, false));
        item.setItemMeta(meta);
        return item;
    }

    /** Sets the item's lore to the lines of the text (not italic). */
    public ItemStack lore(ItemStack item, CommandSender viewer, String key, Object... values) {
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        List<Component> lore = new ArrayList<>();
        for (Component line : lines(viewer, key, values)) lore.add(line.decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    // ---- internals ----

    /** Lines of a key in a language, falling back to the default language and then to the key. */
    private List<String> raw(String language, String key) {
        Object value = texts(language == null ? DEFAULT_LANGUAGE : language).get(key);
        if (value == null) value = texts(DEFAULT_LANGUAGE).get(key);
        if (value == null) return List.of(key);
        if (value instanceof List<?> list) {
            List<String> lines = new ArrayList<>();
            for (Object line : list) lines.add(String.valueOf(line));
            return lines;
        }
        return List.of(String.valueOf(value).split("\n", -1));
    }

    private Map<String, Object> texts(String language) {
        return loaded.computeIfAbsent(language, this::read);
    }

    private Map<String, Object> read(String language) {
        Map<String, Object> flat = new LinkedHashMap<>();
        try (InputStream in = resources.apply(String.format(pattern, language))) {
            if (in == null) return flat;
            Object root = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (root instanceof Map<?, ?> map) flatten("", map, flat);
        } catch (IOException | RuntimeException unreadable) {
            java.util.logging.Logger.getLogger("Vystorm").warning("Language file " + owner + "/" + language
                    + " could not be read: " + unreadable);
        }
        return flat;
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, Object> out) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) flatten(key + ".", nested, out);
            else if (value instanceof List<?> list) {
                List<String> lines = new ArrayList<>();
                for (Object line : list) lines.add(line == null ? "" : String.valueOf(line));
                out.put(key, lines);
            } else if (value != null) out.put(key, String.valueOf(value));
        }
    }

    private static Map<String, Object> pairs(Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (values == null) return map;
        for (int i = 0; i + 1 < values.length; i += 2) map.put(String.valueOf(values[i]), values[i + 1]);
        return map;
    }

    private static Component fill(String text, Object... values) {
        Map<String, Object> map = pairs(values);
        Matcher matcher = PLACEHOLDER.matcher(text);
        Component out = Component.empty();
        StringBuilder pending = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            if (!map.containsKey(matcher.group(1))) continue;
            pending.append(text, last, matcher.start());
            Object value = map.get(matcher.group(1));
            if (value instanceof Component component) {
                if (!pending.isEmpty()) out = out.append(Component.text(pending.toString()));
                pending.setLength(0);
                out = out.append(component);
            } else {
                pending.append(value);
            }
            last = matcher.end();
        }
        pending.append(text.substring(last));
        if (!pending.isEmpty()) out = out.append(Component.text(pending.toString()));
        return out.children().size() == 1 ? out.children().get(0) : out;
    }

    private static String fillPlain(String text, Object... values) {
        Map<String, Object> map = pairs(values);
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (matcher.find()) {
            if (!map.containsKey(matcher.group(1))) continue;
            out.append(text, last, matcher.start());
            Object value = map.get(matcher.group(1));
            out.append(value instanceof Component component
                    ? PlainTextComponentSerializer.plainText().serialize(component) : String.valueOf(value));
            last = matcher.end();
        }
        return out.append(text.substring(last)).toString();
    }
}
