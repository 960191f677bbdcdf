package local.blockintegrations;

import static local.blockintegrations.FuelMachinesJobsTest.breakBlock;
import static local.blockintegrations.JobTestSupport.bodyText;
import static local.blockintegrations.JobTestSupport.dialog;
import static local.blockintegrations.JobTestSupport.place;
import static local.blockintegrations.JobTestSupport.placeAndTick;
import static local.blockintegrations.JobTestSupport.press;
import static local.blockintegrations.JobTestSupport.sneakClick;
import static local.blockintegrations.JobTestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import Vystorm.vystorm_core.player.PlayerInterface;

import com.destroystokyo.paper.event.block.AnvilDamagedEvent;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Dispenser;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.event.block.CampfireStartEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.StandinPlayer;
import standin.server.StandinWorld;

class WorkstationAnvilJobsTest {
    @TempDir
    File root;

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final CookingRecipe<?> ROAST = new CookingRecipe(NamespacedKey.minecraft("baked_potato"),
            new ItemStack(Material.POTATO), Material.POTATO, 0.35f, 600) {};

    @Test
    void brewingStandAndCampfireAreClaimedUpgradedGuardedAndKeepTheirUpgrades() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = user(host, "Ann", "blockintegrations.workstations", "blockintegrations.workstations.upgrade");
            Player bob = user(host, "Bob", "blockintegrations.workstations");
            PlayerInterface.setTotalExperience(ann, 1300);
            Block stand = placeTicked(host, ann, 2, Material.BREWING_STAND);
            sneakClick(host, ann, stand);
            assertEquals("Brewing Stand", StandinPlayer.plain(dialog(host, ann).title()));
            press(host, ann, "Upgrade Speed");
            press(host, ann, "Upgrade Fuel");
            assertEquals(1100, PlayerInterface.totalExperience(ann));
            assertEquals(358, host.callEvent(new BrewingStartEvent(stand, null, 400)).getBrewingTime());
            assertEquals(22, host.callEvent(new BrewingStandFuelEvent(stand, new ItemStack(Material.BLAZE_ROD), 20)).getFuelPower());
            // A finished brew: the upgraded stand lengthens the potion's effect, a plain stand does not.
            press(host, ann, "Upgrade Longer potions");
            assertEquals(100, PlayerInterface.totalExperience(ann));
            assertEquals(4100, brewedSpeedTicks(host, stand));
            assertEquals(3600, brewedSpeedTicks(host, placeTicked(host, ann, 8, Material.BREWING_STAND)));
            sneakClick(host, bob, stand);
            assertTrue(StandinPlayer.plainMessages(bob).contains("This block belongs to another player."));

            Block campfire = placeTicked(host, ann, 4, Material.CAMPFIRE);
            sneakClick(host, ann, campfire);
            press(host, ann, "Upgrade Speed");
            assertEquals(536, host.callEvent(new CampfireStartEvent(campfire, new ItemStack(Material.POTATO), ROAST)).getTotalCookTime());
            assertTrue(breakBlock(host, ann, campfire).isCancelled());
            assertTrue(StandinPlayer.plainMessages(ann).contains("This block is upgraded. Sneak or use Silk Touch to break it."));
            StandinPlayer.of(ann).setSneaking(true);
            assertFalse(breakBlock(host, ann, campfire).isCancelled());
            StandinPlayer.of(ann).setSneaking(false);

            Block moved = host.world().getBlockAt(6, 64, 2);
            place(host, bob, moved, Material.CAMPFIRE, droppedItem(host, Material.CAMPFIRE));
            assertEquals(536, host.callEvent(new CampfireStartEvent(moved, new ItemStack(Material.POTATO), ROAST)).getTotalCookTime());
            sneakClick(host, bob, moved);
            assertEquals(2, StandinPlayer.plainMessages(bob).stream().filter(m -> m.equals("This block belongs to another player.")).count());

            StandinPlayer.of(ann).setPermission("blockintegrations.use", true);
            host.server().dispatchCommand(ann, "bi workstations");
            assertTrue(StandinPlayer.plainMessages(ann).contains("Campfire: faster cooking and a chance for an extra item."));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void anvilIsClaimedUpgradedCheaperProtectedAndPortable() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = user(host, "Ann", "blockintegrations.anvils");
            Player bob = user(host, "Bob", "blockintegrations.anvils");
            PlayerInterface.setTotalExperience(ann, 2600);
            Block anvil = host.world().getBlockAt(2, 64, 2);
            anvil.setType(Material.ANVIL);
            sneakClick(host, ann, anvil);
            press(host, ann, "Yes");
            assertEquals("Anvil upgrades", StandinPlayer.plain(dialog(host, ann).title()));
            press(host, ann, "Upgrade Efficiency");
            press(host, ann, "Upgrade Unbreakable");
            assertEquals(0, PlayerInterface.totalExperience(ann));

            InventoryView view = StandinPlayer.of(ann).openAnvil(anvil.getLocation(), false);
            ((AnvilView) view).setRepairCost(20);
            view.getTopInventory().setItem(0, new ItemStack(Material.STONE));
            host.callEvent(new PrepareAnvilEvent((AnvilView) view, new ItemStack(Material.STONE)));
            assertEquals(19, ((AnvilView) view).getRepairCost());
            assertTrue(host.callEvent(new AnvilDamagedEvent(view, anvil.getBlockData())).isCancelled());
            ann.closeInventory();

            breakBlock(host, ann, anvil);
            host.tick();
            Block moved = host.world().getBlockAt(4, 64, 2);
            place(host, bob, moved, Material.ANVIL, droppedItem(host, Material.ANVIL));
            host.tick();
            sneakClick(host, bob, moved);
            assertTrue(StandinPlayer.plainMessages(bob).contains("You cannot upgrade this anvil."));
            sneakClick(host, ann, moved);
            assertTrue(bodyText(host, ann).contains("Efficiency: level 1 of 10"), bodyText(host, ann));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void planterDispenserHiveAndEnchantingTableUpgrades() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = user(host, "Ann", "blockintegrations.utility.upgrade");
            PlayerInterface.setTotalExperience(ann, 450);
            host.world().getBlockAt(2, 64, 1).setType(Material.FARMLAND);
            Block dispenser = host.world().getBlockAt(2, 65, 2);
            dispenser.setBlockData(host.server().createBlockData("minecraft:dispenser[facing=north]"));
            sneakClick(host, ann, dispenser);
            press(host, ann, "Upgrade Planter");
            assertTrue(StandinPlayer.plainMessages(ann).contains("Upgrade bought."));
            ((Dispenser) dispenser.getState(false)).getInventory().addItem(new ItemStack(Material.WHEAT_SEEDS, 3));
            assertFalse(host.callEvent(new BlockDispenseEvent(dispenser, new ItemStack(Material.CARROT), new Vector())).isCancelled());
            assertTrue(host.callEvent(new BlockDispenseEvent(dispenser, new ItemStack(Material.WHEAT_SEEDS), new Vector())).isCancelled());
            host.tick();
            assertEquals(Material.WHEAT, host.world().getBlockAt(2, 65, 1).getType());
            assertEquals(2, ((Dispenser) dispenser.getState()).getInventory().getItem(0).getAmount());

            Block hive = host.world().getBlockAt(6, 64, 2);
            hive.setType(Material.BEEHIVE);
            sneakClick(host, ann, hive);
            press(host, ann, "Upgrade Guard hive");
            sneakClick(host, ann, hive);
            assertTrue(bodyText(host, ann).contains("Guard hive: level 1 of 2"), bodyText(host, ann));

            Block table = host.world().getBlockAt(-2, 64, 2);
            table.setType(Material.ENCHANTING_TABLE);
            sneakClick(host, ann, table);
            press(host, ann, "Upgrade Enchanting table");
            assertEquals(1, ((BlocksPlugin) host.plugin()).enchantingTableTier(table));
            assertEquals(0, PlayerInterface.totalExperience(ann));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void tierTwoSpawnerIsMinedByItsOwnerAsAnItemThatPlacesTheSameSpawner() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = user(host, "Ann", "blockintegrations.utility.upgrade", "blockintegrations.spawners.pickup");
            Player bob = user(host, "Bob", "blockintegrations.spawners.pickup");
            PlayerInterface.setTotalExperience(ann, 5000);
            Block spawner = host.world().getBlockAt(2, 64, 2);
            spawner.setType(Material.SPAWNER);
            for (int i = 0; i < 2; i++) {
                sneakClick(host, ann, spawner);
                press(host, ann, "Upgrade Spawner");
            }
            assertEquals(0, PlayerInterface.totalExperience(ann));
            assertTrue(breakBlock(host, bob, spawner).isCancelled());

            BlockBreakEvent mined = breakBlock(host, ann, spawner);
            assertFalse(mined.isCancelled());
            assertEquals(0, mined.getExpToDrop());
            host.tick();
            Block moved = host.world().getBlockAt(4, 64, 2);
            assertFalse(place(host, ann, moved, Material.SPAWNER, droppedItem(host, Material.SPAWNER)).isCancelled());
            sneakClick(host, ann, moved);
            assertTrue(bodyText(host, ann).contains("Spawner: level 2 of 2"), bodyText(host, ann));
            assertTrue(bodyText(host, ann).contains("Next spawn in 20 ticks."), bodyText(host, ann));
            assertEquals(List.of(), host.server().errors());
        }
    }

    // ---- helpers ----

    /** Brews swiftness from an awkward potion in the stand's first slot; answers the speed effect's ticks. */
    private static int brewedSpeedTicks(Host host, Block stand) {
        BrewerInventory contents = (BrewerInventory) ((Container) stand.getState()).getInventory();
        contents.setItem(0, potion(PotionType.AWKWARD));
        List<ItemStack> results = new ArrayList<>(List.of(potion(PotionType.SWIFTNESS)));
        host.callEvent(new BrewEvent(stand, contents, results, 20));
        PotionMeta meta = (PotionMeta) results.getFirst().getItemMeta();
        List<PotionEffect> effects = meta.getCustomEffects().isEmpty()
                ? meta.getBasePotionType().getPotionEffects() : meta.getCustomEffects();
        return effects.getFirst().getDuration();
    }

    private static ItemStack potion(PotionType type) {
        ItemStack potion = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) potion.getItemMeta();
        meta.setBasePotionType(type);
        potion.setItemMeta(meta);
        return potion;
    }

    private static Block placeTicked(Host host, Player player, int x, Material material) {
        Block block = host.world().getBlockAt(x, 64, 2);
        placeAndTick(host, player, block, material);
        return block;
    }

    /** The one dropped item of that material in the world, picked up (removed). */
    private static ItemStack droppedItem(Host host, Material material) {
        List<Item> drops = StandinWorld.of(host.world()).getEntitiesByClass(Item.class).stream()
                .filter(item -> item.getItemStack().getType() == material).toList();
        assertEquals(1, drops.size(), drops::toString);
        drops.get(0).remove();
        return drops.get(0).getItemStack();
    }
}
