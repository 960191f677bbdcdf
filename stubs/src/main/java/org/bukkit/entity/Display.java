// Stand-in for the server API: only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    void setTransformation(Transformation transformation);

    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("light levels must be between 0 and 15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Brightness b && b.blockLight == blockLight && b.skyLight == skyLight;
        }

        @Override
        public int hashCode() {
            return blockLight * 31 + skyLight;
        }
    }
}
