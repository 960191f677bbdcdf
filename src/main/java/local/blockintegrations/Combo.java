package local.blockintegrations;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A combo instance: its type, the owner, the upgrade levels, and any
 * combo-specific state.
 */
final class Combo {
    final BlockKey key;
    final ComboType type;
    private final Map<ComboUpgrade, Integer> levels = new EnumMap<>(ComboUpgrade.class);
    private final int maximumLevel;
    private UUID owner;
    /** Custom display name (null = the generic label). */
    private String name;
    /** Stored experience, never negative. */
    private int storedXp;

    Combo(BlockKey key, ComboType type, Map<ComboUpgrade, Integer> stored, int maximumLevel) {
        this.key = key;
        this.type = type;
        // The maximum is at least 1, so every supported upgrade can rise at least once.
        this.maximumLevel = Math.max(1, maximumLevel);
        // Only seed levels this type actually defines, clamped to the configured cap.
        for (ComboUpgrade u : ComboUpgrade.values()) {
            // A missing stored entry means level 0. A stored 7 with a maximum of 5 loads as 5, and
            // -3 loads as 0.
            int saved = stored.getOrDefault(u, 0);
            // An unsupported upgrade is always 0, even if a nonzero level was stored for it.
            levels.put(u, type.supports(u) ? Math.max(0, Math.min(this.maximumLevel, saved)) : 0);
        }
    }

    /** The harvest profile; defaults to {@link HarvestProfile#ALL}. */
    private HarvestProfile harvestProfile = HarvestProfile.ALL;

    HarvestProfile harvestProfile() { return harvestProfile; }

    /** Sets the harvest profile; null falls back to {@link HarvestProfile#ALL}. */
    void harvestProfile(HarvestProfile profile) { this.harvestProfile = profile == null ? HarvestProfile.ALL : profile; }

    /** Automation state. */
    private boolean automatic;
    /**
     * -1 means no automatic run has happened yet.
     */
    private long lastAutoRun = -1L;
    private int lastAutoMoved;

    boolean automatic() { return automatic; }

    void automatic(boolean automatic) { this.automatic = automatic; }

    /** Game time of the last automatic run; -1 until the first run. */
    long lastAutoRun() { return lastAutoRun; }

    /** How much the last automatic run moved. */
    int lastAutoMoved() { return lastAutoMoved; }

    /** Records an automatic run at {@code gameTime} that moved {@code moved} (never negative). */
    void autoRan(long gameTime, int moved) { lastAutoRun = gameTime; lastAutoMoved = Math.max(0, moved); }

    /** Warp Pad: guests of this pad, in insertion order. */
    private final Set<UUID> padGuests = new LinkedHashSet<>();

    /** Warp Pad: whether this pad is open to the public. */
    private boolean publicPad;

    boolean publicPad() { return publicPad; }

    void publicPad(boolean publicPad) { this.publicPad = publicPad; }

    /**
     * This is the live set, not a copy, so guests are added and removed through it.
     */
    Set<UUID> padGuests() { return padGuests; }

    /** Custom display name, or {@code null} to show the localised generic label. */
    String name() { return name; }

    void name(String name) { this.name = name; }

    int storedXp() { return storedXp; }

    void storedXp(int storedXp) { this.storedXp = Math.max(0, storedXp); }

    UUID owner() { return owner; }

    void owner(UUID owner) { this.owner = owner; }

    int level(ComboUpgrade upgrade) { return levels.getOrDefault(upgrade, 0); }

    /** Raise an upgrade by one level, up to the configured maximum. */
    boolean upgrade(ComboUpgrade upgrade) {
        // No payment required.
        return upgrade(upgrade, maximumLevel, () -> true);
    }

    /** Cap-checked buy: the level only rises if {@code payment} is granted. */
    boolean upgrade(ComboUpgrade upgrade, int effectiveMax, BooleanSupplier payment) {
        // Payment is asked for last, so it is only taken when the type supports the upgrade and
        // the level is below effectiveMax. effectiveMax is used as given and is not clamped to the
        // configured maximum.
        if (!type.supports(upgrade) || level(upgrade) >= effectiveMax
                || !payment.getAsBoolean()) return false;
        levels.put(upgrade, level(upgrade) + 1);
        return true;
    }
}
