/*
 * Runs whole combo machines on a Host with the plugin loaded and checks their behaviour through
 * the player's messages, dialogs, inventories, entities and ticks. Most tests first build a layout
 * by setting the lower blocks and letting the player place the top block, which is the placement
 * that gets recognised. They then tick the host and compare what changed. Upgrades, claims and
 * blueprints go through the combo dialog: a sneak-click opens it and a button press acts on it.
 * The static helpers at the end stage blocks, breaks, orbs and moves, and read or clear the
 * player's chat.
 */
package local.blockintegrations;

import static local.blockintegrations.JobTestSupport.bodyLines;
import static local.blockintegrations.JobTestSupport.count;
import static local.blockintegrations.JobTestSupport.dialog;
import static local.blockintegrations.JobTestSupport.labels;
import static local.blockintegrations.JobTestSupport.op;
import static local.blockintegrations.JobTestSupport.placeAndTick;
import static local.blockintegrations.JobTestSupport.plugin;
import static local.blockintegrations.JobTestSupport.pressAndTick;
import static local.blockintegrations.JobTestSupport.run;
import static local.blockintegrations.JobTestSupport.sneakClick;
import static local.blockintegrations.JobTestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import Vystorm.vystorm_core.player.PlayerInterface;
import Vystorm.vystorm_core.region.Region;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.StandinPlayer;

class CombosJobsTest {
    /**
     * A fresh folder per test, so combos and upgrades saved by one test do not carry into the
     * next.
     */
    @TempDir
    File root;

    @Test
    void everyComboTypeIsRecognisedOnPlacementAndListedWithTheGuide() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            // An operator, so no permission stands in the way of building any type.
            Player alex = op(host, "Alex");
            int x = 0;
            // Each type is built 20 blocks further along x on z = 40, so no two layouts touch.
            for (ComboType type : ComboType.values()) {
                build(host, alex, x, 64, 40, type.layout());
                x += 20;
            }
            // Only the recognition lines count; other messages from placing are ignored.
            List<String> recognised = messages(alex).stream().filter(line -> line.startsWith("Machine built:")).toList();
            assertEquals(ComboType.values().length, recognised.size(), messages(alex)::toString);
            assertTrue(recognised.contains("Machine built: Warp Pad! [Upgrades]"), recognised::toString);

            // Messages are cleared before each command so getFirst reads that command's header.
            clear(alex);
            run(alex, "bi combos mine");
            assertEquals("Your combos: 14", messages(alex).getFirst());
            // The list line gives the position, the distance from the player and a bracketed
            // location.
            assertTrue(messages(alex).contains("Sorter at 0 64 40, 40 blocks away [world 0, 64, 40]"), messages(alex)::toString);

            clear(alex);
            run(alex, "bi combos");
            assertEquals("Combos", messages(alex).getFirst());
            assertTrue(messages(alex).contains("Warp Pad: a lodestone on crying obsidian"), messages(alex)::toString);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void limitsAreaFlagAndHealDistanceRefuseBuilding() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            // A member with the combo, upgrade and warp pad permissions but not operator rights.
            Player sam = member(host, "Sam");
            // Three mob grippers 5 blocks apart; the third breaks the limit of two per machine
            // type, so only two are counted.
            for (int i = 0; i < 3; i++) build(host, sam, i * 5, 64, 10, ComboType.MOB_GRIPPER.layout());
            assertEquals("You cannot own more than 2 of this machine (Mob Gripper).", messages(sam).getLast());
            assertEquals(2, plugin(host).comboManager().comboCount());

            // The region covers x and z from −50 to −30 with the combos flag off, so the lodestone
            // on crying obsidian at −40, −40 is refused.
            host.core().api().area().regions().define(new Region("spawn", "safe", "world", -50, 0, -50, -30, 200, -30, 1,
                    Map.of("combos", false)));
            host.world().getBlockAt(-40, 63, -40).setType(Material.CRYING_OBSIDIAN);
            BlockPlaceEvent denied = placeAndTick(host, sam, host.world().getBlockAt(-40, 64, -40), Material.LODESTONE);
            assertTrue(denied.isCancelled());
            assertEquals("Combos: not allowed here.", messages(sam).getLast());

            // The first healer is at x = 100; a second one at x = 105 is only 5 blocks away and is
            // refused.
            build(host, sam, 100, 64, 100, ComboType.HEAL.layout());
            host.world().getBlockAt(105, 63, 100).setType(Material.REDSTONE_BLOCK);
            BlockPlaceEvent tooClose = placeAndTick(host, sam, host.world().getBlockAt(105, 64, 100), Material.HONEY_BLOCK);
            assertTrue(tooClose.isCancelled());
            assertEquals("Healers must be at least 10 blocks apart.", messages(sam).getLast());
            // At x = 110 the distance is exactly 10, which the strict check allows.
            assertFalse(placeAndTick(host, sam, host.world().getBlockAt(110, 64, 100), Material.HONEY_BLOCK).isCancelled());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void comboMenuClaimsShowsRangeAndSellsUpgradesForExperience() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player sam = member(host, "Sam");
            // Made with setType instead of a placement, so the healer exists without an owner
            // until Sam claims it.
            Block honey = host.world().getBlockAt(2, 64, 2);
            host.world().getBlockAt(2, 63, 2).setType(Material.REDSTONE_BLOCK);
            honey.setType(Material.HONEY_BLOCK);

            // Sneak-clicking an unowned combo claims it and cancels the click, then opens its
            // menu.
            assertTrue(sneakClick(host, sam, honey).isCancelled());
            assertEquals("You now own this combo.", messages(sam).getLast());
            assertEquals("Healer", plain(dialog(host, sam).title()));
            // Range level 0 gives a 3-block aura, and the first level costs 50 XP.
            assertTrue(bodyLines(host, sam).contains("Range: level 0/10 (3 blocks aura). Next level: 50 XP"), bodyLines(host, sam)::toString);

            pressAndTick(host, sam, "Upgrade Range (50 XP)");
            // The purchase fails without enough experience, so the menu is opened again before the
            // next try.
            assertEquals("You need 50 experience points for this.", messages(sam).getLast());
            sneakClick(host, sam, honey);
            // 80 XP, of which 50 is spent, leaves 30.
            host.core().api().player().depositExperience(sam, 80);
            pressAndTick(host, sam, "Upgrade Range (50 XP)");
            assertEquals("Range is now level 1 (50 XP spent).", messages(sam).getLast());
            assertEquals(30, PlayerInterface.totalExperience(sam));
            // Level 1 widens the aura by one block, and the next level costs 75 XP.
            assertTrue(bodyLines(host, sam).contains("Range: level 1/10 (4 blocks aura). Next level: 75 XP"), bodyLines(host, sam)::toString);

            // The working healer shows END_ROD particles within a few ticks.
            host.tick(5);
            assertTrue(StandinPlayer.of(sam).particles().stream().anyMatch(p -> p.particle() == Particle.END_ROD));

            // A composter on dirt is a harvester layout with the wrong lower block, so
            // sneak-clicking lists what is missing instead of opening a menu.
            Block composter = host.world().getBlockAt(8, 64, 2);
            host.world().getBlockAt(8, 63, 2).setType(Material.DIRT);
            composter.setType(Material.COMPOSTER);
            sneakClick(host, sam, composter);
            List<String> lines = messages(sam);
            assertEquals("This Harvester is not complete:", lines.get(lines.size() - 2));
            assertEquals("Block below at 8 63 2: needs Hay Block, found Dirt.", lines.getLast());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void blueprintSavedOnOneComboIsAppliedToAnotherWithPartialPurchaseConfirm() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player sam = member(host, "Sam");
            // Two sorters 4 blocks apart; the 125 XP pays the 50 and 75 for two range levels on
            // the first one.
            Block first = build(host, sam, 2, 64, 2, ComboType.SORTER.layout());
            Block second = build(host, sam, 6, 64, 2, ComboType.SORTER.layout());
            host.core().api().player().depositExperience(sam, 125);
            sneakClick(host, sam, first);
            pressAndTick(host, sam, "Upgrade Range (50 XP)");
            pressAndTick(host, sam, "Upgrade Range (75 XP)");
            pressAndTick(host, sam, "Save blueprint");
            assertEquals("Blueprint saved.", messages(sam).getLast());

            // With 60 XP only the first upgrade of the blueprint, 50 XP, can be paid, so a partial
            // purchase is offered.
            host.core().api().player().depositExperience(sam, 60);
            sneakClick(host, sam, second);
            pressAndTick(host, sam, "Apply blueprint (2 upgrades, 125 XP)");
            assertEquals("You can afford 1 of 2 upgrades for 50 XP. Buy them?", bodyLines(host, sam).getFirst());
            pressAndTick(host, sam, "Yes");
            assertEquals("Blueprint applied: 1 upgrades for 50 XP.", messages(sam).getLast());
            // 60 − 50 leaves 10 XP, and the second sorter ends at range level 1.
            assertEquals(10, PlayerInterface.totalExperience(sam));
            assertTrue(bodyLines(host, sam).stream().anyMatch(line -> line.startsWith("Range: level 1/")), bodyLines(host, sam)::toString);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void brokenComboKeepsItsLevelsOnTheItemAndUpgradedBoosterNeedsSneaking() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player sam = member(host, "Sam");
            Block plate = build(host, sam, 2, 64, 2, ComboType.SORTER.layout());
            Block ice = build(host, sam, 6, 64, 2, ComboType.BOOSTER.layout());
            // 125 XP pays one cooldown level on the sorter (50) and one power level on the booster
            // (75).
            host.core().api().player().depositExperience(sam, 125);
            sneakClick(host, sam, plate);
            pressAndTick(host, sam, "Upgrade Cooldown (50 XP)");
            sneakClick(host, sam, ice);
            pressAndTick(host, sam, "Upgrade Power (75 XP)");

            // An upgraded booster broken without sneaking or Silk Touch cancels the break, so
            // breakBlock returns null and the ice stays.
            assertEquals(null, breakBlock(host, sam, ice));
            assertEquals("This block is upgraded. Sneak or use Silk Touch to break it.", messages(sam).getLast());
            assertEquals(Material.BLUE_ICE, ice.getType());

            // The upgraded sorter can be broken normally; its item keeps the levels and the combo
            // count drops to 1.
            ItemStack portable = breakBlock(host, sam, plate);
            assertEquals(1, plugin(host).comboManager().comboCount());
            host.world().getBlockAt(10, 63, 2).setType(Material.WAXED_CUT_COPPER);
            Block moved = host.world().getBlockAt(10, 64, 2);
            // Placed again on waxed cut copper elsewhere, the item forms a sorter that still shows
            // cooldown level 1.
            placeAndTick(host, sam, moved, portable);
            sneakClick(host, sam, moved);
            assertTrue(bodyLines(host, sam).stream().anyMatch(line -> line.startsWith("Cooldown: level 1/")), bodyLines(host, sam)::toString);
            assertEquals(2, plugin(host).comboManager().comboCount());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void healAuraHealsNearbyPlayersButWaitsAfterDamage() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player sam = member(host, "Sam");
            build(host, sam, 2, 64, 2, ComboType.HEAL.layout());
            // The player stands 2.5 blocks from the healer, inside its aura.
            moveTo(host, sam, 2.5, 65, 4.5);
            sam.setHealth(10);
            // Ten ticks heal 1 point.
            host.tick(10);
            assertEquals(11.0, sam.getHealth());

            // After the fall damage there is no healing for 90 ticks, but there is within the next
            // 20.
            host.callEvent(new EntityDamageEvent(sam, EntityDamageEvent.DamageCause.FALL, 4));
            sam.setHealth(7);
            host.tick(90);
            assertEquals(7.0, sam.getHealth());
            host.tick(20);
            assertEquals(8.0, sam.getHealth());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void harvesterReplantsIntoAChestAndFollowsItsProfile() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player sam = member(host, "Sam");
            Block composter = build(host, sam, 2, 64, 2, ComboType.HARVESTER.layout());
            // A chest beside the composter receives the harvest.
            host.world().getBlockAt(3, 64, 2).setType(Material.CHEST);
            Block wheat = ripeWheat(host, 0, 64, 4);
            host.tick(60);
            Inventory chest = ((Container) host.world().getBlockAt(3, 64, 2).getState()).getInventory();
            // One harvest pass puts one wheat into the chest and replants the crop at age 0.
            assertEquals(1, count(chest, Material.WHEAT));
            assertEquals(Material.WHEAT, wheat.getType());
            assertEquals(0, ((Ageable) wheat.getBlockData()).getAge());

            sneakClick(host, sam, composter);
            pressAndTick(host, sam, "Harvest profile");
            // After switching the profile to melons and pumpkins, ripe wheat is left alone even
            // after 400 ticks.
            pressAndTick(host, sam, "Melons and pumpkins");
            assertEquals("The harvester now harvests: Melons and pumpkins", messages(sam).getLast());
            ripeWheat(host, 0, 64, 4);
            host.tick(400);
            assertEquals(7, ((Ageable) wheat.getBlockData()).getAge());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void harvesterStorageOpensByHandAndDrainsIntoHoppers() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player sam = member(host, "Sam");
            // With no chest nearby, the harvest goes into the harvester's own storage.
            Block composter = build(host, sam, 2, 64, 2, ComboType.HARVESTER.layout());
            ripeWheat(host, 0, 64, 4);
            host.tick(60);
            // A plain right-click on the composter opens its 27-slot storage instead of the
            // upgrade menu.
            host.callEvent(new PlayerInteractEvent(sam, Action.RIGHT_CLICK_BLOCK, null, composter, BlockFace.UP,
                    EquipmentSlot.HAND));
            host.tick(1);
            Inventory storage = sam.getOpenInventory().getTopInventory();
            assertEquals(27, storage.getSize());
            assertTrue(count(storage, Material.WHEAT) > 0);
            sam.closeInventory();

            // A hopper at 2 63 3 drains the storage within 10 ticks.
            host.world().getBlockAt(2, 63, 3).setType(Material.HOPPER);
            host.tick(10);
            Inventory hopper = ((Container) host.world().getBlockAt(2, 63, 3).getState()).getInventory();
            assertTrue(count(hopper, Material.WHEAT) > 0);
            assertFalse(count(storage, Material.WHEAT) > 0);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void xpCollectorStoresOrbsButNotDeathOrbsAndPaysOut() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player sam = member(host, "Sam");
            Block table = build(host, sam, 0, 64, 0, ComboType.XP_COLLECTOR.layout());
            moveTo(host, sam, -4.5, 65, 0.5);
            // A death right where the orb appears marks it as a death orb, which the collector
            // leaves alone.
            host.callEvent(new PlayerDeathEvent(sam, new ArrayList<>(), 10, "Sam died"));
            ExperienceOrb deathOrb = orb(host, -4.5, 65, 0.5, 10);
            ExperienceOrb orb = orb(host, 5, 65, 0.5, 30);
            // Outside the range sphere (though inside its box), and in a build-denied region: both stay.
            ExperienceOrb far = orb(host, 5.5, 70, 5.5, 5);
            host.core().api().area().regions().define(new Region("spawn", "safe", "world", 4, 0, -4, 6, 100, -2, 1,
                    Map.of("build", false)));
            ExperienceOrb guarded = orb(host, 5.5, 65, -2.5, 5);
            // Sam moves away before ticking, and then comes back to 2 blocks away to open the
            // menu.
            moveTo(host, sam, 0.5, 65, 20.5);
            host.tick(40);
            assertTrue(deathOrb.isValid());
            // Only the 30-point orb is collected, which the Stored line then shows.
            assertFalse(orb.isValid());
            assertTrue(far.isValid());
            assertTrue(guarded.isValid());

            moveTo(host, sam, 0.5, 65, 2.5);
            sneakClick(host, sam, table);
            assertTrue(bodyLines(host, sam).contains("Stored: 30 of 1500 XP"), bodyLines(host, sam)::toString);
            pressAndTick(host, sam, "Take one level");
            // Level 0 to 1 costs 7 XP, leaving 23.
            assertEquals("You took 7 XP. 23 XP left.", messages(sam).getLast());
            assertEquals(1, sam.getLevel());
            pressAndTick(host, sam, "Take all (23 XP)");
            assertEquals("You took 23 XP. 0 XP left.", messages(sam).getLast());
            // 7 + 23 brings Sam's total back to the 30 collected.
            assertEquals(30, PlayerInterface.totalExperience(sam));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void itemLiftCarriesTheBarrelUpItsChainsIntoTheChest() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player sam = member(host, "Sam");
            // A barrel at y = 63 holds 20 cobblestone; chains at 65 and 66 and a chest at 67
            // finish the lift, whose base chain at 64 is placed last.
            host.world().getBlockAt(2, 63, 2).setType(Material.BARREL);
            Inventory barrel = ((Container) host.world().getBlockAt(2, 63, 2).getState()).getInventory();
            barrel.addItem(new ItemStack(Material.COBBLESTONE, 20));
            for (int y = 65; y <= 66; y++) host.world().getBlockAt(2, y, 2).setType(Chains.IRON);
            host.world().getBlockAt(2, 67, 2).setType(Material.CHEST);
            placeAndTick(host, sam, host.world().getBlockAt(2, 64, 2), Chains.IRON);
            assertEquals("Machine built: Item Lift! [Upgrades]", messages(sam).getLast());

            // One load of 8 items is on its way up.
            host.tick(40);
            sneakClick(host, sam, host.world().getBlockAt(2, 64, 2));
            assertTrue(bodyLines(host, sam).contains("Running: 1 loads on the way up 3 blocks, 0 items delivered."),
                    bodyLines(host, sam)::toString);
            // 150 ticks in all deliver the whole load of 20 cobblestone and empty the barrel.
            host.tick(110);
            Inventory chest = ((Container) host.world().getBlockAt(2, 67, 2).getState()).getInventory();
            assertEquals(20, count(chest, Material.COBBLESTONE));
            assertEquals(0, count(barrel, Material.COBBLESTONE));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void mobGripperPullsHostileMobsTowardsItself() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player sam = member(host, "Sam");
            build(host, sam, 0, 64, 0, ComboType.MOB_GRIPPER.layout());
            // The zombie stands 8 blocks east of the gripper on the same z, so the pull is
            // westward along x only.
            Zombie zombie = host.world().spawn(new Location(host.world(), 8.5, 64, 0.5), Zombie.class);
            host.tick(70);
            assertTrue(zombie.getVelocity().getX() < 0, zombie.getVelocity()::toString);
            assertEquals(0.0, zombie.getVelocity().getZ(), 1e-9);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void otherPlayersCannotManageSomeoneElsesCombos() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = member(host, "Alex");
            Player sam = member(host, "Sam");
            // All three combos belong to Alex; Sam is a member but not the owner.
            Block pad = build(host, alex, 0, 64, 0, ComboType.WARP_PAD.layout());
            Block table = build(host, alex, 4, 64, 0, ComboType.XP_COLLECTOR.layout());
            Block composter = build(host, alex, 8, 64, 0, ComboType.HARVESTER.layout());

            sneakClick(host, sam, pad);
            assertTrue(bodyLines(host, sam).contains("Only the owner can upgrade this pad."), bodyLines(host, sam)::toString);
            // The non-owner menu offers no upgrade or rename buttons.
            assertTrue(labels(host, sam).stream().noneMatch(label -> label.startsWith("Upgrade") || label.equals("Rename")),
                    labels(host, sam)::toString);
            sneakClick(host, sam, table);
            assertTrue(bodyLines(host, sam).contains("Only the owner can take the experience."), bodyLines(host, sam)::toString);
            // Storage access is refused by name, and no inventory opens.
            host.callEvent(new PlayerInteractEvent(sam, Action.RIGHT_CLICK_BLOCK, null, composter, BlockFace.UP,
                    EquipmentSlot.HAND));
            assertEquals("Only Alex and the players they share with can open this storage.", messages(sam).getLast());
            assertEquals(List.of(), host.server().errors());
        }
    }

    // ---- helpers

    /** Builds the stack (top block first in {@code topDown}) bottom-up with the player placing the top block last. */
    static Block build(Host host, Player player, int x, int y, int z, Material... topDown) {
        // Fills the blocks under the top from the array's end: for {a, b, c}, c goes to y − 2 and
        // b to y − 1.
        for (int i = topDown.length - 1; i >= 1; i--) host.world().getBlockAt(x, y - i, z).setType(topDown[i]);
        Block top = host.world().getBlockAt(x, y, z);
        // Only the top block is placed as an event with ticks, which makes the plugin recognise
        // the layout.
        placeAndTick(host, player, top, topDown[0]);
        return top;
    }

    /** The player breaks the block as the server does: BlockBreakEvent, then the block drop; answers the dropped item. */
    static ItemStack breakBlock(Host host, Player player, Block block) {
        // A cancelled break returns null and leaves the block as it was.
        if (host.callEvent(new BlockBreakEvent(block, player)).isCancelled()) return null;
        // The state is taken before the block turns to air so the drop event still carries the
        // broken block's type.
        BlockState state = block.getState();
        block.setType(Material.AIR);
        // The drop is one plain item of the block's type at the block's centre.
        Item drop = host.world().dropItem(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(state.getType()));
        host.callEvent(new BlockDropItemEvent(block, state, player, new ArrayList<>(List.of(drop))));
        // The returned stack is read after the drop event and a tick, so listener changes to the
        // dropped item, such as the kept combo levels, are included.
        host.tick(1);
        return drop.getItemStack();
    }

    static Block ripeWheat(Host host, int x, int y, int z) {
        Block block = host.world().getBlockAt(x, y, z);
        Ageable ripe = (Ageable) host.server().createBlockData(Material.WHEAT);
        // Full age, so the harvester treats it as ripe.
        ripe.setAge(ripe.getMaximumAge());
        block.setBlockData(ripe);
        return block;
    }

    static ExperienceOrb orb(Host host, double x, double y, double z, int points) {
        ExperienceOrb orb = host.world().spawn(new Location(host.world(), x, y, z), ExperienceOrb.class);
        // The orb's point value sets how much experience it carries.
        orb.setExperience(points);
        return orb;
    }

    static void moveTo(Host host, Player player, double x, double y, double z) {
        // Moves the player by teleport instead of walking.
        StandinPlayer.of(player).teleport(new Location(host.world(), x, y, z));
    }

    static Player member(Host host, String name) {
        // The permissions for using, building and upgrading combos and for warp pads, without
        // operator rights.
        return user(host, name, "blockintegrations.use", "blockintegrations.combos", "blockintegrations.combos.upgrade",
                "blockintegrations.warppads");
    }

    static List<String> messages(Player player) {
        return StandinPlayer.plainMessages(player);
    }

    static void clear(Player player) {
        // Empties the recorded chat so the next assertions see only new messages.
        StandinPlayer.of(player).messages().clear();
    }

    static String plain(Component component) {
        return StandinPlayer.plain(component);
    }
}
