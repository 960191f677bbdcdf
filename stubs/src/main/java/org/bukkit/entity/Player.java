// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    Locale locale();

    float getExp();

    int getLevel();

    boolean isSprinting();

    boolean isFlying();

    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);

    void showEntity(Plugin plugin, Entity entity);

    void setExp(float exp);

    void setLevel(int level);

    void setTotalExperience(int exp);

    void giveExp(int amount);

    void updateCommands();

    <T> void spawnParticle(org.bukkit.Particle particle, Location location, int count, T data);
}
