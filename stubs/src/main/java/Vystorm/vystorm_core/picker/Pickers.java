// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.picker;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;

import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The core's pickers: a player chooses something in the world, then returns to where they came from. */
public final class Pickers {

    private record Pending(Plugin plugin, WorldPick pick, BiConsumer<Player, Result> back) {
    }

    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    /** Starts a world pick from a panel action; the panel is shown again after the pick. */
    public Result world(PanelAction action, WorldPick pick) {
        pending.put(action.player().getUniqueId(),
                new Pending(null, pick, (player, result) -> action.refresh()));
        return Result.ok(pick.subtitle());
    }

    /** Starts a world pick for a player outside a panel. */
    public void world(Plugin plugin, Player player, WorldPick pick, PickReturn back) {
        pending.put(player.getUniqueId(), new Pending(plugin, pick, back::back));
    }

    /** The pick the player is making, or null. */
    public WorldPick active(Player player) {
        Pending current = pending.get(player.getUniqueId());
        return current == null ? null : current.pick();
    }

    /**
     * The player chose a block. A block the pick does not accept, or a denied check, keeps the
     * pick running and answers with an error; otherwise the pick handler runs and the player
     * returns with its result.
     */
    public Result choose(Player player, Block block) {
        Pending current = pending.get(player.getUniqueId());
        if (current == null) return Result.error("no pick running");
        WorldPick pick = current.pick();
        if (!pick.accepts(block)) return Result.error(pick.subtitle());
        Picked.Position position = new Picked.Position(block.getX(), block.getY(), block.getZ());
        UUID world = block.getWorld().getUID();
        Picked target = pick.target() == PickKind.CONTAINER && block.getState() instanceof Container
                ? new Picked.Container(world, position)
                : new Picked.Block(world, position);
        WorldPick.Choice choice = new WorldPick.Choice(target);
        PickVerdict verdict = pick.check(player, choice);
        if (!verdict.allowed()) return Result.error(verdict.message());
        pending.remove(player.getUniqueId());
        Result result = pick.pick(player, choice);
        current.back().accept(player, result);
        return result;
    }

    /** The player gave up; they return with no result. */
    public void cancel(Player player) {
        Pending current = pending.remove(player.getUniqueId());
        if (current != null) current.back().accept(player, null);
    }
}
