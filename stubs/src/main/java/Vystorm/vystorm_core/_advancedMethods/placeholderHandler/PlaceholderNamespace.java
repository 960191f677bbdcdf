// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Placeholders of one namespace: {@code %<namespace>_<id>%}. Rankings answer
 * {@code <ranking>_<n>_name} and {@code <ranking>_<n>_value} for places 1 and up.
 */
public class PlaceholderNamespace {
    /** A placeholder: its description and how it is computed for a viewer (null: no viewer). */
    public record Entry(String id, String description, Function<OfflinePlayer, Object> value) {}

    /** A ranking and where its rows come from. */
    public record Ranking(String id, RankingInfo info, RankingSource source) {}

    private final Plugin plugin;
    private final String name;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Map<String, Ranking> rankings = new ConcurrentHashMap<>();

    public PlaceholderNamespace(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    public String name() { return name; }

    public Plugin plugin() { return plugin; }

    /** A value for the viewer (also offline). */
    public PlaceholderNamespace value(String id, String description, Function<OfflinePlayer, Object> value) {
        entries.put(id, new Entry(id, description, viewer -> viewer == null ? "" : value.apply(viewer)));
        return this;
    }

    /** A value that needs the viewer online; empty for offline viewers. */
    public PlaceholderNamespace player(String id, String description, Function<Player, Object> value) {
        entries.put(id, new Entry(id, description, viewer -> {
            Player online = viewer == null ? null : viewer.getPlayer();
            return online == null ? "" : value.apply(online);
        }));
        return this;
    }

    /** A value that is the same for everybody. */
    public PlaceholderNamespace global(String id, String description, Supplier<Object> value) {
        entries.put(id, new Entry(id, description, viewer -> value.get()));
        return this;
    }

    public PlaceholderNamespace ranking(String id, RankingInfo info, RankingSource source) {
        rankings.put(id, new Ranking(id, info, source));
        return this;
    }

    public boolean removeRanking(String id) {
        return rankings.remove(id) != null;
    }

    public Map<String, Entry> entries() { return Map.copyOf(entries); }

    public Map<String, Ranking> rankings() { return Map.copyOf(rankings); }

    /** The top rows of a ranking (empty when unknown). */
    public List<RankingSource.Row> top(String ranking, int count) {
        Ranking found = rankings.get(ranking);
        return found == null ? List.of() : found.source().top(Math.max(0, count));
    }

    /** The text of a placeholder id for the viewer, or null when the namespace has no such id. */
    public String resolve(OfflinePlayer viewer, String id) {
        Entry entry = entries.get(id);
        if (entry != null) {
            Object value = entry.value().apply(viewer);
            return value == null ? "" : String.valueOf(value);
        }
        for (Ranking ranking : rankings.values()) {
            String prefix = ranking.id() + "_";
            if (!id.startsWith(prefix)) continue;
            String[] rest = id.substring(prefix.length()).split("_", 2);
            if (rest.length != 2) continue;
            int place;
            try {
                place = Integer.parseInt(rest[0]);
            } catch (NumberFormatException notPlace) {
                continue;
            }
            if (place < 1) continue;
            List<RankingSource.Row> rows = ranking.source().top(place);
            if (rows.size() < place) return "";
            RankingSource.Row row = rows.get(place - 1);
            if (rest[1].equals("name")) return row.name() == null ? "" : row.name();
            if (rest[1].equals("value")) {
                double value = row.value();
                return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
            }
        }
        return null;
    }
}
