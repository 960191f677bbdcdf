// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import Vystorm.vystorm_core.compat.dialog.DialogInterface;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The core's panel service: one panel registry per plug-in. */
public final class PanelService {

    /** Looks up a plug-in's text for a viewer, with key/value placeholder pairs. */
    @FunctionalInterface
    public interface Texts {
        String text(Plugin plugin, Player player, String key, Object... values);
    }

    private final Map<Plugin, Panels> registries = new ConcurrentHashMap<>();
    private final Set<UUID> fallbackViewers = ConcurrentHashMap.newKeySet();
    private volatile Texts texts = (plugin, player, key, values) -> plain(key, values);
    private volatile DialogInterface dialogs;

    public Panels of(Plugin plugin) {
        return registries.computeIfAbsent(plugin, owner -> new Panels(owner, this));
    }

    /** Whether the player's client shows the panels' fallback views instead of the panels. */
    public boolean usesFallback(Player player) {
        return player != null && fallbackViewers.contains(player.getUniqueId());
    }

    /** Marks a player's client as one that cannot show panels (or can again). */
    public void useFallback(Player player, boolean fallback) {
        if (fallback) fallbackViewers.add(player.getUniqueId());
        else fallbackViewers.remove(player.getUniqueId());
    }

    public void texts(Texts texts) {
        this.texts = texts;
    }

    /** The dialogs that ask a button's confirmation question. */
    public void dialogs(DialogInterface dialogs) {
        this.dialogs = dialogs;
    }

    DialogInterface dialogs() {
        return dialogs;
    }

    String text(Plugin plugin, Player player, String key, Object... values) {
        return texts.text(plugin, player, key, values);
    }

    /** Key followed by its placeholder pairs, used while no language lookup is set. */
    static String plain(String key, Object... values) {
        StringBuilder out = new StringBuilder(key);
        for (int i = 0; i + 1 < values.length; i += 2) {
            out.append(i == 0 ? " " : ", ").append(values[i]).append('=').append(values[i + 1]);
        }
        return out.toString();
    }
}
