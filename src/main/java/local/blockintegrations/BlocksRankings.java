package local.blockintegrations;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * Registers (or withdraws) the machines ranking in Core's placeholder/ranking system.
 */
final class BlocksRankings {

    /** Ranking id under the {@code "blocks"} namespace. */
    static final String MACHINES = "machines";

    private BlocksRankings() {}

    /**
     * Registers the machines ranking under the {@code "blocks"} namespace when placeholders are enabled, otherwise
     * removes it. Players are ranked by their machine count, re-read from {@code placementsByOwner} on every query.
     * Label and description are resolved through {@code ref} from the {@code rankings.machines} keys.
     */
    static void apply(Plugin plugin, PlaceholderInterface registry, boolean placeholdersEnabled,
                      Supplier<Map<UUID, Long>> placementsByOwner, Function<UUID, String> nameOf,
                      UnaryOperator<String> ref) {
        // Withdrawal only looks the namespace up, so turning placeholders off never registers it.
        if (!placeholdersEnabled) {
            // Withdraw the ranking when placeholders are turned off.
            registry.namespace("blocks").ifPresent(ns -> ns.removeRanking(MACHINES));
            return;
        }
        // Label and description are resolved once here, while the lambda re-reads the owner map on
        // every query.
        registry.register(plugin, "blocks")
                .ranking(MACHINES,
                        RankingInfo.of(ref.apply("rankings.machines.label"), ref.apply("rankings.machines.description")),
                        n -> top(placementsByOwner.get(), nameOf, n));
    }

    /**
     * Top-N {@code (owner, machine-count)} rows, highest count first, name tiebreak. Owners with no positive count
     * are skipped.
     */
    static List<RankingSource.Row> top(Map<UUID, Long> placementsByOwner, Function<UUID, String> nameOf, int n) {
        if (placementsByOwner == null || placementsByOwner.isEmpty()) return List.of();
        List<RankingSource.Row> rows = new ArrayList<>(placementsByOwner.size());
        placementsByOwner.forEach((uuid, count) -> {
            // Null owners, null counts and counts of zero or below never appear in a ranking.
            if (uuid != null && count != null && count > 0)
                rows.add(new RankingSource.Row(uuid, nameOf.apply(uuid), count));
        });
        // Counts compare as doubles. Equal counts fall back to lower-cased names, and a null name
        // sorts like an empty one, so it comes first.
        rows.sort(Comparator.comparingDouble(RankingSource.Row::value).reversed()
                .thenComparing(r -> r.name() == null ? "" : r.name().toLowerCase(Locale.ROOT)));
        // n must not be negative. With 5 rows and n = 3, the first 3 are copied into an immutable
        // list; otherwise the sorted list itself is returned.
        return rows.size() > n ? List.copyOf(rows.subList(0, n)) : rows;
    }
}
