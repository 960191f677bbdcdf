/*
 * Holds each harvester's items, keyed by BlockKey, in one of two forms: a closed item array in
 * stored, or an open GUI inventory in live. inventory() moves a machine's array into a fresh GUI
 * inventory built through Inventories. closeAll() and takeAll() move the contents back out or hand
 * them to the caller, and every inventory that leaves live goes through Inventories.release.
 * snapshot() and load() turn both maps into a State of string-encoded slots through a Codec. The
 * GUI callbacks check access and the optional input filter before the changed hook runs.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Bounded internal storage for automated harvesters. */
final class HarvesterStorage {
    /**
     * Six rows of nine, the largest size used for a GUI, and the upper bound for slot indices
     * accepted by validate and load.
     */
    static final int MAX_SLOTS = 54;
    /** Default storage capacity in slots. */
    static final int DEFAULT_SLOTS = 27;

    static final int STATE_SCHEMA = 1;

    /**
     * Creates and releases GUI inventories; each created inventory routes click, drag and close
     * events to the given callbacks, and every inventory dropped from live is passed to release.
     */
    interface Inventories {
        Inventory create(InventoryHolder holder, int size, String title,
            GuiCallbacks callbacks);

        void release(Inventory inventory);
    }

    /**
     * String form of item stacks: snapshot skips stacks whose encoding is null, and load skips
     * entries whose decode throws or yields an empty stack.
     */
    interface Codec {
        String encode(ItemStack stack);

        ItemStack decode(String data);
    }

    /**
     * Links a GUI inventory back to its machine key; the callbacks compare live.get(key) with the
     * event's inventory, so events from a replaced or released inventory fail the access check.
     */
    static final class Holder implements InventoryHolder {
        final BlockKey key;
        private Inventory inventory;

        Holder(BlockKey key) {
            this.key = key;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * A null map becomes empty; Map.copyOf copies only the outer map, so the inner slot maps are
     * still shared with the caller.
     */
    record State(Map<String, Map<Integer, String>> storage) {
        State {
            storage = storage == null ? Map.of() : Map.copyOf(storage);
        }

        static State empty() {
            return new State(Map.of());
        }
    }

    private final Inventories inventories;
    private final BiPredicate<Player, BlockKey> mayUse;
    private final Runnable changed;
    /**
     * Contents of machines with no open GUI; arrays from load are MAX_SLOTS long, and arrays saved
     * from a GUI keep that inventory's size.
     */
    private final Map<BlockKey, ItemStack[]> stored = new HashMap<>();
    /**
     * Open GUI inventories; inventory() removes a key's array from stored when it adds that key
     * here.
     */
    private final Map<BlockKey, Inventory> live = new HashMap<>();
    /** Guaranteed floor (slots, bounded to sane GUI sizes). */
    private int slots;
    /** Per-machine guaranteed floor. Defaults to the global floor. */
    private ToIntFunction<BlockKey> configuredSize = key -> slots;
    /** What a given machine may keep. Null accepts anything. */
    private java.util.function.Predicate<ItemStack> acceptInput;
    /** Told when a player tries to store anything else. */
    private java.util.function.BiConsumer<Player, ItemStack> refusedInput;
    private String title = "Harvester";

    HarvesterStorage(Inventories inventories, BiPredicate<Player, BlockKey> mayUse,
        Runnable changed, int slots) {
        this.inventories = inventories;
        this.mayUse = mayUse;
        this.changed = changed;
        slots(slots);
    }

    /** Rounds a config size up to a whole, GUI-valid number of
     *  slot rows. Non-positive values disable automatic storage. */
    static int boundedSlots(int configured) {
        // Zero and negatives give 0, which makes enabled() false.
        if (configured <= 0) return 0;
        // Worked values: 1 gives (9/9)*9 = 9, 10 gives (18/9)*9 = 18, and 60 gives 63, which is
        // capped to 54.
        return Math.min(MAX_SLOTS, Math.max(9, ((configured + 8) / 9) * 9));
    }

    void slots(int configured) {
        this.slots = boundedSlots(configured);
    }

    /** Guaranteed floor of slots per machine. */
    int slots() {
        return slots;
    }

    /** False when the storage is configured to zero slots. */
    boolean enabled() {
        return slots > 0;
    }

    void title(String title) {
        // A null or blank title leaves the previous one in place.
        if (title != null && !title.isBlank()) this.title = title;
    }

    /** Capacity for one machine: its configured size, or larger when
     *  the stored items reach past it, so nothing is ever hidden behind
     *  a fixed row count. */
    int sizeFor(BlockKey key) {
        ItemStack[] contents = contents(key);
        int last = -1;
        for (int i = 0; i < contents.length; i++) {
            if (!empty(contents[i])) last = i;
        }
        // Rounds the last used index up to whole rows: an item in slot 20 gives (21+8)/9*9 = 27.
        // With nothing stored, last is -1 and this yields 0, so the configured size decides.
        int needed = ((last + 1) + 8) / 9 * 9;
        return Math.max(configuredSize.applyAsInt(key),
            Math.min(MAX_SLOTS, needed));
    }

    /**
     * A non-null accept puts inventory() into resize mode and turns on the filters in onClick and
     * onDrag; reject then calls refused, so refused must be non-null whenever accept is.
     */
    void configureInput(java.util.function.ToIntFunction<BlockKey> size,
        java.util.function.Predicate<ItemStack> accept,
        java.util.function.BiConsumer<Player, ItemStack> refused) {
        this.configuredSize = size;
        this.acceptInput = accept;
        this.refusedInput = refused;
    }

    Inventory inventory(BlockKey key) {
        Inventory open = live.get(key);
        boolean inputGed = acceptInput != null;
        // Plain machines reuse one stable inventory while open.
        // Input-bearing machines resize to fit what they contain,
        // so nothing overflows into hiddenness.
        if (open != null && !inputGed) return open;
        int size = sizeFor(key);
        if (open != null) {
            // Same size means the current GUI still fits, so viewers keep it open.
            if (open.getSize() == size) return open;
            // GUI resized: carry the contents into a fresh inventory.
            for (HumanEntity viewer
                : new ArrayList<>(open.getViewers())) {
                // The viewer list is copied because closing an inventory changes its viewers while
                // the loop runs.
                viewer.closeInventory();
            }
            // Parks the contents in stored, where the stored.remove below picks them up for the
            // new inventory. If size is 0, the method returns null and the contents stay in
            // stored.
            stored.put(key, open.getContents().clone());
            open.clear();
            live.remove(key);
            inventories.release(open);
        }
        // Reached only when sizeFor is 0, which needs a configured size of 0 and no stored items.
        if (size <= 0) return null;
        Holder holder = new Holder(key);
        Inventory created = inventories.create(holder, size, title,
            new GuiCallbacks() {
            @Override
            public void click(InventoryClickEvent event) {
                onClick(event, holder);
            }

            @Override
            public void drag(InventoryDragEvent event) {
                onDrag(event, holder);
            }

            @Override
            public void close(InventoryCloseEvent event) {
                onClose(event, holder);
            }
        });
        // Set after create because the holder is passed in before the inventory exists.
        holder.inventory = created;
        ItemStack[] contents = stored.remove(key);
        if (contents != null) {
            // Arrays.copyOf pads with nulls or cuts the array to the inventory size; sizeFor
            // covers the last used slot up to MAX_SLOTS.
            created.setContents(Arrays.copyOf(contents, created.getSize()));
        }
        live.put(key, created);
        return created;
    }

    /** Storage for the harvester, or null when storage is disabled. */
    Inventory forHarvest(BlockKey key) {
        // Returns null when the slot count is 0, without touching either map.
        return enabled() ? inventory(key) : null;
    }

    /** True while this machine's storage is held as a live inventory. */
    boolean isLive(BlockKey key) {
        return live.containsKey(key);
    }

    /** Copy of the current contents without opening a GUI. */
    ItemStack[] contents(BlockKey key) {
        Inventory open = live.get(key);
        // The clone is shallow: callers get a new array but the same ItemStack objects.
        if (open != null) return open.getContents().clone();
        ItemStack[] stored = this.stored.get(key);
        // Machines with no entry yield an empty array, so used() is 0 and sizeFor falls back to
        // the configured size.
        return stored == null ? new ItemStack[0] : stored.clone();
    }

    /** Occupied slots of one machine. */
    int used(BlockKey key) {
        int count = 0;
        for (ItemStack item : contents(key)) {
            if (!empty(item)) count++;
        }
        return count;
    }

    boolean hasItems(BlockKey key) {
        return used(key) > 0;
    }

    List<BlockKey> keysWithItems() {
        List<BlockKey> keys = new ArrayList<>();
        for (Map.Entry<BlockKey, Inventory> entry : live.entrySet()) {
            if (!entry.getValue().isEmpty()) keys.add(entry.getKey());
        }
        for (Map.Entry<BlockKey, ItemStack[]> entry : stored.entrySet()) {
            for (ItemStack item : entry.getValue()) {
                if (!empty(item)) {
                    keys.add(entry.getKey());
                    break;
                }
            }
        }
        return keys;
    }

    boolean full(BlockKey key) {
        // With storage disabled, every machine reports full, so callers see no room.
        if (!enabled()) return true;
        Inventory live = this.live.get(key);
        ItemStack[] main;
        if (live != null) {
            main = live.getStorageContents();
        } else {
            // Closed storage is measured against the machine's current
            // size, which may exceed the floor when it already holds more.
            main = Arrays.copyOf(contents(key), sizeFor(key));
        }
        return TowerLootCapacity.isFull(main);
    }

    List<ItemStack> takeAll(BlockKey key) {
        List<ItemStack> items = new ArrayList<>();
        // Removing from live first means the release below always matches an inventory that is no
        // longer tracked.
        Inventory inventory = live.remove(key);
        if (inventory != null) {
            for (HumanEntity viewer : new ArrayList<>(inventory.getViewers())) {
                viewer.closeInventory();
            }
            for (ItemStack item : inventory.getContents()) {
                if (!empty(item)) items.add(item);
            }
            inventory.clear();
            inventories.release(inventory);
        }
        ItemStack[] removed = stored.remove(key);
        if (removed != null) {
            for (ItemStack item : removed) {
                if (!empty(item)) items.add(item);
            }
        }
        // The changed hook runs only when items were actually taken.
        if (!items.isEmpty()) changed.run();
        return items;
    }

    void closeAll() {
        for (Map.Entry<BlockKey, Inventory> entry
            : List.copyOf(live.entrySet())) {
            Inventory inventory = entry.getValue();
            for (HumanEntity viewer : new ArrayList<>(inventory.getViewers())) {
                viewer.closeInventory();
            }
            live.remove(entry.getKey());
            ItemStack[] contents = inventory.getContents().clone();
            // Inventories with no items are dropped instead of being stored as empty arrays.
            if (anyItem(contents)) stored.put(entry.getKey(), contents);
            inventories.release(inventory);
        }
    }

    State snapshot(Codec codec) {
        Map<String, Map<Integer, String>> out = new TreeMap<>();
        // Live entries are put after stored ones, so a live inventory wins when both hold a key.
        Map<BlockKey, ItemStack[]> all = new LinkedHashMap<>(stored);
        for (Map.Entry<BlockKey, Inventory> entry : live.entrySet()) {
            all.put(entry.getKey(), entry.getValue().getContents());
        }
        for (Map.Entry<BlockKey, ItemStack[]> entry : all.entrySet()) {
            Map<Integer, String> slots = new TreeMap<>();
            ItemStack[] contents = entry.getValue();
            for (int slot = 0; slot < contents.length; slot++) {
                if (!empty(contents[slot])) {
                    String encoded = codec.encode(contents[slot]);
                    // Stacks the codec cannot encode are left out of the snapshot without an
                    // error.
                    if (encoded != null) slots.put(slot, encoded);
                }
            }
            // Machines with no encodable items are omitted; the TreeMap keeps serialized keys in
            // sorted order.
            if (!slots.isEmpty()) out.put(entry.getKey().serialize(), slots);
        }
        return new State(out);
    }

    /**
     * Strict check, unlike load: it throws on a machine not in known, on a slot outside 0 to 53,
     * or on a slot that decodes to an empty stack. Exceptions from parse or decode propagate.
     */
    static void validate(State state, Codec codec, Set<BlockKey> known) {
        state.storage().forEach((key, slots) -> {
            if (!known.contains(BlockKey.parse(key))) {
                throw new IllegalArgumentException("unknown machine " + key);
            }
            slots.forEach((slot, encoded) -> {
                if (slot < 0 || slot >= MAX_SLOTS || empty(codec.decode(encoded))) {
                    throw new IllegalArgumentException("invalid stored item");
                }
            });
        });
    }

    /**
     * Lenient replace of all contents: bad keys, bad slot numbers and undecodable items are
     * skipped. The return value counts the decoded items whose machine is not in harvesters; those
     * items are discarded, so a missing machine with 3 valid items adds 3.
     */
    int load(State state, Codec codec, Set<BlockKey> harvesters) {
        for (Inventory inventory : live.values()) {
            inventories.release(inventory);
        }
        live.clear();
        stored.clear();
        int orphans = 0;
        for (Map.Entry<String, Map<Integer, String>> entry
            : state.storage().entrySet()) {
            BlockKey key;
            try {
                key = BlockKey.parse(entry.getKey());
            } catch (RuntimeException invalid) {
                continue;
            }
            // Always MAX_SLOTS long, since slot indices are only checked against that bound.
            ItemStack[] contents = new ItemStack[MAX_SLOTS];
            int count = 0;
            for (Map.Entry<Integer, String> slot : entry.getValue().entrySet()) {
                if (slot.getKey() == null || slot.getKey() < 0 || slot.getKey() >= MAX_SLOTS
                    || slot.getValue() == null) continue;
                ItemStack item;
                try {
                    item = codec.decode(slot.getValue());
                } catch (RuntimeException broken) {
                    continue;
                }
                if (empty(item)) continue;
                contents[slot.getKey()] = item;
                count++;
            }
            // Machines whose slots all failed to decode are dropped without counting as orphans.
            if (count == 0) continue;
            if (!harvesters.contains(key)) {
                orphans += count;
                continue;
            }
            stored.put(key, contents);
        }
        return orphans;
    }

    /**
     * Admins pass first; otherwise a null viewer or owner denies access, and only the owner or a
     * listed guest may open.
     */
    static boolean mayOpen(UUID viewer, boolean admin, UUID owner,
        Set<UUID> acceptedGuests) {
        if (admin) return true;
        if (viewer == null || owner == null) return false;
        return viewer.equals(owner)
            || (acceptedGuests != null && acceptedGuests.contains(viewer));
    }

    private void onClick(InventoryClickEvent event, Holder holder) {
        // A click from someone not allowed, or on an inventory that is no longer current, is
        // cancelled and the viewer's GUI closed.
        if (!allowed(event.getWhoClicked(), holder, event.getInventory())) {
            event.setCancelled(true);
            event.getWhoClicked().closeInventory();
            return;
        }
        if (acceptInput != null) {
            Player player = (Player) event.getWhoClicked();
            // Bundles and hotbar swaps insert items by other paths than
            // plain cursor placement, so each insertion path that can
            // change this inventory is checked explicitly.

            boolean top = event.getClickedInventory()
                == event.getInventory();
            // The bundle actions are compared by their enum names.
            String actionName = event.getAction().name();

            // Putting items into a bundle inside the top inventory is refused for any item;
            // refusedInput receives the clicked bundle stack.
            if (top
                && (actionName.equals("PLACE_ALL_INTO_BUNDLE")
                    || actionName.equals("PLACE_SOME_INTO_BUNDLE"))) {
                // Bundle insertions inside this inventory are refused
                // outright.

                refusedInput.accept(player, event.getCurrentItem());
                event.setCancelled(true);
                return;
            }

            // Placing from a bundle on the cursor checks every contained item, and one refused
            // item cancels the whole click.
            if (top
                && actionName.equals("PLACE_FROM_BUNDLE")
                && event.getCursor().getItemMeta() instanceof
                    org.bukkit.inventory.meta.BundleMeta bundle) {
                for (ItemStack contained : bundle.getItems()) {
                    if (reject(player, contained)) {
                        event.setCancelled(true);
                        return;
                    }
                }
            }

            // Works out which stack would enter the top inventory: the clicked item on a
            // shift-click from the player's side, the cursor when placing or swapping into the
            // top, and the hotbar item, or the off-hand item when the button is negative, on a
            // hotbar swap into the top.
            ItemStack incoming = switch (event.getAction()) {
                // Shift-clicking out of this inventory stores nothing.
                case MOVE_TO_OTHER_INVENTORY ->
                    top ? null : event.getCurrentItem();
                case PLACE_ALL, PLACE_SOME, PLACE_ONE,
                    SWAP_WITH_CURSOR ->
                    top ? event.getCursor() : null;
                case HOTBAR_SWAP, HOTBAR_MOVE_AND_READD ->
                    !top ? null
                    : event.getHotbarButton() >= 0
                        ? player.getInventory()
                            .getItem(event.getHotbarButton())
                        : player.getInventory().getItemInOffHand();
                // Any other action yields null, which reject lets through.
                default -> null;
            };
            if (reject(player, incoming)) {
                event.setCancelled(true);
                return;
            }
        }
        // Runs for every permitted click that was not cancelled above.
        changed.run();
    }

    private void onDrag(InventoryDragEvent event, Holder holder) {
        if (!allowed(event.getWhoClicked(), holder, event.getInventory())) {
            event.setCancelled(true);
            event.getWhoClicked().closeInventory();
            return;
        }
        // Raw slots below the top inventory's size belong to the machine's GUI; the old cursor is
        // the stack being dragged.
        if (acceptInput != null
            && event.getRawSlots().stream()
                .anyMatch(slot -> slot < event.getInventory().getSize())
            && reject((Player) event.getWhoClicked(),
                event.getOldCursor())) {
            event.setCancelled(true);
            return;
        }
        changed.run();
    }

    /** Refuses (and tells the player why) anything the machine was
     *  not built to keep. Null and empty always pass. */
    private boolean reject(Player player, ItemStack incoming) {
        // Empty stacks pass without consulting the filter.
        if (empty(incoming) || acceptInput.test(incoming)) return false;
        refusedInput.accept(player, incoming);
        return true;
    }

    private void onClose(InventoryCloseEvent event, Holder holder) {
        // Only the current live inventory signals a change; closing a replaced inventory does
        // nothing.
        if (live.get(holder.key) == event.getInventory()) changed.run();
    }

    private boolean allowed(HumanEntity who, Holder holder, Inventory inventory) {
        // Non-player viewers always fail, which lets the callbacks cast to Player afterwards.
        return who instanceof Player player
            && live.get(holder.key) == inventory
            && mayUse.test(player, holder.key);
    }

    private static boolean anyItem(ItemStack[] contents) {
        for (ItemStack item : contents) {
            if (!empty(item)) return true;
        }
        return false;
    }

    /** Item in a stored inventory slot — null or any air
         *  variant counts as empty. */
    static boolean empty(ItemStack item) {
        // Amounts of zero or less count as empty as well as null and the three air types.
        if (item == null) return true;
        Material type = item.getType();
        return type == null || type == Material.AIR
            || type == Material.CAVE_AIR || type == Material.VOID_AIR
            || item.getAmount() <= 0;
    }
}
