/*
 * Mirrors each player's owned towers as markers through the core ClientUi bridge and sends item
 * tooltips once the client reports ready. sent records, per player, the label last delivered under
 * each marker id, and sync diffs the desired markers against it to patch, put or remove only what
 * changed. Refreshes come from the ready event, world changes, a repeating syncAll, marker toggles
 * and debounced changed calls. start registers the listeners and the timer; shutdown closes tasks,
 * unregisters, and clears the "tower/" entries of tracked online players.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;
import Vystorm.vystorm_core.web.ClientUi;
import Vystorm.vystorm_core.web.VystormClientReadyEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Presents tower state to players whose client UI bridge is ready.
 *
 * <p>Markers are sent on client readiness and world changes, and a periodic
 * task resyncs all online players.</p>
 */
final class TowerClient implements Listener {

    /**
     * Upper bound on markers per player, nearest first; the same value is passed to ui.available
     * before any are built.
     */
    static final int MAX_MARKERS = 16;

    private final BlockIntegrations plugin;
    private final ClientUi ui;
    private final TaskGroup tasks;
    /**
     * Player UUID to marker id to last delivered label; an entry exists once sync has run for that
     * player and is dropped on quit or on a new ready event.
     */
    private final Map<UUID, Map<String, String>> sent = new HashMap<>();
    /**
     * Owners with a refresh already scheduled by changed, so several changes within the delay
     * collapse into one sync.
     */
    private final Set<UUID> dirty = new HashSet<>();

    TowerClient(BlockIntegrations plugin) {
        this.plugin = plugin;
        this.ui = plugin.core().web().clientUi().of(plugin.host());
        this.tasks = plugin.core().tasks().of(plugin.host(), "BlockIntegrations/TowerClient");
    }

    void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin.host());
        // The repeating full resync also retries markers whose patch or put failed earlier.
        tasks.timer(100L, 100L, this::syncAll);
    }

    void shutdown() {
        tasks.close();
        HandlerList.unregisterAll(this);
        for (UUID id : sent.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                ui.clear(player, "tower/");
            }
        }
        sent.clear();
        dirty.clear();
    }

    private NamespacedKey markerPreference() {
        return new NamespacedKey(plugin.host(), "hide-tower-markers");
    }

    boolean markersVisible(Player player) {
        // Markers are hidden whenever the byte flag exists, whatever its value.
        return !player.getPersistentDataContainer().has(markerPreference(), PersistentDataType.BYTE);
    }

    void toggleMarkers(Player player) {
        if (markersVisible(player)) {
            player.getPersistentDataContainer().set(
                    markerPreference(), PersistentDataType.BYTE, (byte) 1);
        } else {
            player.getPersistentDataContainer().remove(markerPreference());
        }
        // Syncs right away so the toggle takes effect without waiting for the timer.
        sync(player);
    }

    private boolean markersEnabled() {
        return plugin.getConfig().getBoolean("client.tower-markers", true)
                && BlockIntegrations.enabled(plugin, Feature.TOWER_MARKERS);
    }

    /** Schedules a coalesced marker refresh for one visible owner. */
    void changed(UUID owner) {
        if (owner == null) {
            return;
        }
        Player player = Bukkit.getPlayer(owner);
        // Skips owners who are offline, have never been synced, or already have a pending refresh;
        // a false from dirty.add marks the duplicate case.
        if (player == null || !sent.containsKey(owner) || !dirty.add(owner)) {
            return;
        }
        // The captured Player is checked again when the task runs, since the owner may have quit
        // in the meantime.
        tasks.later(20L, () -> {
            dirty.remove(owner);
            if (player.isOnline()) {
                sync(player);
            }
        });
    }

    private void syncAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            sync(player);
        }
    }

    void sync(Player player) {
        TowerManager towers = plugin.towerManager();
        // Creating the tracking entry here means a player who fails every check below is still
        // tracked and gets removals.
        Map<String, String> before = sent.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>());
        Map<String, Object[]> desired = new LinkedHashMap<>();
        // If any check fails, desired stays empty and the removal loop clears every marker sent
        // before, e.g. after losing permission or hiding markers.
        if (towers != null && markersEnabled() && ui.available(player, MAX_MARKERS)
                && markersVisible(player)
                && player.hasPermission("blockintegrations.towers")) {
            Lang lang = plugin.lang();
            String language = lang.language(player);
            Location at = player.getLocation();
            World world = player.getWorld();
            List<Tower> own = new ArrayList<>(towers.towersOwnedBy(player.getUniqueId()));
            // Only towers in the player's current world, nearest first; with 20 owned towers only
            // the 16 closest get markers, and the set shifts as the player moves.
            own.removeIf(tower -> !tower.key.worldId().equals(world.getUID()));
            own.sort(Comparator.comparingDouble(tower -> distanceSquared(tower.key, at)));
            for (Tower tower : own.subList(0, Math.min(MAX_MARKERS, own.size()))) {
                String label = TowerClientView.label(lang, language,
                        lang.plain(language, tower.type.nameKey()), tower.storedExperience());
                // LinkedHashMap keeps the nearest-first order when markers are sent.
                desired.put(TowerClientView.markerId(tower.key), new Object[]{tower, label});
            }
        }
        for (Map.Entry<String, Object[]> entry : desired.entrySet()) {
            Tower tower = (Tower) entry.getValue()[0];
            String label = (String) entry.getValue()[1];
            String shown = before.get(entry.getKey());
            if (label.equals(shown)) {
                continue;
            }
            // A patch is tried only for a marker already shown; a new marker, or a failed patch,
            // falls back to a full put.
            boolean done = shown != null
                    && ui.patch(player, TowerClientView.labelPatch(tower.key, tower.type, label));
            if (!done) {
                done = ui.put(player, TowerClientView.marker(tower.key, player.getWorld().getKey().toString(),
                        tower.type, label));
            }
            if (done) {
                before.put(entry.getKey(), label);
            } else {
                // Forgetting a failed marker makes the next sync retry it with a put.
                before.remove(entry.getKey());
            }
        }
        // Iterates over a copy because entries are removed from before inside the loop.
        for (String id : new HashSet<>(before.keySet())) {
            if (!desired.containsKey(id)) {
                ui.remove(player, id);
                before.remove(id);
            }
        }
    }

    /**
     * Uses the block's corner rather than its center, which is enough for ordering by distance.
     */
    private static double distanceSquared(BlockKey key, Location at) {
        double dx = key.x() - at.getX();
        double dy = key.y() - at.getY();
        double dz = key.z() - at.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Shows the loot-full notice on a client bridge, returning whether one was sent. */
    boolean lootFull(Player owner, TowerType type, Consumer<Player> openLoot) {
        // Returns false without sending anything when the bridge is not visible or
        // ui.available(owner, 8) fails.
        if (!ui.visible(owner) || !ui.available(owner, 8)) {
            return false;
        }
        Lang lang = plugin.lang();
        String language = lang.language(owner);
        String name = lang.plain(language, type.nameKey());
        // Try the toast with an open-loot action first, then fall back to a plain toast.
        if (ui.toast(owner, TowerClientView.lootFullWithAction(lang, language, name), openLoot)) {
            return true;
        }
        return ui.toast(owner, TowerClientView.lootFull(lang, language, name));
    }

    private void sendTooltips(Player player) {
        if (!plugin.getConfig().getBoolean("client.portable-tooltips", true)
                || !BlockIntegrations.enabled(plugin, Feature.PORTABLE_TOOLTIPS)) {
            return;
        }
        Lang lang = plugin.lang();
        String language = lang.language(player);
        // Level-detail tooltips are offered only when ui.available(player, 256) holds; tower types
        // also need to be upgradeable.
        boolean levels = ui.available(player, 256);
        for (TowerType type : TowerType.values()) {
            putTooltip(player, levels && type.upgradeable, lang, language,
                    "tower", type.configKey, lang.plain(language, type.nameKey()));
        }
        for (ComboType type : ComboType.values()) {
            putTooltip(player, levels, lang, language,
                    "combo", type.configKey, lang.plain(language, type.nameKey()));
        }
        for (Material furnace : List.of(Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER)) {
            putTooltip(player, levels, lang, language,
                    "furnace", furnace.name(),
                    lang.plain(language, FurnaceManager.furnaceNameKey(furnace)));
        }
    }

    private void putTooltip(Player player, boolean levels, Lang lang, String language,
                            String kind, String type, String name) {
        // Falls back to the plain tooltip when levels are not requested or the detailed put fails.
        if (levels && ui.put(player, TowerClientView.tooltipWithLevels(
                lang, language, kind, type, name))) {
            return;
        }
        ui.put(player, TowerClientView.tooltip(lang, language, kind, type, name));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onReady(VystormClientReadyEvent event) {
        Player player = event.getPlayer();
        // Clears the record of earlier markers, so the sync below treats every marker as new and
        // sends it with put.
        sent.remove(player.getUniqueId());
        // Tooltips are sent only when event.has(32) is true; markers are synced either way.
        if (event.has(32)) {
            sendTooltips(player);
        }
        sync(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Only tracked players are resynced here; others are picked up by the next syncAll.
        if (sent.containsKey(event.getPlayer().getUniqueId())) {
            sync(event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        sent.remove(event.getPlayer().getUniqueId());
    }
}
