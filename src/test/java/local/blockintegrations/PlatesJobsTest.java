/*
 * Drives the plate and pad machines through an in-process server Host. The sorter, a light
 * weighted plate on copper, moves main-inventory stacks into nearby chests that already hold the
 * same item. The vacuum, a heavy weighted plate on copper, pulls dropped items into such chests or
 * into the inventory. Slime, ice and terracotta pads over redstone change the player's velocity.
 * Each test builds its blocks with set, chest or half, triggers the machine with the two
 * PlayerMoveEvents of land, and then checks inventories, chat messages, action bars and that the
 * server logged no errors.
 */
package local.blockintegrations;

import static local.blockintegrations.JobTestSupport.bodyLines;
import static local.blockintegrations.JobTestSupport.click;
import static local.blockintegrations.JobTestSupport.count;
import static local.blockintegrations.JobTestSupport.lookAt;
import static local.blockintegrations.JobTestSupport.name;
import static local.blockintegrations.JobTestSupport.pressExact;
import static local.blockintegrations.JobTestSupport.runKnown;
import static local.blockintegrations.JobTestSupport.userAtSpawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.Standin;
import standin.server.StandinPlayer;

class PlatesJobsTest {
    /**
     * Each test gets a fresh folder; the automatic vacuum test opens a second Host on the same
     * folder, so that saved state can carry across a restart.
     */
    @TempDir
    File root;

    @Test
    void sorterPlateSortsTheMainInventoryIntoChestsHoldingTheSameItems() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            set(world, 0, 64, 0, Material.COPPER_BLOCK);
            set(world, 0, 65, 0, Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
            // Three blocks east of the plate; its single cobblestone is what makes it a target for
            // cobblestone.
            Inventory chest = chest(world, 3, 65, 0);
            chest.addItem(new ItemStack(Material.COBBLESTONE, 1));
            Player player = userAtSpawn(host, "Alex");
            // Slot 9 is the first main-inventory slot, while slot 0 lies in the hotbar.
            player.getInventory().setItem(9, new ItemStack(Material.COBBLESTONE, 20));
            player.getInventory().setItem(10, new ItemStack(Material.DIRT, 5));
            // This hotbar stack is expected to stay put, so only the main slots are sorted.
            player.getInventory().setItem(0, new ItemStack(Material.COBBLESTONE, 7));

            land(host, player, new Location(world, 0.5, 65.0, 0.5));

            // 21 = 1 already in the chest + 20 from slot 9; dirt has no matching chest and stays
            // in slot 10.
            assertEquals(21, count(chest, Material.COBBLESTONE));
            assertEquals(null, player.getInventory().getItem(9));
            assertEquals(5, player.getInventory().getItem(10).getAmount());
            assertEquals(7, player.getInventory().getItem(0).getAmount());
            // The report counts the items moved and the chests used: 20 items into 1 chest, with
            // the dirt left out.
            assertEquals(List.of("Sorted 20 items into 1 chests."), StandinPlayer.plainActionBars(player));
            // An empty error list means no listener threw during the run.
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void sorterHonoursSlotAndItemLocksAndChestPriorities() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            set(world, 0, 64, 0, Material.COPPER_BLOCK);
            set(world, 0, 65, 0, Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
            // The chests sit at x 2, 5 and -4 from the plate, so the unpreferred one at x 2 is the
            // nearest.
            Inventory near = chest(world, 2, 65, 0);
            Inventory preferred = chest(world, 5, 65, 0);
            Inventory overflow = chest(world, -4, 65, 0);
            near.addItem(new ItemStack(Material.COBBLESTONE, 1));
            preferred.addItem(new ItemStack(Material.COBBLESTONE, 1));
            Player player = userAtSpawn(host, "Alex");
            StandinPlayer backing = StandinPlayer.of(player);

            // The chestpriority commands act on the block the player looks at, as the confirmation
            // coordinates show, so lookAt aims first.
            lookAt(player, world.getBlockAt(5, 65, 0));
            runKnown(player, "bi chestpriority add");
            lookAt(player, world.getBlockAt(-4, 65, 0));
            // The overflow command is sent while sneaking, and sneaking is turned off right after
            // so that the later landing is not a sneaking one.
            backing.setSneaking(true);
            runKnown(player, "bi chestpriority overflow");
            backing.setSneaking(false);
            // Locks main slot 10; the item lock below takes the held stack, which is dirt in
            // hotbar slot 0.
            runKnown(player, "bi sortlock 10");
            player.getInventory().setItem(0, new ItemStack(Material.DIRT));
            runKnown(player, "bi sortlock item");
            assertEquals(List.of("Added world 5 65 0 to your preferred chests.",
                    "world -4 65 0 is now your overflow chest and takes any item that is left over.",
                    "Slot 10 is locked; the sorter leaves it alone.",
                    "The sorter now keeps: Dirt"), StandinPlayer.plainMessages(player));

            // The stacks are 10 free cobblestone, 5 cobblestone in the locked slot, 3 dirt under
            // the item lock and 4 sand that no chest holds.
            player.getInventory().setItem(9, new ItemStack(Material.COBBLESTONE, 10));
            player.getInventory().setItem(10, new ItemStack(Material.COBBLESTONE, 5));
            player.getInventory().setItem(11, new ItemStack(Material.DIRT, 3));
            player.getInventory().setItem(12, new ItemStack(Material.SAND, 4));
            land(host, player, new Location(world, 0.5, 65.0, 0.5));

            // The preferred chest is filled before the nearer one; the catch-all overflow takes the sand.
            assertEquals(11, count(preferred, Material.COBBLESTONE));
            // The near chest keeps its single cobblestone because the preferred chest took all 10.
            assertEquals(1, count(near, Material.COBBLESTONE));
            assertEquals(4, count(overflow, Material.SAND));
            assertEquals(5, player.getInventory().getItem(10).getAmount());
            assertEquals(3, player.getInventory().getItem(11).getAmount());
            // 14 = 10 cobblestone + 4 sand, sent into 2 chests: the preferred one and the overflow
            // one.
            assertEquals(List.of("Sorted 14 items into 2 chests."), StandinPlayer.plainActionBars(player));

            // Only locked items left: nothing to sort.
            host.tick(20);
            // After the 20 ticks the cooldown has passed; only the locked slot and the locked dirt
            // remain, and this is reported in chat, not on the action bar.
            land(host, player, new Location(world, 0.5, 65.0, 0.5));
            assertEquals("You have nothing to sort.", StandinPlayer.plainMessages(player).getLast());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void aDoubleChestIsOneTargetPreferredThroughEitherHalfAndPlatesShareOneCooldown() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            set(world, 0, 64, 0, Material.COPPER_BLOCK);
            set(world, 0, 65, 0, Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
            // A single chest two blocks south of the plate, nearer than the double chest and also
            // holding cobblestone.
            Inventory near = chest(world, 0, 65, 2);
            near.addItem(new ItemStack(Material.COBBLESTONE, 1));
            // The left half at x 4 and the right half at x 5 form one large chest.
            Block left = half(world, 4, 65, 0, org.bukkit.block.data.type.Chest.Type.LEFT);
            half(world, 5, 65, 0, org.bukkit.block.data.type.Chest.Type.RIGHT);
            Inventory large = ((Chest) left.getState()).getInventory();
            // 54 slots means both halves' 27 slots are served by one inventory.
            assertEquals(54, large.getSize());
            // Slot 40 lies past the first 27 slots, so the matching item is not in the first
            // half's part of the inventory.
            large.setItem(40, new ItemStack(Material.COBBLESTONE, 1));
            Player player = userAtSpawn(host, "Alex");
            // Priority is set by looking at the left half only.
            lookAt(player, left);
            runKnown(player, "bi chestpriority add");

            player.getInventory().setItem(9, new ItemStack(Material.COBBLESTONE, 30));
            land(host, player, new Location(world, 0.5, 65.0, 0.5));
            // 31 = 1 + 30, and the near chest still has 1, so the prioritised double chest took
            // the whole stack.
            assertEquals(31, count(large, Material.COBBLESTONE));
            assertEquals(1, count(near, Material.COBBLESTONE));
            // The double chest counts once in the report.
            assertEquals(List.of("Sorted 30 items into 1 chests."), StandinPlayer.plainActionBars(player));

            // Within the 20-tick cooldown a landing on either plate does nothing.
            set(world, 3, 64, 3, Material.COPPER_BLOCK);
            set(world, 3, 65, 3, Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
            player.getInventory().setItem(9, new ItemStack(Material.COBBLESTONE, 5));
            // No tick passes between the first sort and these two landings, one on each plate, so
            // both fall within the cooldown.
            land(host, player, new Location(world, 0.5, 65.0, 0.5));
            land(host, player, new Location(world, 3.5, 65.0, 3.5));
            // Still only the action bar from the first sort.
            assertEquals(1, StandinPlayer.plainActionBars(player).size());
            host.tick(20);
            land(host, player, new Location(world, 0.5, 65.0, 0.5));
            // 36 = 31 + 5 once the cooldown has run out.
            assertEquals(36, count(large, Material.COBBLESTONE));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void sortLockCommandsAndTheLockGrid() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player player = userAtSpawn(host, "Alex");
            // The bare command prints the usage text, and slot 5 is refused because it lies
            // outside main slots 9 to 35.
            runKnown(player, "bi sortlock");
            runKnown(player, "bi sortlock 5");
            runKnown(player, "bi sortlock 12");
            runKnown(player, "bi sortlock list");
            // The hand is empty here, so the item lock asks for a held item; it succeeds once sand
            // is put in slot 0.
            runKnown(player, "bi sortlock item");
            player.getInventory().setItem(0, new ItemStack(Material.SAND));
            runKnown(player, "bi sortlock item");
            // The item list prints a header line and then one line per locked item.
            runKnown(player, "bi sortlock items");
            assertEquals(List.of("Use /bi sortlock <9-35>, list, clear, item, items or clearitems.",
                    "Pick a slot from 9 to 35.",
                    "Slot 12 is locked; the sorter leaves it alone.",
                    "Locked slots: 12",
                    "Hold the item you want to lock or unlock.",
                    "The sorter now keeps: Sand",
                    "Locked items:", "Sand"), StandinPlayer.plainMessages(player));

            runKnown(player, "bi sortlock clear");
            // Clearing asks for confirmation in a dialog, and pressing Yes carries it out.
            pressExact(host, player, "Yes");
            runKnown(player, "bi sortlock list");
            // The eight messages above take indices 0 to 7, so the clear reply and the list reply
            // are 8 and 9.
            assertEquals(List.of("All slot locks removed.", "No slots are locked."),
                    StandinPlayer.plainMessages(player).subList(8, 10));

            // The grid from the guide hub: inventory slots 9-35 in grid slots 0-26, the held item in 27.
            player.getInventory().setItem(13, new ItemStack(Material.DIRT, 2));
            runKnown(player, "bi menu");
            // The hub button opens a 36-slot grid as the player's top inventory.
            pressExact(host, player, "Sorter locks");
            Inventory grid = player.getOpenInventory().getTopInventory();
            assertEquals(36, grid.getSize());
            // Grid slot 4 shows inventory slot 9 + 4 = 13 together with its dirt.
            assertEquals(Material.DIRT, grid.getItem(4).getType());
            assertEquals("Slot 13: unlocked", name(grid.getItem(4)));
            // Clearing the slot locks left the item lock on sand, and sand is still held, so the
            // held item shows as locked.
            assertEquals("Held item: locked", name(grid.getItem(27)));
            // Each click toggles one lock: slot 13 becomes locked and the held item unlocked.
            click(host, player, 4);
            click(host, player, 27);
            // The top inventory is read again after the clicks.
            grid = player.getOpenInventory().getTopInventory();
            assertEquals("Slot 13: locked", name(grid.getItem(4)));
            assertEquals("Held item: unlocked", name(grid.getItem(27)));

            // Grid slot 31, in the bottom row, removes both kinds of lock once Yes confirms, as
            // the two removal messages show.
            click(host, player, 31);
            pressExact(host, player, "Yes");
            runKnown(player, "bi sortlock list");
            runKnown(player, "bi sortlock items");
            List<String> messages = StandinPlayer.plainMessages(player);
            assertEquals(List.of("All slot locks removed.", "All item locks removed.", "No slots are locked.",
                    "No items are locked."), messages.subList(messages.size() - 4, messages.size()));
            // The grid is still open and shows slot 13 unlocked again after the clear.
            assertEquals("Slot 13: unlocked", name(player.getOpenInventory().getTopInventory().getItem(4)));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void vacuumPlateCollectsDroppedItemsIntoChestsOrIntoTheInventory() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            set(world, 0, 64, 0, Material.COPPER_BLOCK);
            set(world, 0, 65, 0, Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
            // This chest holds sand, so sand is the only item it takes.
            Inventory chest = chest(world, 2, 65, 0);
            chest.addItem(new ItemStack(Material.SAND, 1));
            // Sand about four blocks away, dirt three blocks west, a thrown dirt stack next to the
            // plate and one dirt stack twenty blocks east.
            Item sand = world.dropItem(new Location(world, 3.5, 65, 3.5), new ItemStack(Material.SAND, 10));
            Item dirt = world.dropItem(new Location(world, -2.5, 65, 0.5), new ItemStack(Material.DIRT, 4));
            Item thrown = world.dropItem(new Location(world, 1.5, 65, 0.5), new ItemStack(Material.DIRT, 2));
            // The Thrower property marks this stack as thrown by another player.
            Standin.backing(thrown).properties().put("Thrower", UUID.randomUUID());
            Item far = world.dropItem(new Location(world, 20.5, 65, 0.5), new ItemStack(Material.DIRT, 1));
            Player player = userAtSpawn(host, "Alex");

            land(host, player, new Location(world, 0.5, 65.0, 0.5));
            // Sand goes into the chest that holds sand; no chest takes dirt and the player is not sneaking.
            assertEquals(11, count(chest, Material.SAND));
            assertFalse(sand.isValid());
            assertTrue(dirt.isValid());
            // Only the 10 sand are collected; the 4 left are the plain dirt, so neither the fresh
            // thrown stack nor the far stack is counted.
            assertEquals(List.of("Collected 10 items, 4 left on the ground."), StandinPlayer.plainActionBars(player));

            // Forty ticks pass before the next landing.
            host.tick(40);
            StandinPlayer.of(player).setSneaking(true);
            land(host, player, new Location(world, 0.5, 65.0, 0.5));
            // Sneaking, the rest goes into the main inventory; after 40 ticks a thrown item counts too.
            assertFalse(dirt.isValid());
            assertFalse(thrown.isValid());
            // The stack twenty blocks east stays out of reach.
            assertTrue(far.isValid());
            // 6 = 4 plain dirt + 2 thrown dirt, stacked in slot 9 rather than hotbar slot 0.
            assertEquals(6, player.getInventory().getItem(9).getAmount());

            chest.clear();
            // Emptying and then removing the chest leaves no chest in reach.
            world.getBlockAt(2, 65, 0).setType(Material.AIR);
            host.tick(40);
            StandinPlayer.of(player).setSneaking(false);
            Item more = world.dropItem(new Location(world, 1.5, 65, 1.5), new ItemStack(Material.SAND, 3));
            land(host, player, new Location(world, 0.5, 65.0, 0.5));
            // Without any chest the player's inventory takes the items.
            assertFalse(more.isValid());
            // With no chest, the three sand end up in the inventory even though the player is not
            // sneaking.
            assertEquals(3, count(player.getInventory(), Material.SAND));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void automaticVacuumTurnedOnInTheComboMenuCollectsOnItsOwn() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            Player owner = userAtSpawn(host, "Alex");
            // Opening the combo menu on the plate also needs the combos permission.
            StandinPlayer.of(owner).setPermission("blockintegrations.combos", true);
            set(world, 0, 64, 0, Material.COPPER_BLOCK);
            Block plate = world.getBlockAt(0, 65, 0);
            plate.setType(Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
            // The block is set first and its place event fired afterwards, which records Alex as
            // the plate's owner.
            host.callEvent(new BlockPlaceEvent(plate, plate.getState(), world.getBlockAt(0, 64, 0),
                    new ItemStack(Material.HEAVY_WEIGHTED_PRESSURE_PLATE), owner, true, EquipmentSlot.HAND));
            host.tick(2);
            Inventory chest = chest(world, 2, 65, 0);
            chest.addItem(new ItemStack(Material.SAND, 1));

            StandinPlayer.of(owner).setSneaking(true);
            // A sneaking right click on the plate opens the combo dialog, and sneaking is turned
            // off straight after.
            host.callEvent(new PlayerInteractEvent(owner, Action.RIGHT_CLICK_BLOCK, null, plate, BlockFace.UP, EquipmentSlot.HAND));
            StandinPlayer.of(owner).setSneaking(false);
            pressExact(host, owner, "Turn automatic on");
            // 5.0 seconds is 100 ticks at the standard 20 ticks per second.
            assertTrue(bodyLines(host, owner).contains("Automatic: on, every 5.0 seconds."), bodyLines(host, owner)::toString);

            // Another player sees the state but may not switch it.
            Player other = userAtSpawn(host, "Bea");
            StandinPlayer.of(other).setPermission("blockintegrations.combos", true);
            StandinPlayer.of(other).setSneaking(true);
            // Bea has the same permission and sneaks as well, so the only difference between the
            // two players is ownership.
            host.callEvent(new PlayerInteractEvent(other, Action.RIGHT_CLICK_BLOCK, null, plate, BlockFace.UP, EquipmentSlot.HAND));
            assertTrue(bodyLines(host, other).contains("Only the owner can change the automatic mode."),
                    bodyLines(host, other)::toString);
            // No button in Bea's dialog has a label starting with the toggle text.
            assertTrue(host.core().api().dialogs().current(other).orElseThrow().buttons().stream()
                    .noneMatch(b -> StandinPlayer.plain(b.label()).startsWith("Turn automatic")));

            Item sand = world.dropItem(new Location(world, 1.5, 65, 1.5), new ItemStack(Material.SAND, 5));
            // 200 ticks are 10 seconds, two automatic periods, and nobody lands on the plate.
            host.tick(200);
            assertFalse(sand.isValid());
            // 6 = 1 + 5: the sand reached the chest through the automatic run alone.
            assertEquals(6, count(chest, Material.SAND));
            assertEquals(List.of(), host.server().errors());
        }
        // After a restart the vacuum keeps running on its own, with its owner offline.
        try (Host host = new Host(root, getClass().getClassLoader())) {
            // The second Host uses the same folder; the blocks, chest and sand are set up again,
            // and no player joins.
            World world = host.world();
            set(world, 0, 64, 0, Material.COPPER_BLOCK);
            set(world, 0, 65, 0, Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
            Inventory chest = chest(world, 2, 65, 0);
            chest.addItem(new ItemStack(Material.SAND, 1));
            Item sand = world.dropItem(new Location(world, 1.5, 65, 1.5), new ItemStack(Material.SAND, 5));
            host.tick(200);
            assertFalse(sand.isValid());
            assertEquals(6, count(chest, Material.SAND));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void launcherBoosterAndFloatLiftPushThePlayer() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            Player player = userAtSpawn(host, "Alex");
            StandinPlayer backing = StandinPlayer.of(player);

            // Slime launcher: the jump off a slime block over redstone launches along the view.
            set(world, 0, 63, 0, Material.REDSTONE_BLOCK);
            set(world, 0, 64, 0, Material.SLIME_BLOCK);
            // Slime on a redstone block, directly above the spawn column.
            Location onSlime = new Location(world, 0.5, 65, 0.5);
            backing.teleport(onSlime);
            // Leaving the ground while moving up 0.4 counts as the jump.
            backing.properties().put("OnGround", false);
            host.callEvent(new PlayerMoveEvent(player, onSlime, onSlime.clone().add(0, 0.4, 0)));
            // The location has yaw 0, which faces south (+z), so the launch is 1.7 along z and
            // 0.65 up.
            assertEquals(new Vector(0, 0.65, 1.7), player.getVelocity());

            // Sprint booster: sprinting over ice on redstone pushes along the move.
            set(world, 10, 63, 0, Material.REDSTONE_BLOCK);
            set(world, 10, 64, 0, Material.ICE);
            // A small downward velocity shows that the booster leaves the vertical part alone.
            player.setVelocity(new Vector(0, -0.1, 0));
            backing.setSprinting(true);
            Location onIce = new Location(world, 10.5, 65, 0.5);
            backing.teleport(onIce);
            backing.properties().put("OnGround", true);
            // The move runs from x 10.3 to x 10.5, so it heads east (+x).
            host.callEvent(new PlayerMoveEvent(player, onIce.clone().add(-0.2, 0, 0), onIce));
            Vector boost = player.getVelocity();
            // 1.15 along the move's +x direction, while y keeps the earlier -0.1.
            assertEquals(1.15, boost.getX(), 1e-9);
            assertEquals(-0.1, boost.getY(), 1e-9);
            backing.setSprinting(false);

            // The ice of a booster does not melt; other ice does.
            set(world, 12, 64, 0, Material.ICE);
            // The ice on the redstone block is part of the booster, so its fade is cancelled; the
            // ice at x 12 has no redstone under it.
            assertTrue(host.callEvent(new BlockFadeEvent(world.getBlockAt(10, 64, 0), null)).isCancelled());
            assertFalse(host.callEvent(new BlockFadeEvent(world.getBlockAt(12, 64, 0), null)).isCancelled());

            // Float lift: landing on white terracotta over copper over redstone levitates.
            set(world, 20, 62, 0, Material.REDSTONE_BLOCK);
            set(world, 20, 63, 0, Material.COPPER_BLOCK);
            set(world, 20, 64, 0, Material.WHITE_TERRACOTTA);
            // A fall distance of 3 is set before landing so that its reset to zero can be checked.
            player.setFallDistance(3);
            land(host, player, new Location(world, 20.5, 65, 0.5));
            // Straight up at 1.25, with 100 ticks (5 seconds) of levitation.
            assertEquals(new Vector(0, 1.25, 0), player.getVelocity());
            assertEquals(100, backing.getPotionEffect(PotionEffectType.LEVITATION).getDuration());
            assertEquals(0f, backing.properties().get("FallDistance"));
            assertEquals(List.of(), host.server().errors());
        }
    }

    private static void set(World world, int x, int y, int z, Material type) {
        world.getBlockAt(x, y, z).setType(type);
    }

    /** One half of a large chest facing north; the left half's partner lies one block east. */
    private static Block half(World world, int x, int y, int z, org.bukkit.block.data.type.Chest.Type type) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.CHEST);
        // The data is read, its chest Type is changed through the backing properties, and then it
        // is written back with setBlockData so that the block takes it.
        BlockData data = block.getBlockData();
        Standin.backing(data).properties().put("Type", type);
        block.setBlockData(data);
        return block;
    }

    private static Inventory chest(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.CHEST);
        // The inventory is read from the state of the chest just set, which replaces whatever
        // block stood there.
        return ((Chest) block.getState()).getInventory();
    }

    /** A jump and a landing at the spot: one airborne move, then a grounded one. */
    private static void land(Host host, Player player, Location at) {
        // The first move, from half a block up to one block up with OnGround false, is airborne;
        // the second, down to the spot with OnGround true, is the landing, so listeners see the
        // player go from air to ground.
        StandinPlayer backing = StandinPlayer.of(player);
        backing.teleport(at.clone().add(0, 1, 0));
        backing.properties().put("OnGround", false);
        host.callEvent(new PlayerMoveEvent(player, at.clone().add(0, 0.5, 0), at.clone().add(0, 1, 0)));
        backing.teleport(at);
        backing.properties().put("OnGround", true);
        host.callEvent(new PlayerMoveEvent(player, at.clone().add(0, 0.5, 0), at));
    }
}
