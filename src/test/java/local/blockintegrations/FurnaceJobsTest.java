/*
 * Tests the upgradable furnace: claiming on placement, XP-bought upgrades that change cook time,
 * burn time and smelt results, stored experience the owner withdraws, portable drops that keep
 * owner and levels, blueprints, handing a furnace to another player, and importing a legacy
 * pending skill-XP file. Like the fuel machine tests, each test starts a Host, acts through
 * sneakClick and dialog presses, and reuses breakBlock from FuelMachinesJobsTest. Furnace events
 * are fired directly with the fixed STONE recipe, and smelt replays a finished cycle so that
 * listener changes to the smelt event show up in the furnace inventory.
 */
package local.blockintegrations;

import static local.blockintegrations.FuelMachinesJobsTest.breakBlock;
import static local.blockintegrations.JobTestSupport.bodyText;
import static local.blockintegrations.JobTestSupport.dialog;
import static local.blockintegrations.JobTestSupport.labels;
import static local.blockintegrations.JobTestSupport.placeAndTick;
import static local.blockintegrations.JobTestSupport.press;
import static local.blockintegrations.JobTestSupport.sneakClick;
import static local.blockintegrations.JobTestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import Vystorm.vystorm_core.player.PlayerInterface;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Furnace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.StandinPlayer;
import standin.server.StandinServer;
import standin.server.StandinWorld;

class FurnaceJobsTest {
    /**
     * A new temporary directory per test serves as the server root.
     */
    @TempDir
    File root;

    /**
     * CookingRecipe is abstract, so an empty anonymous subclass is made; it smelts cobblestone
     * into stone for 0.1 XP in 200 ticks, which the Speed upgrade shortens to 179.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final CookingRecipe<?> STONE = new CookingRecipe(NamespacedKey.minecraft("stone"),
            new ItemStack(Material.STONE), Material.COBBLESTONE, 0.1f, 200) {};

    @Test
    void placedFurnaceIsClaimedAndItsBoughtUpgradesChangeFurnaceEvents() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = furnaceUser(host, "Ann");
            Block block = placeFurnace(host, ann, 2, new ItemStack(Material.FURNACE));
            // The claim message must be the first one Ann receives after placing.
            assertTrue(StandinPlayer.plainMessages(ann).get(0).startsWith("You placed an upgradable Furnace."),
                    StandinPlayer.plainMessages(ann)::toString);

            PlayerInterface.setTotalExperience(ann, 200);
            sneakClick(host, ann, block);
            assertTrue(bodyText(host, ann).startsWith("Furnace, owned by Ann."), bodyText(host, ann));
            press(host, ann, "Upgrade Speed");
            press(host, ann, "Upgrade Fuel efficiency");
            // Speed cost 100 and Fuel efficiency 75, so 200 - 175 leaves 25.
            assertEquals(25, PlayerInterface.totalExperience(ann));
            assertTrue(StandinPlayer.plainMessages(ann).contains("Speed is now level 1 (100 XP spent)."));
            press(host, ann, "Upgrade Extra yield");
            // Extra yield needs 150 and only 25 are left, so it is refused.
            assertTrue(StandinPlayer.plainMessages(ann).contains("You need 150 experience points for this."));

            // With Speed at level 1, the 200-tick cook time of STONE comes out as 179.
            assertEquals(179, host.callEvent(new FurnaceStartSmeltEvent(block, new ItemStack(Material.COBBLESTONE), STONE)).getTotalCookTime());
            // With Fuel efficiency at level 1, a blaze rod's 2400 burn ticks become 2640.
            assertEquals(2640, host.callEvent(new FurnaceBurnEvent(block, new ItemStack(Material.BLAZE_ROD), 2400)).getBurnTime());

            // Another player's furnace is left alone; the owner sees its dialog, Bob does not.
            Player bob = furnaceUser(host, "Bob");
            sneakClick(host, bob, block);
            assertTrue(StandinPlayer.plainMessages(bob).contains("This furnace belongs to Ann."));
            assertTrue(host.core().api().dialogs().current(bob).isEmpty());

            // Furnaces switched off by a reload while the dialog is open take no XP for an upgrade.
            sneakClick(host, ann, block);
            host.plugin().getConfig().set("furnaces.enabled", false);
            host.plugin().saveConfig();
            host.runConsole("bi reload");
            PlayerInterface.setTotalExperience(ann, 200);
            press(host, ann, "Upgrade Extra yield");
            // The upgrade is refused after the reload, so the 200 points set just before stay
            // untouched.
            assertEquals(200, PlayerInterface.totalExperience(ann));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void multiSmeltAndXpBoostStoreExperienceTheOwnerWithdraws() throws Exception {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = furnaceUser(host, "Ann");
            Block block = placeFurnace(host, ann, 2, new ItemStack(Material.FURNACE));
            PlayerInterface.setTotalExperience(ann, 550);
            sneakClick(host, ann, block);
            press(host, ann, "Upgrade Multi-smelt");
            press(host, ann, "Upgrade XP boost");
            // Multi-smelt and XP boost together cost exactly the 550 given.
            assertEquals(0, PlayerInterface.totalExperience(ann));

            FurnaceInventory inventory = ((Furnace) block.getState()).getInventory();
            inventory.setSmelting(new ItemStack(Material.COBBLESTONE, 20));
            // Five cycles consume two cobblestone each under Multi-smelt, taking 20 down to 10 and
            // producing 10 stone.
            for (int i = 0; i < 5; i++) smelt(host, block);
            host.tick(2);
            assertEquals(10, inventory.getSmelting().getAmount());
            assertEquals(10, inventory.getResult().getAmount());

            // Per cycle: the recipe's 0.1, one extra input (0.1) and the boost share of both inputs (0.2 × 0.2).
            sneakClick(host, ann, block);
            assertTrue(labels(host, ann).contains("Take 1.20 experience"), labels(host, ann)::toString);
            assertFalse(bodyText(host, ann).contains("Skill experience"), bodyText(host, ann));
            press(host, ann, "Take 1.20 experience");
            // Only whole points are paid out: 1 of the 1.20 goes to Ann and 0.20 stays stored.
            assertEquals(1, PlayerInterface.totalExperience(ann));
            assertTrue(labels(host, ann).contains("Take 0.20 experience"), labels(host, ann)::toString);
            assertTrue(StandinPlayer.plainMessages(ann).contains("You took 1 experience from the Furnace."),
                    StandinPlayer.plainMessages(ann)::toString);
            // Broken, it drops a portable furnace whose lore shows the rest as the menu does.
            breakBlock(host, ann, block);
            ItemStack portable = StandinWorld.of(host.world()).getEntitiesByClass(Item.class).stream()
                    .map(Item::getItemStack).filter(item -> item.getType() == Material.FURNACE).findFirst().orElseThrow();
            assertTrue(portable.getItemMeta().getLore().contains("Stored experience: 0.20"),
                    portable.getItemMeta().getLore()::toString);

            // No skills plug-in: no skill experience is queued for the owner.
            host.disableAll();
            File pending = new File(host.plugin().getDataFolder(), "pending-furnace-skill-xp.json");
            // The check passes when the file is missing or does not name Ann.
            assertFalse(pending.isFile() && Files.readString(pending.toPath()).contains(ann.getUniqueId().toString()));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void brokenUpgradedFurnaceDropsAPortableItemThatRestoresOwnerAndLevels() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player ann = furnaceUser(host, "Ann");
            Block block = placeFurnace(host, ann, 2, new ItemStack(Material.FURNACE));
            PlayerInterface.setTotalExperience(ann, 100);
            sneakClick(host, ann, block);
            press(host, ann, "Upgrade Speed");

            breakBlock(host, ann, block);
            List<Item> drops = StandinWorld.of(host.world()).getEntitiesByClass(Item.class).stream().toList();
            // Exactly one drop, so the upgraded furnace replaces the plain furnace drop instead of
            // adding to it.
            assertEquals(1, drops.size());
            ItemStack portable = drops.get(0).getItemStack();
            assertFalse(portable.isSimilar(new ItemStack(Material.FURNACE)));

            Player bob = furnaceUser(host, "Bob");
            Block moved = placeFurnace(host, bob, 2, portable);
            // A tick lets the placed portable furnace take up its stored owner and levels.
            host.tick();
            // The Speed level travelled with the item: the cook time is again 179 instead of 200.
            assertEquals(179, host.callEvent(new FurnaceStartSmeltEvent(moved, new ItemStack(Material.COBBLESTONE), STONE)).getTotalCookTime());
            sneakClick(host, bob, moved);
            // Placing the portable item does not make Bob the owner; Ann keeps it.
            assertTrue(StandinPlayer.plainMessages(bob).contains("This furnace belongs to Ann."),
                    StandinPlayer.plainMessages(bob)::toString);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void blueprintCopiesLevelsTransferHandsOverAndLegacySkillXpIsImported() throws Exception {
        // The legacy file must exist before the host starts so the plugin finds it when it
        // enables.
        File data = new File(root, "plugins/BlockIntegrations");
        data.mkdirs();
        // The same id the server gives a player named Ann, so the yaml key matches her once she
        // joins.
        String annId = StandinServer.playerId("Ann").toString();
        Files.writeString(new File(data, "pending-mcmmo-furnace-xp.yml").toPath(), "pending:\n  " + annId + ": 2.5\n");
        try (Host host = new Host(root, getClass().getClassLoader())) {
            // After import the legacy file is renamed with a .migrated suffix.
            assertTrue(new File(data, "pending-mcmmo-furnace-xp.yml.migrated").isFile());
            Player ann = furnaceUser(host, "Ann");
            Block first = placeFurnace(host, ann, 2, new ItemStack(Material.FURNACE));
            PlayerInterface.setTotalExperience(ann, 200);
            sneakClick(host, ann, first);
            assertTrue(bodyText(host, ann).contains("Skill experience waiting for the owner: 2.50"), bodyText(host, ann));
            press(host, ann, "Upgrade Speed");
            press(host, ann, "Save blueprint");
            assertTrue(StandinPlayer.plainMessages(ann).contains("Blueprint saved."));

            Block second = placeFurnace(host, ann, 4, new ItemStack(Material.FURNACE));
            sneakClick(host, ann, second);
            // The blueprint holds only Speed level 1, so applying it buys one upgrade for 100 XP,
            // the rest of Ann's 200.
            press(host, ann, "Apply blueprint (1 upgrades, 100 XP)");
            assertTrue(StandinPlayer.plainMessages(ann).contains("Blueprint applied: 1 upgrades for 100 XP."),
                    StandinPlayer.plainMessages(ann)::toString);
            assertEquals(179, host.callEvent(new FurnaceStartSmeltEvent(second, new ItemStack(Material.COBBLESTONE), STONE)).getTotalCookTime());

            Player bob = furnaceUser(host, "Bob");
            sneakClick(host, ann, second);
            press(host, ann, "Give furnace away");
            press(host, ann, "Bob");
            press(host, ann, "Yes");
            assertTrue(StandinPlayer.plainMessages(bob).contains("You now own this furnace."));
            // The second furnace has stored no experience yet, so the handover pays Ann 0.
            assertTrue(StandinPlayer.plainMessages(ann).contains("Bob now owns the furnace. You got 0 stored experience."),
                    StandinPlayer.plainMessages(ann)::toString);
            sneakClick(host, bob, second);
            assertTrue(bodyText(host, bob).startsWith("Furnace, owned by Bob."));

            host.server().dispatchCommand(ann, "bi furnaces");
            assertTrue(StandinPlayer.plainMessages(ann).stream().anyMatch(m -> m.startsWith("Upgrades: speed, fuel efficiency")),
                    StandinPlayer.plainMessages(ann)::toString);

            // Under a configured cap a saved blueprint of higher levels buys every step the cap allows.
            host.plugin().getConfig().set("furnaces.upgrades.maximum-level", 1);
            host.plugin().saveConfig();
            host.runConsole("bi reload");
            // The blueprint is written straight into Ann's persistent data under the plugin's
            // blueprint-furnace key, one entry per upgrade.
            ann.getPersistentDataContainer().set(new NamespacedKey(host.plugin(), "blueprint-furnace"),
                    PersistentDataType.INTEGER_ARRAY, new int[] {3, 3, 3, 3, 3});
            Block third = placeFurnace(host, ann, 6, new ItemStack(Material.FURNACE));
            PlayerInterface.setTotalExperience(ann, 875);
            sneakClick(host, ann, third);
            press(host, ann, "Apply blueprint (5 upgrades, 875 XP)");
            assertTrue(StandinPlayer.plainMessages(ann).contains("Blueprint applied: 5 upgrades for 875 XP."),
                    StandinPlayer.plainMessages(ann)::toString);
            assertEquals(List.of(), host.server().errors());
        }
    }

    // ---- helpers ----

    private static Player furnaceUser(Host host, String name) {
        // Builds a player who has the furnace permission strings used by every test in this class.
        return user(host, name, "blockintegrations.furnaces", "blockintegrations.furnaces.upgrade", "blockintegrations.use");
    }

    private static Block placeFurnace(Host host, Player placer, int x, ItemStack item) {
        // Furnaces sit on the row y=64, z=2; callers pass different x values so they never share a
        // block.
        Block block = host.world().getBlockAt(x, 64, 2);
        placeAndTick(host, placer, block, item);
        return block;
    }

    /** One finished cycle as the server runs it: the smelt event, then the input shrinks and the result is stored. */
    private static void smelt(Host host, Block block) {
        FurnaceInventory inventory = ((Furnace) block.getState()).getInventory();
        ItemStack source = inventory.getSmelting();
        // The amount read before the event tells whether a listener changed the input slot.
        int before = source.getAmount();
        // The event gets a clone so a listener changing the event's source does not change the
        // slot directly.
        FurnaceSmeltEvent event = host.callEvent(new FurnaceSmeltEvent(block, source.clone(), STONE.getResult(), STONE));
        if (event.isCancelled()) return;
        ItemStack now = inventory.getSmelting();
        // The server shrinks the stack it read before the event; a slot a listener replaced stays as set.
        if (now != null && now.getAmount() == before) now.setAmount(before - 1);
        inventory.setSmelting(now);
        ItemStack output = inventory.getResult();
        ItemStack result = event.getResult().clone();
        // The result is added to what the output slot already holds, so 2 stone on 2 stone gives
        // 4.
        if (output != null) result.setAmount(output.getAmount() + result.getAmount());
        inventory.setResult(result);
        ((Furnace) block.getState(false)).getRecipesUsed().merge(STONE, 1, Integer::sum);
    }
}
