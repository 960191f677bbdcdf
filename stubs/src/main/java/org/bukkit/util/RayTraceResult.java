// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.util;

import java.util.Objects;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        // A null hit position throws NullPointerException here, whereas Bukkit's argument check
        // throws IllegalArgumentException.
        this.hitPosition = Objects.requireNonNull(hitPosition, "hitPosition").clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }

    @Override
    public String toString() {
        return "RayTraceResult [hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitBlockFace="
                + hitBlockFace + "]";
    }
}
