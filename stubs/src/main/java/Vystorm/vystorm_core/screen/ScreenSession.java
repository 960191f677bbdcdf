// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.screen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A screen one player has open: its current layout and the map pictures drawn into it. */
public final class ScreenSession {

    private final Plugin plugin;
    private final Player player;
    private final ScreenSpec spec;
    private final Runnable onClose;
    private final Map<String, byte[]> maps = new ConcurrentHashMap<>();
    private volatile ScreenLayout layout;
    private volatile boolean open = true;

    ScreenSession(Plugin plugin, Player player, ScreenSpec spec, Runnable onClose) {
        this.plugin = plugin;
        this.player = player;
        this.spec = spec;
        this.layout = spec.layout();
        this.onClose = onClose;
    }

    public Plugin plugin() {
        return plugin;
    }

    public Player player() {
        return player;
    }

    public String id() {
        return spec.id();
    }

    public ScreenLayout layout() {
        return layout;
    }

    public boolean isOpen() {
        return open;
    }

    /** Closes the screen; the input handler receives Closed once. */
    public void close() {
        if (!open) return;
        open = false;
        maps.clear();
        onClose.run();
        spec.onInput().accept(this, new ScreenInput.Closed());
    }

    public void setLayout(ScreenLayout layout) {
        if (!open) return;
        this.layout = layout;
        maps.keySet().removeIf(id -> !showsMap(id));
    }

    /** Draws map-colour pixels, row by row, into the map widget with this id. */
    public void setMap(String id, byte[] pixels) {
        if (!open || !showsMap(id)) return;
        maps.put(id, pixels.clone());
    }

    /** The pixels last drawn into a map widget, or null. */
    public byte[] map(String id) {
        byte[] pixels = maps.get(id);
        return pixels == null ? null : pixels.clone();
    }

    /** Whether the current layout has a map widget with this id. */
    public boolean showsMap(String id) {
        return open && layout.widgets().stream()
                .anyMatch(widget -> widget.kind() == ScreenWidget.Kind.MAP && widget.id().equals(id));
    }

    /** Delivers an input from the player's client; Closed ends the session. */
    public void input(ScreenInput input) {
        if (!open) return;
        if (input instanceof ScreenInput.Closed) {
            close();
            return;
        }
        spec.onInput().accept(this, input);
    }
}
