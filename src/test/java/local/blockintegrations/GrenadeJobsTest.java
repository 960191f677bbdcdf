/*
 * Runs the plug-in's grenades end to end on a server simulated by Host. It covers recipe discovery
 * and the crafting gates, throws gated by permission, by the config switch and by a region's
 * "grenades" flag, and what each grenade type does to the world when it lands. Each test opens its
 * own Host over a temporary folder, and all but the resource-pack test end by asserting the server
 * logged no errors. The helpers build crafting grids and fire the prepare event, define denying
 * regions, and lay solid layers over nine loaded chunks. A landing is simulated by spawning a
 * snowball that carries the grenade item, firing ProjectileHitEvent and ticking so the queued work
 * runs.
 */
package local.blockintegrations;

import static local.blockintegrations.JobTestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.resource.ResourcePacks;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.StandinEntity;
import standin.server.StandinInventory;
import standin.server.StandinPlayer;
import standin.server.StandinWorld;

class GrenadeJobsTest {
    /**
     * Permission nodes for crafting and throwing; user(...) grants them and setPermission switches
     * them per player.
     */
    private static final String CRAFT = "blockintegrations.grenade.craft";
    private static final String USE = "blockintegrations.grenade.use";

    /**
     * A fresh folder per test holds the Host's server and plug-in files.
     */
    @TempDir
    File root;

    @Test
    void recipesAreDiscoveredAndCraftOnlyForAllowedViewersAndNeverFromGrenades() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player crafter = user(host, "Crafter", CRAFT);
            host.callEvent(new PlayerJoinEvent(crafter, (String) null));
            List<NamespacedKey> keys = new ArrayList<>();
            // One key per grenade type, named "grenade_" plus the type's id; exactly 12 of them
            // must resolve to registered recipes.
            for (GrenadeType type : GrenadeType.values()) keys.add(new NamespacedKey(host.plugin(), "grenade_" + type.id()));
            assertEquals(12, keys.stream().filter(key -> Bukkit.getRecipe(key) != null).count());
            // Joining with the craft permission must leave every grenade recipe discovered for the
            // crafter.
            assertTrue(keys.stream().allMatch(StandinPlayer.of(crafter)::hasDiscoveredRecipe));

            // Eight torches around a centre TNT craft the Light Grenade, which is built on a
            // snowball.
            CraftingInventory grid = workbench(crafter, ring(Material.TORCH, Material.TNT));
            assertEquals("Light Grenade", StandinPlayer.plain(grid.getResult().getItemMeta().displayName()));
            assertEquals(Material.SNOWBALL, grid.getResult().getType());

            Player watcher = host.addPlayer("Watcher");
            // The permission is removed before the join event so the join handler sees it denied
            // and discovers nothing.
            StandinPlayer.of(watcher).setPermission(CRAFT, false);
            host.callEvent(new PlayerJoinEvent(watcher, (String) null));
            assertFalse(StandinPlayer.of(watcher).hasDiscoveredRecipe(keys.get(0)));
            // The watcher views the crafter's filled grid; re-preparing it must clear the result
            // the recipe produced.
            watcher.openInventory(grid);
            prepare(host, grid);
            assertNull(grid.getResult());

            // A 2x2 snowball recipe makes a plain snowball grid craftable, so the next two checks
            // can tell plain snowballs from a grenade among them.
            Bukkit.addRecipe(new ShapedRecipe(NamespacedKey.minecraft("snow_block"), new ItemStack(Material.SNOW_BLOCK))
                    .shape("##", "##").setIngredient('#', Material.SNOWBALL));
            ItemStack grenade = grenade(host, GrenadeType.FILL_DIRT);
            ItemStack snow = new ItemStack(Material.SNOWBALL);
            // Indices 0, 1, 3 and 4 are the top-left 2x2 of the 3x3 grid; with plain snowballs it
            // yields a snow block.
            assertEquals(Material.SNOW_BLOCK, workbench(crafter, new ItemStack[] {snow, snow, null, snow, snow})
                    .getResult().getType());
            // Putting a grenade in place of one snowball must clear the result, so grenades never
            // serve as snowball ingredients.
            assertNull(workbench(crafter, new ItemStack[] {snow, grenade, null, snow, snow}).getResult());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void throwsAreGatedByPermissionSwitchAndAreaFlagAndHitsAreHarmless() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player player = host.addPlayer("Thrower");
            ItemStack grenade = grenade(host, GrenadeType.DIG);
            // Without the use permission the right-click is denied and the player is told why.
            StandinPlayer.of(player).setPermission(USE, false);
            assertEquals(Event.Result.DENY, rightClick(host, player, grenade).useItemInHand());
            assertEquals("You may not use grenades.", StandinPlayer.plainMessages(player).getLast());

            StandinPlayer.of(player).setPermission(USE, true);
            assertNotEquals(Event.Result.DENY, rightClick(host, player, grenade).useItemInHand());
            // A region around the player with the "grenades" flag off denies the throw even with
            // the permission.
            denyGrenadesAround(host, player.getLocation());
            assertEquals(Event.Result.DENY, rightClick(host, player, grenade).useItemInHand());
            assertTrue(StandinPlayer.plainMessages(player).getLast().contains("not allowed here"));

            // The block above the player is inside the denying region, so dispensing from it is
            // cancelled; (100, 64, 100) lies outside and is allowed.
            Block dispenser = host.world().getBlockAt(player.getLocation()).getRelative(0, 1, 0);
            assertTrue(host.callEvent(new BlockDispenseEvent(dispenser, grenade, new Vector())).isCancelled());
            Block outside = host.world().getBlockAt(100, 64, 100);
            assertFalse(host.callEvent(new BlockDispenseEvent(outside, grenade, new Vector())).isCancelled());

            // Turning off the dig switch, saving and reloading switches the feature off
            // everywhere: the outside dispense is now cancelled too, and a permitted player gets
            // the switched-off message.
            host.plugin().getConfig().set("grenades.dig.enabled", false);
            host.plugin().saveConfig();
            host.runConsole("bi reload");
            assertTrue(host.callEvent(new BlockDispenseEvent(outside, grenade, new Vector())).isCancelled());
            Player other = user(host, "Other", USE);
            assertEquals(Event.Result.DENY, rightClick(host, other, grenade).useItemInHand());
            assertEquals("This feature is switched off.", StandinPlayer.plainMessages(other).getLast());

            // A grenade snowball hitting a zombie must have its damage event cancelled, so hits
            // deal no damage.
            Snowball ball = host.world().spawn(new Location(host.world(), 100, 65, 100), Snowball.class,
                    s -> s.setItem(grenade));
            Zombie zombie = host.world().spawn(new Location(host.world(), 100, 64, 100), Zombie.class);
            assertTrue(host.callEvent(new EntityDamageByEntityEvent(ball, zombie,
                    EntityDamageEvent.DamageCause.PROJECTILE, 1)).isCancelled());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void fillGrenadeFillsThePitWhereAllowedAndReturnsLeftovers() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            Player player = host.addPlayer("Filler");
            // A stone layer from y 60 to 63 with a 3x3, two-deep pit cut at x and z 7..9 (18 air
            // cells).
            slab(world, Material.STONE, 60, 63);
            for (int x = 7; x <= 9; x++)
                for (int z = 7; z <= 9; z++)
                    for (int y = 62; y <= 63; y++) world.getBlockAt(x, y, z).setType(Material.AIR);
            // Bounds run from (9, 0, 7) to (9, 100, 9), so the pit's x = 9 column is in a region
            // where grenades are off.
            host.core().api().area().regions().define(new Region("nofill", "arena", "world", 9, 0, 7, 9, 100, 9, 1,
                    Map.of("grenades", false)));

            // Lands on the pit floor's stone at y 61, just below the pit's lowest layer.
            land(host, player, GrenadeType.FILL_DIRT, world.getBlockAt(8, 61, 8));

            for (int x = 7; x <= 9; x++)
                for (int z = 7; z <= 9; z++)
                    for (int y = 62; y <= 63; y++)
                        assertEquals(x == 9 ? Material.AIR : Material.DIRT, world.getBlockAt(x, y, z).getType());
            // The dirt counted from y 62 to 68 across chunk 0 must exceed the 12 allowed pit cells
            // and not exceed 32.
            int placed = 0;
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    for (int y = 62; y <= 68; y++)
                        if (world.getBlockAt(x, y, z).getType() == Material.DIRT) placed++;
            assertTrue(placed > 12 && placed <= 32, "placed " + placed);
            // Unplaced dirt comes back as dropped items; for example, 20 placed must drop
            // FillPlan.returned(12, 32).
            assertEquals(FillPlan.returned(32 - placed, 32), dropped(world, Material.DIRT));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void digGrenadeRemovesGroundButKeepsBlocksBesideWater() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            Player player = host.addPlayer("Digger");
            // A dirt layer from y 56 to 63, with water at (11, 63, 8), three blocks east of the
            // landing point.
            slab(world, Material.DIRT, 56, 63);
            world.getBlockAt(11, 63, 8).setType(Material.WATER);

            land(host, player, GrenadeType.DIG, world.getBlockAt(8, 63, 8));

            // Counts air across chunk 0 within the dirt layer; exactly 32 blocks must be gone,
            // including the landing block.
            int removed = 0;
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    for (int y = 56; y <= 63; y++) if (world.getBlockAt(x, y, z).getType() == Material.AIR) removed++;
            assertEquals(32, removed);
            assertEquals(Material.AIR, world.getBlockAt(8, 63, 8).getType());
            // (10, 63, 8) is beside the water and (11, 62, 8) is under it, so both must stay.
            assertEquals(Material.DIRT, world.getBlockAt(10, 63, 8).getType());
            assertEquals(Material.DIRT, world.getBlockAt(11, 62, 8).getType());
            // Every removed block must drop as one dirt item.
            assertEquals(removed, dropped(world, Material.DIRT));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void growthGrenadeGrowsCropsAndSeedGrenadePlantsOnFarmland() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            Player player = host.addPlayer("Farmer");
            slab(world, Material.STONE, 60, 63);
            // Farmland with a freshly set wheat crop at (8, 64, 8) and bare farmland at x 9 and
            // 10.
            world.getBlockAt(8, 63, 8).setType(Material.FARMLAND);
            world.getBlockAt(8, 64, 8).setType(Material.WHEAT);
            for (int x = 9; x <= 10; x++) world.getBlockAt(x, 63, 8).setType(Material.FARMLAND);

            // Landing at (6, 63, 6), two blocks off on each axis, must still raise the wheat's age
            // above zero.
            land(host, player, GrenadeType.GROWTH, world.getBlockAt(6, 63, 6));
            assertTrue(((Ageable) world.getBlockAt(8, 64, 8).getBlockData()).getAge() > 0);

            // A wheat seed grenade at the same spot must plant wheat on both bare farmland blocks.
            land(host, player, GrenadeType.SEED_WHEAT, world.getBlockAt(6, 63, 6));
            assertEquals(Material.WHEAT, world.getBlockAt(9, 64, 8).getType());
            assertEquals(Material.WHEAT, world.getBlockAt(10, 64, 8).getType());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void lightGrenadePlacesSpacedTorchesInTheDark() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            World world = host.world();
            Player player = host.addPlayer("Lighter");
            slab(world, Material.STONE, 60, 63);

            land(host, player, GrenadeType.LIGHT, world.getBlockAt(8, 63, 8));

            // Scans y 64, the layer above the slab, over the whole 48x48 area the slab covers.
            List<Block> torches = new ArrayList<>();
            for (int x = -16; x < 32; x++)
                for (int z = -16; z < 32; z++) {
                    Block block = world.getBlockAt(x, 64, z);
                    if (block.getType() == Material.TORCH) torches.add(block);
                }
            // Between 2 and 8 torches must be placed.
            assertTrue(torches.size() >= 2 && torches.size() <= 8, torches::toString);
            // Every pair must be at least 4 blocks apart (squared distance 16 or more).
            for (Block a : torches)
                for (Block b : torches)
                    if (a != b) assertTrue(a.getLocation().distanceSquared(b.getLocation()) >= 16, a + " " + b);
            // Torches not placed come back as drops; for example, 5 placed must drop
            // FillPlan.returned(3, 8).
            assertEquals(FillPlan.returned(8 - torches.size(), 8), dropped(world, Material.TORCH));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void grenadeModelsAreAddedToTheResourcePack() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            // The grenade pack part must hold the snowball item selector and 12 files whose paths
            // contain "grenade_".
            ResourcePacks.Part part = host.core().api().ressource().packs().parts().stream()
                    .filter(p -> p.id().equals("blockintegrations-grenades")).findFirst().orElseThrow();
            assertTrue(part.files().containsKey("assets/minecraft/items/snowball.json"));
            assertEquals(12, part.files().keySet().stream().filter(path -> path.contains("grenade_")).count(),
                    part.files().keySet()::toString);
            String selector = new String(part.files().get("assets/minecraft/items/snowball.json"));
            // The selector names the seed_carrot model, and the seed carrot grenade item carries
            // that same string as its custom model data, so the model applies to it.
            assertTrue(selector.contains("blockintegrations:seed_carrot"), selector);
            assertEquals(List.of("blockintegrations:seed_carrot"),
                    grenade(host, GrenadeType.SEED_CARROT).getItemMeta().getCustomModelDataComponent().getStrings());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static ItemStack grenade(Host host, GrenadeType type) {
        // Reaches the full plug-in through BlocksPlugin.fullPlugin() and asks its grenade registry
        // for a stack of one.
        return ((BlockIntegrations) ((BlocksPlugin) host.plugin()).fullPlugin()).grenades().item(type, 1);
    }

    private static ItemStack[] ring(Material side, Material centre) {
        ItemStack[] matrix = new ItemStack[9];
        // Slot 4 is the centre of the 3x3 grid; the other eight slots get the side material.
        for (int i = 0; i < 9; i++) matrix[i] = new ItemStack(i == 4 ? centre : side);
        return matrix;
    }

    /** A workbench the player looks at, filled, with the event the server fires on each change. */
    private static CraftingInventory workbench(Player player, ItemStack[] matrix) {
        // The grid has no holder; prepare never reads its host argument, so null is passed.
        CraftingInventory grid = (CraftingInventory) StandinInventory.create(null, InventoryType.WORKBENCH);
        StandinInventory.of(grid).setMatrix(matrix);
        player.openInventory(grid);
        prepare(null, grid);
        return grid;
    }

    private static void prepare(Host host, CraftingInventory grid) {
        // The recipe's result is set first, as the server would, so a null result afterwards shows
        // a listener of the event cleared it.
        grid.setResult(grid.getRecipe() == null ? null : grid.getRecipe().getResult());
        Bukkit.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, null, false));
    }

    private static PlayerInteractEvent rightClick(Host host, Player player, ItemStack item) {
        // The item goes in hotbar slot 0 as well as into the event; the returned event lets
        // callers read useItemInHand().
        player.getInventory().setItem(0, item);
        return host.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null, BlockFace.SELF));
    }

    private static void denyGrenadesAround(Host host, Location at) {
        // Covers 11x11 columns centred on the location, from y -64 to 320; for example, x 0 gives
        // -5..5.
        host.core().api().area().regions().define(new Region("nogrenades", "arena", at.getWorld().getName(),
                at.getBlockX() - 5, -64, at.getBlockZ() - 5, at.getBlockX() + 5, 320, at.getBlockZ() + 5, 1,
                Map.of("grenades", false)));
    }

    /** Solid layers over chunks -1..1 in x and z. */
    private static void slab(World world, Material material, int fromY, int toY) {
        // Loads chunks -1..1 first; x and z from -16 to 31 span exactly those nine chunks.
        for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) StandinWorld.of(world).loadChunk(cx, cz);
        for (int x = -16; x < 32; x++)
            for (int z = -16; z < 32; z++)
                for (int y = fromY; y <= toY; y++) world.getBlockAt(x, y, z).setType(material);
    }

    /** A thrown grenade lands on top of the block and the landing queue runs. */
    private static void land(Host host, Player thrower, GrenadeType type, Block hit) {
        ItemStack item = grenade(host, type);
        // Spawns 1.2 blocks above the block's centre, with the thrower recorded as the shooter so
        // the plug-in can find who threw it.
        Snowball ball = hit.getWorld().spawn(hit.getLocation().add(0.5, 1.2, 0.5), Snowball.class, s -> s.setItem(item));
        StandinEntity.of(ball).properties().put("Shooter", thrower);
        host.callEvent(new ProjectileHitEvent(ball, null, hit, BlockFace.UP));
        // The ball is removed after the hit, and two ticks let the landing queue place or remove
        // blocks.
        ball.remove();
        host.tick(2);
    }

    private static int dropped(World world, Material material) {
        // Sums the stack amounts of all item entities of that material in the world.
        return StandinWorld.of(world).getEntitiesByClass(Item.class).stream().map(Item::getItemStack)
                .filter(stack -> stack.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }
}
