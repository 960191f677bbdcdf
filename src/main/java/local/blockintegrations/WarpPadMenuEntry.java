package local.blockintegrations;

import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * A Player Menu entry that shares the viewer's warp pads with the target player, or stops sharing
 * them.
 *
 * <p>Shown only while warp pads are enabled, to a viewer with the permission who owns at least one
 * pad, and never for the viewer themself.
 */
final class WarpPadMenuEntry {

    private WarpPadMenuEntry() {}

    static void register(PlayerMenuInterface menus, BlockIntegrations plugin, ComboManager combos) {
        menus.register(plugin.host(), PlayerMenuEntry.builder("warp-pad-access")
                .priority(150)
                .visibleWhen((viewer, target) -> combos.warpPadsEnabled()
                        && viewer.hasPermission("blockintegrations.warppads")
                        && !viewer.getUniqueId().equals(target.getUniqueId())
                        && !combos.warpPadsOwnedBy(viewer.getUniqueId()).isEmpty())
                .icon((viewer, target) -> {
                    // Lodestone shows the pads as shared, crying obsidian as not shared; the lore
                    // also gives the number of pads the viewer owns.
                    boolean shared = combos.warpGuests(viewer.getUniqueId()).contains(target.getUniqueId());
                    var icon = plugin.lang().name(
                            new ItemStack(shared ? Material.LODESTONE : Material.CRYING_OBSIDIAN),
                            viewer, shared ? "combo.warp-pad.menu.shared" : "combo.warp-pad.menu.not-shared",
                            "player", target.getName());
                    return plugin.lang().lore(icon, viewer,
                            shared ? "combo.warp-pad.menu.lore-shared" : "combo.warp-pad.menu.lore-not-shared",
                            "player", target.getName(), "pads", combos.warpPadsOwnedBy(viewer.getUniqueId()).size());
                })
                .onClick((viewer, target, click) -> {
                    // Read again at click time, so the click flips the current state even if it
                    // changed since the icon was drawn.
                    boolean shared = combos.warpGuests(viewer.getUniqueId()).contains(target.getUniqueId());
                    combos.sendShareResult(viewer, target.getName(),
                            combos.shareWarpPads(viewer.getUniqueId(), target.getUniqueId(), !shared));
                    return PlayerMenu.Result.REFRESH;
                })
                .build());
    }
}
