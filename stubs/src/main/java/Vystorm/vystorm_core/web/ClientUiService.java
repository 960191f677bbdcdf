// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The bridge to the Vystorm client mod: which players have it, with which capability bits, and
 * whether its UI is currently visible. Each plug-in gets its own ClientUi.
 */
public final class ClientUiService {

    /** Carries one operation to a player's client; false when it could not be sent. */
    @FunctionalInterface
    public interface Transport {
        boolean send(Player player, String operation, Object payload);
    }

    private final Map<Plugin, ClientUi> views = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> capabilities = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> visible = new ConcurrentHashMap<>();
    private volatile Transport transport = (player, operation, payload) -> false;

    public ClientUi of(Plugin plugin) {
        return views.computeIfAbsent(plugin, owner -> new ClientUi(owner, this));
    }

    public void transport(Transport transport) {
        this.transport = transport;
    }

    /** The player's client finished its handshake; fires VystormClientReadyEvent. */
    public void ready(Player player, int capabilityBits) {
        capabilities.put(player.getUniqueId(), capabilityBits);
        visible.put(player.getUniqueId(), true);
        views.values().forEach(ui -> ui.forget(player.getUniqueId()));
        Bukkit.getPluginManager().callEvent(new VystormClientReadyEvent(player, capabilityBits));
    }

    /** The client's UI was hidden or shown (e.g. the HUD toggled). */
    public void visible(Player player, boolean shown) {
        if (capabilities.containsKey(player.getUniqueId())) visible.put(player.getUniqueId(), shown);
    }

    public void disconnected(UUID playerId) {
        capabilities.remove(playerId);
        visible.remove(playerId);
        views.values().forEach(ui -> ui.forget(playerId));
    }

    boolean has(Player player, int capabilityBits) {
        Integer bits = capabilities.get(player.getUniqueId());
        return bits != null && (bits & capabilityBits) == capabilityBits;
    }

    boolean isVisible(Player player) {
        return capabilities.containsKey(player.getUniqueId())
                && visible.getOrDefault(player.getUniqueId(), false);
    }

    boolean send(Player player, String operation, Object payload) {
        return capabilities.containsKey(player.getUniqueId()) && transport.send(player, operation, payload);
    }
}
