// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.region;

import java.util.Locale;

import Vystorm.vystorm_core.lang.Lang;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A plug-in's per-area switch. Regions set it in their flags under "<plugin>:<id>" or "<id>" to a
 * boolean; the highest-priority region that sets it decides, elsewhere it is allowed. Players with
 * {@link #BYPASS} are always allowed.
 */
public class AreaFlag {
    public static final String BYPASS = "vystorm.area.bypass";

    /** PLAYER flags gate what players do; WORLD flags gate what happens by itself. */
    public enum Kind { PLAYER, WORLD }

    private final Plugin plugin;
    private final String id;
    private final Kind kind;
    private final String labelRef;
    private final String descriptionRef;
    private final RegionService regions;

    public AreaFlag(Plugin plugin, String id, Kind kind, String labelRef, String descriptionRef, RegionService regions) {
        this.plugin = plugin;
        this.id = id;
        this.kind = kind;
        this.labelRef = labelRef;
        this.descriptionRef = descriptionRef;
        this.regions = regions;
    }

    public String id() { return id; }

    public String key() { return plugin.getName().toLowerCase(Locale.ROOT) + ":" + id; }

    public Kind kind() { return kind; }

    public String labelRef() { return labelRef; }

    public String descriptionRef() { return descriptionRef; }

    /** Whether the flag allows the action at the location, regardless of who does it. */
    public boolean allowed(Location location) {
        for (Region region : regions.at(location)) {
            Object value = region.flags().containsKey(key()) ? region.flags().get(key()) : region.flags().get(id);
            if (value instanceof Boolean bool) return bool;
            if (value instanceof String text && (text.equalsIgnoreCase("allow") || text.equalsIgnoreCase("deny")))
                return text.equalsIgnoreCase("allow");
        }
        return true;
    }

    public boolean allowed(Player player, Location location) {
        return (player != null && player.hasPermission(BYPASS)) || allowed(location);
    }

    /** Like {@link #allowed(Player, Location)}, and tells the player when it is not allowed. */
    public boolean allowedOrTell(Player player, Location location) {
        if (allowed(player, location)) return true;
        if (player != null)
            player.sendMessage(Component.text(Lang.resolve(labelRef, player) + ": not allowed here.", NamedTextColor.RED));
        return false;
    }
}
