// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Server helpers that differ between server flavours, answered through the Paper API. */
public class PlatformCompatInterface {

    /** The server's tick counter. */
    public int getCurrentTick() {
        return Bukkit.getCurrentTick();
    }

    /** Players within the radius on every axis of the location (a box, as Paper counts it). */
    public Collection<Player> getNearbyPlayers(Location location, double radius) {
        List<Player> out = new ArrayList<>();
        World world = location == null ? null : location.getWorld();
        if (world == null) return out;
        for (Player player : world.getPlayers()) {
            Location at = player.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= radius && Math.abs(at.getY() - location.getY()) <= radius
                    && Math.abs(at.getZ() - location.getZ()) <= radius) out.add(player);
        }
        return out;
    }

    public void sendMessage(CommandSender sender, Component message) {
        if (sender != null && message != null) sender.sendMessage(message);
    }

    public void sendActionBar(Player player, Component message) {
        if (player != null && message != null) player.sendActionBar(message);
    }

    /** Changes the item's meta in place; false when the item has no meta. */
    public boolean editMeta(ItemStack item, Consumer<ItemMeta> edit) {
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        edit.accept(meta);
        return item.setItemMeta(meta);
    }

    public void displayName(ItemMeta meta, Component name) {
        meta.displayName(name);
    }

    public Component displayName(ItemMeta meta) {
        return meta.displayName();
    }

    public void lore(ItemMeta meta, List<Component> lines) {
        meta.lore(lines);
    }

    public List<Component> lore(ItemMeta meta) {
        return meta.lore();
    }

    /** The entity's custom name, or null when it has none. */
    public Component customName(Entity entity) {
        return entity == null ? null : entity.customName();
    }

    /** Whether the stack is null, air or has no items. */
    public boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /** The block's live state (no snapshot when {@code useSnapshot} is false). */
    public BlockState getState(Block block, boolean useSnapshot) {
        return block.getState(useSnapshot);
    }

    /** A player the server knows by name, without a lookup; null when unknown. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return Bukkit.getOfflinePlayerIfCached(name);
    }

    public CompletableFuture<Chunk> getChunkAtAsync(World world, int x, int z) {
        return world.getChunkAtAsync(x, z);
    }

    public CompletableFuture<Boolean> teleportAsync(Player player, Location location, PlayerTeleportEvent.TeleportCause cause) {
        return player.teleportAsync(location, cause);
    }
}
