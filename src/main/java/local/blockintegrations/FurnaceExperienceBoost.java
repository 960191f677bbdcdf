package local.blockintegrations;

/** Pure helpers for the furnace experience bonus. */
final class FurnaceExperienceBoost {
    private FurnaceExperienceBoost() {}

    /** The total experience multiplier for an upgrade level and configured bonus per level. */
    static double multiplier(int level, double bonusPerLevel) {
        // The level is clamped to 0 up to the XP boost maximum, and a NaN, infinite or negative
        // bonus counts as 0.
        int safeLevel = Math.max(0, Math.min(FurnaceUpgrade.XP_BOOST.maximumLevel, level));
        double safeBonus = Double.isFinite(bonusPerLevel) ? Math.max(0.0, bonusPerLevel) : 0.0;
        return 1.0 + safeLevel * safeBonus;
    }

    /**
     * Returns the experience added when more than one input is completed by the same smelting event.
     *
     * @param recipeExperience the experience value defined by the smelting recipe
     * @param additionalInputs completed inputs beyond the first input normally awarded after one cycle
     * @param boostLevel the current experience boost level
     * @param bonusPerLevel the fractional increase granted by each level
     */
    static double additionalExperience(
            double recipeExperience, int additionalInputs, int boostLevel, double bonusPerLevel) {
        double safeRecipeExperience = Double.isFinite(recipeExperience) ? Math.max(0.0, recipeExperience) : 0.0;
        int safeAdditionalInputs = Math.max(0, additionalInputs);
        int processedInputs = 1 + safeAdditionalInputs;
        double boostBonus = multiplier(boostLevel, bonusPerLevel) - 1.0;
        // The first input's base experience is left out, but its boost share is added. For
        // example, recipe 0.7, 2 additional inputs and level 2 at 0.25 give 0.7 * (2 + 3 * 0.5) =
        // 2.45.
        return safeRecipeExperience * (safeAdditionalInputs + processedInputs * boostBonus);
    }
}
