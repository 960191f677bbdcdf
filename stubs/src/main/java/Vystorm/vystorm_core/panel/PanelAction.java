// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

import java.util.Map;

import org.bukkit.entity.Player;

/** What a panel's click and select handlers get: the player, the session and a refresh hook. */
public class PanelAction {

    private final Player player;
    private final Map<String, Object> session;
    private final Runnable refresh;

    public PanelAction(Player player, Map<String, Object> session, Runnable refresh) {
        this.player = player;
        this.session = session;
        this.refresh = refresh;
    }

    public Player player() {
        return player;
    }

    /** Values kept while the panel stays open; null when the panel has no session. */
    public Map<String, Object> session() {
        return session;
    }

    /** Renders the panel again after the action. */
    public void refresh() {
        refresh.run();
    }
}
