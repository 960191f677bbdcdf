/*
 * Holds the outcome of an upgrade attempt with a level and a cost. of() sets both numbers to zero,
 * and done() is true only for DONE.
 */
package local.blockintegrations;

record UpgradeResult(UpgradeResult.Outcome outcome, int level, int cost) {
    enum Outcome { NO_PERMISSION, DENIED, AREA_DENIED, GONE, NOT_UPGRADEABLE, UNSUPPORTED, STORAGE, MAXED,
        CHANGED, NEED_XP, DONE }

    static UpgradeResult of(Outcome outcome) { return new UpgradeResult(outcome, 0, 0); }
    boolean done() { return outcome == Outcome.DONE; }
}
