// Stand-in for the server: an inventory's slots kept in memory, with the server's slot logic.
package standin.server;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;

/**
 * Backing of an {@link Inventory}. Slots hold the stacks themselves: {@code getItem} answers the stored
 * stack (changing it changes the slot), {@code setItem} stores a copy, empty slots answer null.
 */
public class StandinInventory extends Standin.Backing {
    /** Player inventory layout: 0-8 hotbar, 9-35 storage, 36-39 boots/leggings/chestplate/helmet, 40 off hand. */
    public static final int PLAYER_STORAGE = 36;
    public static final int OFF_HAND = 40;

    private final InventoryType type;
    private final ItemStack[] slots;
    private Supplier<? extends InventoryHolder> holder;
    private Location location;
    private String title;
    private int maxStackSize = 99;
    private int heldSlot;
    private final List<HumanEntity> viewers = new ArrayList<>();
    private String renameText;
    private int repairCost;
    private int maximumRepairCost = 40;

    protected StandinInventory(InventoryType type, int size, InventoryHolder holder, String title) {
        this.type = type;
        this.slots = new ItemStack[size];
        this.holder = () -> holder;
        this.title = title == null ? defaultTitle(type) : title;
    }

    /** A chest-like inventory, as {@code Server.createInventory(holder, size, title)} makes it. */
    public static Inventory create(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return make(new StandinInventory(InventoryType.CHEST, size, holder, title));
    }

    /** An inventory of the given type with its usual size and title; the proxy implements the type's interface. */
    public static Inventory create(InventoryHolder holder, InventoryType type) {
        return create(holder, type, defaultSize(type), null);
    }

    /** An inventory of the given type and size (e.g. a 27 slot chest, a 5 slot hopper). */
    public static Inventory create(InventoryHolder holder, InventoryType type, int size, String title) {
        return make(new StandinInventory(type, size, holder, title));
    }

    public static FurnaceInventory furnace(InventoryHolder holder) {
        return (FurnaceInventory) create(holder, InventoryType.FURNACE);
    }

    public static BrewerInventory brewer(InventoryHolder holder) {
        return (BrewerInventory) create(holder, InventoryType.BREWING);
    }

    /** An anvil's three slots (left, right, result), placed at the anvil's block. */
    public static AnvilInventory anvil(InventoryHolder holder, Location at) {
        AnvilInventory inventory = (AnvilInventory) create(holder, InventoryType.ANVIL);
        of(inventory).location(at);
        return inventory;
    }

    /** The 41 slot inventory of a player or other human entity. */
    public static PlayerInventory player(HumanEntity owner) {
        return (PlayerInventory) create(owner, InventoryType.PLAYER);
    }

    /** A large chest: slots 0-26 are the left side's, 27-53 the right side's (both stand-in inventories). */
    public static DoubleChestInventory doubleChest(InventoryHolder holder, Inventory left, Inventory right) {
        return Standin.of(DoubleChestInventory.class, new DoubleChest(holder, left, right));
    }

    /** The backing of a stand-in inventory. */
    public static StandinInventory of(Inventory inventory) {
        return Standin.backing(inventory);
    }

    private static Inventory make(StandinInventory backing) {
        Class<? extends Inventory> face = switch (backing.type) {
            case FURNACE, BLAST_FURNACE, SMOKER -> FurnaceInventory.class;
            case BREWING -> BrewerInventory.class;
            case ANVIL -> AnvilInventory.class;
            case PLAYER -> PlayerInventory.class;
            case WORKBENCH, CRAFTING -> CraftingInventory.class;
            default -> Inventory.class;
        };
        return Standin.of(face, backing);
    }

    static int defaultSize(InventoryType type) {
        return switch (type) {
            case DISPENSER, DROPPER, CREATIVE, CRAFTER -> 9;
            case FURNACE, BLAST_FURNACE, SMOKER, MERCHANT, ANVIL, CARTOGRAPHY, GRINDSTONE -> 3;
            case WORKBENCH -> 10;
            case CRAFTING, BREWING, HOPPER -> 5;
            case ENCHANTING, STONECUTTER -> 2;
            case PLAYER -> 41;
            case SMITHING, LOOM -> 4;
            case CHISELED_BOOKSHELF -> 6;
            case BEACON, LECTERN, COMPOSTER, JUKEBOX -> 1;
            default -> 27;
        };
    }

    static String defaultTitle(InventoryType type) {
        return switch (type) {
            case ANVIL -> "Repair & Name";
            case WORKBENCH -> "Crafting";
            case BREWING -> "Brewing Stand";
            default -> {
                String name = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
                yield Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
        };
    }

    // Slot storage; the double chest overrides these three.

    protected int size() {
        return slots.length;
    }

    /** The stored stack of a slot (not a copy), or null when the slot is empty. */
    protected ItemStack stack(int index) {
        ItemStack stack = slots[index];
        if (stack != null && stack.isEmpty()) slots[index] = stack = null;
        return stack;
    }

    /** Stores a stack as it is (no copy). */
    protected void store(int index, ItemStack stack) {
        slots[index] = stack == null || stack.isEmpty() ? null : stack;
    }

    /** Slots searched and filled by addItem, removeItem and firstEmpty. */
    protected int storageSize() {
        return type == InventoryType.PLAYER ? Math.min(PLAYER_STORAGE, size()) : size();
    }

    // Inventory

    public int getSize() {
        return size();
    }

    public InventoryType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public void setMaxStackSize(int size) {
        this.maxStackSize = size;
    }

    public ItemStack getItem(int index) {
        return stack(index);
    }

    public void setItem(int index, ItemStack item) {
        store(index, item == null ? null : item.clone());
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (stack(i) == null) return i;
        }
        return -1;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = stack(i);
            if (stack != null && stack.getAmount() < limit(stack) && stack.isSimilar(item)) return i;
        }
        return -1;
    }

    private int firstSimilar(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack stack = stack(i);
            if (stack != null && stack.isSimilar(item)) return i;
        }
        return -1;
    }

    private int limit(ItemStack stack) {
        return Math.max(1, Math.min(stack.getMaxStackSize(), getMaxStackSize()));
    }

    /**
     * Adds the stacks: first onto similar stacks below their limit, then into empty slots. What does
     * not fit is returned by argument index; as on the server, the given stacks' amounts are changed
     * to what was left over.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        Objects.requireNonNull(items, "Items cannot be null");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = Objects.requireNonNull(items[i], "Item cannot be null");
            if (item.isEmpty()) continue;
            while (true) {
                int partial = firstPartial(item);
                if (partial >= 0) {
                    ItemStack stack = stack(partial);
                    int room = limit(stack) - stack.getAmount();
                    if (item.getAmount() <= room) {
                        stack.setAmount(stack.getAmount() + item.getAmount());
                        break;
                    }
                    stack.setAmount(stack.getAmount() + room);
                    item.setAmount(item.getAmount() - room);
                    continue;
                }
                int free = firstEmpty();
                if (free < 0) {
                    leftover.put(i, item);
                    break;
                }
                int max = limit(item);
                ItemStack copy = item.clone();
                if (item.getAmount() <= max) {
                    store(free, copy);
                    break;
                }
                copy.setAmount(max);
                store(free, copy);
                item.setAmount(item.getAmount() - max);
            }
        }
        return leftover;
    }

    /** Removes the stacks' amounts from similar stacks; what could not be removed is returned by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        Objects.requireNonNull(items, "Items cannot be null");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = Objects.requireNonNull(items[i], "Item cannot be null");
            int toDelete = item.getAmount();
            while (toDelete > 0) {
                int first = firstSimilar(item);
                if (first < 0) {
                    item.setAmount(toDelete);
                    leftover.put(i, item);
                    break;
                }
                ItemStack stack = stack(first);
                if (stack.getAmount() <= toDelete) {
                    toDelete -= stack.getAmount();
                    store(first, null);
                } else {
                    stack.setAmount(stack.getAmount() - toDelete);
                    toDelete = 0;
                }
            }
        }
        return leftover;
    }

    /**
     * Counts every slot, so in a player inventory the armour and off hand stacks count too. The
     * server counts only the storage contents, slots 0-35.
     */
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        for (int i = 0; i < size(); i++) {
            ItemStack stack = stack(i);
            if (stack != null && stack.isSimilar(item) && (amount -= stack.getAmount()) <= 0) return true;
        }
        return false;
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[size()];
        for (int i = 0; i < contents.length; i++) contents[i] = stack(i);
        return contents;
    }

    public void setContents(ItemStack[] items) {
        if (items.length > size()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + size() + " or less");
        }
        for (int i = 0; i < size(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[storageSize()];
        for (int i = 0; i < contents.length; i++) contents[i] = stack(i);
        return contents;
    }

    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + storageSize() + " or less");
        }
        for (int i = 0; i < storageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    public void clear() {
        for (int i = 0; i < size(); i++) store(i, null);
    }

    public boolean isEmpty() {
        for (int i = 0; i < size(); i++) {
            if (stack(i) != null) return false;
        }
        return true;
    }

    public Iterator<ItemStack> iterator() {
        return new AbstractList<ItemStack>() {
            @Override
            public ItemStack get(int index) {
                return getItem(index);
            }

            @Override
            public ItemStack set(int index, ItemStack item) {
                ItemStack old = getItem(index);
                setItem(index, item);
                return old;
            }

            @Override
            public int size() {
                return getSize();
            }
        }.listIterator();
    }

    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    public void addViewer(HumanEntity viewer) {
        if (!viewers.contains(viewer)) viewers.add(viewer);
    }

    public void removeViewer(HumanEntity viewer) {
        viewers.remove(viewer);
    }

    public InventoryHolder getHolder() {
        return holder.get();
    }

    /** Answers the holder found when asked, e.g. a fresh block state. */
    public void holder(Supplier<? extends InventoryHolder> holder) {
        this.holder = holder;
    }

    /** The block (or entity) position of the inventory: set explicitly, or from its holder. */
    public Location getLocation() {
        if (location != null) return location.clone();
        InventoryHolder owner = getHolder();
        if (owner instanceof BlockState state) return state.getLocation();
        if (owner instanceof BlockInventoryHolder block) return block.getBlock().getLocation();
        if (owner instanceof Entity entity) return entity.getLocation();
        return null;
    }

    public void location(Location at) {
        this.location = at == null ? null : at.clone();
    }

    // Furnace (0 smelting, 1 fuel, 2 result) and crafting (0 result, then the matrix)

    public ItemStack getResult() {
        return getItem(resultSlot());
    }

    public void setResult(ItemStack stack) {
        setItem(resultSlot(), stack);
    }

    private int resultSlot() {
        return type == InventoryType.WORKBENCH || type == InventoryType.CRAFTING ? 0 : 2;
    }

    public ItemStack getSmelting() {
        return getItem(0);
    }

    public void setSmelting(ItemStack stack) {
        setItem(0, stack);
    }

    public ItemStack getFuel() {
        return getItem(1);
    }

    public void setFuel(ItemStack stack) {
        setItem(1, stack);
    }

    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[size() - 1];
        for (int i = 0; i < matrix.length; i++) matrix[i] = stack(i + 1);
        return matrix;
    }

    public void setMatrix(ItemStack[] contents) {
        for (int i = 1; i < size(); i++) setItem(i, i - 1 < contents.length ? contents[i - 1] : null);
    }

    /** The server's shaped recipe whose pattern the crafting matrix holds (by material, at any offset), or null. */
    public Recipe getRecipe() {
        if (type != InventoryType.WORKBENCH && type != InventoryType.CRAFTING) return null;
        // Only the recipes kept by StandinServer are searched, so under any other server this
        // answers null.
        if (!(org.bukkit.Bukkit.getServer() instanceof StandinServer server)) return null;
        ItemStack[] matrix = getMatrix();
        int side = type == InventoryType.WORKBENCH ? 3 : 2;
        for (Recipe recipe : server.getRecipes()) {
            if (recipe instanceof ShapedRecipe shaped && fills(shaped, matrix, side)) return recipe;
        }
        return null;
    }

    /**
     * Tries the pattern at each offset in the grid. For example, a two by two shape in a 3 by 3
     * table is tried at dx and dy of 0 or 1, four placements, and cells outside the shape must be
     * empty. Unlike the server, it never tries the shape mirrored. It compares only the material
     * of each stack from getIngredientMap.
     */
    private static boolean fills(ShapedRecipe recipe, ItemStack[] matrix, int side) {
        String[] rows = recipe.getShape();
        Map<Character, ItemStack> ingredients = recipe.getIngredientMap();
        for (int dy = 0; dy + rows.length <= side; dy++) {
            for (int dx = 0; dx + rows[0].length() <= side; dx++) {
                boolean all = true;
                for (int i = 0; i < side * side && all; i++) {
                    int y = i / side - dy, x = i % side - dx;
                    ItemStack want = y >= 0 && y < rows.length && x >= 0 && x < rows[0].length()
                            ? ingredients.get(rows[y].charAt(x)) : null;
                    ItemStack have = matrix[i];
                    boolean empty = have == null || have.getType().isAir();
                    all = want == null ? empty : !empty && have.getType() == want.getType();
                }
                if (all) return true;
            }
        }
        return false;
    }

    // Anvil

    public String getRenameText() {
        return renameText;
    }

    public void setRenameText(String text) {
        this.renameText = text;
    }

    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int levels) {
        this.repairCost = levels;
    }

    public int getMaximumRepairCost() {
        return maximumRepairCost;
    }

    public void setMaximumRepairCost(int levels) {
        this.maximumRepairCost = levels;
    }

    // Player inventory

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        // Only records the slot. The server also tells the player's client about the change.
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        this.heldSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack stack = stack(heldSlot);
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    public ItemStack getItemInOffHand() {
        ItemStack stack = stack(OFF_HAND);
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public String toString() {
        return "StandinInventory{" + type + ", " + size() + " slots, " + title + "}";
    }

    /** Backing of a large chest made of two stand-in inventories. */
    public static class DoubleChest extends StandinInventory {
        private final Inventory left;
        private final Inventory right;
        private final StandinInventory leftSlots;
        private final StandinInventory rightSlots;

        DoubleChest(InventoryHolder holder, Inventory left, Inventory right) {
            super(InventoryType.CHEST, 0, holder, "Large Chest");
            this.left = left;
            this.right = right;
            this.leftSlots = Objects.requireNonNull(of(left), "left side is not a stand-in inventory");
            this.rightSlots = Objects.requireNonNull(of(right), "right side is not a stand-in inventory");
        }

        public Inventory getLeftSide() {
            return left;
        }

        public Inventory getRightSide() {
            return right;
        }

        @Override
        protected int size() {
            return leftSlots.size() + rightSlots.size();
        }

        @Override
        protected ItemStack stack(int index) {
            int split = leftSlots.size();
            return index < split ? leftSlots.stack(index) : rightSlots.stack(index - split);
        }

        @Override
        protected void store(int index, ItemStack stack) {
            int split = leftSlots.size();
            if (index < split) leftSlots.store(index, stack); else rightSlots.store(index - split, stack);
        }

        /** Midway between the two halves, as the server answers for a large chest. */
        @Override
        public Location getLocation() {
            Location a = left.getLocation();
            Location b = right.getLocation();
            if (a == null || b == null) return a == null ? b : a;
            return new Location(a.getWorld(), (a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2, (a.getZ() + b.getZ()) / 2);
        }
    }
}
