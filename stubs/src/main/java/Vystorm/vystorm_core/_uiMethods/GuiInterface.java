// Stand-in for the core plug-in: the GUI service behind API.gui().
package Vystorm.vystorm_core._uiMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core._uiMethods.autoGui.ManagedInventories;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelService;
import Vystorm.vystorm_core.picker.Pickers;
import Vystorm.vystorm_core.playermenu.PlayerMenuInterface;
import Vystorm.vystorm_core.screen.ScreenService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Menus of the core's directory (the player's menu of all plug-in menus), managed inventories,
 * the player menu, panels, pickers and screens.
 */
public class GuiInterface {
    /** A directory entry; title and description may be language references. */
    public record Menu(Plugin plugin, String id, String titleRef, Material icon, Predicate<Player> visible,
                       Consumer<Player> open, String group, String descriptionRef) {
        public String key() {
            return plugin.getName().toLowerCase(Locale.ROOT) + ":" + id;
        }
    }

    static final int PAGE_SIZE = 45;

    private final Map<String, Menu> menus = new ConcurrentHashMap<>();
    private final ManagedInventories inventories = new ManagedInventories();
    private final PlayerMenuInterface playerMenu = new PlayerMenuInterface();
    private final PanelService panels = new PanelService();
    private final Pickers pickers = new Pickers();
    private final ScreenService screens = new ScreenService();
    private final Lang coreLang;

    public GuiInterface(Lang coreLang) {
        this.coreLang = coreLang;
    }

    // ---- directory menus ----

    public void registerMenu(Plugin plugin, String id, String titleRef, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group, String descriptionRef) {
        Menu menu = new Menu(plugin, id, titleRef, icon, visible == null ? p -> true : visible, open, group, descriptionRef);
        menus.put(menu.key(), menu);
    }

    public boolean unregisterMenu(Plugin plugin, String id) {
        return menus.remove(plugin.getName().toLowerCase(Locale.ROOT) + ":" + id) != null;
    }

    public void unregisterMenus(Plugin plugin) {
        menus.values().removeIf(menu -> menu.plugin().equals(plugin));
    }

    /** Opens a menu by "plugin:id" when the player may see it; false otherwise. */
    public boolean openMenu(Player player, String key) {
        Menu menu = key == null ? null : menus.get(key.toLowerCase(Locale.ROOT));
        if (menu == null || !menu.visible().test(player)) return false;
        menu.open().accept(player);
        return true;
    }

    /** The menus the player may see, optionally of one group (null: all), sorted by key. */
    public List<Menu> menus(Player player, String group) {
        return menus.values().stream()
                .filter(menu -> group == null || group.equals(menu.group()))
                .filter(menu -> menu.visible().test(player))
                .sorted(java.util.Comparator.comparing(Menu::key)).toList();
    }

    public void openDirectory(Player player, int page) {
        openDirectory(player, page, null);
    }

    /**
     * Opens the directory page: the visible menus of the group, 45 per page, with previous and
     * next arrows in the bottom row. A click on an entry opens that menu.
     */
    public void openDirectory(Player player, int page, String group) {
        List<Menu> shown = menus(player, group);
        int pages = Math.max(1, (shown.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int current = Math.max(0, Math.min(page, pages - 1));
        List<Menu> onPage = shown.subList(current * PAGE_SIZE, Math.min(shown.size(), (current + 1) * PAGE_SIZE));
        String title = coreLang.plain(coreLang.language(player), group == null ? "menu.home" : "category." + group + ".title");
        Inventory inventory = inventories.create(null, null, player.getUniqueId(), 54, title, new GuiCallbacks() {
            @Override
            public void click(InventoryClickEvent event) {
                event.setCancelled(true);
                int slot = event.getRawSlot();
                if (slot >= 0 && slot < onPage.size()) {
                    player.closeInventory();
                    openMenu(player, onPage.get(slot).key());
                } else if (slot == 45 && current > 0) {
                    openDirectory(player, current - 1, group);
                } else if (slot == 53 && current + 1 < pages) {
                    openDirectory(player, current + 1, group);
                }
            }

            @Override
            public void drag(InventoryDragEvent event) {
                event.setCancelled(true);
            }

            @Override
            public void close(org.bukkit.event.inventory.InventoryCloseEvent event) {
                inventories.forget(event.getView().getTopInventory());
            }
        });
        for (int i = 0; i < onPage.size(); i++) {
            Menu menu = onPage.get(i);
            inventory.setItem(i, icon(menu.icon(), Lang.resolve(menu.titleRef(), player), Lang.resolve(menu.descriptionRef(), player)));
        }
        if (current > 0) inventory.setItem(45, icon(Material.ARROW, coreLang.plain(player, "menu.back"), null));
        if (current + 1 < pages) inventory.setItem(53, icon(Material.ARROW, (current + 2) + "/" + pages, null));
        player.openInventory(inventory);
    }

    /** Starts routing the events of managed inventories; called by the core on enable. */
    public void listen(Plugin core) {
        inventories.listen(core);
    }

    private static ItemStack icon(Material material, String name, String description) {
        ItemStack item = new ItemStack(material == null ? Material.PAPER : material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (name != null) meta.displayName(Component.text(name).decoration(TextDecoration.ITALIC, false));
            if (description != null && !description.isBlank()) {
                List<Component> lore = new ArrayList<>();
                for (String line : description.split("\n")) lore.add(Component.text(line).decoration(TextDecoration.ITALIC, false));
                meta.lore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    // ---- managed inventories ----

    /** A chest inventory whose events go to the callbacks until it is released. */
    public Inventory createInventory(Plugin plugin, InventoryHolder holder, UUID owner, int size, String title,
                                     GuiCallbacks callbacks) {
        return inventories.create(plugin, holder, owner, size, Lang.resolve(title), callbacks);
    }

    public void releaseInventory(Inventory inventory) {
        inventories.release(inventory);
    }

    public boolean isManaged(Inventory inventory) {
        return inventories.isManaged(inventory);
    }

    public void releaseInventories(Plugin plugin) {
        inventories.releaseAll(plugin);
    }

    // ---- other GUI services ----

    public PlayerMenuInterface playerMenu() {
        return playerMenu;
    }

    public PanelService panels() {
        return panels;
    }

    public Pickers pickers() {
        return pickers;
    }

    public ScreenService screens() {
        return screens;
    }
}
