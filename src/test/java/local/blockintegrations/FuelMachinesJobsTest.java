/*
 * Exercises the plugin's fuel-driven machines through a test Host that fires Bukkit events and
 * advances ticks: a respawn-anchor chunk loader, a grindstone XP burner, a cauldron mega torch and
 * the console-only bifuel command. Each test starts a Host, forms a machine by placing its blocks
 * as a player (or, for bifuel, from the console), works it through sneakClick and dialog presses,
 * then checks messages, plugin chunk tickets, dropped items, experience orbs and the player's XP
 * total. Every test ends by asserting that the server logged no errors. The static helpers build,
 * breakBlock and putIntoTop are also imported by FurnaceJobsTest.
 */
package local.blockintegrations;

import static local.blockintegrations.JobTestSupport.bodyText;
import static local.blockintegrations.JobTestSupport.labels;
import static local.blockintegrations.JobTestSupport.place;
import static local.blockintegrations.JobTestSupport.plugin;
import static local.blockintegrations.JobTestSupport.press;
import static local.blockintegrations.JobTestSupport.sneakClick;
import static local.blockintegrations.JobTestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import Vystorm.vystorm_core.player.PlayerInterface;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent.ChangeReason;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.Standin;
import standin.server.StandinEntity;
import standin.server.StandinInventoryView;
import standin.server.StandinPlayer;
import standin.server.StandinWorld;

class FuelMachinesJobsTest {
    /**
     * JUnit supplies a new temporary directory for each test, used as the server root so plugin
     * data and config never carry from one test to the next.
     */
    @TempDir
    File root;

    @Test
    void chunkLoaderHoldsItsSquareWhileFuelledAndReleasesItWhenPaused() {
        // The try-with-resources block closes the host even when an assertion inside it fails.
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = user(host, "Ann", "blockintegrations.combos");
            // Crying obsidian goes at y=64 and the anchor at y=65; build returns the top block, so
            // anchor is the respawn anchor.
            Block anchor = build(host, ann, 0, 64, 0, Material.CRYING_OBSIDIAN, Material.RESPAWN_ANCHOR);
            assertTrue(StandinPlayer.plainMessages(ann).stream().anyMatch(m -> m.contains("Chunk Loader")),
                    StandinPlayer.plainMessages(ann)::toString);

            PlayerInterface.setTotalExperience(ann, 50);
            sneakClick(host, ann, anchor);
            // All 50 points move into the loader's tank, which is why the player is left with 0
            // and the status later reads 50.0 of 100 XP.
            press(host, ann, "Add all my experience");
            assertEquals(0, PlayerInterface.totalExperience(ann));
            // Eighty ticks give the fuelled loader time to start and add its single chunk ticket.
            host.tick(80);
            assertEquals(1, tickets(host).size(), tickets(host)::toString);
            sneakClick(host, ann, anchor);
            String status = bodyText(host, ann);
            assertTrue(status.contains("Running: 1 of 1 chunks loaded.") && status.contains("Experience tank: 50.0 of 100 XP"), status);

            // A hopper pointing into the anchor feeds priced items into the fuel storage.
            Block hopper = host.world().getBlockAt(0, 66, 0);
            // The hopper sits at y=66, directly above the anchor at y=65, so facing down points it
            // into the anchor.
            hopper.setBlockData(host.server().createBlockData("minecraft:hopper[facing=down]"));
            ((Hopper) hopper.getState(false)).getInventory().addItem(new ItemStack(Material.BONE, 2));
            // Twenty ticks let the hopper push its bones before the fuel label is read.
            host.tick(20);
            sneakClick(host, ann, anchor);
            assertTrue(labels(host, ann).contains("Fuel (1/9)"), labels(host, ann)::toString);
            // A right click with glowstone is the vanilla way to charge an anchor; the loader must
            // deny the item use and tell the player.
            PlayerInteractEvent charge = host.callEvent(new PlayerInteractEvent(ann, Action.RIGHT_CLICK_BLOCK,
                    new ItemStack(Material.GLOWSTONE), anchor, BlockFace.UP, EquipmentSlot.HAND));
            assertEquals(Event.Result.DENY, charge.useItemInHand());
            assertTrue(StandinPlayer.plainMessages(ann).contains("The respawn anchor of a chunk loader cannot be charged."));

            press(host, ann, "Turn off");
            // After Turn off, 40 ticks pass before the loader's ticket must be gone.
            host.tick(40);
            assertEquals(List.of(), tickets(host));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void xpBurnerTakesOnlyPricedItemsBurnsThemAndPaysTheStoredXp() throws Exception {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = user(host, "Ann", "blockintegrations.combos");
            // The grindstone sits on a lapis block at x=2; build returns the grindstone.
            Block grindstone = build(host, ann, 2, 64, 0, Material.LAPIS_BLOCK, Material.GRINDSTONE);
            sneakClick(host, ann, grindstone);
            press(host, ann, "Items (0/9)");
            // One tick lets the item inventory opened by the press become the player's open view.
            host.tick();
            InventoryView view = ann.getOpenInventory();
            // DIRT has no price yet, so the click is cancelled and putIntoTop returns false.
            assertFalse(putIntoTop(host, view, new ItemStack(Material.DIRT, 4)));
            assertTrue(StandinPlayer.plainMessages(ann).contains("The XP burner does not take DIRT."),
                    StandinPlayer.plainMessages(ann)::toString);
            assertTrue(putIntoTop(host, view, new ItemStack(Material.BONE, 16)));
            ann.closeInventory();

            // 16 bones at 0.2 (xp-burner-values.yml) are 3.2 XP, burnt at 1.28 XP per 40-tick cycle.
            host.tick(200);
            sneakClick(host, ann, grindstone);
            assertTrue(bodyText(host, ann).contains("(3 can be taken)"), bodyText(host, ann));
            press(host, ann, "Take all (3 XP)");
            assertEquals(3, PlayerInterface.totalExperience(ann));

            // config.yml xp-burner.values adds prices over the bundled table.
            // An exact price also overrides the bundled zero of EXPERIENCE_BOTTLE.
            host.plugin().getConfig().set("xp-burner.values.DIRT", 0.5);
            host.plugin().getConfig().set("xp-burner.values.EXPERIENCE_BOTTLE", 0.5);
            host.plugin().saveConfig();
            // The reload makes the plugin read the saved config, after which DIRT and
            // EXPERIENCE_BOTTLE are both accepted.
            host.runConsole("bi reload");
            sneakClick(host, ann, grindstone);
            press(host, ann, "Items");
            host.tick();
            assertTrue(putIntoTop(host, ann.getOpenInventory(), new ItemStack(Material.EXPERIENCE_BOTTLE, 1)));
            assertTrue(putIntoTop(host, ann.getOpenInventory(), new ItemStack(Material.DIRT, 4)));
            ann.closeInventory();

            // Blown up, the burner spills its input and its stored XP and stops counting as a combo.
            host.tick(40);
            assertEquals(1, plugin(host).comboManager().comboCount());
            // The block list is a mutable ArrayList because explode listeners may remove blocks
            // from it; a null entity stands for an explosion with no source.
            host.callEvent(new EntityExplodeEvent(null, grindstone.getLocation(), new ArrayList<>(List.of(grindstone)), 1f));
            // The host does not destroy exploded blocks itself, so the test turns the grindstone
            // to air as the server would.
            grindstone.setType(Material.AIR);
            // Twenty ticks let the plugin notice the missing block, drop the combo and spill its
            // contents.
            host.tick(20);
            assertEquals(0, plugin(host).comboManager().comboCount());
            assertTrue(StandinWorld.of(host.world()).getEntitiesByClass(Item.class).stream()
                    .anyMatch(item -> item.getItemStack().getType() == Material.DIRT));
            assertTrue(StandinWorld.of(host.world()).getEntitiesByClass(ExperienceOrb.class).stream()
                    .mapToInt(ExperienceOrb::getExperience).sum() > 0);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void megaTorchStopsListedSpawnsInItsRadiusAndGuardsItsLava() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = user(host, "Ann", "blockintegrations.combos");
            Player bob = user(host, "Bob", "blockintegrations.combos");
            // Two diamond blocks and then the cauldron are placed at y=64..66; the cauldron is
            // returned and starts empty.
            Block cauldron = build(host, ann, 0, 64, 0, Material.DIAMOND_BLOCK, Material.DIAMOND_BLOCK, Material.CAULDRON);
            // Pouring lava into the cauldron (BUCKET_EMPTY) completes the torch, which 25 ticks
            // later announces itself.
            assertFalse(fillCauldron(host, ann, cauldron, Material.LAVA_CAULDRON).isCancelled());
            host.tick(25);
            assertTrue(StandinPlayer.plainMessages(ann).stream().anyMatch(m -> m.contains("Mega Torch")));

            // The zombies spawn at x+0.5 on the row z=0.5, so the natural spawn at 20.5 falls
            // inside the radius and is removed, the one at 40.5 lies outside, and the spawner
            // spawn at 5.5 is not a listed reason.
            assertFalse(spawn(host, Zombie.class, 20, SpawnReason.NATURAL).isValid());
            assertTrue(spawn(host, Zombie.class, 40, SpawnReason.NATURAL).isValid());
            assertTrue(spawn(host, Zombie.class, 5, SpawnReason.SPAWNER).isValid());

            // A protection plug-in keeps Bob from building there: he may not take the lava.
            denyBuilding(host, bob);
            // Taking the lava is a change to CAULDRON, which fillCauldron sends as BUCKET_FILL;
            // Bob's denied build right makes the torch cancel it.
            assertTrue(fillCauldron(host, bob, cauldron, Material.CAULDRON).isCancelled());
            assertTrue(StandinPlayer.plainMessages(bob).contains("Only the owner can change the lava of this mega torch."));
            // The owner may take the lava; the cauldron becomes empty and two ticks later the
            // torch no longer blocks the same natural spawn at x=20.
            assertFalse(fillCauldron(host, ann, cauldron, Material.CAULDRON).isCancelled());
            host.tick(2);
            assertTrue(spawn(host, Zombie.class, 20, SpawnReason.NATURAL).isValid());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void breakingAFuelledChunkLoaderReleasesItsChunksAndSpillsFuelAndXp() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = user(host, "Ann", "blockintegrations.combos");
            Block anchor = build(host, ann, 0, 64, 0, Material.CRYING_OBSIDIAN, Material.RESPAWN_ANCHOR);
            // Thirty points go into the tank before the fuel storage is filled with five bones.
            PlayerInterface.setTotalExperience(ann, 30);
            sneakClick(host, ann, anchor);
            press(host, ann, "Add all my experience");
            sneakClick(host, ann, anchor);
            press(host, ann, "Fuel (0/9)");
            host.tick();
            assertTrue(putIntoTop(host, ann.getOpenInventory(), new ItemStack(Material.BONE, 5)));
            ann.closeInventory();
            // Sixty ticks give the loader time to take its chunk ticket.
            host.tick(60);
            assertEquals(1, tickets(host).size());

            breakBlock(host, ann, anchor);
            host.tick(2);
            // Two ticks after the break the ticket must be released.
            assertEquals(List.of(), tickets(host));
            List<ItemStack> dropped = StandinWorld.of(host.world()).getEntitiesByClass(Item.class).stream().map(Item::getItemStack).toList();
            // The five bones come back as one stack of five, so they are checked as a single drop.
            assertTrue(dropped.stream().anyMatch(item -> item.getType() == Material.BONE && item.getAmount() == 5), dropped::toString);
            int orbs = StandinWorld.of(host.world()).getEntitiesByClass(ExperienceOrb.class).stream().mapToInt(ExperienceOrb::getExperience).sum();
            // Of the 30 points added, 29 come back as orbs after the loader has run for 60 ticks.
            assertEquals(29, orbs);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void bifuelExistsOnlyWithTheDebugPropertyAndDrivesTheMachinesFromTheConsole() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            // Without the system property the command does not exist, so runConsole reports it as
            // not handled.
            assertFalse(host.runConsole("bifuel"));
        }
        // The property is set before the second host starts so the plugin sees it on enable, and
        // it is cleared in finally so no later test inherits it.
        System.setProperty("blockintegrations.fuelDebug", "true");
        // A separate debug folder keeps this host from reusing the first host's data.
        try (Host host = new Host(new File(root, "debug"), getClass().getClassLoader())) {
            Player ann = user(host, "Ann", "blockintegrations.combos");
            // The blocks are set without place events, so no combo forms until bifuel make
            // registers it with Ann as owner.
            host.world().getBlockAt(4, 64, 4).setType(Material.LAPIS_BLOCK);
            host.world().getBlockAt(4, 65, 4).setType(Material.GRINDSTONE);
            host.runConsole("bifuel make world 4 65 4 " + ann.getUniqueId());
            host.runConsole("bifuel input world 4 65 4 bone 10");
            // Ten bones at 0.2 hold 2.0 XP, and 200 ticks at 1.28 per 40 could burn up to 6.4, so
            // all of it is burnt and the later xp line reads 2.0000.
            host.tick(200);
            host.runConsole("bifuel xp world 4 65 4");
            host.runConsole("bifuel");
            // An unknown world must be reported on the console as a failed command instead of
            // being logged as a server error.
            host.runConsole("bifuel make nowhere 0 0 0 x");
            host.runConsole("bifuel break world 4 65 4");
            host.tick(2);
            List<String> out = host.consoleMessages();
            assertTrue(out.stream().anyMatch(l -> l.startsWith("make xp-burner ")), out::toString);
            assertTrue(out.contains("input ok used=1"), out::toString);
            assertTrue(out.contains("xp 2.0000 status=running input=-"), out::toString);
            assertTrue(out.stream().anyMatch(l -> l.startsWith("xp-burner ") && l.contains("owner=" + ann.getUniqueId())), out::toString);
            assertTrue(out.stream().anyMatch(l -> l.startsWith("bifuel failed: java.lang.IllegalArgumentException: no world nowhere")), out::toString);
            assertTrue(out.contains("break cancelled=false now=AIR"), out::toString);
            // The 2 XP burnt from the bones come back as orbs when the burner is broken.
            assertEquals(2, StandinWorld.of(host.world()).getEntitiesByClass(ExperienceOrb.class).stream().mapToInt(ExperienceOrb::getExperience).sum());
            // Run by a player instead of the console, bifuel only answers that it is for the
            // console.
            host.server().dispatchCommand(ann, "bifuel");
            assertTrue(StandinPlayer.plainMessages(ann).contains("console only"));
            assertEquals(List.of(), host.server().errors());
        } finally {
            System.clearProperty("blockintegrations.fuelDebug");
        }
    }

    // ---- helpers ----

    /** Places the blocks from the bottom up as the player, firing the place event for each, then lets a tick pass. */
    static Block build(Host host, Player player, int x, int y, int z, Material... bottomUp) {
        // Stays null when no materials are given, in which case null is returned.
        Block block = null;
        for (int i = 0; i < bottomUp.length; i++) {
            block = host.world().getBlockAt(x, y + i, z);
            // Block i goes at y+i, so the first material is the lowest and the returned block is
            // the top one.
            place(host, player, block, bottomUp[i]);
        }
        // Two ticks let the plugin react to the finished structure before the caller inspects it.
        host.tick(2);
        return block;
    }

    static CauldronLevelChangeEvent fillCauldron(Host host, Player player, Block cauldron, Material to) {
        // The new state is a snapshot whose type is changed, then handed to the event as the state
        // the cauldron would become.
        BlockState next = cauldron.getState();
        next.setType(to);
        CauldronLevelChangeEvent event = host.callEvent(new CauldronLevelChangeEvent(cauldron, player,
                to == Material.CAULDRON ? ChangeReason.BUCKET_FILL : ChangeReason.BUCKET_EMPTY, next));
        // The block changes only when no listener cancelled, as it would on a server.
        if (!event.isCancelled()) cauldron.setType(to);
        return event;
    }

    static <T extends LivingEntity> T spawn(Host host, Class<T> type, int x, SpawnReason reason) {
        // The 0.5 offsets centre the entity in its block on the row z=0; a listener that refuses
        // the spawn leaves it not valid.
        return StandinEntity.spawn(host.world(), new Location(host.world(), x + 0.5, 64, 0.5), type, reason, null);
    }

    /** A protection plug-in that refuses every block placement (and build probe) of the player. */
    static void denyBuilding(Host host, Player player) {
        // The empty Listener only satisfies registerEvent; the executor lambda does the work and
        // cancels only events whose player is this exact Player object.
        host.server().getPluginManager().registerEvent(BlockPlaceEvent.class, new Listener() {}, EventPriority.NORMAL,
                (listener, event) -> {
                    if (((BlockPlaceEvent) event).getPlayer() == player) ((BlockPlaceEvent) event).setCancelled(true);
                }, host.core(), false);
    }

    /** The player breaks the block: the break event, then (unless cancelled) air, the drops and the drop event. */
    static BlockBreakEvent breakBlock(Host host, Player player, Block block) {
        BlockBreakEvent event = host.callEvent(new BlockBreakEvent(block, player));
        if (event.isCancelled()) return event;
        // The state is captured before the block turns to air so the drop event can carry what the
        // block was.
        BlockState before = block.getState();
        List<Item> drops = new ArrayList<>();
        if (event.isDropItems()) {
            for (ItemStack drop : block.getDrops()) drops.add(block.getWorld().dropItemNaturally(block.getLocation(), drop));
        }
        block.setType(Material.AIR);
        // Like the server, the drop event is fired only when something dropped.
        if (!drops.isEmpty()) host.callEvent(new BlockDropItemEvent(block, before, player, drops));
        return event;
    }

    /** The player puts the cursor stack into the first top slot; false when a listener refused the click. */
    static boolean putIntoTop(Host host, InventoryView view, ItemStack stack) {
        StandinInventoryView cursor = Standin.backing(view);
        cursor.setCursor(stack);
        // Slot 0 of the view is the first slot of the top inventory, and PLACE_ALL with a left
        // click is how placing the whole cursor stack is reported.
        InventoryClickEvent click = host.callEvent(new InventoryClickEvent(view, SlotType.CONTAINER, 0,
                ClickType.LEFT, InventoryAction.PLACE_ALL));
        if (click.isCancelled()) return false;
        // Only after the click goes through is the stack written to slot 0, replacing whatever was
        // there, and the cursor emptied.
        view.setItem(0, stack);
        cursor.setCursor(null);
        return true;
    }

    private static List<Chunk> tickets(Host host) {
        // The plugin has no entry in the ticket map until it holds a ticket, so null becomes an
        // empty list; the copy keeps the result fixed when tickets change later.
        Collection<Chunk> chunks = host.world().getPluginChunkTickets().get(host.plugin());
        return chunks == null ? List.of() : List.copyOf(chunks);
    }
}
