// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack output;
    private String[] rows = new String[0];
    private Map<Character, ItemStack> ingredients = new LinkedHashMap<>();

    /**
     * An AIR result is accepted here; the server API's constructor throws IllegalArgumentException
     * for it.
     */
    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = Objects.requireNonNull(key, "key cannot be null");
        this.output = new ItemStack(result);
    }

    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        }
        int width = -1;
        for (String row : shape) {
            Objects.requireNonNull(row, "Shape cannot have null rows");
            if (row.isEmpty() || row.length() > 3) {
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
            }
            if (width != -1 && width != row.length()) {
                throw new IllegalArgumentException("Crafting recipes must be rectangular");
            }
            width = row.length();
        }
        rows = shape.clone();
        Map<Character, ItemStack> kept = new LinkedHashMap<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                kept.put(c, ingredients.get(c));
            }
        }
        ingredients = kept;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        if (!ingredients.containsKey(key)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, new ItemStack(ingredient));
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> result = new HashMap<>();
        for (Map.Entry<Character, ItemStack> entry : ingredients.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().clone());
        }
        return result;
    }

    @Override
    public ItemStack getResult() {
        return output.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
