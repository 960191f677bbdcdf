/*
 * Tests chest priorities through chat commands, through the guide panel with a world pick, through
 * the panel's look-at fallback when the core has no world picker, and through the inventory view
 * used as a panel fallback. Each test starts a Host in a temporary folder and places chests in its
 * world. It then drives one player by commands, panel clicks, picks or slot clicks. Finally it
 * checks the player's plain messages, the panel rows, footer buttons or inventory slots, and that
 * the server logged no errors. The private helpers read the current panel page for the tests: list
 * rows, row keys, text elements and footer buttons.
 */
package local.blockintegrations;

import static local.blockintegrations.JobTestSupport.click;
import static local.blockintegrations.JobTestSupport.lookAt;
import static local.blockintegrations.JobTestSupport.name;
import static local.blockintegrations.JobTestSupport.pressExact;
import static local.blockintegrations.JobTestSupport.runKnown;
import static local.blockintegrations.JobTestSupport.userAtSpawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.StandinPlayer;

class ChestPriorityJobsTest {
    /**
     * JUnit gives each test a fresh folder, so no chest priorities saved by one test are seen by
     * another.
     */
    @TempDir
    File root;

    @Test
    void chestPriorityCommandsKeepPreferredChestsAndTheOverflowChest() {
        // try-with-resources closes the host at the end of the test, even when an assertion fails.
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            Player player = userAtSpawn(host, "Alex");
            // Ten chests at x = 0, 2, 4 … 18 on z = 0; the stone at z = 3 is the block that is not
            // a chest.
            for (int x = 0; x < 10; x++) world.getBlockAt(x * 2, 65, 0).setType(Material.CHEST);
            world.getBlockAt(0, 65, 3).setType(Material.STONE);

            // The bare command only prints usage; it is the first of the five messages checked
            // below.
            runKnown(player, "bi chestpriority");
            lookAt(player, world.getBlockAt(0, 65, 3));
            runKnown(player, "bi chestpriority add");
            lookAt(player, world.getBlockAt(0, 65, 0));
            runKnown(player, "bi chestpriority add");
            lookAt(player, world.getBlockAt(2, 65, 0));
            runKnown(player, "bi chestpriority overflow");
            runKnown(player, "bi chestpriority list");
            // The messages arrive in command order: usage, the refused stone, the add, the
            // overflow and the list.
            assertEquals(List.of("Look at a chest and use /bi chestpriority add, overflow or remove; or use list or clear.",
                    "Look at a chest first.",
                    "Added world 0 65 0 to your preferred chests.",
                    "world 2 65 0 is now your overflow chest. It is filled after your preferred chests.",
                    "Preferred chests: world 0 65 0. Overflow chest: world 2 65 0."), StandinPlayer.plainMessages(player));

            // Eight preferred chests at most.
            for (int x = 2; x < 10; x++) {
                // Chest 0 is already preferred and chest 2 is the overflow, so the adds at x = 4 …
                // 16 bring the count to eight and the add at 18 is refused.
                lookAt(player, world.getBlockAt(x * 2, 65, 0));
                runKnown(player, "bi chestpriority add");
            }
            assertEquals("You cannot add more chests.", last(player));
            // Removing goes by the chest looked at, here the first preferred chest.
            lookAt(player, world.getBlockAt(0, 65, 0));
            runKnown(player, "bi chestpriority remove");
            assertEquals("Removed world 0 65 0 from your chest priorities.", last(player));
            runKnown(player, "bi chestpriority clear");
            runKnown(player, "bi chestpriority list");
            // Clear and then list each add one message, so the last two carry both answers.
            assertEquals(List.of("Your chest priorities were cleared.",
                    "You have no preferred chests and no overflow chest."), lastTwo(player));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void panelFromTheGuideAddsByWorldPickSelectsRemovesAndClears() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            // Used to reach the panels and the world picker of the running core.
            API core = host.core().api();
            Player player = userAtSpawn(host, "Alex");
            Block first = chestAt(world, 0, 65, 0);
            Block second = chestAt(world, 2, 65, 0);
            Block third = chestAt(world, 4, 65, 0);

            runKnown(player, "bi menu");
            pressExact(host, player, "Chest priorities");
            // Panels are looked up per plugin; the guide button opened the chest priority page in
            // this plugin's panels.
            Panels panels = core.gui().panels().of(host.plugin());
            assertEquals("Chest priorities", panels.current(player).page().title());
            // The subtitle counts only preferred chests against the limit of eight; the overflow
            // chest is not counted.
            assertEquals("0 of 8 preferred chests", panels.current(player).page().subtitle());
            assertEquals(List.of(), rows(panels, player));

            // Add starts a world pick; a block that is no chest is refused, a chest is added.
            assertEquals("Click the chest you want to add.", panels.click(player, "add").message());
            // The block under the first chest is not a chest, so the pick fails and nothing is
            // added.
            assertFalse(core.gui().pickers().choose(player, world.getBlockAt(0, 64, 0)).success());
            assertEquals(Result.ok("Added world 0 65 0 to your preferred chests."), core.gui().pickers().choose(player, first));
            panels.click(player, "add");
            core.gui().pickers().choose(player, second);
            // Overflow does not start a pick; it takes the chest the player looks at.
            lookAt(player, third);
            panels.click(player, "overflow");
            // Preferred chests are numbered in the order added, and the overflow row comes last.
            assertEquals(List.of("1. world 0 65 0", "2. world 2 65 0", "Overflow: world 4 65 0"), rows(panels, player));
            assertEquals("2 of 8 preferred chests", panels.current(player).page().subtitle());

            // Remove needs a selected row.
            assertTrue(footer(panels, player, "remove").isDisabled());
            // Selection goes by the row key of the list, not by its label.
            panels.select(player, "chests", rowKey(panels, player, 0));
            panels.click(player, "remove");
            // Remove asks for confirmation; only "Yes" carries it out.
            pressExact(host, player, "Yes");
            assertEquals(Result.ok("Removed world 0 65 0 from your chest priorities."), panels.current(player).lastResult());
            assertEquals(List.of("1. world 2 65 0", "Overflow: world 4 65 0"), rows(panels, player));
            // Clear asks first: "No" keeps the list, "Yes" clears it.
            panels.click(player, "clear");
            pressExact(host, player, "No");
            assertEquals(List.of("1. world 2 65 0", "Overflow: world 4 65 0"), rows(panels, player));
            panels.click(player, "clear");
            pressExact(host, player, "Yes");
            assertEquals(Result.ok("Your chest priorities were cleared."), panels.current(player).lastResult());
            assertEquals(List.of(), rows(panels, player));
            // An empty list leaves nothing to clear, so the clear button turns disabled.
            assertTrue(footer(panels, player, "clear").isDisabled());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void withoutTheWorldPickerTheAddButtonTakesTheChestLookedAt() {
        // This host is made without a class loader so that a core can be bound before the plugin
        // is enabled.
        try (Host host = new Host(root)) {
            // The bound core's feature set holds only area-flags, and the plugin is enabled
            // against it.
            API core = new API(CorePlugin.VERSION, Set.of("area-flags"));
            CoreApi.bind(core);
            host.enable(getClass().getClassLoader());
            World world = host.world();
            Player player = userAtSpawn(host, "Alex");
            Block chest = chestAt(world, 0, 65, 0);
            world.getBlockAt(3, 65, 0).setType(Material.STONE);

            runKnown(player, "bi menu");
            // Here the dialog button is pressed through the bound core instead of through the
            // host.
            pressExact(core, player, "Chest priorities");
            Panels panels = core.gui().panels().of(host.plugin());
            // In this mode the page shows a hint to look at a chest, because the add button uses
            // the looked-at block.
            assertTrue(texts(panels, player).contains("Look at a chest, then click Add."));
            lookAt(player, world.getBlockAt(3, 65, 0));
            // Looking at stone makes add return an error result instead of starting a pick.
            assertEquals(Result.error("Look at a chest and try again."), panels.click(player, "add"));
            lookAt(player, chest);
            assertEquals(Result.ok("Added world 0 65 0 to your preferred chests."), panels.click(player, "add"));
            assertEquals(List.of("1. world 0 65 0"), rows(panels, player));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void chestFallbackAddsByPickRemovesWithConfirmationAndShowsTheResult() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            API core = host.core().api();
            Player player = userAtSpawn(host, "Alex");
            Block chest = chestAt(world, 0, 65, 0);
            // Renders this player's panels as a chest inventory instead of the panel UI.
            core.gui().panels().useFallback(player, true);

            runKnown(player, "bi menu");
            pressExact(host, player, "Chest priorities");
            Inventory view = player.getOpenInventory().getTopInventory();
            // The fallback view has 27 slots; slot 22 holds a book while no action has run, and
            // slot 0 is empty because there are no rows yet.
            assertEquals(27, view.getSize());
            assertEquals(Material.BOOK, view.getItem(22).getType());
            assertNull(view.getItem(0));

            // Slot 18 is the add button, which starts a world pick as on the panel.
            click(host, player, 18);
            assertNotNull(core.gui().pickers().active(player));
            core.gui().pickers().choose(player, chest);
            view = player.getOpenInventory().getTopInventory();
            assertEquals("1. world 0 65 0", name(view.getItem(0)));
            // After an action, slot 22 turns into an emerald named after the result message.
            assertEquals(Material.EMERALD, view.getItem(22).getType());
            assertEquals("Added world 0 65 0 to your preferred chests.", name(view.getItem(22)));

            // A row click asks first; dismissing the question reopens the chest unchanged.
            click(host, player, 0);
            // Closing the dialog without an answer reopens the inventory with the row still in
            // slot 0.
            core.dialogs().close(player);
            assertEquals("1. world 0 65 0", name(player.getOpenInventory().getTopInventory().getItem(0)));
            click(host, player, 0);
            // Confirming the row click removes that chest, so slot 0 empties again.
            pressExact(host, player, "Yes");
            view = player.getOpenInventory().getTopInventory();
            assertNull(view.getItem(0));
            assertEquals("Removed world 0 65 0 from your chest priorities.", name(view.getItem(22)));

            lookAt(player, chest);
            // Slot 20 sets the overflow from the looked-at chest; the overflow row sits in slot 8.
            click(host, player, 20);
            assertEquals("Overflow: world 0 65 0", name(player.getOpenInventory().getTopInventory().getItem(8)));
            // Slot 26 is clear, which also asks first.
            click(host, player, 26);
            pressExact(host, player, "Yes");
            view = player.getOpenInventory().getTopInventory();
            assertNull(view.getItem(8));
            assertEquals("Your chest priorities were cleared.", name(view.getItem(22)));
            assertEquals(List.of(), host.server().errors());
        }
    }

    /**
     * Turns the block at the given spot into a chest and returns it for later looks and picks.
     */
    private static Block chestAt(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.CHEST);
        return block;
    }

    /**
     * Reads the newest message; it throws on a player with no messages.
     */
    private static String last(Player player) {
        return StandinPlayer.plainMessages(player).getLast();
    }

    /**
     * Returns the newest two messages in order; it needs at least two, or subList throws.
     */
    private static List<String> lastTwo(Player player) {
        List<String> messages = StandinPlayer.plainMessages(player);
        return messages.subList(messages.size() - 2, messages.size());
    }

    /**
     * Labels of the current page's list rows, in display order, for example "1. world 0 65 0".
     */
    private static List<String> rows(Panels panels, Player player) {
        List<String> rows = new ArrayList<>();
        for (Ui.ListItem item : list(panels, player).items()) rows.add(item.label());
        return rows;
    }

    /**
     * The key of the row at the given index, as used by Panels.select.
     */
    private static String rowKey(Panels panels, Player player, int index) {
        return list(panels, player).items().get(index).key();
    }

    /**
     * The first ListView child of the current page; a page without one fails the test.
     */
    private static Ui.ListView list(Panels panels, Player player) {
        for (Ui.Element child : panels.current(player).page().children())
            if (child instanceof Ui.ListView list) return list;
        throw new AssertionError("no list");
    }

    /**
     * The texts of all Text children of the current page, in page order.
     */
    private static List<String> texts(Panels panels, Player player) {
        List<String> texts = new ArrayList<>();
        for (Ui.Element child : panels.current(player).page().children())
            if (child instanceof Ui.Text text) texts.add(text.text());
        return texts;
    }

    /**
     * The footer button with the given id; a missing id throws instead of returning null.
     */
    private static Ui.Button footer(Panels panels, Player player, String id) {
        return panels.current(player).page().footer().stream().filter(b -> b.id().equals(id)).findFirst().orElseThrow();
    }
}
