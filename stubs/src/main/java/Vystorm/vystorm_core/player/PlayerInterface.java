// Stand-in for the core plug-in: the player service behind API.player().
package Vystorm.vystorm_core.player;

import org.bukkit.entity.Player;

/** Experience points as a currency, using the game's level formulas. */
public class PlayerInterface {

    /** Takes the points if the player has them; false (nothing taken) otherwise. */
    public boolean withdrawExperience(Player player, int points) {
        if (points < 0) return false;
        int total = totalExperience(player);
        if (total < points) return false;
        setTotalExperience(player, total - points);
        return true;
    }

    /** Gives points (counts towards the player's score, like orbs). */
    public void giveExperience(Player player, int points) {
        if (points > 0) player.giveExp(points);
    }

    /** Puts points back exactly, e.g. after a refused purchase. */
    public void depositExperience(Player player, int points) {
        if (points > 0) setTotalExperience(player, totalExperience(player) + points);
    }

    /** The player's experience in points: full levels plus the progress into the current one. */
    public static int totalExperience(Player player) {
        int level = player.getLevel();
        return pointsForLevel(level) + Math.round(player.getExp() * pointsToNext(level));
    }

    public static void setTotalExperience(Player player, int points) {
        int remaining = Math.max(0, points);
        int level = 0;
        while (remaining >= pointsToNext(level)) {
            remaining -= pointsToNext(level);
            level++;
        }
        player.setLevel(level);
        player.setExp(remaining / (float) pointsToNext(level));
        player.setTotalExperience(Math.max(0, points));
    }

    /** Points needed to go from level to level + 1. */
    public static int pointsToNext(int level) {
        if (level >= 31) return 9 * level - 158;
        if (level >= 16) return 5 * level - 38;
        return 2 * level + 7;
    }

    /** Points needed to reach a level from 0. */
    public static int pointsForLevel(int level) {
        if (level >= 32) return (int) (4.5 * level * level - 162.5 * level + 2220);
        if (level >= 17) return (int) (2.5 * level * level - 40.5 * level + 360);
        return level * level + 6 * level;
    }
}
