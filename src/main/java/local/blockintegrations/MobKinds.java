package local.blockintegrations;

import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.WaterMob;

/** Mob classifications used by automation targeting. */
final class MobKinds {
    private MobKinds() {
    }

    /**
     * Whether a type's entity class is marked as an {@link Enemy}.
     *
     * @param type mob type to classify
     * @return true for hostile mobs
     */
    static boolean hostile(EntityType type) {
        // This tests the type's entity class, not a live entity. A null type, or one with no
        // entity class, is never hostile.
        Class<?> live = type == null ? null : type.getEntityClass();
        return live != null && Enemy.class.isAssignableFrom(live);
    }

    /**
     * Whether a type is an animal or a water mob.
     *
     * @param type mob type to classify
     * @return true for animals and aquatic mobs
     */
    static boolean animal(EntityType type) {
        Class<?> live = type == null ? null : type.getEntityClass();
        // Water mobs count as animals here, alongside Animals.
        return live != null
                && (Animals.class.isAssignableFrom(live) || WaterMob.class.isAssignableFrom(live));
    }
}
