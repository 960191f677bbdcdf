// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    boolean isValid();

    boolean isDead();

    void remove();

    int getTicksLived();

    BoundingBox getBoundingBox();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean isOnGround();

    void setFallDistance(float distance);

    int getFireTicks();

    void setFireTicks(int ticks);

    boolean isInsideVehicle();

    boolean isInvulnerable();

    boolean isSneaking();

    String getCustomName();

    Component customName();

    boolean fromMobSpawner();

    Set<String> getScoreboardTags();

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);

    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
}
