/*
 * Keeps a tower's access list as a map from player UUID to a bitmask of rights, plus enums that
 * filter targets and gate power on redstone. toggle flips one right's bit and adds a new player
 * only while fewer than 32 are listed. It drops a player whose mask reaches zero, so stored masks
 * are never zero. snapshot turns the map into string keys for saving, and load replaces every
 * entry, skipping malformed ones and stopping at 32. Both enum loaders give the most permissive
 * value for a missing name and the most restrictive one for an unknown name.
 */
package local.blockintegrations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.EntityType;

/** Per-tower access bits for each listed player. */
final class TowerControls {
    /**
     * The bits 1, 2 and 4 are distinct powers of two, so one int can hold any mix of rights; load
     * accepts only masks within 7.
     */
    enum Right {
        USE(1),
        LOOT(2),
        UPGRADE(4);
        final int bit;

        Right(int bit) {
            this.bit = bit;
        }
    }

    /** Filter of entity types a tower may target. */
    enum TargetProfile {
        ALL, UNDEAD, ARTHROPODS, RAIDERS, NONE;
        boolean includes(EntityType type) {
            return switch (this) {
                case ALL -> true;
                case UNDEAD -> switch (type) { case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, SKELETON, STRAY, WITHER_SKELETON, BOGGED, PHANTOM, ZOMBIFIED_PIGLIN, WITHER -> true; default -> false; };
                case ARTHROPODS -> switch (type) { case SPIDER, CAVE_SPIDER, SILVERFISH, ENDERMITE -> true; default -> false; };
                case RAIDERS -> switch (type) { case PILLAGER, VINDICATOR, EVOKER, RAVAGER, WITCH, VEX -> true; default -> false; };
                case NONE -> false;
            };
        }
        /**
         * A null name means nothing was saved and gives ALL, while an unrecognized name gives
         * NONE.
         */
        static TargetProfile load(String saved) {
            if (saved == null) return ALL;
            try {
                return valueOf(saved);
            } catch (IllegalArgumentException corrupted) {
                return NONE; // never widen targeting after corrupted data
            }
        }
    }

    /** Tower power switch driven by a redstone signal. */
    enum RedstoneMode {
        ALWAYS, POWERED, UNPOWERED, DISABLED;
        /**
         * For example, POWERED with powered=false is inactive, UNPOWERED with powered=false is
         * active, and DISABLED is never active.
         */
        boolean active(boolean powered) { return this == ALWAYS || (this == POWERED && powered) || (this == UNPOWERED && !powered); }
        static RedstoneMode load(String saved) {
            if (saved == null) return ALWAYS;
            try { return valueOf(saved); } catch (IllegalArgumentException corrupted) { return DISABLED; }
        }
    }

    /**
     * Insertion order is kept so the access list saves in the order players were added.
     */
    private final Map<UUID, Integer> grants = new LinkedHashMap<>();

    boolean allows(UUID player, Right right) {
        return (grants.getOrDefault(player, 0) & right.bit) != 0;
    }

    /** @return true unless the access list is full. Existing players may always change their bits. */
    boolean toggle(UUID player, Right right) {
        int current = grants.getOrDefault(player, 0);
        // A player with no bits counts as new and is refused once 32 are listed, while listed
        // players can still change their bits.
        if (current == 0 && grants.size() >= 32) return false;
        // Example: current 3 (USE|LOOT) toggled by LOOT gives 1; toggling USE then gives 0, which
        // removes the player.
        int replacement = current ^ right.bit;
        if (replacement == 0) grants.remove(player);
        else grants.put(player, replacement);
        return true;
    }

    void remove(UUID player) { grants.remove(player); }

    Map<String, Integer> snapshot() {
        Map<String, Integer> serialized = new LinkedHashMap<>();
        grants.forEach((player, bits) -> serialized.put(player.toString(), bits));
        // Map.copyOf returns an unmodifiable map, so callers can't change the grants through it;
        // its iteration order is unspecified.
        return Map.copyOf(serialized);
    }

    void load(Map<String, Integer> serialized) {
        grants.clear();
        if (serialized == null) return;
        for (var entry : serialized.entrySet()) {
            if (grants.size() == 32) break;
            // Only values 1 to 7 are kept (positive, with no bits beyond the three rights), so 8
            // or 0 is skipped; a malformed UUID throws IllegalArgumentException and a null key
            // NullPointerException, and both are caught below.
            try { if (entry.getValue() != null && entry.getValue() > 0 && (entry.getValue() & ~7) == 0) grants.put(UUID.fromString(entry.getKey()), entry.getValue()); }
            catch (IllegalArgumentException | NullPointerException ignored) { /* inert corrupt entry */ }
        }
    }
}
