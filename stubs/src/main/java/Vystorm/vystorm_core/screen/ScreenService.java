// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.screen;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The core's screen service: at most one open screen per player. */
public final class ScreenService {

    private final Map<Plugin, Screens> views = new ConcurrentHashMap<>();
    private final Map<UUID, ScreenSession> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, ScreenProfile> profiles = new ConcurrentHashMap<>();
    private final Set<UUID> fallbackViewers = ConcurrentHashMap.newKeySet();

    public Screens of(Plugin plugin) {
        return views.computeIfAbsent(plugin, owner -> new Screens(owner, this));
    }

    public ScreenProfile profile(Player player) {
        return profiles.getOrDefault(player.getUniqueId(), ScreenProfile.DEFAULT);
    }

    /** Records the view a player's client reported. */
    public void profile(Player player, ScreenProfile profile) {
        profiles.put(player.getUniqueId(), profile);
    }

    /** Whether the player's client cannot show screens, so a screen's fallback runs instead. */
    public boolean usesFallback(Player player) {
        return player != null && fallbackViewers.contains(player.getUniqueId());
    }

    /** Marks a player's client as one that cannot show screens (or can again). */
    public void useFallback(Player player, boolean fallback) {
        if (fallback) fallbackViewers.add(player.getUniqueId());
        else fallbackViewers.remove(player.getUniqueId());
    }

    public Optional<ScreenSession> session(Player player) {
        return Optional.ofNullable(sessions.get(player.getUniqueId()));
    }

    ScreenSession open(Plugin plugin, Player player, ScreenSpec spec) {
        UUID id = player.getUniqueId();
        ScreenSession previous = sessions.get(id);
        if (previous != null) previous.close();
        ScreenSession[] holder = new ScreenSession[1];
        holder[0] = new ScreenSession(plugin, player, spec, () -> sessions.remove(id, holder[0]));
        sessions.put(id, holder[0]);
        return holder[0];
    }

    /** Ends every screen of a player, e.g. when they leave. */
    public void closeAll(Player player) {
        ScreenSession session = sessions.get(player.getUniqueId());
        if (session != null) session.close();
    }
}
