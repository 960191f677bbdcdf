// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.panel;

import java.util.Map;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;

/** What a panel's render function gets: the viewer, the session values and text lookup. */
public class PanelContext {

    private final Player player;
    private final Map<String, Object> session;
    private final BiFunction<String, Object[], String> texts;

    public PanelContext(Player player, Map<String, Object> session, BiFunction<String, Object[], String> texts) {
        this.player = player;
        this.session = session;
        this.texts = texts;
    }

    public Player player() {
        return player;
    }

    /** Values kept while the panel stays open; null when the panel has no session. */
    public Map<String, Object> session() {
        return session;
    }

    /** The owning plug-in's text for the key, with key/value placeholder pairs. */
    public String text(String key, Object... values) {
        return texts.apply(key, values);
    }
}
