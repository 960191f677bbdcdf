/*
 * Holds one placed tower's upgrade levels, banked experience, loot inventory, attack timing and
 * control settings. The shorter constructors chain to the full one, which clamps each level to
 * 0..maxLevel and forces levels to 0 for non-upgradeable types. upgrade checks a cap only for
 * looting, against TowerUpgrade.LOOTING.maximumLevel; the other levels grow by one per call. The
 * loot array is copied both in and out, so no caller holds the tower's own array.
 */
package local.blockintegrations;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One placed tower's progression.
 */
final class Tower {
    final BlockKey key;
    final TowerType type;
    private int damageLevel;
    private int rangeLevel;
    private int speedLevel;
    private int lootingLevel;
    private int storedExperience;
    private ItemStack[] lootContents;
    long nextAttackTick;
    TowerControls.TargetProfile targetProfile =
            TowerControls.TargetProfile.ALL;
    TowerControls.RedstoneMode redstoneMode =
            TowerControls.RedstoneMode.ALWAYS;
    final TowerControls controls = new TowerControls();
    private UUID owner;

    Tower(BlockKey key, TowerType type, int damageLevel, int rangeLevel, int speedLevel, int maxLevel) {
        // Chains with looting level 0, no stored experience and an empty loot array.
        this(key, type, damageLevel, rangeLevel, speedLevel, 0,
                maxLevel, 0, new ItemStack[0]);
    }

    Tower(BlockKey key, TowerType type, int damageLevel, int rangeLevel,
          int speedLevel, int maxLevel, int storedExperience, ItemStack[] lootContents) {
        // Same as the full constructor with looting fixed at level 0.
        this(key, type, damageLevel, rangeLevel, speedLevel, 0,
                maxLevel, storedExperience, lootContents);
    }

    /** Full constructor; levels are clamped, and non-upgradeable towers keep level 0. */
    Tower(BlockKey key, TowerType type, int damageLevel, int rangeLevel,
          int speedLevel, int lootingLevel, int maxLevel,
          int storedExperience, ItemStack[] lootContents) {
        this.key = key;
        this.type = type;
        this.damageLevel = type.upgradeable ? clamp(damageLevel, maxLevel) : 0;
        this.rangeLevel = type.upgradeable ? clamp(rangeLevel, maxLevel) : 0;
        this.speedLevel = type.upgradeable ? clamp(speedLevel, maxLevel) : 0;
        // Looting uses the smaller of the two caps: with caps 5 and 3, a requested looting level
        // of 7 becomes 3.
        this.lootingLevel = type.upgradeable
                ? clamp(lootingLevel,
                Math.min(maxLevel, TowerUpgrade.LOOTING.maximumLevel)) : 0;
        // Negative experience from the caller is stored as 0.
        this.storedExperience = Math.max(0, storedExperience);
        setLootContents(lootContents);
    }

    UUID owner() { return owner; }
    void owner(UUID owner) { this.owner = owner; }

    int level(TowerUpgrade upgrade) {
        return switch (upgrade) {
            case DAMAGE -> damageLevel;
            case RANGE -> rangeLevel;
            case SPEED -> speedLevel;
            case LOOTING -> lootingLevel;
        };
    }

    void upgrade(TowerUpgrade upgrade) {
        if (!type.upgradeable) {
            return;
        }
        switch (upgrade) {
            case DAMAGE -> damageLevel++;
            case RANGE -> rangeLevel++;
            case SPEED -> speedLevel++;
            case LOOTING -> {
                if (lootingLevel < TowerUpgrade.LOOTING.maximumLevel) {
                    lootingLevel++;
                }
            }
        }
    }

    int storedExperience() { return storedExperience; }

    void addStoredExperience(int amount) {
        if (amount <= 0) {
            return;
        }
        // The sum is done in long so it cannot wrap: Integer.MAX_VALUE - 5 plus 10 saturates at
        // Integer.MAX_VALUE instead of turning negative.
        storedExperience = (int) Math.min(Integer.MAX_VALUE,
                (long) storedExperience + amount);
    }

    int withdrawStoredExperience() {
        // Hands out the whole balance and resets it, so a second call returns 0.
        int payout = storedExperience;
        storedExperience = 0;
        return payout;
    }

    ItemStack[] lootContents(int size) {
        // copyOf pads with nulls or truncates: 3 stored stacks read with size 5 give 2 trailing
        // nulls. A negative size yields an empty array.
        return Arrays.copyOf(lootContents, Math.max(0, size));
    }

    void setLootContents(ItemStack[] contents) {
        if (contents == null) {
            lootContents = new ItemStack[0];
            return;
        }
        // A null array becomes empty; otherwise the copy keeps later edits to the caller's array
        // from reaching the tower.
        lootContents = Arrays.copyOf(contents, contents.length);
    }

    private static int clamp(int value, int maxLevel) {
        // For example clamp(-2, 5) is 0 and clamp(8, 5) is 5.
        return Math.max(0, Math.min(maxLevel, value));
    }
}
