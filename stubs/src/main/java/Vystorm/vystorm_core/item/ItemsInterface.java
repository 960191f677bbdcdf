// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.item;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The core's custom items. Item handlers claim the stacks they manage and may rework anvil
 * results made from them.
 */
public class ItemsInterface {

    /** A kind of custom item. */
    public interface Handler {
        boolean manages(ItemStack item);

        /** The anvil result for a managed left item; empty means no result. */
        default Optional<ItemStack> prepareAnvil(ItemStack left, ItemStack right, ItemStack result, String rename, Player player) {
            return Optional.ofNullable(result);
        }

        /** Called when the player takes the result; false refuses it. */
        default boolean commitAnvil(ItemStack result, Player player) {
            return true;
        }
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void register(Handler handler) {
        handlers.add(handler);
    }

    public void unregister(Handler handler) {
        handlers.remove(handler);
    }

    public boolean managed(ItemStack item) {
        return handler(item) != null;
    }

    public Optional<ItemStack> prepareAnvil(ItemStack left, ItemStack right, ItemStack result, String rename, Player player) {
        Handler handler = handler(left);
        return handler == null ? Optional.ofNullable(result) : handler.prepareAnvil(left, right, result, rename, player);
    }

    public boolean commitAnvil(ItemStack result, Player player) {
        Handler handler = handler(result);
        return handler == null || handler.commitAnvil(result, player);
    }

    private Handler handler(ItemStack item) {
        if (item == null) return null;
        for (Handler handler : handlers) if (handler.manages(item)) return handler;
        return null;
    }
}
