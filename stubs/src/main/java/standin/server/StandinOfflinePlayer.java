// Stand-in for the server: a player known by name and id who is not (or no longer) online.
package standin.server;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Backing of an offline player: name and id, online when the server has a player with that id. */
public class StandinOfflinePlayer extends Standin.Backing {
    private final StandinServer server;
    private final UUID id;
    private final String name;

    private StandinOfflinePlayer(StandinServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    public static OfflinePlayer create(StandinServer server, UUID id, String name) {
        return Standin.of(OfflinePlayer.class, new StandinOfflinePlayer(server, id, name));
    }

    public String getName() {
        Player online = getPlayer();
        return online != null ? online.getName() : name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        return getPlayer() != null;
    }

    public Player getPlayer() {
        return server.getPlayer(id);
    }

    public boolean hasPlayedBefore() {
        return server.hasPlayed(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandinOfflinePlayer player && player.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "OfflinePlayer{name=" + name + "}";
    }
}
