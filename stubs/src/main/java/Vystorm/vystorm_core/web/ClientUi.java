// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.web;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * One plug-in's elements on players' client mods. Ids are per plug-in. Calls that return a boolean
 * answer whether the client accepted the element.
 */
public final class ClientUi {

    private final Plugin plugin;
    private final ClientUiService service;
    private final Map<UUID, Map<String, ClientElement>> shown = new ConcurrentHashMap<>();
    private final Map<UUID, Consumer<Player>> toastActions = new ConcurrentHashMap<>();

    ClientUi(Plugin plugin, ClientUiService service) {
        this.plugin = plugin;
        this.service = service;
    }

    /** Whether the player's client bridge is ready and has every capability bit in the mask. */
    public boolean available(Player player, int capabilityBits) {
        return service.has(player, capabilityBits);
    }

    /** Whether the player's client UI is currently shown. */
    public boolean visible(Player player) {
        return service.isVisible(player);
    }

    /** Adds or replaces the element with the same id. */
    public boolean put(Player player, ClientElement element) {
        if (!service.send(player, "put", new Operation(plugin.getName(), element.id(), element))) return false;
        shown.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>()).put(element.id(), element);
        return true;
    }

    /** Changes only the fields set in the patch of a marker already shown. */
    public boolean patch(Player player, ClientElement.Marker patch) {
        Map<String, ClientElement> elements = shown.get(player.getUniqueId());
        if (elements == null || !(elements.get(patch.id()) instanceof ClientElement.Marker current)) return false;
        if (!service.send(player, "patch", new Operation(plugin.getName(), patch.id(), patch))) return false;
        elements.put(patch.id(), current.merged(patch));
        return true;
    }

    public void remove(Player player, String id) {
        Map<String, ClientElement> elements = shown.get(player.getUniqueId());
        if (elements != null && elements.remove(id) != null) {
            service.send(player, "remove", new Operation(plugin.getName(), id, null));
        }
    }

    /** Removes every element whose id starts with the prefix. */
    public void clear(Player player, String idPrefix) {
        Map<String, ClientElement> elements = shown.get(player.getUniqueId());
        if (elements == null) return;
        for (String id : elements.keySet()) {
            if (id.startsWith(idPrefix)) remove(player, id);
        }
    }

    public boolean toast(Player player, ClientElement.Toast toast) {
        return service.send(player, "toast", new Operation(plugin.getName(), null, toast));
    }

    /** A toast whose action button runs the callback for the player. */
    public boolean toast(Player player, ClientElement.Toast toast, Consumer<Player> action) {
        if (toast.action() == null || !toast(player, toast)) return false;
        toastActions.put(player.getUniqueId(), action);
        return true;
    }

    /** The player pressed the action button of the last toast with an action. */
    public void toastClicked(Player player) {
        Consumer<Player> action = toastActions.remove(player.getUniqueId());
        if (action != null) action.accept(player);
    }

    /** The elements this plug-in shows the player, by id. */
    public Map<String, ClientElement> shown(Player player) {
        return Map.copyOf(shown.getOrDefault(player.getUniqueId(), Map.of()));
    }

    void forget(UUID playerId) {
        shown.remove(playerId);
        toastActions.remove(playerId);
    }

    /** What is sent to the client for one element. */
    public record Operation(String plugin, String id, Object element) {
    }
}
