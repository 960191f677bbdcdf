/*
 * Rebuilds a furnace's stored experience from a persisted fractional remainder plus each used
 * recipe's experience times its use count, then splits that total into whole points and a
 * leftover. Unlike the skill variant, payablePoints adds no epsilon, so 0.9999999 pays nothing.
 */
package local.blockintegrations;

import java.util.Map;

import org.bukkit.inventory.CookingRecipe;

final class FurnaceStoredExperience {
    private FurnaceStoredExperience() {}

    static double total(double persistedRemainder, Map<? extends CookingRecipe<?>, Integer> recipesUsed) {
        double total = Double.isFinite(persistedRemainder) ? Math.max(0.0D, persistedRemainder) : 0.0D;
        for (Map.Entry<? extends CookingRecipe<?>, Integer> entry : recipesUsed.entrySet()) {
            CookingRecipe<?> recipe = entry.getKey();
            Integer count = entry.getValue();
            // Null, non-positive or non-finite entries are skipped, so one bad entry does not void
            // the whole total.
            if (recipe == null || count == null || count <= 0 || !Float.isFinite(recipe.getExperience())) {
                continue;
            }
            total = addRecipeExperience(total, recipe.getExperience(), count);
        }
        return total;
    }

    static double addRecipeExperience(double storedExperience, double recipeExperience, int sources) {
        if (!Double.isFinite(storedExperience) || !Double.isFinite(recipeExperience) || sources <= 0) {
            // An invalid recipe value or source count leaves the stored amount as it was, except
            // that a negative amount is clamped to zero and a non-finite one is reset to zero.
            return Double.isFinite(storedExperience) ? Math.max(0.0D, storedExperience) : 0.0D;
        }
        return Math.max(0.0D, storedExperience) + Math.max(0.0D, recipeExperience) * sources;
    }

    static int payablePoints(double storedExperience) {
        if (!Double.isFinite(storedExperience) || storedExperience < 1.0D) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(storedExperience));
    }

    static double remainder(double storedExperience, int pointsPaid) {
        if (!Double.isFinite(storedExperience)) {
            return 0.0D;
        }
        return Math.max(0.0D, storedExperience - Math.max(0, pointsPaid));
    }
}
