// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.enchantments;

public class EnchantmentOffer {
    private Enchantment enchantment;
    private int enchantmentLevel;
    private int cost;

    public EnchantmentOffer(Enchantment enchantment, int enchantmentLevel, int cost) {
        this.enchantment = enchantment;
        this.enchantmentLevel = enchantmentLevel;
        this.cost = cost;
    }

    public Enchantment getEnchantment() {
        return enchantment;
    }

    public void setEnchantment(Enchantment enchantment) {
        // A null enchantment is accepted here; the server API rejects it with an exception.
        this.enchantment = enchantment;
    }

    public int getEnchantmentLevel() {
        return enchantmentLevel;
    }

    public void setEnchantmentLevel(int enchantmentLevel) {
        if (enchantmentLevel <= 0) {
            throw new IllegalArgumentException("The enchantment level must be greater than 0");
        }
        this.enchantmentLevel = enchantmentLevel;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        if (cost <= 0) {
            throw new IllegalArgumentException("The cost must be greater than 0");
        }
        this.cost = cost;
    }
}
