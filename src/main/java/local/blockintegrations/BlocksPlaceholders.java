/*
 * Registers the "blocks" placeholder namespace. Its values count combos, warp pads, towers and
 * furnaces, either per viewer or across the server. Each value looks up its manager through Source
 * on every request, after checking the matching Feature. value and player entries receive the
 * viewer, and global entries take no argument. Every description comes from describe applied to a
 * "placeholder.<name>" key. The namespace handle is returned to the caller.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;

import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * Registers the {@code %blocks_*%} placeholders: combo, warp pad, tower and furnace counts.
 */
final class BlocksPlaceholders {
    static final String NAMESPACE = "blocks";

    private BlocksPlaceholders() {}

    /**
     * Managers are fetched through these methods inside each lambda rather than captured once, so
     * a manager that is replaced or becomes null is picked up on the next request.
     */
    interface Source {
        boolean on(Feature feature);
        ComboManager combos();
        TowerManager towers();
        FurnaceManager furnaces();
    }

    /**
     * describe runs once per placeholder here at registration, so the description texts are fixed
     * at that point while the values stay live.
     */
    static PlaceholderNamespace register(PlaceholderInterface registry, Plugin owner, Source source,
                                         UnaryOperator<String> describe) {
        // The feature is checked on every request, so toggling it at runtime takes effect immediately;
        // a disabled feature or missing manager answers "".
        //
        // describe maps a description key to the text shown for the placeholder.
        PlaceholderNamespace ns = registry.register(owner, NAMESPACE);
        ns.value("combos_owned", describe.apply("placeholder.combos_owned"), viewer -> {
            ComboManager combos = source.on(Feature.BLOCKS) ? source.combos() : null;
            return combos == null ? "" : combos.combosOwnedBy(viewer.getUniqueId()).size();
        });
        ns.value("warp_pads_owned", describe.apply("placeholder.warp_pads_owned"), viewer -> {
            ComboManager combos = source.on(Feature.WARP_PADS) ? source.combos() : null;
            return combos == null ? "" : combos.warpPadsOwnedBy(viewer.getUniqueId()).size();
        });
        // Registered through player() rather than value() because warpPadLimit takes the Player
        // object instead of its UUID.
        ns.player("warp_pads_max", describe.apply("placeholder.warp_pads_max"), player -> {
            ComboManager combos = source.on(Feature.WARP_PADS) ? source.combos() : null;
            return combos == null ? "" : combos.warpPadLimit(player);
        });
        ns.value("warp_pads_shared", describe.apply("placeholder.warp_pads_shared"), viewer -> {
            ComboManager combos = source.on(Feature.WARP_PADS) ? source.combos() : null;
            return combos == null ? "" : combos.warpGuests(viewer.getUniqueId()).size();
        });
        // Gated by WARP_PADS_PUBLIC, not WARP_PADS, so the public count can be blank while the
        // other warp pad values still answer.
        ns.global("warp_pads_public", describe.apply("placeholder.warp_pads_public"), () -> {
            ComboManager combos = source.on(Feature.WARP_PADS_PUBLIC) ? source.combos() : null;
            return combos == null ? "" : combos.publicWarpPadCount();
        });
        ns.value("towers_owned", describe.apply("placeholder.towers_owned"), viewer -> {
            TowerManager towers = source.on(Feature.TOWERS) ? source.towers() : null;
            return towers == null ? "" : towers.towersOwnedBy(viewer.getUniqueId()).size();
        });
        ns.value("furnaces_owned", describe.apply("placeholder.furnaces_owned"), viewer -> {
            FurnaceManager furnaces = source.on(Feature.FURNACES) ? source.furnaces() : null;
            return furnaces == null ? "" : furnaces.furnacesOwnedBy(viewer.getUniqueId()).size();
        });
        // The server-wide totals use the same gate as their per-viewer counterparts: BLOCKS for
        // combos, TOWERS for towers, FURNACES for furnaces.
        ns.global("combos_total", describe.apply("placeholder.combos_total"), () -> {
            ComboManager combos = source.on(Feature.BLOCKS) ? source.combos() : null;
            return combos == null ? "" : combos.comboCount();
        });
        ns.global("towers_total", describe.apply("placeholder.towers_total"), () -> {
            TowerManager towers = source.on(Feature.TOWERS) ? source.towers() : null;
            return towers == null ? "" : towers.towerCount();
        });
        ns.global("furnaces_total", describe.apply("placeholder.furnaces_total"), () -> {
            FurnaceManager furnaces = source.on(Feature.FURNACES) ? source.furnaces() : null;
            return furnaces == null ? "" : furnaces.furnaceCount();
        });
        return ns;
    }
}
