// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * One section of the settings GUI: options on config paths, the permission to edit them and the
 * reload run after a change. Header, description and labels may be language references.
 */
public record SettingsSection(String id, String header, String description, String permission,
                              List<Option> options, Supplier<FileConfiguration> config, Runnable save,
                              Consumer<Player> reload) {

    public enum Kind { TOGGLE, INTEGER, DECIMAL }

    /** One editable config value; min, max and step apply to numbers. */
    public record Option(Kind kind, String path, String label, String description, double min, double max, double step) {}

    public SettingsSection {
        options = options == null ? List.of() : List.copyOf(options);
    }

    public Option option(String path) {
        for (Option option : options) if (option.path().equals(path)) return option;
        return null;
    }

    /** The option's current value in the config (Boolean, Integer or Double). */
    public Object value(String path) {
        Option option = option(path);
        if (option == null) return null;
        FileConfiguration file = config.get();
        return switch (option.kind()) {
            case TOGGLE -> file.getBoolean(path);
            case INTEGER -> file.getInt(path);
            case DECIMAL -> file.getDouble(path);
        };
    }

    /**
     * Sets an option after checking the player's permission and the option's range (numbers are
     * clamped to min..max and rounded to the step), saves the config and runs the reload.
     * False when the player may not edit or the path is no option of this section.
     */
    public boolean set(Player player, String path, Object value) {
        Option option = option(path);
        if (option == null || value == null) return false;
        if (player != null && permission != null && !permission.isEmpty() && !player.hasPermission(permission)) return false;
        Object stored;
        switch (option.kind()) {
            case TOGGLE -> stored = value instanceof Boolean bool ? bool : Boolean.parseBoolean(String.valueOf(value));
            case INTEGER -> stored = (int) Math.round(fit(option, number(value)));
            default -> stored = fit(option, number(value));
        }
        config.get().set(path, stored);
        if (save != null) save.run();
        if (reload != null) reload.accept(player);
        return true;
    }

    /** Flips a toggle, or moves a number one step up (direction > 0) or down. */
    public boolean step(Player player, String path, int direction) {
        Option option = option(path);
        if (option == null) return false;
        Object current = value(path);
        if (option.kind() == Kind.TOGGLE) return set(player, path, !(Boolean) current);
        double next = ((Number) current).doubleValue() + Math.signum(direction) * option.step();
        return set(player, path, next);
    }

    private static double number(Object value) {
        return value instanceof Number number ? number.doubleValue() : Double.parseDouble(String.valueOf(value).trim());
    }

    private static double fit(Option option, double value) {
        double clamped = Math.max(option.min(), Math.min(option.max(), value));
        if (option.step() > 0) {
            clamped = option.min() + Math.round((clamped - option.min()) / option.step()) * option.step();
            clamped = Math.max(option.min(), Math.min(option.max(), clamped));
        }
        return Math.round(clamped * 1e9) / 1e9;
    }
}
