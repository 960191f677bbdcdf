package local.blockintegrations;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The one-time config upgrade that raises the old default warp pad distances to the new defaults.
 *
 * <p>Runs only once: a marker file in the data folder records that it happened.
 */
final class WarpPadConfigUpgrade {

    /**
     * The paths the upgrade raises. Only the old default values are replaced — a distance the
     * owner set on purpose stays as it is.
     */
    static final String BASE = "combos.warp-pad.base-distance";
    static final String PER_LEVEL = "combos.warp-pad.distance-per-level";

    /** Remembered so the upgrade runs once: removing the line makes BlockIntegrations do it again. */
    static final String MARKER = "warp-pad-distances-2.46.0";
    /** The file {@link #MARKER} sits in, next to the config. */
    static final String MARKER_NAME = "config-updates.txt";
    /** The copy of config.yml taken before anything is written. */
    static final String BACKUP_NAME = "config.yml.before-2.46.0";

    private WarpPadConfigUpgrade() {}

    /**
     * Replaces the old default values with the new defaults. The value has to be the old default
     * and not "anything below the new one": a value the owner dialled down on purpose stays.
     *
     * @return the keys replaced and what they were, empty when nothing matches.
     */
    static List<String> replaceOldDefaults(ConfigurationSection config) {
        List<String> changed = new ArrayList<>();
        replace(config, BASE, 256, 1500, changed);
        replace(config, PER_LEVEL, 128, 850, changed);
        return changed;
    }

    /** Whether the key is set to the given old default integer. */
    private static boolean holdsOld(ConfigurationSection config, String key, int oldDefault) {
        // Passing true ignores defaults, so only a value written in the file counts; a value that
        // is not an int, such as 256.0 or "256", is left as it is.
        return config.contains(key, true) && config.isInt(key) && config.getInt(key) == oldDefault;
    }

    private static void replace(ConfigurationSection config, String key, int oldDefault, int newDefault,
                                List<String> changed) {
        if (config.contains(key, true) && config.isInt(key) && config.getInt(key) == oldDefault) {
            config.set(key, newDefault);
            changed.add(key + ": " + oldDefault + " -> " + newDefault);
        }
    }

    /**
     * The whole upgrade, as the plugin runs it: keep the previous file, replace, save, and remember
     * that it happened.
     *
     * <p>Nothing is changed while the previous file cannot be copied; then the marker is not
     * written either, and the next start tries again. A config without either key is left alone
     * and gets no marker.
     *
     * @return {@code true} when the call replaced something.
     */
    static boolean run(Path dataFolder, ConfigurationSection config, Logger log, Runnable save) {
        Path marker = dataFolder.resolve(MARKER_NAME);
        try {
            // Already done when the marker file lists this upgrade.
            if (Files.isRegularFile(marker) && Files.readAllLines(marker, StandardCharsets.UTF_8).contains(MARKER)) {
                return false;
            }
        } catch (IOException unreadable) {
            // An unreadable marker changes nothing and writes nothing, so the next start tries
            // again.
            return false;
        }
        if (config == null
                || (!config.contains(BASE, true) && !config.contains(PER_LEVEL, true))) {
            // No marker is written here, so a config that gains either key later is still
            // upgraded.
            return false;
        }
        // The same test replace uses, so the backup is taken only when a value will change. When
        // both keys hold other values, no backup is taken but the marker is still written, so they
        // are never looked at again.
        boolean had = holdsOld(config, BASE, 256) || holdsOld(config, PER_LEVEL, 128);
        List<String> changed = List.of();
        if (had) {
            Path file = dataFolder.resolve("config.yml");
            Path backup = dataFolder.resolve(BACKUP_NAME);
            try {
                // An existing backup is kept, so a rerun never overwrites the first copy; without
                // a config.yml there is nothing to copy and the upgrade goes on.
                if (Files.isRegularFile(file) && !Files.exists(backup)) {
                    Files.copy(file, backup, StandardCopyOption.COPY_ATTRIBUTES);
                }
            } catch (IOException e) {
                log.warning("config.yml could not be copied to " + BACKUP_NAME
                        + " (" + e.getMessage() + "); the warp pad distances stay as they are until the next start.");
                return false;
            }
            changed = replaceOldDefaults(config);
            save.run();
            // The 10,000 in the message is 1500 + 10 × 850.
            log.info("Warp pads: the old default distances were raised to the 2.46.0 defaults ("
                    + String.join(", ", changed) + "; 10,000 blocks at level 10). The previous config.yml is in "
                    + BACKUP_NAME + ".");
        }
        try {
            // A new marker file starts with a header explaining it.
            String existing = Files.exists(marker) ? "" : "# One-time config.yml updates BlockIntegrations has done. Remove a line to run it again.\n";
            Files.writeString(marker, existing + MARKER + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Without the marker the next start checks again; values already raised no longer
            // match the old defaults, so nothing is replaced twice.
            log.warning(MARKER_NAME + " could not be written: " + e.getMessage());
        }
        // True only when at least one value was replaced.
        return !changed.isEmpty();
    }
}
