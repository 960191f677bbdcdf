// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, Attributable, ProjectileSource {
    Location getEyeLocation();

    double getHealth();

    void setHealth(double health);

    double getAbsorptionAmount();

    void damage(double amount);

    void damage(double amount, Entity source);

    void setNoDamageTicks(int ticks);

    boolean getRemoveWhenFarAway();

    void setRemoveWhenFarAway(boolean remove);

    boolean isLeashed();

    boolean addPotionEffect(PotionEffect effect);

    boolean addPotionEffect(PotionEffect effect, boolean force);

    boolean hasLineOfSight(Entity other);

    Block getTargetBlockExact(int maxDistance);
}
