// Stand-in for the core plug-in: gameplay helpers behind API.compat().gameplay().
package Vystorm.vystorm_core.compat;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;

public class GameplayCompat {

    /** The experience the mob drops when killed by a player. */
    public int getPossibleExperienceReward(Mob mob) {
        return mob.getPossibleExperienceReward();
    }

    /** Whether the entity was spawned by a mob spawner. */
    public boolean fromMobSpawner(Entity entity) {
        return entity.fromMobSpawner();
    }
}
