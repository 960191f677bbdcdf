// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.picker;

import java.util.UUID;

/** The thing a world pick selected. */
public sealed interface Picked permits Picked.Block, Picked.Container {

    UUID world();

    Position block();

    record Position(int x, int y, int z) {
    }

    /** Any block. */
    record Block(UUID world, Position block) implements Picked {
    }

    /** A block that holds an inventory. */
    record Container(UUID world, Position block) implements Picked {
    }
}
