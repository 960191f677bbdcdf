/*
 * End-to-end tests for warp pads. They build the WARP_PAD combo layout with CombosJobsTest helpers
 * and drive dialogs through JobTestSupport. Travel starts by sneaking while standing on a pad,
 * which opens a dialog that lists reachable pads with their distances. Owners can rename a pad,
 * make it public, and share it per pad, through the player menu or by command. Sharing is offered
 * back when a mined pad is placed again. A blocked target or an active cooldown stops the
 * teleport, and the player stays where they stood.
 */
package local.blockintegrations;

import static local.blockintegrations.CombosJobsTest.breakBlock;
import static local.blockintegrations.CombosJobsTest.build;
import static local.blockintegrations.CombosJobsTest.member;
import static local.blockintegrations.CombosJobsTest.messages;
import static local.blockintegrations.CombosJobsTest.moveTo;
import static local.blockintegrations.CombosJobsTest.plain;
import static local.blockintegrations.JobTestSupport.bodyLines;
import static local.blockintegrations.JobTestSupport.dialog;
import static local.blockintegrations.JobTestSupport.labels;
import static local.blockintegrations.JobTestSupport.placeAndTick;
import static local.blockintegrations.JobTestSupport.pressAndTick;
import static local.blockintegrations.JobTestSupport.run;
import static local.blockintegrations.JobTestSupport.sneakClick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

class WarpPadJobsTest {
    @TempDir
    File root;

    @Test
    void sneakingOnAPadOpensTheTravelDialogAndTeleports() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = member(host, "Alex");
            // Two pads 100 blocks apart along z, both owned by the same player.
            build(host, alex, 0, 64, 0, ComboType.WARP_PAD.layout());
            build(host, alex, 0, 64, 100, ComboType.WARP_PAD.layout());
            // y 65 is the top surface of a pad block at y 64, so the player stands on the pad.
            moveTo(host, alex, 0.5, 65, 0.5);
            // Sneaking while standing on the pad opens the travel dialog.
            host.callEvent(new PlayerToggleSneakEvent(alex, true));
            assertEquals("Warp pads", plain(dialog(host, alex).title()));
            assertEquals(List.of("From Pad at 0 64 0, with a reach of 1500 blocks. Pick a destination."), bodyLines(host, alex));

            // Each destination button shows its name and its distance from the source pad.
            pressAndTick(host, alex, "Pad at 0 64 100 (100 blocks)");
            // One more tick passes before the position is read.
            host.tick(1);
            Location at = alex.getLocation();
            // Arrival is the centre of the target pad's column, one block above the pad (x and z
            // +0.5, y 64+1).
            assertEquals(List.of(0.5, 65.0, 100.5), List.of(at.getX(), at.getY(), at.getZ()));
            assertEquals("Welcome to Pad at 0 64 100.", messages(alex).getLast());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void ownerRenamesAndOpensAPadWhichOthersThenCannotBreak() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = member(host, "Alex");
            Player sam = member(host, "Sam");
            Block home = build(host, alex, 0, 64, 0, ComboType.WARP_PAD.layout());
            build(host, sam, 0, 64, 50, ComboType.WARP_PAD.layout());

            sneakClick(host, alex, home);
            pressAndTick(host, alex, "Rename");
            // Button 0 is pressed with the text field set to Home, which submits the rename.
            assertTrue(host.core().api().dialogs().press(alex, 0, Map.of("text", "Home")));
            assertEquals("The pad is now called Home.", messages(alex).getLast());
            sneakClick(host, alex, home);
            // Make public is pressed twice; only after the second press does the pad report being
            // public.
            pressAndTick(host, alex, "Make public");
            pressAndTick(host, alex, "Make public");
            assertEquals("Home is now public", messages(alex).getLast());
            assertTrue(bodyLines(host, alex).contains("This pad of Alex is public: every player can travel here."), bodyLines(host, alex)::toString);

            moveTo(host, sam, 0.5, 65, 50.5);
            host.callEvent(new PlayerToggleSneakEvent(sam, true));
            // The other player sees the public pad by its new name, 50 blocks away, marked public.
            assertEquals(List.of("Home (50 blocks, public)"), labels(host, sam));

            // A non-owner breaking a public pad gets no item, and the lodestone stays in place.
            assertEquals(null, breakBlock(host, sam, home));
            assertEquals("This public pad belongs to Alex. Only they can break it.", messages(sam).getLast());
            assertEquals(Material.LODESTONE, home.getType());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void sharingByPagePlayerMenuAndCommandsAndRestoringItOnAMovedPad() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = member(host, "Alex");
            Player sam = member(host, "Sam");
            Block pad = build(host, alex, 0, 64, 0, ComboType.WARP_PAD.layout());

            sneakClick(host, alex, pad);
            pressAndTick(host, alex, "Share");
            // The ✘ prefix marks someone without access to this pad. Pressing it shares the pad,
            // and the label turns to ✔.
            pressAndTick(host, alex, "✘ Sam: this pad");
            assertEquals("Sam may now use Pad at 0 64 0.", messages(alex).getLast());
            assertTrue(labels(host, alex).contains("✔ Sam: this pad"), labels(host, alex)::toString);

            var menu = host.core().api().gui().playerMenu();
            assertEquals("Share warp pads with Sam", plain(menu.icons(alex, sam).getFirst().getItemMeta().displayName()));
            // The player-menu icon with id warp-pad-access shares every pad of the clicking
            // player, not just one.
            menu.click(alex, sam, "warp-pad-access", ClickType.LEFT);
            assertEquals("Sam may now use all your warp pads.", messages(alex).getLast());
            run(alex, "bi warppads unshare Sam");
            assertEquals("Sam may no longer use your warp pads.", messages(alex).getLast());
            // Sharing is given back by command so the list and the restore step below have a
            // guest.
            run(alex, "bi warppads share Sam");
            run(alex, "bi warppads list");
            assertTrue(messages(alex).containsAll(List.of("Your warp pads: 1 of 10", "  Shared with: Sam",
                    "All your pads are shared with: Sam")), messages(alex)::toString);

            // Mining the pad returns an item that carries its sharing. Crying obsidian is set
            // under the new spot before the item is placed at 0 64 30.
            ItemStack item = breakBlock(host, alex, pad);
            host.world().getBlockAt(0, 63, 30).setType(Material.CRYING_OBSIDIAN);
            placeAndTick(host, alex, host.world().getBlockAt(0, 64, 30), item);
            // Placing it offers to restore the sharing the mined pad had.
            assertEquals("Restore the sharing this block had before it was mined: Sam?", bodyLines(host, alex).getFirst());
            pressAndTick(host, alex, "Yes");
            sneakClick(host, alex, host.world().getBlockAt(0, 64, 30));
            // After Yes, the moved pad has one player with access to all pads and one with access
            // to this pad only.
            assertTrue(bodyLines(host, alex).contains("Shared with 1 players for all pads and 1 players for this pad."),
                    bodyLines(host, alex)::toString);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void aBlockedTargetOrTheCooldownStopsTheWarp() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = member(host, "Alex");
            build(host, alex, 0, 64, 0, ComboType.WARP_PAD.layout());
            build(host, alex, 0, 64, 100, ComboType.WARP_PAD.layout());
            // Stone at y 66 fills the second block above the target pad at y 64, so the pad fails
            // the two-free-blocks rule.
            Block above = host.world().getBlockAt(0, 66, 100);
            above.setType(Material.STONE);
            moveTo(host, alex, 0.5, 65, 0.5);
            host.callEvent(new PlayerToggleSneakEvent(alex, true));
            pressAndTick(host, alex, "Pad at 0 64 100");
            assertEquals("Something is blocking Pad at 0 64 100. There must be two free blocks above the pad.",
                    messages(alex).getLast());
            // The refused warp leaves the player at the source pad.
            assertEquals(0.5, alex.getLocation().getZ());

            above.setType(Material.AIR);
            host.tick(20);
            host.callEvent(new PlayerToggleSneakEvent(alex, true));
            pressAndTick(host, alex, "Pad at 0 64 100");
            // Twenty ticks after a successful warp, a warp back is refused with 4.0 seconds still
            // to wait, and the player stays at z 100.5.
            host.tick(20);
            host.callEvent(new PlayerToggleSneakEvent(alex, true));
            pressAndTick(host, alex, "Pad at 0 64 0");
            assertEquals("Wait 4.0 more seconds before you warp again.", messages(alex).getLast());
            assertEquals(100.5, alex.getLocation().getZ());
            assertEquals(List.of(), host.server().errors());
        }
    }
}
