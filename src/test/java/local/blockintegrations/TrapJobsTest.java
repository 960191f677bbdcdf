/*
 * Drives trap and hive features end to end on a Host that loads the plugin from a fresh temporary
 * folder. Each test builds blocks, spawns mobs and then acts through right-clicks, dialog presses,
 * commands and scheduler ticks. It then checks chat lines, mob health, velocity, potion effects
 * and event cancellation. Every test ends by asserting that the server logged no errors. The trap
 * helper builds the structure from TrapStructure's own side and vertical vectors, so the test
 * layout follows the plugin's geometry.
 */
package local.blockintegrations;

import static local.blockintegrations.JobTestSupport.bodyText;
import static local.blockintegrations.JobTestSupport.op;
import static local.blockintegrations.JobTestSupport.press;
import static local.blockintegrations.JobTestSupport.rightClick;
import static local.blockintegrations.JobTestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.Standin;
import standin.server.StandinBlockState;
import standin.server.StandinEntity;
import standin.server.StandinPlayer;

class TrapJobsTest {
    /**
     * A new folder for each test, so each Host starts with no stored traps, hives or cooldowns.
     */
    @TempDir
    File root;

    @Test
    void firstPressRegistersASpikeTrapThatHitsMobsInFrontThenCoolsDown() {
        // Try-with-resources closes the host, so plugin shutdown runs inside the test and any
        // error it logs is caught.
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = trapper(host, "Alex");
            World world = host.world();
            // Iron core facing UP at 0 64 0, so the block column above the core is the trap's
            // front.
            Block button = trap(world, Material.IRON_BLOCK, BlockFace.UP, 0, 64, 0);
            // One block in front of the core at y 65. It should drop from 20 to 14 health, a hit
            // of 6.
            Zombie hit = world.spawn(new Location(world, 0.5, 65, 0.5), Zombie.class);
            // Also in front, but the listener below cancels its trigger, so its health must stay
            // at 20.
            Zombie spared = world.spawn(new Location(world, 0.5, 66, 0.5), Zombie.class);
            // Below the core, on the side opposite the facing, so the trap must not reach it.
            Zombie behind = world.spawn(new Location(world, 0.5, 62, 0.5), Zombie.class);
            // The listener cancels TrapTriggerEvent only when the target is the spared zombie and
            // the owner's UUID matches the registering player. This shows a cancelled trigger
            // leaves that mob untouched while others are still hit.
            host.server().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void spare(TrapTriggerEvent event) {
                    if (event.getTarget() == spared && event.getOwner().equals(alex.getUniqueId())) event.setCancelled(true);
                }
            }, host.plugin());

            // The last argument false means not sneaking. The first press both registers the trap
            // and fires it at once.
            rightClick(host, alex, button, false);
            assertEquals(List.of("Trap registered: automatic, cooldown 15 seconds. Sneak and press the button for settings."),
                    StandinPlayer.plainMessages(alex));
            assertEquals(14.0, hit.getHealth());
            assertEquals(20.0, spared.getHealth());
            assertEquals(20.0, behind.getHealth());
            // A second press inside the cooldown is refused and reports the seconds left.
            rightClick(host, alex, button, false);
            assertEquals("The trap is ready again in 15 seconds.", StandinPlayer.plainMessages(alex).getLast());
            // Twenty ticks is one second, far inside the 15-second cooldown, so the automatic trap
            // must not strike the zombie again.
            host.tick(20);
            assertEquals(14.0, hit.getHealth());

            // This player has the same permissions, yet is refused, which shows the trap is bound
            // to the player who registered it.
            Player blake = trapper(host, "Blake");
            rightClick(host, blake, button, false);
            assertEquals("You cannot use this trap.", StandinPlayer.plainMessages(blake).getLast());
            // The traps subcommand prints building instructions; the message supplier shows every
            // line if the check fails.
            host.server().dispatchCommand(alex, "bi traps");
            assertTrue(StandinPlayer.plainMessages(alex).contains(
                    "Build a trap: a core block in a ring of eight obsidian, with a button on the front of the ring."),
                    StandinPlayer.plainMessages(alex)::toString);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void automaticTarTrapSlowsMobsAndItsMenuSwitchesModeCooldownAndRemovesIt() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player alex = trapper(host, "Alex");
            World world = host.world();
            // A honey core makes a tar trap. The first press finds nothing in front and reports it
            // rather than registering silently.
            Block button = trap(world, Material.HONEY_BLOCK, BlockFace.UP, 0, 64, 0);
            rightClick(host, alex, button, false);
            assertEquals("No hostile mob in front of the trap.", StandinPlayer.plainMessages(alex).getLast());
            Zombie zombie = world.spawn(new Location(world, 0.5, 65, 0.5), Zombie.class);
            // After ten ticks the automatic trap has found the new zombie without a press and
            // applied slowness with amplifier 2.
            host.tick(10);
            assertEquals(2, Standin.<StandinEntity.Living>backing(zombie).getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());

            // Sneaking (true) opens the settings dialog instead of firing.
            rightClick(host, alex, button, true);
            assertEquals("Tar trap: automatic, cooldown 15 seconds.", bodyText(host, alex));
            press(host, alex, "Switch mode");
            assertEquals("Tar trap: manual, cooldown 15 seconds.", bodyText(host, alex));
            // Change cooldown steps from 15 to 10 seconds.
            press(host, alex, "Change cooldown");
            assertEquals("Tar trap: manual, cooldown 10 seconds.", bodyText(host, alex));
            // Removing the trap closes the dialog, so no dialog stays open for the player.
            press(host, alex, "Remove trap");
            assertTrue(host.core().api().dialogs().current(alex).isEmpty());

            // Built again, it registers anew with the defaults but keeps the cooldown it had left.
            rightClick(host, alex, button, false);
            // The second-to-last line is the new registration with default settings. The last is
            // the cooldown left over from before the removal.
            List<String> lines = StandinPlayer.plainMessages(alex);
            assertTrue(lines.get(lines.size() - 2).startsWith("Trap registered: automatic, cooldown 15 seconds."));
            assertTrue(lines.getLast().startsWith("The trap is ready again in "), lines::toString);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void throwAndSlingTrapsLaunchMobsAndAdminsAreOfferedToRemoveABrokenOne() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player admin = op(host, "Admin");
            World world = host.world();
            // A piston core facing NORTH. The helper writes that facing into the piston's block
            // data.
            Block button = trap(world, Material.PISTON, BlockFace.NORTH, 0, 64, 0);
            // North is negative z, so z -1.5 puts the zombie directly in front of the core.
            Zombie thrown = world.spawn(new Location(world, 0.5, 64, -1.5), Zombie.class);
            rightClick(host, admin, button, false);
            // The throw sets horizontal speed 2 along the facing (-z) and lifts the mob by 0.65.
            assertEquals(new Vector(0, 0.65, -2), thrown.getVelocity());
            Block piston = world.getBlockAt(0, 64, 0);

            // A slime core facing UP at x 20, far enough that it does not touch the piston trap.
            Block sling = trap(world, Material.SLIME_BLOCK, BlockFace.UP, 20, 64, 0);
            Zombie flung = world.spawn(new Location(world, 20.5, 65, 0.5), Zombie.class);
            rightClick(host, admin, sling, false);
            // The sling gives velocity -2 on x and 1.1 upward.
            assertEquals(new Vector(-2, 1.1, 0), flung.getVelocity());

            // A broken trap is offered for removal to a sneaking admin who clicks its core; the piston stays locked.
            world.getBlockAt(-1, 65, 0).setType(Material.AIR);
            // A sneaking admin clicks the core block itself, not the button.
            rightClick(host, admin, piston, true);
            // Even with the trap incomplete, an extend event for its piston is cancelled.
            assertTrue(host.callEvent(new BlockPistonExtendEvent(piston, List.of(), BlockFace.NORTH)).isCancelled());
            assertEquals("This trap is no longer complete. Remove it?", bodyText(host, admin));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void upgradedHiveSendsItsBeesAtNearbyMonstersAndStopsStraySting() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            // Needs the upgrade permission. Level 10 is set so the player can pay for the upgrade.
            Player alex = user(host, "Alex", "blockintegrations.utility.upgrade");
            alex.setLevel(10);
            World world = host.world();
            Block hive = world.getBlockAt(2, 64, 0);
            hive.setType(Material.BEEHIVE);
            // Two bees are stored in the hive's block state, as if they lived inside it.
            for (int i = 0; i < 2; i++) {
                StandinBlockState.of(hive.getState()).addEntity(world.spawn(hive.getLocation(), Bee.class));
            }
            rightClick(host, alex, hive, true);
            press(host, alex, "Upgrade");
            // One zombie three blocks from the hive and one 28 blocks away, to tell a near target
            // from a far one.
            Zombie zombie = world.spawn(new Location(world, 5.5, 64, 0.5), Zombie.class);
            Zombie outside = world.spawn(new Location(world, 30.5, 64, 0.5), Zombie.class);
            host.tick(20);
            // Both bees are still within three blocks of the hive after twenty ticks. Exactly one
            // has the nearby zombie as its target.
            List<Bee> bees = world.getNearbyEntities(hive.getLocation(), 3, 3, 3).stream()
                    .filter(Bee.class::isInstance).map(Bee.class::cast).toList();
            assertEquals(2, bees.size());
            List<Bee> guards = bees.stream().filter(bee -> bee.getTarget() == zombie).toList();
            assertEquals(1, guards.size());
            Bee guard = guards.getFirst();

            // Damage from the guard to a mob other than its target is cancelled.
            assertTrue(host.callEvent(new EntityDamageByEntityEvent(guard, outside,
                    EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1)).isCancelled());
            // A sting on its own target is allowed. The hasStung flag is cleared one tick later.
            guard.setHasStung(true);
            assertFalse(host.callEvent(new EntityDamageByEntityEvent(guard, zombie,
                    EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1)).isCancelled());
            host.tick();
            assertFalse(guard.hasStung());

            // Once the target is gone, twenty ticks later the guard has no target at all.
            zombie.remove();
            host.tick(20);
            assertNull(guard.getTarget());
            assertEquals(List.of(), host.server().errors());
        }
    }

    /**
     * Grants exactly the trap and use permissions; nothing more is needed to register and fire a
     * trap.
     */
    private static Player trapper(Host host, String name) {
        return user(host, name, "blockintegrations.traps", "blockintegrations.use");
    }

    /** Builds a trap: the core, its ring of obsidian across the facing and one button on the ring; answers the button. */
    private static Block trap(World world, Material core, BlockFace facing, int x, int y, int z) {
        Block center = world.getBlockAt(x, y, z);
        center.setType(core);
        // Only directional cores such as the piston get the facing. Other cores keep their default
        // block data.
        if (center.getBlockData() instanceof Directional piston) {
            Standin.backing(piston).properties().put("Facing", facing);
            center.setBlockData(piston);
        }
        // Side and vertical span the plane across the facing. The a/b loop visits the 3×3 square
        // in that plane and skips the centre, placing eight obsidian.
        Vector side = TrapStructure.side(facing);
        Vector up = TrapStructure.vertical(facing);
        for (int a = -1; a <= 1; a++) {
            for (int b = -1; b <= 1; b++) {
                if (a != 0 || b != 0) {
                    center.getRelative(a * side.getBlockX() + b * up.getBlockX(), a * side.getBlockY() + b * up.getBlockY(),
                            a * side.getBlockZ() + b * up.getBlockZ()).setType(Material.OBSIDIAN);
                }
            }
        }
        // The button sits on the ring block at centre + side, moved one step along the facing. For
        // facing UP it rests on top of that ring block.
        Block button = center.getRelative(side.getBlockX() + facing.getModX(), side.getBlockY() + facing.getModY(),
                side.getBlockZ() + facing.getModZ());
        button.setType(Material.STONE_BUTTON);
        BlockData data = button.getBlockData();
        Map<String, Object> properties = Standin.backing(data).properties();
        // The button is attached to the floor for UP, the ceiling for DOWN, and a wall for any
        // horizontal facing.
        properties.put("AttachedFace", facing == BlockFace.UP ? FaceAttachable.AttachedFace.FLOOR
                : facing == BlockFace.DOWN ? FaceAttachable.AttachedFace.CEILING : FaceAttachable.AttachedFace.WALL);
        // Only a wall button has a horizontal Facing, so the facing is set just when it has no
        // vertical part.
        if (facing.getModY() == 0) properties.put("Facing", facing);
        button.setBlockData(data);
        return button;
    }
}
