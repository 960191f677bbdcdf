/*
 * Connects the chest priority menu to the core's world picker and to the panel's context fallback.
 * contextFallback opens the chest view with any pending panel result. fromPanel and fromChest
 * launch the same picker and differ only in where the player is returned afterwards. pick builds
 * that picker: it filters blocks through plugin.priorityChest, refuses when the preferred list
 * already has eight entries, and adds the chosen container through ChestPriorityPanel.add.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.panel.FallbackContext;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickKind;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickVerdict;
import Vystorm.vystorm_core.picker.Picked;
import Vystorm.vystorm_core.picker.WorldPick;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

final class ChestPriorityPick {

    private ChestPriorityPick() {}

    /**
     * The result is marked as shown only when the chest actually opened and carried a non-empty
     * message, which is when its status slot displays it.
     */
    static void contextFallback(PanelSpec.Builder spec, ChestPriorityPanel panel) {
        spec.contextFallback((player, ctx) -> {
            Result status = ctx.result().orElse(null);
            if (panel.openChest(player, ctx, status) && status != null && !status.message().isEmpty()) {
                ctx.resultShown();
            }
        });
    }

    static Result fromPanel(BlockIntegrations plugin, API core, PanelAction action, ChestPriorityPanel panel) {
        return core.gui().pickers().world(action, pick(plugin, action.player(), panel));
    }

    /**
     * With a FallbackContext, the picker returns through the panel context; otherwise it reopens a
     * fresh chest view with no status.
     */
    static void fromChest(BlockIntegrations plugin, API core, Player player, Object context, ChestPriorityPanel panel) {
        PickReturn back = context instanceof FallbackContext ctx
                ? PickReturn.panel(ctx)
                : PickReturn.to(p -> panel.openChest(p, null, null));
        core.gui().pickers().world(plugin.host(), player, pick(plugin, player, panel), back);
    }

    /**
     * The check runs before onPick and compares the stored preferred count with eight, denying
     * with the limit message. onPick turns the panel's Outcome into an ok or error Result.
     */
    static WorldPick pick(BlockIntegrations plugin, Player viewer, ChestPriorityPanel panel) {
        return WorldPick.builder(plugin.lang().plain(viewer, "chest-priority.menu.pick-title"))
                .subtitle(plugin.lang().plain(viewer, "chest-priority.menu.pick-subtitle"))
                .target(PickKind.CONTAINER)
                .blocks(plugin::priorityChest)
                .check((player, choice) -> plugin.chestPriorities(player).preferred().size() >= 8
                        ? PickVerdict.deny(plugin.lang().plain(player, "chest-priority.limit"))
                        : PickVerdict.ok())
                .onPick((player, choice) -> {
                    Picked picked = choice.target();
                    if (picked instanceof Picked.Container container) {
                        World world = Bukkit.getWorld(container.world());
                        // An unloaded world leaves the block null, and that null is passed on to
                        // panel.add.
                        Block block = world == null ? null : world.getBlockAt(
                                container.block().x(), container.block().y(), container.block().z());
                        ChestPriorityPanel.Outcome outcome = panel.add(player, block);
                        String text = panel.text(player, outcome);
                        return outcome.added() ? Result.ok(text) : Result.error(text);
                    }
                    // A pick that is not a container gets the same message as looking at a wrong
                    // block.
                    return Result.error(plugin.lang().plain(player, "chest-priority.look-at-chest"));
                })
                .build();
    }
}
