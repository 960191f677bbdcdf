/*
 * Lists the furnace upgrade kinds, each with its config key and level cap: the xp boost caps at 5
 * and the others at 10.
 */
package local.blockintegrations;

enum FurnaceUpgrade {
    SPEED("speed", 10),
    FUEL("fuel", 10),
    YIELD("yield", 10),
    MULTISMELT("multismelt", 10),
    XP_BOOST("xp-boost", 5);

    final String configKey;
    final int maximumLevel;

    FurnaceUpgrade(String configKey, int maximumLevel) {
        this.configKey = configKey;
        this.maximumLevel = maximumLevel;
    }

    String nameKey() { return "furnace-upgrade." + configKey; }
}
