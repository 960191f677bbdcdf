// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import Vystorm.vystorm_core.lang.Lang;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Registry of diagnostics rows; each row is computed when it is shown. */
public class FeatureDiagnosticsInterface {
    private record Entry(Plugin plugin, String id, Function<CommandSender, FeatureDiagnostics.Status> status) {}

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public void register(Plugin plugin, String id, Function<CommandSender, FeatureDiagnostics.Status> status) {
        entries.put(plugin.getName() + ":" + id, new Entry(plugin, id, status));
    }

    public void unregisterAll(Plugin plugin) {
        entries.values().removeIf(entry -> entry.plugin().equals(plugin));
    }

    /**
     * The current rows for a viewer (null for the console), sorted by key, with language references
     * in name and detail resolved. A row whose supplier fails shows as UNAVAILABLE with the failure.
     */
    public List<FeatureDiagnostics.Status> statuses(CommandSender viewer) {
        List<FeatureDiagnostics.Status> rows = new ArrayList<>();
        entries.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            Entry entry = e.getValue();
            FeatureDiagnostics.Status status;
            try {
                status = entry.status().apply(viewer);
            } catch (RuntimeException failure) {
                status = new FeatureDiagnostics.Status(entry.id(), entry.plugin().getName(),
                        FeatureDiagnostics.State.UNAVAILABLE, String.valueOf(failure));
            }
            if (status != null) rows.add(new FeatureDiagnostics.Status(Lang.resolve(status.name(), viewer),
                    status.owner(), status.state(), Lang.resolve(status.detail(), viewer)));
        });
        return rows;
    }
}
