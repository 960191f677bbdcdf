/*
 * Drives the tower feature end to end on a Host test server. It covers building each TowerType and
 * firing the core's placement event, combat with captured loot and experience, the sneak-click
 * dialog menu, per-player limits and ownerless scanned towers. It also covers recovery of a broken
 * towers.json, breaking a core into a portable item and placing it back, the bi towers commands,
 * and client markers and toasts. The set helper lays out a foundation, four ring blocks, a
 * pedestal and the core two above the foundation. TowerManager lookups key on that core block.
 * Every test ends by checking that the server logged no errors.
 */
package local.blockintegrations;

import static local.blockintegrations.JobTestSupport.bodyText;
import static local.blockintegrations.JobTestSupport.dialog;
import static local.blockintegrations.JobTestSupport.labels;
import static local.blockintegrations.JobTestSupport.op;
import static local.blockintegrations.JobTestSupport.placeEvent;
import static local.blockintegrations.JobTestSupport.plugin;
import static local.blockintegrations.JobTestSupport.press;
import static local.blockintegrations.JobTestSupport.sneakClick;
import static local.blockintegrations.JobTestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import Vystorm.vystorm_core.player.PlayerInterface;
import Vystorm.vystorm_core.web.ClientElement;
import Vystorm.vystorm_core.web.ClientUi;
import Vystorm.vystorm_core.web.ClientUiService;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.Standin;
import standin.server.StandinBlock;
import standin.server.StandinPlayer;
import standin.server.StandinServer;
import standin.server.StandinWorld;

class TowerJobsTest {
    @TempDir
    File root;

    @Test
    void buildingEachTowerTypeRegistersItForThePlacer() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = user(host, "Alex", "blockintegrations.towers");
            TowerType[] types = TowerType.values();
            for (int i = 0; i < types.length; i++) {
                build(host, alex, types[i], i * 4, 64, 0);
            }
            host.tick(3);
            TowerManager towers = manager(host);
            assertEquals(types.length, towers.towersOwnedBy(alex.getUniqueId()).size());
            for (int i = 0; i < types.length; i++) {
                // Towers are keyed by the core, two above the foundation at y 64.
                Tower tower = towers.tower(BlockKey.of(host.world().getBlockAt(i * 4, 66, 0)));
                assertEquals(types[i], tower.type);
                assertEquals(alex.getUniqueId(), tower.owner());
            }
            // The placer gets one Tower built! message per type.
            assertEquals(types.length, StandinPlayer.plainMessages(alex).stream()
                    .filter(line -> line.startsWith("Tower built!")).count(), StandinPlayer.plainMessages(alex)::toString);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void towerShootsHostileMobsAndKeepsTheirLootAndExperienceUntilFull() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = user(host, "Alex", "blockintegrations.towers");
            Block core = build(host, alex, TowerType.ARCHER, 0, 64, 0);
            host.tick(3);
            Tower tower = manager(host).tower(BlockKey.of(core));
            World world = host.world();
            // Both mobs stand east of the core, the bee at x 4.5 and the zombie at x 6.5.
            Bee bee = world.spawn(new Location(world, 4.5, 66, 0.5), Bee.class);
            Zombie zombie = world.spawn(new Location(world, 6.5, 66, 0.5), Zombie.class);
            host.tick(4);
            // Four ticks cost the zombie 4 of its 20 health while the bee keeps its full 10, so
            // passive mobs are not targeted.
            assertEquals(16.0, zombie.getHealth());
            assertEquals(10.0, bee.getHealth());

            // At 2 health the next shot kills it.
            zombie.setHealth(2);
            host.tick(30);
            assertTrue(zombie.isDead());
            List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Material.ROTTEN_FLESH, 2)));
            // The tower empties the event's drops and experience and keeps them: 2 rotten flesh go
            // to the loot and 5 experience is stored.
            EntityDeathEvent death = host.callEvent(new EntityDeathEvent(zombie, drops, 5));
            // A bone dropped as an item entity at the kill spot is gathered too. No item entities
            // remain after one tick, and the bone takes the second loot slot after the flesh.
            world.dropItem(zombie.getLocation(), new ItemStack(Material.BONE));
            host.tick();
            assertEquals(List.of(), death.getDrops());
            assertEquals(0, death.getDroppedExp());
            assertEquals(5, tower.storedExperience());
            assertTrue(StandinWorld.of(world).getEntitiesByClass(Item.class).isEmpty());
            // Sneak-clicking the core opens the tower dialog; its Loot button opens the storage
            // inventory.
            sneakClick(host, alex, core);
            press(host, alex, "Loot");
            host.tick();
            ItemStack[] loot = alex.getOpenInventory().getTopInventory().getContents();
            assertEquals(new ItemStack(Material.ROTTEN_FLESH, 2), loot[0]);
            assertEquals(Material.BONE, loot[1].getType());
            alex.closeInventory();

            // A spawner mob's kill captures no experience.
            Zombie caged = world.spawn(new Location(world, 6.5, 66, 0.5), Zombie.class, SpawnReason.SPAWNER, mob -> {});
            caged.setHealth(2);
            host.tick(30);
            // Experience from a mob spawned by a spawner is not captured, so the store stays at 5.
            host.callEvent(new EntityDeathEvent(caged, new ArrayList<>(), 5));
            assertEquals(5, tower.storedExperience());

            // A kill whose drops overflow the 54 slots fills the loot, tells the owner and pauses the tower.
            Zombie second = world.spawn(new Location(world, 6.5, 66, 0.5), Zombie.class);
            second.setHealth(2);
            host.tick(30);
            List<ItemStack> swords = new ArrayList<>();
            // The loot already holds flesh and bone, leaving 52 of 54 slots free; 53 pickaxes fill
            // those 52 and leave 1 in the event's drops.
            for (int i = 0; i < 53; i++) swords.add(new ItemStack(Material.IRON_PICKAXE));
            EntityDeathEvent full = host.callEvent(new EntityDeathEvent(second, swords, 0));
            assertEquals(1, full.getDrops().size());
            assertEquals(10, tower.storedExperience(), "a kill reported with no experience captures the zombie's 5");
            assertTrue(StandinPlayer.plainMessages(alex).stream()
                    .anyMatch(line -> line.startsWith("The loot storage of your Archer Tower is full.")));
            // With its loot full the tower stops shooting, so a fresh zombie keeps its full 20
            // health through 40 ticks.
            Zombie third = world.spawn(new Location(world, 6.5, 66, 0.5), Zombie.class);
            host.tick(40);
            assertEquals(20.0, third.getHealth());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void menuChangesControlsBuysUpgradesSharesAndPaysOutExperience() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = user(host, "Alex", "blockintegrations.towers", "blockintegrations.towers.upgrade");
            Player blake = user(host, "Blake", "blockintegrations.towers");
            Block core = build(host, alex, TowerType.ARCHER, 0, 64, 0);
            host.tick(3);
            Tower tower = manager(host).tower(BlockKey.of(core));
            World world = host.world();
            Zombie zombie = world.spawn(new Location(world, 6.5, 66, 0.5), Zombie.class);
            // At 1 health the first shot kills it, and its death event then stores 7 experience.
            zombie.setHealth(1);
            host.tick(4);
            host.callEvent(new EntityDeathEvent(zombie, new ArrayList<>(), 7));

            sneakClick(host, alex, core);
            assertEquals("Archer Tower", StandinPlayer.plain(dialog(host, alex).title()));
            // One press switches the targets to undead.
            press(host, alex, "Change targets");
            assertTrue(bodyText(host, alex).contains("Targets: undead."), bodyText(host, alex));
            // One press of the redstone button sets POWERED.
            press(host, alex, "Change redstone mode");
            assertEquals(TowerControls.RedstoneMode.POWERED, tower.redstoneMode);
            // Now it waits for power at x+3 before it shoots.
            Zombie next = world.spawn(new Location(world, 6.5, 66, 0.5), Zombie.class);
            host.tick(30);
            assertEquals(20.0, next.getHealth());
            // Once that block carries power 15, a shot lands within four ticks and the zombie
            // drops from 20 to 16.
            Standin.<StandinBlock>backing(world.getBlockAt(3, 66, 0)).setPower(15);
            host.tick(4);
            assertEquals(16.0, next.getHealth());

            // Level 10 holds 160 total experience points. The upgrade spends 100, leaving 60, and
            // taking the stored 7 brings the player to 67 and empties the tower.
            alex.setLevel(10);
            press(host, alex, "Upgrade Damage");
            assertEquals(1, tower.level(TowerUpgrade.DAMAGE));
            assertEquals("Damage is now level 1 (100 XP spent).", StandinPlayer.plainMessages(alex).getLast());
            assertEquals(60, PlayerInterface.totalExperience(alex));
            press(host, alex, "Take experience");
            assertEquals("You took 7 experience from the tower.", StandinPlayer.plainMessages(alex).getLast());
            assertEquals(67, PlayerInterface.totalExperience(alex));
            assertEquals(0, tower.storedExperience());

            // Blake may not open it until Alex shares the loot right with him.
            sneakClick(host, blake, core);
            assertEquals("This tower belongs to Alex.", StandinPlayer.plainMessages(blake).getLast());
            // The owner opens Sharing, picks the other player and toggles Take loot, which marks
            // that button with a check mark.
            press(host, alex, "Sharing");
            press(host, alex, "Blake");
            press(host, alex, "Take loot");
            assertTrue(labels(host, alex).contains("Take loot \u2713"), labels(host, alex)::toString);
            // The other player now gets the dialog, but without the Change targets control.
            sneakClick(host, blake, core);
            assertEquals("Archer Tower", StandinPlayer.plain(dialog(host, blake).title()));
            assertFalse(labels(host, blake).contains("Change targets"));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void perPlayerLimitHoldsAndScannedStructuresWaitForAClaim() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            // The limit of one is saved to config.yml and applied by reload before anyone builds.
            host.plugin().getConfig().set("towers.max-per-player", 1);
            host.plugin().saveConfig();
            host.runConsole("bi reload");
            Player alex = user(host, "Alex", "blockintegrations.towers");
            Player blake = user(host, "Blake", "blockintegrations.towers");
            build(host, alex, TowerType.ZOMBIE_STARTER, 0, 64, 0);
            host.tick(3);
            // The second build is refused: no tower exists at its core and the owner is told the
            // limit.
            Block second = build(host, alex, TowerType.PLAYER_STARTER, 4, 64, 0);
            host.tick(3);
            assertEquals(1, manager(host).towersOwnedBy(alex.getUniqueId()).size());
            assertNull(manager(host).tower(BlockKey.of(second)));
            assertTrue(StandinPlayer.plainMessages(alex).getLast()
                    .startsWith("You own 1 of 1 towers and cannot build another one."));

            // A structure that appears in a newly loaded chunk is registered without an owner.
            Block scanned = set(host.world(), TowerType.FLAME, 100, 64, 100);
            host.tick(2);
            Tower tower = manager(host).tower(BlockKey.of(scanned));
            assertNotNull(tower);
            assertNull(tower.owner());
            // The first player to sneak-click an ownerless tower claims it and then gets its
            // dialog.
            sneakClick(host, blake, scanned);
            assertEquals("You now own this tower.", StandinPlayer.plainMessages(blake).getFirst());
            assertEquals(blake.getUniqueId(), tower.owner());
            assertEquals("Flame Tower", StandinPlayer.plain(dialog(host, blake).title()));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void aQuarantinedTowersFileIsRecoveredWhileATowerStandsInALoadedChunk() throws Exception {
        // Built without a class loader, this Host starts the plugin only at the later enable call,
        // after the broken file and the structure are in place.
        try (Host host = new Host(root)) {
            Path folder = Files.createDirectories(root.toPath().resolve("plugins/BlockIntegrations"));
            Files.writeString(folder.resolve("towers.json"), "{ broken");
            StandinWorld.of(host.world()).loadChunk(0, 0);
            Block core = set(host.world(), TowerType.FLAME, 0, 64, 0);
            host.enable(getClass().getClassLoader());
            // With the file unreadable, the standing structure is not registered, even though its
            // chunk is loaded.
            assertNull(manager(host).tower(BlockKey.of(core)));

            // The id the server gives this name, available without the player joining.
            String owner = StandinServer.playerId("Alex").toString();
            // A valid schema-1 file keyed by the core's serialized BlockKey: a flame tower with
            // damage level 2, that owner and empty loot.
            Files.writeString(folder.resolve("towers.json"), "{\"schema\":1,\"data\":{\"towers\":{\""
                    + BlockKey.of(core).serialize() + "\":{\"type\":\"flame\",\"damageLevel\":2,"
                    + "\"owner\":\"" + owner + "\",\"loot\":{}}}}}");
            // Reload reads the repaired file and reports that saving has resumed.
            host.runConsole("bi reload");
            assertTrue(host.consoleMessages().contains("towers.json (saving resumed)"), host.consoleMessages()::toString);
            Tower tower = manager(host).tower(BlockKey.of(core));
            assertEquals(owner, String.valueOf(tower.owner()));
            assertEquals(2, tower.level(TowerUpgrade.DAMAGE));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void brokenCoreBecomesAPortableTowerAndBuiltTowersResistOthers() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = user(host, "Alex", "blockintegrations.towers", "blockintegrations.towers.upgrade");
            Player blake = user(host, "Blake", "blockintegrations.towers");
            World world = host.world();
            Block core = build(host, alex, TowerType.CANNON, 0, 64, 0);
            host.tick(3);
            // Creative mode is set before the owner raises Range to 1 and switches targets to
            // undead, both of which the portable item must carry.
            StandinPlayer.of(alex).setGameMode(GameMode.CREATIVE);
            sneakClick(host, alex, core);
            press(host, alex, "Upgrade Range");
            press(host, alex, "Change targets");

            // A ring block east of the foundation, the pedestal, and an unrelated dirt block two
            // further east.
            Block ring = world.getBlockAt(1, 64, 0);
            Block pedestal = world.getBlockAt(0, 65, 0);
            Block dirt = world.getBlockAt(3, 64, 0);
            dirt.setType(Material.DIRT);
            // Another player cannot break the pedestal and is told who owns the tower.
            assertTrue(host.callEvent(new BlockBreakEvent(pedestal, blake)).isCancelled());
            assertEquals("This tower belongs to Alex.", StandinPlayer.plainMessages(blake).getLast());
            Creeper creeper = world.spawn(new Location(world, 2, 64, 0), Creeper.class);
            // The explosion keeps only the dirt in its block list; the ring and pedestal are taken
            // out.
            EntityExplodeEvent blast = host.callEvent(new EntityExplodeEvent(creeper, creeper.getLocation(),
                    new ArrayList<>(List.of(ring, pedestal, dirt)), 1f));
            assertEquals(List.of(dirt), blast.blockList());
            // A piston pushing the pedestal west and fluid flowing into the ring are both
            // cancelled.
            assertTrue(host.callEvent(new BlockPistonExtendEvent(world.getBlockAt(3, 65, 0), List.of(pedestal),
                    BlockFace.WEST)).isCancelled());
            assertTrue(host.callEvent(new BlockFromToEvent(world.getBlockAt(2, 64, 0), ring)).isCancelled());

            // The state is captured before the break because the drop event needs the broken
            // block's former state.
            BlockState before = core.getState();
            // The owner's break goes through. The test then clears the block, drops a creeper head
            // and fires the drop event itself.
            assertFalse(host.callEvent(new BlockBreakEvent(core, alex)).isCancelled());
            core.setType(Material.AIR);
            Item drop = world.dropItem(core.getLocation(), new ItemStack(Material.CREEPER_HEAD));
            host.callEvent(new BlockDropItemEvent(core, before, alex, new ArrayList<>(List.of(drop))));
            // After the drop event the tower is gone, and the dropped stack reads as a portable
            // state keeping range 1.
            host.tick(2);
            assertNull(manager(host).tower(BlockKey.of(core)));
            ItemStack portable = drop.getItemStack();
            assertEquals(1, plugin(host).portableBlocks().read(portable).levels().get("range"));

            // Placing that item back on a creeper head core rebuilds the tower with its range,
            // targets and owner.
            core.setType(Material.CREEPER_HEAD);
            placeEvent(host, alex, core, portable);
            host.tick(3);
            Tower restored = manager(host).tower(BlockKey.of(core));
            assertEquals(1, restored.level(TowerUpgrade.RANGE));
            assertEquals(TowerControls.TargetProfile.UNDEAD, restored.targetProfile);
            assertEquals(alex.getUniqueId(), restored.owner());
            assertTrue(StandinPlayer.plainMessages(alex).getLast().startsWith("Tower built!"));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void towersCommandListsNearbyAndOwnTowersAndAdminsRemoveThem() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = user(host, "Alex", "blockintegrations.towers", "blockintegrations.use");
            Player admin = op(host, "Admin");
            // The operator's piglin tower stands 100 blocks along x from the dragon tower.
            Block core = build(host, alex, TowerType.DRAGON, 0, 64, 0);
            build(host, admin, TowerType.PIGLIN, 100, 64, 0);
            host.tick(3);

            // bi towers alone shows a Towers heading. list shows the count, then one line per
            // tower with its owner, the four upgrade levels, active state and stored experience.
            host.server().dispatchCommand(alex, "bi towers");
            assertTrue(StandinPlayer.plainMessages(alex).contains("Towers"), StandinPlayer.plainMessages(alex)::toString);
            host.server().dispatchCommand(alex, "bi towers list");
            List<String> lines = StandinPlayer.plainMessages(alex);
            assertEquals("Towers: 1", lines.get(lines.size() - 2));
            assertTrue(lines.getLast().startsWith("Dragon Tower at "), lines::toString);
            assertTrue(lines.getLast().contains("(owner Alex; damage 0, range 0, speed 0, looting 0; active; 0 XP stored)"));
            // Naming another player is refused for this player, while the console with * lists
            // both towers.
            host.server().dispatchCommand(alex, "bi towers list Admin");
            assertEquals("You may only list your own towers.", StandinPlayer.plainMessages(alex).getLast());
            host.runConsole("bi towers list *");
            assertTrue(host.consoleMessages().contains("Towers: 2"), host.consoleMessages()::toString);
            // near reports how many towers are close to the operator and how many it shows.
            host.server().dispatchCommand(admin, "bi towers near");
            assertTrue(StandinPlayer.plainMessages(admin).contains("Towers nearby: 1, showing 1"));

            // At x 3.5 with yaw 90 the operator faces negative x, where the dragon tower's core
            // stands. remove with no argument asks to confirm that tower before deleting it.
            StandinPlayer.of(admin).teleport(new Location(host.world(), 3.5, 64.6, 0.5, 90, 0));
            host.server().dispatchCommand(admin, "bi towers remove");
            assertTrue(bodyText(host, admin).startsWith("Remove the tower of Alex at 0 66 0 in world?"), bodyText(host, admin));
            press(host, admin, "Yes");
            assertEquals("Tower removed.", StandinPlayer.plainMessages(admin).getLast());
            assertNull(manager(host).tower(BlockKey.of(core)));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void clientModShowsMarkersTooltipsAndTheLootFullToast() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = user(host, "Alex", "blockintegrations.towers");
            World world = host.world();
            Block core = build(host, alex, TowerType.ARCHER, 0, 64, 0);
            host.tick(3);
            // The transport records only the operation name of each message sent to the client.
            ClientUiService service = host.core().api().web().clientUi();
            List<String> sent = new ArrayList<>();
            service.transport((player, operation, payload) -> sent.add(operation));
            // Marks the player's client ready with this value; from then on the markers and
            // tooltip below are shown to it.
            service.ready(alex, 8 | 16 | 32 | 256);
            ClientUi ui = service.of(host.plugin());
            // Marker ids join tower/, the first eight characters of the world's UUID and the core
            // coordinates 0 66 0.
            String id = "tower/" + world.getUID().toString().substring(0, 8) + "/0/66/0";
            ClientElement.Marker marker = (ClientElement.Marker) ui.shown(alex).get(id);
            assertEquals("Archer Tower", text(marker.label()));
            assertEquals("minecraft:world", marker.world());
            // A tooltip is shown for the portable archer item, matched by its kind:type value
            // tower:archer.
            ClientElement.Tooltip tooltip = (ClientElement.Tooltip) ui.shown(alex).get("portable/tower/archer");
            assertEquals("tower:archer", tooltip.matchValue());

            // A kill that fills the loot raises a toast instead of the chat line; its button opens the loot.
            Zombie zombie = world.spawn(new Location(world, 6.5, 66, 0.5), Zombie.class);
            zombie.setHealth(1);
            host.tick(4);
            List<ItemStack> drops = new ArrayList<>();
            // The loot is empty here, so 55 pickaxes fill all 54 slots with one left over.
            for (int i = 0; i < 55; i++) drops.add(new ItemStack(Material.IRON_PICKAXE));
            host.callEvent(new EntityDeathEvent(zombie, drops, 3));
            assertTrue(sent.contains("toast"), sent::toString);
            assertTrue(StandinPlayer.plainMessages(alex).stream().noneMatch(line -> line.contains("is full")));
            // Clicking the toast opens the loot, whose last slot, index 53, holds a pickaxe.
            ui.toastClicked(alex);
            host.tick();
            assertEquals(Material.IRON_PICKAXE, alex.getOpenInventory().getTopInventory().getItem(53).getType());

            // After more ticks the marker label shows the 3 experience stored from the kill.
            host.tick(25);
            assertEquals("Archer Tower (3 XP)", text(((ClientElement.Marker) ui.shown(alex).get(id)).label()));
            sneakClick(host, alex, core);
            // Hiding markers removes the marker from the client and flips the button label to
            // Show.
            press(host, alex, "Hide tower markers");
            assertFalse(ui.shown(alex).containsKey(id));
            assertTrue(labels(host, alex).contains("Show tower markers"));
            assertEquals(List.of(), host.server().errors());
        }
    }

    private static String text(ClientElement.Text text) {
        // Joins the text of every part, treating a null text as empty.
        StringBuilder out = new StringBuilder();
        text.parts().forEach(part -> out.append(part.text() == null ? "" : part.text()));
        return out.toString();
    }

    private static TowerManager manager(Host host) {
        return plugin(host).towerManager();
    }

    /** Sets the structure with the core on top at y+2, then fires the core's placement by the player. */
    private static Block build(Host host, Player player, TowerType type, int x, int y, int z) {
        Block core = set(host.world(), type, x, y, z);
        // The placement event carries an item of the core's material as the placed item.
        placeEvent(host, player, core, new ItemStack(type.core));
        return core;
    }

    private static Block set(World world, TowerType type, int x, int y, int z) {
        // Archer towers are built on a copper block instead of their foundation material; every
        // other type uses its own.
        Material foundation = type == TowerType.ARCHER ? Material.COPPER_BLOCK : type.foundation;
        world.getBlockAt(x, y, z).setType(foundation);
        // The ring fills the four horizontal neighbours of the foundation. Diagonals stay
        // untouched, and none of these calls fires an event.
        world.getBlockAt(x + 1, y, z).setType(type.ring);
        world.getBlockAt(x - 1, y, z).setType(type.ring);
        world.getBlockAt(x, y, z + 1).setType(type.ring);
        world.getBlockAt(x, y, z - 1).setType(type.ring);
        world.getBlockAt(x, y + 1, z).setType(type.pedestal);
        Block core = world.getBlockAt(x, y + 2, z);
        core.setType(type.core);
        return core;
    }
}
