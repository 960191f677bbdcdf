// Stand-in for the core plug-in: the settings service behind API.settings().
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Settings sections of all plug-ins, opened as dialogs with a button per option. */
public class SettingsInterface {
    private record Registered(Plugin plugin, SettingsSection section) {}

    private final Map<String, Registered> sections = new ConcurrentHashMap<>();
    private final ConfigEditorInterface config = new ConfigEditorInterface();
    private final DialogInterface dialogs;

    public SettingsInterface(DialogInterface dialogs) {
        this.dialogs = dialogs;
    }

    /** Registers (or replaces) a section under "<plugin-lower>:<id>". */
    public void register(Plugin plugin, SettingsSection section) {
        sections.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + section.id(), new Registered(plugin, section));
    }

    public void unregisterAll(Plugin plugin) {
        sections.values().removeIf(entry -> entry.plugin().equals(plugin));
    }

    public Optional<SettingsSection> section(String key) {
        Registered entry = key == null ? null : sections.get(key.toLowerCase(Locale.ROOT));
        return entry == null ? Optional.empty() : Optional.of(entry.section());
    }

    public ConfigEditorInterface config() {
        return config;
    }

    /**
     * Opens a section for the player: one button per option showing its value; a click flips a
     * toggle or raises a number by one step (the last step wraps back to the minimum).
     * False when the section is unknown or the player lacks its permission.
     */
    public boolean openSection(Player player, String key) {
        Registered entry = key == null ? null : sections.get(key.toLowerCase(Locale.ROOT));
        if (entry == null) return false;
        SettingsSection section = entry.section();
        if (section.permission() != null && !section.permission().isEmpty() && !player.hasPermission(section.permission()))
            return false;
        List<DialogButton> buttons = new ArrayList<>();
        for (SettingsSection.Option option : section.options()) {
            Object value = section.value(option.path());
            Component label = Component.text(Lang.resolve(option.label(), player) + ": " + value);
            Component tooltip = option.description() == null ? null : Component.text(Lang.resolve(option.description(), player));
            buttons.add(new DialogButton(label, tooltip, (p, response) -> {
                Object now = section.value(option.path());
                if (option.kind() != SettingsSection.Kind.TOGGLE && now instanceof Number number
                        && number.doubleValue() + option.step() > option.max()) section.set(p, option.path(), option.min());
                else section.step(p, option.path(), 1);
                openSection(p, key);
            }));
        }
        List<DialogBody> body = new ArrayList<>();
        if (section.description() != null) body.add(DialogBody.plainMessage(Component.text(Lang.resolve(section.description(), player))));
        dialogs.open(entry.plugin(), player, new DialogRequest(Component.text(Lang.resolve(section.header(), player)),
                body, List.of(), buttons,
                p -> p.isOnline() && (section.permission() == null || section.permission().isEmpty() || p.hasPermission(section.permission())),
                () -> {}, null, 2));
        return true;
    }
}
