// Stand-in for the server API: in-memory item meta and persistent data behind ItemStack.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** The custom model data strings of an item. */
public class SimpleCustomModelData implements CustomModelDataComponent {
    private List<String> strings = new ArrayList<>();

    @Override
    public List<String> getStrings() {
        return List.copyOf(strings);
    }

    @Override
    public void setStrings(List<String> strings) {
        this.strings = new ArrayList<>(strings);
    }

    SimpleCustomModelData copy() {
        SimpleCustomModelData copy = new SimpleCustomModelData();
        copy.strings = new ArrayList<>(strings);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SimpleCustomModelData other && strings.equals(other.strings);
    }

    @Override
    public int hashCode() {
        return strings.hashCode();
    }
}
