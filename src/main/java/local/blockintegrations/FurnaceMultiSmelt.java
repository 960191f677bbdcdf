package local.blockintegrations;

/** Pure helpers for the Multi-Smelt furnace upgrade. */
final class FurnaceMultiSmelt {
    private FurnaceMultiSmelt() {}

    /** Extra inputs and output for one finished cook cycle, limited by level, spare input and output space. */
    static Plan plan(int level, int sourceAmount, int storedOutputAmount, int eventResultAmount,
                     int resultPerInput, int maximumStackSize) {
        int safeLevel = Math.max(0, level);
        // The normal cycle already consumes one input, so only the rest can become extra inputs.
        int availableExtraInputs = Math.max(0, sourceAmount - 1);
        int safeResultPerInput = Math.max(1, resultPerInput);
        int availableOutputSpace = Math.max(0, maximumStackSize - Math.max(0, storedOutputAmount)
                - Math.max(0, eventResultAmount));
        // Level 3, 5 inputs, 60 stored, 1 result each, an event result of 1 and a stack of 64
        // leave 3 free slots, so the plan is 3 extra inputs and 3 extra output.
        int additionalInputs = Math.min(safeLevel, Math.min(availableExtraInputs,
                availableOutputSpace / safeResultPerInput));
        return new Plan(additionalInputs, additionalInputs * safeResultPerInput);
    }

    /** The total items processed by one cook cycle at an upgrade level. */
    static int itemsPerCycle(int level) { return 1 + Math.max(0, level); }

    record Plan(int additionalInputs, int additionalOutput) {}
}
