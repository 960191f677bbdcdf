// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Collects config options and turns them into a {@link SettingsSection}. */
public class ConfigSettings {
    private final Supplier<FileConfiguration> config;
    private final Runnable save;
    private final List<SettingsSection.Option> options = new ArrayList<>();

    private ConfigSettings(Supplier<FileConfiguration> config, Runnable save) {
        this.config = config;
        this.save = save;
    }

    /** Options read from and written to the supplied config; {@code save} writes it to disk. */
    public static ConfigSettings of(Supplier<FileConfiguration> config, Runnable save) {
        return new ConfigSettings(config, save);
    }

    public ConfigSettings toggle(String path, String label, String description) {
        options.add(new SettingsSection.Option(SettingsSection.Kind.TOGGLE, path, label, description, 0, 1, 1));
        return this;
    }

    public ConfigSettings integer(String path, String label, String description, int min, int max, int step) {
        options.add(new SettingsSection.Option(SettingsSection.Kind.INTEGER, path, label, description, min, max, step));
        return this;
    }

    public ConfigSettings decimal(String path, String label, String description, double min, double max, double step) {
        options.add(new SettingsSection.Option(SettingsSection.Kind.DECIMAL, path, label, description, min, max, step));
        return this;
    }

    /** A section with the options collected so far. */
    public SettingsSection section(String id, String header, String description, String permission,
                                   Consumer<Player> reload) {
        return new SettingsSection(id, header, description, permission, options, config, save, reload);
    }
}
