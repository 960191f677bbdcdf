// Stand-in for the server: an open inventory window (top inventory over the player's own), and the anvil menu.
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

/**
 * Backing of an {@link InventoryView}. Raw slots number the top inventory first, then the bottom
 * one's storage: 27 main slots, then the 9 hotbar slots (the player's own crafting view also shows
 * the four armour slots before them and the off hand after them).
 */
public class StandinInventoryView extends Standin.Backing {
    public static final int OUTSIDE = -999;

    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private String title;
    private ItemStack cursor;
    private boolean bypassEnchantmentLevelRestriction;

    protected StandinInventoryView(HumanEntity player, Inventory top, Inventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    /** A view of {@code top} over {@code bottom}; an anvil top gives an {@link AnvilView}. */
    public static InventoryView create(HumanEntity player, Inventory top, Inventory bottom, String title) {
        if (title == null) {
            StandinInventory backing = StandinInventory.of(top);
            title = backing == null ? "" : backing.getTitle();
        }
        StandinInventoryView view = new StandinInventoryView(player, top, bottom, title);
        return top instanceof AnvilInventory ? Standin.of(AnvilView.class, view) : Standin.of(InventoryView.class, view);
    }

    /** The anvil menu type, whose builder makes anvil views at a location. */
    @SuppressWarnings("unchecked")
    public static MenuType.Typed<AnvilView, LocationInventoryViewBuilder<AnvilView>> anvilMenu() {
        return Standin.of(MenuType.Typed.class, new AnvilMenu());
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public InventoryType getType() {
        StandinInventory backing = StandinInventory.of(top);
        return backing == null ? InventoryType.CHEST : backing.getType();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack item) {
        this.cursor = item == null || item.isEmpty() ? null : item;
    }

    private boolean playerCrafting() {
        InventoryType type = getType();
        return type == InventoryType.CRAFTING || type == InventoryType.CREATIVE;
    }

    public int countSlots() {
        return top.getSize() + (playerCrafting() ? 41 : StandinInventory.PLAYER_STORAGE);
    }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) return null;
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            throw new IllegalArgumentException("Slot " + rawSlot + " is out of range for this view (" + countSlots() + " slots)");
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        int inTop = top.getSize();
        if (rawSlot < inTop) return rawSlot;
        int slot = rawSlot - inTop;
        if (playerCrafting()) {
            if (slot < 4) return 39 - slot;
            if (slot >= 40) return StandinInventory.OFF_HAND;
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    /**
     * Only closes the player's window when this view is the one open. Bukkit's
     * InventoryView.close() instead calls the player's closeInventory() whatever they have open,
     * so closing a view the player has since left does nothing in this stub.
     */
    public void close() {
        if (player.getOpenInventory() == self) player.closeInventory();
    }

    // Anvil views: the numbers live with the anvil inventory.

    private AnvilInventory anvil() {
        return (AnvilInventory) top;
    }

    public String getRenameText() {
        return anvil().getRenameText();
    }

    public int getRepairCost() {
        return anvil().getRepairCost();
    }

    public void setRepairCost(int levels) {
        anvil().setRepairCost(levels);
    }

    public int getMaximumRepairCost() {
        return anvil().getMaximumRepairCost();
    }

    public void setMaximumRepairCost(int levels) {
        anvil().setMaximumRepairCost(levels);
    }

    public void bypassEnchantmentLevelRestriction(boolean bypass) {
        this.bypassEnchantmentLevelRestriction = bypass;
    }

    public boolean bypassesEnchantmentLevelRestriction() {
        return bypassEnchantmentLevelRestriction;
    }

    @Override
    public String toString() {
        return "StandinInventoryView{" + title + ", " + top + "}";
    }

    /** Backing of the anvil menu type. */
    public static class AnvilMenu extends Standin.Backing {
        @SuppressWarnings("unchecked")
        public LocationInventoryViewBuilder<AnvilView> builder() {
            return Standin.of(LocationInventoryViewBuilder.class, new AnvilBuilder());
        }
    }

    /** Backing of the anvil view builder: build makes a view of a new anvil inventory at the location. */
    public static class AnvilBuilder extends Standin.Backing {
        private Location location;
        private boolean checkReachable;

        public LocationInventoryViewBuilder<AnvilView> location(Location location) {
            this.location = location == null ? null : location.clone();
            return self();
        }

        public LocationInventoryViewBuilder<AnvilView> checkReachable(boolean checkReachable) {
            this.checkReachable = checkReachable;
            return self();
        }

        public boolean checksReachable() {
            return checkReachable;
        }

        /**
         * The checkReachable flag is stored but never read here. Bukkit uses it to check whether
         * the player can still reach the location, but a view built by this stub stays open
         * however far the player moves.
         */
        public AnvilView build(HumanEntity player) {
            Location at = location != null ? location : player.getLocation();
            return (AnvilView) create(player, StandinInventory.anvil(null, at), player.getInventory(), null);
        }
    }
}
