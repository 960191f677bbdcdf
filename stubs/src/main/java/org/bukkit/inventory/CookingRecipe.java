// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack output;
    private ItemStack input;
    private float experience;
    private int cookingTime;

    /**
     * An AIR result is accepted here; the server API's constructor throws IllegalArgumentException
     * for it.
     */
    public CookingRecipe(NamespacedKey key, ItemStack result, Material source, float experience, int cookingTime) {
        this.key = Objects.requireNonNull(key, "key cannot be null");
        this.output = new ItemStack(result);
        this.input = new ItemStack(source);
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public ItemStack getInput() {
        return input.clone();
    }

    @SuppressWarnings("unchecked")
    @Override
    public ItemStack getResult() {
        return output.clone();
    }

    public float getExperience() {
        return experience;
    }

    public int getCookingTime() {
        return cookingTime;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
