// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

/**
 * Only these constants exist in this stub, so valueOf("PIG") throws IllegalArgumentException here,
 * while Bukkit's EntityType defines that constant.
 */
public enum EntityType {
    BEE(Bee.class),
    BLOCK_DISPLAY(BlockDisplay.class),
    BOGGED(Bogged.class),
    CAVE_SPIDER(CaveSpider.class),
    CREEPER(Creeper.class),
    DROWNED(Drowned.class),
    ELDER_GUARDIAN(ElderGuardian.class),
    ENDERMAN(Enderman.class),
    ENDERMITE(Endermite.class),
    EVOKER(Evoker.class),
    EXPERIENCE_ORB(ExperienceOrb.class),
    FALLING_BLOCK(FallingBlock.class),
    HUSK(Husk.class),
    ITEM(Item.class),
    MAGMA_CUBE(MagmaCube.class),
    PHANTOM(Phantom.class),
    PIGLIN(Piglin.class),
    PILLAGER(Pillager.class),
    RAVAGER(Ravager.class),
    SILVERFISH(Silverfish.class),
    SKELETON(Skeleton.class),
    SNOWBALL(Snowball.class),
    SPIDER(Spider.class),
    STRAY(Stray.class),
    VEX(Vex.class),
    VINDICATOR(Vindicator.class),
    WARDEN(Warden.class),
    WITCH(Witch.class),
    WITHER(Wither.class),
    WITHER_SKELETON(WitherSkeleton.class),
    ZOMBIE(Zombie.class),
    ZOMBIE_VILLAGER(ZombieVillager.class),
    ZOMBIFIED_PIGLIN(PigZombie.class),
    PLAYER(Player.class),
    UNKNOWN(null);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }
}
