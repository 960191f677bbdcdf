package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import standin.host.Host;
import standin.server.StandinPlayer;
import standin.server.StandinWorld;

/** Player actions and dialog reading shared by the job tests. */
final class JobTestSupport {

    private JobTestSupport() {
    }

    // ---- players

    /** A player with these permissions. */
    static Player user(Host host, String name, String... permissions) {
        Player player = host.addPlayer(name);
        for (String permission : permissions) StandinPlayer.of(player).setPermission(permission, true);
        return player;
    }

    /** A server operator. */
    static Player op(Host host, String name) {
        Player player = host.addPlayer(name);
        StandinPlayer.of(player).setOp(true);
        return player;
    }

    /** A player allowed to use the plug-in; the chunks around the spawn are loaded, as near any player. */
    static Player userAtSpawn(Host host, String name) {
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) StandinWorld.of(host.world()).loadChunk(x, z);
        return user(host, name, "blockintegrations.use");
    }

    /** The player runs the command as typed in chat. */
    static void run(Player player, String line) {
        StandinPlayer.of(player).performCommand(line);
    }

    /** The player runs the command, which the server must know. */
    static void runKnown(Player player, String line) {
        assertTrue(StandinPlayer.of(player).performCommand(line), line);
    }

    /** Stands one and a half blocks north of the block, looking south and down at it. */
    static void lookAt(Player player, Block block) {
        StandinPlayer.of(player).teleport(new Location(block.getWorld(), block.getX() + 0.5, block.getY(),
                block.getZ() - 1.5, 0f, 30f));
    }

    static BlockIntegrations plugin(Host host) {
        return (BlockIntegrations) ((BlocksPlugin) host.plugin()).fullPlugin();
    }

    // ---- blocks

    /** The player places the block as the server does: the block is set, then BlockPlaceEvent runs (a cancel undoes it). */
    static BlockPlaceEvent place(Host host, Player player, Block block, Material material, ItemStack inHand) {
        BlockState replaced = block.getState();
        block.setType(material);
        BlockPlaceEvent event = host.callEvent(new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN),
                inHand, player, true, EquipmentSlot.HAND));
        if (event.isCancelled()) block.setType(replaced.getType());
        return event;
    }

    static BlockPlaceEvent place(Host host, Player player, Block block, Material material) {
        return place(host, player, block, material, new ItemStack(material));
    }

    /** {@link #place} from the item, then one tick passes. */
    static BlockPlaceEvent placeAndTick(Host host, Player player, Block block, ItemStack item) {
        BlockPlaceEvent event = place(host, player, block, item.getType(), item);
        host.tick(1);
        return event;
    }

    static BlockPlaceEvent placeAndTick(Host host, Player player, Block block, Material material) {
        return placeAndTick(host, player, block, new ItemStack(material));
    }

    /** Fires the BlockPlaceEvent of a block already set in the world, placed by the player on the block below. */
    static BlockPlaceEvent placeEvent(Host host, Player player, Block block, ItemStack item) {
        return host.callEvent(new BlockPlaceEvent(block, block.getState(), block.getRelative(BlockFace.DOWN), item,
                player, true, EquipmentSlot.HAND));
    }

    /** A right click on the top of the block, sneaking or not; the player stands up afterwards. */
    static PlayerInteractEvent rightClick(Host host, Player player, Block block, boolean sneaking) {
        StandinPlayer.of(player).setSneaking(sneaking);
        try {
            return host.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block,
                    BlockFace.UP, EquipmentSlot.HAND));
        } finally {
            StandinPlayer.of(player).setSneaking(false);
        }
    }

    static PlayerInteractEvent sneakClick(Host host, Player player, Block block) {
        return rightClick(host, player, block, true);
    }

    // ---- inventories

    /** A plain left click on a slot of the open inventory, handled on the next tick. */
    static void click(Host host, Player player, int slot) {
        host.callEvent(new InventoryClickEvent(player.getOpenInventory(), InventoryType.SlotType.CONTAINER, slot,
                ClickType.LEFT, InventoryAction.PICKUP_ALL));
        host.tick(1);
    }

    static String name(ItemStack stack) {
        return StandinPlayer.plain(stack.getItemMeta().displayName());
    }

    static int count(Inventory inventory, Material type) {
        int total = 0;
        for (ItemStack stack : inventory.getContents())
            if (stack != null && stack.getType() == type) total += stack.getAmount();
        return total;
    }

    // ---- dialogs

    static DialogRequest dialog(Host host, Player player) {
        return dialog(host.core().api(), player);
    }

    static DialogRequest dialog(API core, Player player) {
        return core.dialogs().current(player).orElseThrow(() -> new AssertionError(
                "no dialog; messages " + StandinPlayer.plainMessages(player)));
    }

    static List<String> labels(DialogRequest dialog) {
        return dialog.buttons().stream().map(button -> StandinPlayer.plain(button.label())).toList();
    }

    /** The button labels of the player's open dialog. */
    static List<String> labels(Host host, Player player) {
        return labels(dialog(host, player));
    }

    static List<String> bodyLines(DialogRequest dialog) {
        return dialog.body().stream().map(line -> StandinPlayer.plain(line.message())).toList();
    }

    /** The body lines of the player's open dialog. */
    static List<String> bodyLines(Host host, Player player) {
        return bodyLines(dialog(host, player));
    }

    /** The body of the dialog, its lines joined by line breaks. */
    static String bodyText(DialogRequest dialog) {
        return String.join("\n", bodyLines(dialog));
    }

    static String bodyText(Host host, Player player) {
        return bodyText(dialog(host, player));
    }

    /** Presses the open dialog's first button whose label starts with {@code label}. */
    static void press(Host host, Player player, String label) {
        press(host.core().api(), player, label);
    }

    static void press(API core, Player player, String label) {
        press(core, player, label, false);
    }

    /** Presses the open dialog's button whose label is exactly {@code label}. */
    static void pressExact(Host host, Player player, String label) {
        pressExact(host.core().api(), player, label);
    }

    static void pressExact(API core, Player player, String label) {
        press(core, player, label, true);
    }

    private static void press(API core, Player player, String label, boolean exact) {
        List<String> labels = labels(dialog(core, player));
        for (int i = 0; i < labels.size(); i++) {
            if (exact ? labels.get(i).equals(label) : labels.get(i).startsWith(label)) {
                assertTrue(core.dialogs().press(player, i, Map.of()));
                return;
            }
        }
        throw new AssertionError("no button " + label + " in " + labels);
    }

    /** {@link #press}, then one tick passes. */
    static void pressAndTick(Host host, Player player, String label) {
        press(host, player, label);
        host.tick(1);
    }
}
