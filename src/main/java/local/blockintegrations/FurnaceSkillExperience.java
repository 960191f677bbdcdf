/*
 * Computes furnace experience from the recipe's experience, the number of extra inputs smelted
 * together and a boost multiplier. It then splits a fractional stored total into whole points to
 * pay and a leftover to keep. Call payablePoints first, then pass the points actually paid to
 * remainder.
 */
package local.blockintegrations;

final class FurnaceSkillExperience {
    private static final double EPSILON = 1.0E-7;

    private FurnaceSkillExperience() {}

    static double total(int recipeExperience, int additionalInputs, int boostLevel, double perLevel) {
        int safeRecipeExperience = Math.max(0, recipeExperience);
        int processedInputs = 1 + Math.max(0, additionalInputs);
        // Example: recipe 2, additionalInputs 3 and multiplier 1.5 give 2 × 4 × 1.5 = 12.0.
        return safeRecipeExperience * processedInputs
                * FurnaceExperienceBoost.multiplier(boostLevel, perLevel);
    }

    static double amountToTransfer(int recipeExperience, int additionalInputs, int boostLevel, double perLevel,
            boolean preExtractManner) {
        double total = total(recipeExperience, additionalInputs, boostLevel, perLevel);
        if (preExtractManner) {
            // Subtracting the base recipe amount moves only the extra from inputs and boost, so
            // the 12.0 above becomes 10.0.
            total -= Math.max(0, recipeExperience);
        }
        return Math.max(0.0D, total);
    }

    static int payablePoints(double storedExperience) {
        if (!Double.isFinite(storedExperience) || storedExperience <= 0.0D) {
            return 0;
        }
        // Tiny floating-point residue must not leave a paid level stranded
        // as 0.999999999. This adjustment is far smaller than one XP point.
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(storedExperience + EPSILON));
    }

    static double remainder(double storedExperience, int pointsPaid) {
        if (!Double.isFinite(storedExperience) || storedExperience <= 0.0D) {
            return 0.0D;
        }
        return Math.max(0.0D, storedExperience - Math.max(0, pointsPaid));
    }
}
