/*
 * Unit tests for the pure anvil calculations, which need no running server, plus item merging on
 * real ItemStacks. Each test pins a formula with small worked values, including clamping, rounding
 * and overflow edges.
 */
package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class AnvilRulesTest {

    @Test
    void onlyTheThreeAnvilsAreSupported() {
        assertTrue(AnvilRules.supports(Material.ANVIL));
        assertTrue(AnvilRules.supports(Material.CHIPPED_ANVIL));
        assertTrue(AnvilRules.supports(Material.DAMAGED_ANVIL));
        assertFalse(AnvilRules.supports(Material.CHEST));
    }

    @Test
    void everyUpgradeHasAMaximumAndUnknownOnesHaveNone() {
        // The upgrades' maxima in list order are 10, 5 and 1. An unknown id has a maximum of 0.
        assertEquals(List.of(10, 5, 1), AnvilRules.UPGRADES.stream().map(AnvilRules::maximum).toList());
        assertEquals(0, AnvilRules.maximum("speed"));
    }

    @Test
    void costGrowsWithTheSquareOfTheNextLevelExceptDurability() {
        // Efficiency at level 2 costs for level 3: 3² × 30 = 270. Enchantments at level 0 costs 1²
        // × 30 = 30. Durability ignores the level and costs the flat 99.
        assertEquals(270, AnvilRules.cost("efficiency", 2, 30, 99));
        assertEquals(30, AnvilRules.cost("enchantments", 0, 30, 99));
        assertEquals(99, AnvilRules.cost("durability", 7, 30, 99));
        // Level 9 needs 10² = 100 times a base of MAX_VALUE / 50, which overflows int. The test
        // expects an exception instead of a wrapped value.
        assertThrows(ArithmeticException.class,
                () -> AnvilRules.cost("efficiency", 9, Integer.MAX_VALUE / 50, 0));
    }

    @Test
    void repairCostTakesFivePercentPerEfficiencyLevelRoundedUp() {
        // Level 3 takes 15% off 10, which leaves 8.5, rounded up to 9. A negative level counts as
        // none. Level 20 still leaves 5, so the cut stops at half.
        assertEquals(9, AnvilRules.repairCost(10, 3));
        assertEquals(10, AnvilRules.repairCost(10, -3));
        assertEquals(5, AnvilRules.repairCost(10, 20));
        // Exact multiples stay exact: 100 at efficiency 9 is 55, not 56.
        assertEquals(55, AnvilRules.repairCost(100, 9));
        assertEquals(0, AnvilRules.repairCost(0, 5));
        // A zero or negative cost comes back unchanged.
        assertEquals(-4, AnvilRules.repairCost(-4, 5));
    }

    @Test
    void mergedLevelStepsUpEqualLevelsUpToTheBonusCap() {
        // Equal levels of 5 step up to 6 because the bonus of 2 lets the result pass the cap of 5.
        // With no bonus it stays at 5. Unequal levels take the higher one, and two zeros give 0.
        assertEquals(6, AnvilRules.mergedLevel(5, 5, 5, 2));
        assertEquals(5, AnvilRules.mergedLevel(5, 5, 5, 0));
        assertEquals(4, AnvilRules.mergedLevel(2, 4, 5, 0));
        assertEquals(0, AnvilRules.mergedLevel(0, 0, 5, 0));
        // Never below the existing level, even above the cap.
        assertEquals(8, AnvilRules.mergedLevel(8, 1, 5, 0));
        // The bonus is clamped to 0..5 and the cap to 255.
        assertEquals(10, AnvilRules.mergedLevel(10, 10, 5, 9));
        // A bonus of -3 counts as 0, and 3 plus 3 steps up to 4, which is within the cap.
        assertEquals(4, AnvilRules.mergedLevel(3, 3, 5, -3));
        assertEquals(255, AnvilRules.mergedLevel(255, 255, 255, 5));
    }

    @Test
    void enchantMergesOnlyWhatTheVanillaResultKept() {
        ItemStack left = pickaxe(true), right = pickaxe(true), vanilla = pickaxe(true);
        // The result carries Silk Touch II while the vanilla item keeps level 1, so merging builds
        // a separate item.
        ItemStack merged = AnvilRules.enchant(left, right, vanilla, 2);
        assertEquals(2, merged.getItemMeta().getEnchants().get(Enchantment.SILK_TOUCH));
        assertEquals(1, vanilla.getItemMeta().getEnchants().get(Enchantment.SILK_TOUCH));

        // When the vanilla result has no Silk Touch, the merge does not add it.
        ItemStack rejected = AnvilRules.enchant(left, right, pickaxe(false), 2);
        assertFalse(rejected.getItemMeta().hasEnchant(Enchantment.SILK_TOUCH));

        // With no right item, or air, the vanilla result is returned as is.
        assertEquals(vanilla, AnvilRules.enchant(left, null, vanilla, 2));
        assertEquals(vanilla, AnvilRules.enchant(left, new ItemStack(Material.AIR), vanilla, 2));
    }

    private static ItemStack pickaxe(boolean silkTouch) {
        ItemStack item = new ItemStack(Material.IRON_PICKAXE);
        if (silkTouch) {
            ItemMeta meta = item.getItemMeta();
            meta.addEnchant(Enchantment.SILK_TOUCH, 1, true);
            item.setItemMeta(meta);
        }
        return item;
    }
}
