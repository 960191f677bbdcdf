// Stand-in for the server API: in-memory item meta and persistent data behind ItemStack.
package standin.server;

import java.util.Objects;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Meta of items that carry a block's state, such as spawners and containers. */
public class SimpleBlockStateMeta extends SimpleItemMeta implements BlockStateMeta {
    private BlockState blockState;

    public SimpleBlockStateMeta() {
    }

    public SimpleBlockStateMeta(ItemMeta other) {
        super(other);
        if (other instanceof SimpleBlockStateMeta from) {
            blockState = from.blockState;
        }
    }

    @Override
    public boolean hasBlockState() {
        return blockState != null;
    }

    @Override
    public BlockState getBlockState() {
        // Gives null when no state was set and hands out the stored object itself, unlike the
        // server, which answers a fresh copy of the state or a default state for the item's
        // material.
        return blockState;
    }

    @Override
    public void setBlockState(BlockState blockState) {
        this.blockState = Objects.requireNonNull(blockState, "blockState must not be null");
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && blockState == null;
    }

    @Override
    public SimpleBlockStateMeta clone() {
        return (SimpleBlockStateMeta) super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof SimpleBlockStateMeta other
                && Objects.equals(blockState, other.blockState);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), blockState);
    }
}
