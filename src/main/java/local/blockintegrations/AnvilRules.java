/*
 * Computes anvil upgrade caps and costs, discounts repair costs by an efficiency level, and raises
 * enchantment levels on a vanilla anvil result, letting merges exceed the vanilla maximum by a
 * bonus.
 */
package local.blockintegrations;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

final class AnvilRules {
    static boolean supports(Material m) { return m == Material.ANVIL || m == Material.CHIPPED_ANVIL || m == Material.DAMAGED_ANVIL; }

    static final List<String> UPGRADES = List.of("efficiency","enchantments","durability");

    static int maximum(String u){ return switch(u){case "efficiency"->10;case "enchantments"->5;case "durability"->1;default->0;}; }
    /**
     * Durability costs a flat amount; other upgrades cost base times (level+1) squared, so base 3
     * at level 2 gives 27, and overflow throws ArithmeticException.
     */
    static int cost(String upgrade, int level, int base, int durabilityCost){ return upgrade.equals("durability") ? durabilityCost : Math.multiplyExact(base, (level+1)*(level+1)); }
    /**
     * Each efficiency level, clamped to 0..10, cuts 5% and rounds up to at least 1: cost 7 at
     * efficiency 10 gives 4.
     */
    static int repairCost(int cost, int efficiency){ return cost<=0 ? cost : Math.max(1,(int)Math.ceil(cost*(20D-Math.clamp(efficiency,0,10))/20D)); }
    static int mergedLevel(int before, int input, int vanillaMax, int enchantments){
        // Equal positive levels combine into one higher; otherwise the higher level wins.
        int requested = before>0 && before==input ? before+1 : Math.max(before,input);
        // The cap is the vanilla maximum plus a 0..5 bonus, at most 255 and never below the left
        // level.
        return Math.min(requested, Math.max(before, Math.min(255, vanillaMax + Math.clamp(enchantments,0,5))));
    }

    static Map<Enchantment,Integer> enchants(ItemMeta m){ return m instanceof EnchantmentStorageMeta s?s.getStoredEnchants():m.getEnchants(); }

    static ItemStack enchant(ItemStack left, ItemStack right, ItemStack vanilla, int bonus){
        ItemStack result=vanilla.clone();
        if(right==null||right.getType().isAir()||left==null) return result;
        ItemMeta out=result.getItemMeta();
        Map<Enchantment,Integer> old=enchants(left.getItemMeta()), accepted=enchants(out);
        for(Map.Entry<Enchantment,Integer> e:enchants(right.getItemMeta()).entrySet()){
            Enchantment enchant=e.getKey();
            // Only enchantments the vanilla result already carries are raised.
            if(!accepted.containsKey(enchant)) continue;
            int next=mergedLevel(old.getOrDefault(enchant,0),e.getValue(),enchant.getMaxLevel(),bonus);
            if(out instanceof EnchantmentStorageMeta s) s.addStoredEnchant(enchant,next,true); else out.addEnchant(enchant,next,true);
        }
        result.setItemMeta(out); return result;
    }
}
