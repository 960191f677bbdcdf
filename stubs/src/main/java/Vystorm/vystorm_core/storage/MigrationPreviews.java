// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.storage;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Dry-run previews of legacy data imports: a converter reads the old file and reports what it would do. */
public class MigrationPreviews {

    /** What an import would do: rows seen, rows converted, totals before and after, and problems. */
    public record Report(long total, long converted, Map<String, BigDecimal> before,
                         Map<String, BigDecimal> after, List<String> problems) {
        public Report {
            before = before == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(before));
            after = after == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(after));
            problems = problems == null ? List.of() : List.copyOf(problems);
        }
    }

    /** Reads the legacy bytes into a report; may fail with any exception. */
    @FunctionalInterface
    public interface Converter {
        Report convert(byte[] bytes) throws Exception;
    }

    private record Entry(Plugin plugin, String id, Path file, Converter converter) {}

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public void register(Plugin plugin, String id, Path file, Converter converter) {
        entries.put(key(plugin, id), new Entry(plugin, id, file, converter));
    }

    public void unregisterAll(Plugin plugin) {
        entries.values().removeIf(entry -> entry.plugin().equals(plugin));
    }

    /** Ids ("plugin:id") of the registered previews whose file exists. */
    public List<String> available() {
        return entries.entrySet().stream().filter(e -> Files.isRegularFile(e.getValue().file()))
                .map(Map.Entry::getKey).sorted().toList();
    }

    /**
     * Runs the converter on the file. A missing file or a failing converter gives a report with
     * zero counts and the problem.
     */
    public Report preview(Plugin plugin, String id) {
        Entry entry = entries.get(key(plugin, id));
        if (entry == null) return new Report(0, 0, Map.of(), Map.of(), List.of("no preview " + id));
        if (!Files.isRegularFile(entry.file()))
            return new Report(0, 0, Map.of(), Map.of(), List.of("missing file " + entry.file().getFileName()));
        try {
            return entry.converter().convert(Files.readAllBytes(entry.file()));
        } catch (IOException failure) {
            return new Report(0, 0, Map.of(), Map.of(), List.of("unreadable: " + failure.getMessage()));
        } catch (Exception failure) {
            return new Report(0, 0, Map.of(), Map.of(), List.of(String.valueOf(failure.getMessage())));
        }
    }

    private static String key(Plugin plugin, String id) {
        return plugin.getName().toLowerCase(java.util.Locale.ROOT) + ":" + id;
    }
}
