/*
 * Dry-runs a legacy YAML combo file without writing anything. It checks each entry under "combos"
 * for its block key, type, owner UUID and upgrade levels. Per-upgrade level sums are tallied
 * before, while reading, and after, from the accepted records. Row errors are collected as
 * problems, so the report shows how many rows and how much level data would survive conversion.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.storage.MigrationPreviews;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class LegacyComboPreview {
    private LegacyComboPreview() {}

    static MigrationPreviews.Report convert(byte[] bytes) throws Exception {
        YamlConfiguration loaded = new YamlConfiguration();
        loaded.loadFromString(new String(bytes, StandardCharsets.UTF_8));
        ConfigurationSection combos = loaded.getConfigurationSection("combos");
        // Without a combos section the report has zero rows and one problem.
        if (combos == null) {
            return new MigrationPreviews.Report(0L, 0L, Map.of(), Map.of(),
                    List.of("missing combos mapping"));
        }
        Map<String, ComboManager.ComboRecord> converted = new LinkedHashMap<>();
        Map<String, BigDecimal> before = new TreeMap<>();
        Map<String, BigDecimal> after = new TreeMap<>();
        List<String> problems = new ArrayList<>();
        for (String key : combos.getKeys(false)) {
            try {
                // The parsed key is discarded; the call only validates it, and an invalid key
                // throws so the row is reported.
                BlockKey.parse(key);
                ConfigurationSection section = combos.getConfigurationSection(key);
                if (section == null) {
                    throw new IllegalArgumentException("not a mapping");
                }
                String type = section.getString("type");
                String owner = section.getString("owner");
                if (ComboType.byConfigKey(type == null ? "" : type) == null) {
                    throw new IllegalArgumentException("unknown type");
                }
                if (owner != null && !owner.isBlank()) {
                    UUID.fromString(owner);
                }
                Map<String, Integer> levels = new LinkedHashMap<>();
                for (ComboUpgrade upgrade : ComboUpgrade.values()) {
                    String levelKey = upgrade.configKey + "-level";
                    // A missing level defaults to 0, while values such as 2.5, -1, NaN or a string
                    // are rejected, so one bad level drops the whole row.
                    Object raw = section.get(levelKey, 0);
                    if (!(raw instanceof Number number)
                            || !Double.isFinite(number.doubleValue())
                            || number.doubleValue() != number.intValue()
                            || number.intValue() < 0) {
                        throw new IllegalArgumentException("invalid " + levelKey);
                    }
                    levels.put(upgrade.configKey, number.intValue());
                    // Before-sums include levels read ahead of a failure in the same row. A row
                    // failing at its third upgrade still adds its first two levels, which the
                    // after-sums then lack.
                    before.merge(upgrade.configKey, BigDecimal.valueOf(number.intValue()),
                            BigDecimal::add);
                }
                converted.put(key, new ComboManager.ComboRecord(type, owner, levels));
            } catch (RuntimeException rowFault) {
                // Only the first 100 row errors are kept, but every failing row is still left out
                // of the converted count.
                if (problems.size() < 100) {
                    problems.add(key + ": " + rowFault.getMessage());
                }
            }
        }
        for (ComboManager.ComboRecord row : converted.values()) {
            row.levels().forEach((key, level) -> after.merge(key,
                    BigDecimal.valueOf(level), BigDecimal::add));
        }
        // The first count is every key under combos; the second counts only rows that passed
        // validation.
        return new MigrationPreviews.Report(combos.getKeys(false).size(), converted.size(),
                before, after, problems);
    }
}
