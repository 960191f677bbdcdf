/*
 * Four upgrade kinds, each holding a config key that also forms its message key after the
 * "combo-upgrade." prefix.
 */
package local.blockintegrations;

/** Player-installed quality upgrades shared by combination contraptions. */
enum ComboUpgrade {
    RANGE("range"),
    POWER("power"),
    DURATION("duration"),
    COOLDOWN("cooldown");

    final String configKey;

    ComboUpgrade(String configKey) {
        this.configKey = configKey;
    }

    String nameKey() {
        return "combo-upgrade." + configKey;
    }
}
