// Stand-in for the server API: in-memory item meta and persistent data behind ItemStack.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Meta of bundles: the items inside. */
public class SimpleBundleMeta extends SimpleItemMeta implements BundleMeta {
    private List<ItemStack> items = new ArrayList<>();

    public SimpleBundleMeta() {
    }

    public SimpleBundleMeta(ItemMeta other) {
        super(other);
        if (other instanceof SimpleBundleMeta from) {
            items = copies(from.items);
        }
    }

    private static List<ItemStack> copies(List<ItemStack> source) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : source) {
            copy.add(item.clone());
        }
        return copy;
    }

    @Override
    public boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public List<ItemStack> getItems() {
        return List.copyOf(copies(items));
    }

    @Override
    public void setItems(List<ItemStack> items) {
        this.items = new ArrayList<>();
        if (items != null) {
            items.forEach(this::addItem);
        }
    }

    @Override
    public void addItem(ItemStack item) {
        // Null and empty items are skipped without a sign, unlike the server, which rejects a null
        // or air item with an IllegalArgumentException.
        if (item != null && !item.isEmpty()) {
            items.add(item.clone());
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && items.isEmpty();
    }

    @Override
    public SimpleBundleMeta clone() {
        SimpleBundleMeta copy = (SimpleBundleMeta) super.clone();
        copy.items = copies(items);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof SimpleBundleMeta other && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), items);
    }
}
