/*
 * Central listener and service hub for the block machines. It binds the core API, reads and clamps
 * the config, starts the subsystem managers and optional parts in dependency order, and stops them
 * again on disable. Player movement drives the built-in machines. A rising first airborne move may
 * fire a slime launcher, and sprinting on ice that sits on a redstone block gives a boost. Landing
 * on a weighted pressure plate over a full copper block sorts the main inventory into nearby
 * chests (light plate) or pulls nearby dropped items into them (heavy plate). Per-player tick maps
 * enforce cooldowns, area flags and chest access gate each action, and off() is where a disabled
 * feature answers the player.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core._uiMethods.admin.AdminAction;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core._uiMethods.autoGui.GuiCallbacks;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigSettings;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Holds the runtime state of the movement machines and the references to the subsystems, and
 * receives move, join and quit events once onEnable() registers it with the plugin manager.
 */
public final class BlockIntegrations implements Listener {

    /**
     * The owning plugin. This class only implements Listener, so every config, logger, server and
     * data-folder access below goes through it.
     */
    private final BlocksPlugin host;
    BlocksPlugin host() { return host; }

    /** Sets the host, which also brings its config, data folder, logger, server and enabled flag. */
    BlockIntegrations(BlocksPlugin host) { this.host = host; }

    /* Plugin-state accessors forwarding to the host plugin. */

    /** The host's configuration. */
    @SuppressWarnings("SameReturnValue")
    FileConfiguration getConfig() { return host().getConfig(); }
    File getDataFolder() { return host().getDataFolder(); }
    Logger getLogger() { return host().getLogger(); }
    Server getServer() { return host().getServer(); }
    String getName() { return host().getName(); }
    boolean isEnabled() { return host().isEnabled(); }

    /**
     * Permission that gates the status command, the server settings dialogs, the settings sections
     * and the admin module with its actions.
     */
    static final String ADMIN_PERMISSION = "blockintegrations.admin";

    /** The close label shared by the generated dialogs. */
    static final String CLOSE_LABEL = "Schlie\u00dfen";

    /**
     * Slots 9 to 35 are the main storage rows of a player inventory. The hotbar (0–8), armour and
     * offhand lie outside this range, so sorting, vacuuming into the player and the lock grid
     * never touch them.
     */
    private static final int FIRST_MAIN_INVENTORY_SLOT = 9;
    private static final int LAST_MAIN_INVENTORY_SLOT = 35;
    /**
     * Any of these ice types on a redstone block forms a sprint booster, but onBlockFade protects
     * only plain ICE from melting.
     */
    private static final Set<Material> BOOSTER_ICE_BLOCKS = Set.of(
            Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE);

    /**
     * Players seen off the ground since their last grounded move. add() returning true marks the
     * first airborne move of a jump, and remove() returning true marks the landing.
     */
    private final Set<UUID> airbornePlayers = new HashSet<>();
    /**
     * Last sorter or vacuum activation per player. Both plate kinds share this entry, so using one
     * starts the cooldown that the other also checks.
     */
    private final Map<UUID, Long> lastActivationTick = new HashMap<>();
    /**
     * Last tick a slime launcher fired for each player. It is set only after all launch checks
     * pass.
     */
    private final Map<UUID, Long> lastLaunchTick = new HashMap<>();

    /**
     * Cached area-flag verdict for one player on one booster ice block, together with the tick it
     * was asked.
     */
    private record BoosterCheck(BlockKey block, long tick, boolean allowed) {}

    /**
     * One cached booster verdict per player. It is cleared on quit and on reload, when the flags
     * object is rebuilt.
     */
    private final Map<UUID, BoosterCheck> boosterChecks = new HashMap<>();
    /**
     * Cooldown clocks for the booster and the float lift, keyed by player and removed on quit.
     */
    private final Map<UUID, Long> lastBoosterTick = new HashMap<>();
    private final Map<UUID, Long> lastFloatLaunchTick = new HashMap<>();

    /**
     * Base values read and clamped by loadSettings(). The combo manager may scale them per
     * machine, and the comboBase methods at the end hand them to it.
     */
    private int sortRadius, vacuumRadius;
    private long cooldownTicks;
    private boolean includeTrappedChests, showNothingMessage, showVacuumNothingMessage;
    // Last tick each listener heard each machine sound; players who leave drop out with their weak key.
    private final Map<org.bukkit.entity.Player, Map<String, Long>> recentMachineSounds = new java.util.WeakHashMap<>();

    /** Plays a machine sound to nearby players, but never more than once per second and sound. */
    void machineSound(String setting, org.bukkit.Location at, org.bukkit.Sound sound, float volume, float pitch) {
        // An absent setting counts as on. A false setting silences this sound for every listener.
        if (!getConfig().getBoolean(setting, true)) return;
        long tick = core().compat().platform().getCurrentTick();
        // Only players within 16 blocks of the machine are considered, and each player has an
        // independent rate limit per sound setting.
        for (org.bukkit.entity.Player listener : core().compat().platform().getNearbyPlayers(at, 16)) {
            Map<String, Long> recent = recentMachineSounds.computeIfAbsent(listener, ignored -> new HashMap<>());
            Long previous = recent.get(setting);
            // Example: last played at tick 100, now tick 115 gives 15 < 20, so the sound is
            // skipped; at tick 120 it plays again. If the tick counter reads lower than the stored
            // tick, the sound plays and the clock restarts from there.
            if (previous != null && tick >= previous && tick - previous < 20) continue;
            // The tick is recorded before playing, so the next check within the same second sees
            // it.
            recent.put(setting, tick);
            listener.playSound(at, sound, volume, pitch);
        }
    }

    boolean harvestPauseWhenFull() { return harvestPauseWhenFull; }

    boolean harvestParticles() { return harvestParticles; }

    /**
     * Clamped copies of config values. Each is rewritten on every loadSettings() call, which runs
     * only after the config was read without a problem.
     */
    private long vacuumCooldownTicks;
    private int harvestRadius;
    private long harvestCooldownTicks;
    private long warpPadCooldownTicks;
    private boolean harvestParticles;
    private boolean harvestPauseWhenFull;
    private int xpCollectorRadius;
    private double launchVelocity, launchMinimumUpwardVelocity;
    private double boosterVelocity;
    private double floatLaunchVelocity;
    private long launchCooldownTicks, boosterCooldownTicks;
    private long floatLaunchCooldownTicks;
    private boolean launchSound;
    private boolean boosterSound;
    private boolean floatLaunchSound;
    private boolean protectBoosterIce;
    private int floatEffectDurationTicks, floatEffectAmplifier;

    /**
     * Set at the start of onEnable(). core() fails with a message while it is still unbound, and
     * onDisable() checks the field for null because a failed enable may never bind it.
     */
    @SuppressWarnings("NullableProblems")
    private API core;

    /**
     * NONE until onEnable() creates the real flags object. flags() also falls back to NONE, so
     * callers never see null.
     */
    PluginFlags areaFlags = PluginFlags.NONE;
    private Lang lang;
    private RadiusPreviewManager radiusPreviews;
    private ComboManager comboManager;
    private TowerManager towerManager;
    private TrapManager trapManager;
    private AnvilManager anvilManager;
    private UtilityUpgradeManager utilityUpgrades;
    private TowerClient client;
    private FurnaceManager furnaceManager;
    private WorkstationManager workstationManager;
    private Grenades grenades;
    private PortableBlockData portableBlocks;
    private SortSlotLocks sortSlotLocks;
    private SortItemLocks sortItemLocks;
    private ChestPreferences chestPreferences;
    private ChestPriorityPanel chestPriorityPanel;
    private StructureWeb web;
    private MachineDashboard dashboard;
    private GuideScreen guideScreen;
    /**
     * Mirrors whether the tutorial menu is registered with the core, so that syncTutorial() acts
     * only on changes.
     */
    private boolean tutorialRegistered;
    static final String MIN_CORE_VERSION = "0.84.0";
    /**
     * Replaced as a whole by loadSettings(), never changed in place. Volatile makes a new value
     * visible to readers on any thread. Null before the first load, and null means every feature
     * counts as on.
     */
    private volatile Feature.Switches switches;
    /**
     * Switches the command tree was last built with. It is null until registerCommands(), which
     * lets applySwitches() tell that enable is still running.
     */
    private Feature.Switches commandSwitches;

    // Falls back to no area flags when the plugin or its flags are missing.
    static PluginFlags flags(BlockIntegrations plugin) {
        return plugin == null || plugin.areaFlags == null ? PluginFlags.NONE : plugin.areaFlags;
    }

    /** Whether a feature is on: without read switches every feature counts as on. */
    static boolean enabled(BlockIntegrations plugin, Feature feature) {
        // Read once into a local so that a reload cannot swap the switches between the null check
        // and the lookup.
        Feature.Switches current = plugin == null ? null : plugin.switches;
        return current == null || current.on(feature);
    }

    boolean on(Feature feature) { return enabled(this, feature); }

    /**
     * The one place that turns a disabled feature away, and says so: the player learns in
     * chat why nothing will happen.
     * Command callers return as soon as this reports the refusal.
     */
    boolean off(org.bukkit.command.CommandSender sender, Feature feature) {
        // An enabled feature returns false at once, so the calling command goes on.
        if (on(feature)) return false;
        // When the feature itself is on but something it needs is off, name that switch instead.
        Feature.Switches current = switches;
        Feature missing = null;
        // A feature that is not in the off set itself is off only because of a dependency. BLOCKS
        // is named when it is off and the feature is not BLOCKS itself; otherwise the feature's
        // needs entry is named. Example: TOWERS on with BLOCKS off reports the BLOCKS switch.
        if (current != null && !current.off().contains(feature)) {
            missing = feature != Feature.BLOCKS && current.off().contains(Feature.BLOCKS)
                    ? Feature.BLOCKS : feature.needs;
        }
        // A null missing means the feature itself is switched off, or no dependency is named, and
        // the plain feature-off message is sent.
        if (missing != null) {
            lang.send(sender, "feature-needs",
                    "switch", missing.path,
                    "name", lang.plain(sender, missing.label()));
        } else {
            lang.send(sender, "feature-off");
        }
        return true;
    }

    /**
     * Wires the plugin up in dependency order. The API comes first, then the config, which stops
     * everything if broken. Next come the persistent-data keys, language, area flags and settings,
     * then listeners, managers and optional parts. Each optional part sits inside its own try, so
     * one failure does not stop the rest.
     */
    public void onEnable() {
        // Bind the API before any listener can reach handler code.
        this.core = CoreApi.api().orElseThrow();
        core.admin().updates().spigot(host(), 139853);
        DebugMessages.mid("[BlockIntegrations] Connected to the Vystorm Core API");
        // Only a log line: the anvil manager still starts below, and the message tells admins
        // which upgrades then need a valid vanilla result.
        if (!core.compat().server().hasClass("org.bukkit.inventory.view.AnvilView")) {
            getLogger().info("Native anvil enchantment bypass unavailable; enchantment upgrades require a valid vanilla result.");
        }
        // saveDefaultConfig writes the bundled config only when no file exists yet, so
        // readConfig() below has a file to check.
        host().saveDefaultConfig();
        // A broken config disables the plugin before anything else is wired up.
        if (readConfig(host(), false) != null) {
            // This path leaves every manager null, which is why onDisable() null-checks each of
            // them.
            getServer().getPluginManager().disablePlugin(host());
            return;
        }
        // Initialized before the listeners that read them.
        sortItemLocks = new SortItemLocks(new NamespacedKey(host(), "sort-locked-items"));
        // Each persistent-data key is namespaced by the host plugin, so the lock and priority data
        // in a player's container stays under this plugin's names.
        sortSlotLocks = new SortSlotLocks(new NamespacedKey(host(), "sort-locked-slots"));
        chestPreferences = new ChestPreferences(new NamespacedKey(host(), "chest-preferences"));
        // The language is registered before anything that renders text, including off() messages
        // and settings labels.
        this.lang = core.lang().register(host());
        // Created after the language. reloadAll() recreates it the same way, with the same
        // capability check.
        this.areaFlags = PluginFlags.create(CoreApi.has("area-flags"), this);
        // "auto" is used when the config names no language.
        this.lang.setLanguage(getConfig().getString("language", "auto"));
        // Runs before loadSettings() because it reads the tutorial switch straight from the config
        // and needs the bound core.
        syncTutorial();
        // Fills the switches. Until this returns, switches is null and every feature counts as on.
        loadSettings();
        portableBlocks = new PortableBlockData(host(), lang);
        // Ice protection runs in the core's protect stage instead of a plain listener.
        getServer().getPluginManager().registerEvents(this, host());
        // Handled as a core stage instead of an @EventHandler, so onBlockFade has no annotation
        // and is not picked up by registerEvents above.
        core.priority().stages().handle(host(), BlockFadeEvent.class, EventStage.PROTECT, this::onBlockFade);
        // Each manager gets this instance, and through its accessors the clamped settings and the
        // other managers. All managers are created after loadSettings() has filled those settings.
        radiusPreviews = new RadiusPreviewManager(this);
        radiusPreviews.start();
        // The combo manager starts before the warp-pad menu entry, which receives it.
        comboManager = new ComboManager(this);
        comboManager.start();
        // The warp-pad entry in the player menu is optional.
        try { WarpPadMenuEntry.register(core.gui().playerMenu(), this, comboManager); }
        catch (RuntimeException ignored) { }
        towerManager = new TowerManager(this);
        towerManager.start();
        trapManager = new TrapManager(this);
        trapManager.start();
        anvilManager = new AnvilManager(this);
        anvilManager.start();
        utilityUpgrades = new UtilityUpgradeManager(this);
        utilityUpgrades.start();
        furnaceManager = new FurnaceManager(this);
        furnaceManager.start();
        workstationManager = new WorkstationManager(this);
        workstationManager.start();
        // A failure while building or starting grenades, including a missing class (LinkageError),
        // only logs. grenades() then returns null, and reloadAll() and onDisable() skip it.
        try { grenades = new Grenades(this); grenades.start(); }
        catch (RuntimeException | LinkageError failure) {
            grenades = null;
            getLogger().log(java.util.logging.Level.WARNING, "Grenades unavailable", failure);
        }
        // Started after the subsystems it reads from.
        dashboard = new MachineDashboard(this);
        dashboard.start();
        // Without the guide screen the guide falls back to dialogs.
        try { guideScreen = new GuideScreen(this, core, lang); }
        catch (RuntimeException | LinkageError failure) {
            guideScreen = null;
            DebugMessages.high("[BlockIntegrations] Guide screen unavailable: " + failure);
        }
        // Menu entry in the building group, gated by mayOpenGuide.
        core.gui().registerMenu(host(), "blocks", lang.ref("menu.title"), Material.ANVIL,
                this::mayOpenGuide,
                this::openBlockGuideMenu,
                MenuCategory.BUILDING.group(),
                lang.ref("menu.description"));
        // Registered after the language, so ref() yields translation references instead of raw
        // keys.
        registerSettings();
        // Placeholders are optional.
        try { registerPlaceholders(core.placeholders()); }
        catch (RuntimeException failure) {
            getLogger().log(java.util.logging.Level.WARNING, "Placeholders not registered", failure);
        }
        // Names of online players are known right away; the timer resolves the rest a few at a time.
        for (org.bukkit.entity.Player online : Bukkit.getOnlinePlayers())
            ownerNames.seen(online.getUniqueId(), online.getName());
        // A core task timer, first run after 20 ticks and then every 20 ticks, looks up further
        // owner names by UUID for the rankings.
        core.tasks().of(host(), "BlockIntegrations/Rankings")
                .timer(20, 20, () -> ownerNames.resolve(4, id -> Bukkit.getOfflinePlayer(id).getName()));
        // Set before the first applyRankings(), so from now on applySwitches() also refreshes the
        // rankings on each reload.
        rankingsReady = true;
        applyRankings();
        // Records the switches the command tree is built with. From here on applySwitches() can
        // compare against them.
        registerCommands();
        // The panel is optional. While it is null, openChestPriorities() falls back to the usage
        // text and the guide hub hides its button.
        try { chestPriorityPanel = ChestPriorityPanel.register(this, core); }
        catch (RuntimeException failure) {
            chestPriorityPanel = null;
            DebugMessages.high("[BlockIntegrations] Chest priorities menu unavailable: " + failure);
        }
        // The editor is registered after the language is loaded, so its texts are available.
        try {
            BlockConfigEditor.register(core.settings().config(), host(), lang, this::reloadAll);
            BlockConfigEditor.declareSwitches(core.settings().config(), host(), lang);
        } catch (RuntimeException failure) {
            DebugMessages.high("[BlockIntegrations] Config editor registration failed: " + failure);
        }
        // The web page is optional and follows its switch.
        if (on(Feature.WEB)) registerWeb();
        registerAdminModule();
        comboManager.registerStorageDiagnostics();
        towerManager.registerStorageDiagnostics();
        furnaceManager.registerStorageDiagnostics();
        // A legacy combos.yml can be previewed before it is imported.
        core.data().migrationPreviews().register(host(), "legacy-combos",
                getDataFolder().toPath().resolve("combos.yml"), LegacyComboPreview::convert);
        // Started last, after the managers whose structure changes reach it through
        // structuresChanged().
        startClient();

        DebugMessages.mid("[BlockIntegrations] Enabled: sorter, vacuum, launcher, sprint booster, float lift, heal block, seven attack towers with loot/XP and upgradable furnaces.");
    }

    /**
     * Stops the subsystems that were started, each behind a null check because a failed enable can
     * leave any of them unset. The order matters where one part reads another, as the web page
     * does with the structure index.
     */
    public void onDisable() {
        // The dashboard reads the other subsystems, so it stops first.
        if (dashboard != null) dashboard.stop();
        // Failures of optional parts must not stop the shutdown of the rest.
        if (guideScreen != null) {
            try { guideScreen.shutdown(); } catch (RuntimeException ignored) { }
            guideScreen = null;
        }
        // Nulled after shutdown, so grenades() no longer hands out the stopped instance.
        if (grenades != null) { grenades.shutdown(); grenades = null; }
        if (utilityUpgrades != null) utilityUpgrades.stop();
        if (anvilManager != null) anvilManager.shutdown();
        if (trapManager != null) trapManager.shutdown();
        if (radiusPreviews != null) { radiusPreviews.shutdown(); radiusPreviews = null; }
        // The web page reads the structure index: close it before comboManager.shutdown() clears it.
        if (web != null) { web.shutdown(); web = null; }
        if (comboManager != null) comboManager.shutdown();
        // A failing client shutdown is swallowed so the managers after it still shut down.
        if (client != null) { try { client.shutdown(); } catch (RuntimeException ignored) { } client = null; }
        if (towerManager != null) towerManager.shutdown();
        if (furnaceManager != null) furnaceManager.shutdown();
        if (chestPriorityPanel != null) {
            try { chestPriorityPanel.close(); } catch (RuntimeException ignored) { }
            chestPriorityPanel = null;
        }
        // core stays null when enable failed before binding the API, and then there are no menus
        // or dialogs to remove.
        if (core != null) {
            core.gui().unregisterMenus(host());
            // Clean up dialogs bound to this plugin.
            core.dialogs().removeAll(host());
            DebugMessages.mid("[BlockIntegrations] Disabled.");
        }
    }

    /**
     * Builds the client-mod channel and starts it. A failure must not take the rest of the
     * plugin down with it: the dialogs remain the complete interface.
     */
    private void startClient() {
        try {
            // The channel is stored in the field only after start() returns, so a channel that
            // failed during start is never kept.
            TowerClient started = new TowerClient(this);
            started.start();
            client = started;
        } catch (RuntimeException failure) {
            client = null;
            DebugMessages.high("[BlockIntegrations] Client-mod features unavailable: " + failure);
        }
    }

    /** The client-mod channel, or null when it is unavailable. */
    @SuppressWarnings("SameReturnValue")
    TowerClient client() { return client; }
    /** The grenade subsystem, or null when it is unavailable. */
    Grenades grenades() { return grenades; }

    /** Radius previews; package-facing like the other services. */
    RadiusPreviewManager radiusPreviews() { return radiusPreviews; }

    /** Upgrade tier of an enchanting table, 0 without the upgrade manager. */
    public int enchantingTableTier(org.bukkit.block.Block table) {
        return utilityUpgrades == null ? 0 : utilityUpgrades.tier(table, UtilityUpgrade.TABLE);
    }

    /**
     * Fails with a message instead of a bare NullPointerException when used before onEnable()
     * bound the API.
     */
    public API core() { return Objects.requireNonNull(core, "Vystorm Core API is not bound"); }

    /** Opens the machine dashboard unless it is switched off. */
    void dashboardCommand(org.bukkit.entity.Player player) {
        if (off(player, Feature.DASHBOARD)) return;
        dashboard.open(player, 0);
    }
    public Lang lang() { return lang; }

    /** Formats a number in the viewer's locale. */
    String number(org.bukkit.command.CommandSender viewer, String format, double value) {
        // Example: format "%.1f" with 2.5 gives "2.5" for an English reader and "2,5" for a German
        // one.
        return String.format(locale(viewer), format, value);
    }

    /** The viewer's formatting locale, from the language the viewer reads. */
    java.util.Locale locale(org.bukkit.command.CommandSender viewer) {
        // Without a loaded language bundle the locale falls back to English.
        Lang bundle = lang();
        return locale(bundle == null ? "en" : bundle.language(viewer));
    }

    /** Number formatting for a named language which the caller already resolved. */
    String number(String language, String format, double value) {
        return String.format(locale(language), format, value);
    }

    /** Locale of a language code such as de_DE; null means English. */
    static java.util.Locale locale(String language) {
        // Language codes use an underscore, language tags a hyphen: "de_DE" becomes "de-DE" and
        // thus the German (Germany) locale.
        return java.util.Locale.forLanguageTag((language == null ? "en" : language).replace('_', '-'));
    }

    TowerManager towerManager() { return towerManager; }

    FurnaceManager furnaceManager() { return furnaceManager; }

    ComboManager comboManager() { return comboManager; }

    /**
     * Registers the module with the shared admin dashboard; it wraps the existing commands as buttons.
     */
    private void registerAdminModule() {
        try {
            // Each button gives an id, a label key and a fixed command text. A hint and an example
            // appear only where the command takes an argument, and the mutating flag is true for
            // the two actions that change state: removing a tower and reloading.
            core.admin().register(host(), new AdminModule("blocks",
                    lang.ref("admin.title"), getName(), "blockintegrations",
                    ADMIN_PERMISSION, "blockintegrations menu", List.of(
                            adminAction("status", "admin.status",
                                    "status", "", "", false),
                            adminAction("towers-all", "admin.towers-all",
                                    "towers list", "", "", false),
                            adminAction("towers-of", "admin.towers-of",
                                    "towers list", "<player>", "Steve", false),
                            adminAction("towers-near", "admin.towers-near",
                                    "towers near", "", "", false),
                            adminAction("tower-remove", "admin.tower-remove",
                                    "towers remove", "", "", true),
                            adminAction("reload", "admin.reload",
                                    "reload", "", "", true))));
        } catch (RuntimeException failure) {
            // A failure is logged through the debug channel with its cause. The commands
            // themselves still work without the dashboard module.
            DebugMessages.high("[BlockIntegrations/Admin] Admin dashboard module could not be registered",
                    failure);
        }
    }

    /** One admin button with its label from the language file. */
    private AdminAction adminAction(String id, String labelKey, String fixed, String hint,
                                    String example, boolean mutating) {
        return new AdminAction(id, lang.ref(labelKey), ADMIN_PERMISSION, fixed, hint, example, mutating);
    }

    /**
     * Registers the web page. A failure must not take the plugin down with it: the dialogs
     * remain the complete interface.
     */
    private void registerWeb() {
        try {
            web = BlocksWeb.register(this);
        } catch (RuntimeException failure) {
            web = null;
            DebugMessages.high("[BlockIntegrations/Web] Web page could not be registered", failure);
        }
    }

    /**
     * Tells the web page and the client mod that an owner's structures changed, so that
     * manager code need not know either of them.
     */
    void structuresChanged(UUID owner) {
        // Both receivers are optional and a null owner is ignored. The web page and the client are
        // each told independently.
        if (web != null && owner != null) web.changed(owner);
        if (client != null && owner != null) client.changed(owner);
    }

    /** Whether the page is actually serving, not whether it was asked for. */
    boolean webAvailable() { return web != null && web.available(); }

    /** The page button is offered only while the page is serving. */
    void addWebButton(List<DialogButton> buttons, org.bukkit.entity.Player player, String subPath) {
        // Also skipped while the language is not loaded, since both labels come from it.
        if (!webAvailable() || lang == null) return;
        buttons.add(new DialogButton(
                lang.component(player, "web.button.label"),
                lang.component(player, "web.button.tooltip"),
                (p, r) -> openWeb(p, subPath)));
    }

    /** Opens the web page, or says that it is unavailable. */
    void openWeb(org.bukkit.entity.Player player, String subPath) {
        // Only an unregistered page produces the unavailable message here.
        if (web != null) web.open(player, subPath);
        else lang.send(player, "web.unavailable");
    }

    PortableBlockData portableBlocks() { return portableBlocks; }

    /** Whether the guide menu has anything to show this player. */
    boolean mayOpenGuide(org.bukkit.entity.Player player) {
        // The menu switch must be on. Then either some guide page is visible to this player, or
        // the player may use the machines and the dashboard or the locks are on, which the hub can
        // still offer.
        return on(Feature.MENU) && (!GuideBook.visible(guideAccess(player)).isEmpty()
                // Without guide pages the hub still offers the dashboard and the locks.
                || (player.hasPermission("blockintegrations.use")
                        && (on(Feature.DASHBOARD) || on(Feature.SORT_LOCKS))));
    }

    /** What the guide may show this player. */
    GuideBook.Access guideAccess(org.bukkit.entity.Player player) {
        // Answers are computed on each call, so a guide that asks again later sees changed
        // switches, permissions and combo states.
        return new GuideBook.Access() {
            @Override public boolean permitted(String permission) { return player.hasPermission(permission); }
            @Override public boolean on(Feature feature) { return BlockIntegrations.this.on(feature); }
            @Override public boolean comboOn(ComboType type) {
                // Without a combo manager no combo counts as on for the guide.
                return comboManager != null && comboManager.featureOn(type);
            }
        };
    }

    void openBlockGuideMenu(org.bukkit.entity.Player player) { openGuide(player, null); }

    /** Opens the guide screen; where it is unavailable or fails, the hub dialog stands in. */
    void openGuide(org.bukkit.entity.Player player, String focus) {
        // Both callbacks reopen the dialog hub; the second marks it as reached from the screen, so
        // the hub offers a button back to the screen.
        if (guideScreen != null) {
            try {
                if (guideScreen.open(player, GuideBook.visible(guideAccess(player)), focus,
                        p -> openGuideHub(p, false), p -> openGuideHub(p, true)))
                    return;
            } catch (RuntimeException | LinkageError failure) {
                DebugMessages.high("[BlockIntegrations/Guide] Guide screen failed, using the dialog: " + failure);
            }
        }
        openGuideHub(player, false);
    }

    /** The note about the pictures that ends each guide dialog. */
    private DialogBody picturesNote(org.bukkit.entity.Player player) {
        return DialogBody.plainMessage(lang.component(player, "guide.pictures-note"));
    }

    /** Offers the tutorial entry only while the tutorial is registered. */
    private void addTutorialButton(List<DialogButton> buttons, org.bukkit.entity.Player player) {
        if (!tutorialRegistered) return;
        buttons.add(new DialogButton(
                lang.component(player, "guide.tutorial.label"),
                lang.component(player, "guide.tutorial.tooltip"),
                (p, r) -> openTutorial(p)));
    }

    /** Opens this plugin's registered tutorial. */
    void openTutorial(org.bukkit.entity.Player player) {
        // The tutorial menu id is the lower-cased plugin name plus ":tutorial". A false result
        // from openMenu tells the player it could not be opened.
        if (!core.gui().openMenu(player, getName().toLowerCase(java.util.Locale.ROOT) + ":tutorial"))
            lang.send(player, "guide.tutorial.unavailable");
    }

    /** Start page of the guide with one button per available subsystem guide. */
    void openGuideHub(org.bukkit.entity.Player player, boolean fromScreen) {
        // Each guide text line becomes a plain-text body entry, and the pictures note always
        // closes the body.
        java.util.List<DialogBody> body = new ArrayList<>(lang.lines(player, "guide.body").stream()
                .map(DialogBody::plainMessage).toList());
        body.add(picturesNote(player));
        List<DialogButton> buttons = new ArrayList<>();
        // Opened from the guide screen: offer the way back to it.
        if (fromScreen) buttons.add(new DialogButton(
                lang.component(player, "guide.pictures-screen.label"),
                lang.component(player, "guide.pictures-screen.tooltip"),
                (p, r) -> openGuide(p, null)));
        // Each section button needs its switch on and its permission held. Sections whose lambdas
        // call a manager also require that manager to be non-null.
        if (on(Feature.TRAPS) && player.hasPermission("blockintegrations.traps"))
            buttons.add(new DialogButton(lang.component(player, "trap.title"), (p, r) -> openGuidePage(p,
                    "trap.title", "blockintegrations.traps", trapGuideLines(p), fromScreen)));
        // Combos have no single switch here: the button shows when at least one visible guide spec
        // is of the combo kind.
        if (GuideBook.visible(guideAccess(player)).stream().anyMatch(spec -> spec.kind() == GuideBook.Kind.COMBO))
            buttons.add(new DialogButton(lang.component(player, "guide.combos.label"),
                    lang.component(player, "guide.combos.tooltip"),
                    (p, r) -> openGuidePage(p, "guide.combos.label", "blockintegrations.combos",
                            comboManager.guideLines(p), fromScreen)));
        if (on(Feature.TOWERS) && player.hasPermission("blockintegrations.towers")
                && towerManager != null)
            buttons.add(new DialogButton(lang.component(player, "guide.towers.label"),
                    lang.component(player, "guide.towers.tooltip"),
                    (p, r) -> openGuidePage(p, "guide.towers.label",
                            "blockintegrations.towers", towerManager.towerGuideLines(p), fromScreen)));
        if (on(Feature.FURNACES) && player.hasPermission("blockintegrations.furnaces")
                && furnaceManager != null)
            buttons.add(new DialogButton(lang.component(player, "guide.furnaces.label"),
                    lang.component(player, "guide.furnaces.tooltip"),
                    (p, r) -> openGuidePage(p, "guide.furnaces.label",
                            "blockintegrations.furnaces", furnaceManager.guideLines(p), fromScreen)));
        // Shown when brewing or campfires are on.
        if ((on(Feature.BREWING) || on(Feature.CAMPFIRES))
                && player.hasPermission("blockintegrations.workstations"))
            buttons.add(new DialogButton(lang.component(player, "workstation.guide-title"),
                    (p, r) -> openGuidePage(p, "workstation.guide-title",
                            "blockintegrations.workstations",
                            lang.lines(p, "workstation.guide"), fromScreen)));
        // The chest priority button also needs the panel, since its action opens it.
        if (chestPriorityPanel != null && on(Feature.SORT_LOCKS)
                && player.hasPermission("blockintegrations.use"))
            buttons.add(new DialogButton(lang.component(player, "chest-priority.menu.button"),
                    lang.component(player, "chest-priority.menu.tooltip"), (p, r) -> openChestPriorities(p)));
        if (on(Feature.ANVILS) && player.hasPermission("blockintegrations.anvils")) {
            buttons.add(new DialogButton(lang.component(player, "switches.anvils"), (p, r) -> openGuidePage(p,
                    "switches.anvils", "blockintegrations.anvils", List.of(
                            lang.component(p, "qol.workstation-click"),
                            lang.component(p, "anvil.description")),
                    fromScreen)));
        }
        // Dashboard and locks follow their own switches and the use permission.
        if (on(Feature.DASHBOARD) && player.hasPermission("blockintegrations.use"))
            buttons.add(new DialogButton(lang.component(player, "qol.my-machines"),
                    (p, r) -> dashboardCommand(p)));
        if (on(Feature.SORT_LOCKS) && player.hasPermission("blockintegrations.use"))
            buttons.add(new DialogButton(lang.component(player, "qol.locks"),
                    (p, r) -> openSorterLocks(p)));
        addWebButton(buttons, player, "");
        // This button checks the admin permission directly, and the settings menu checks it again
        // while it is open.
        if (player.hasPermission("blockintegrations.admin")) buttons.add(new DialogButton(lang.component(player, "guide.settings.label"),
                lang.component(player, "guide.settings.tooltip"), (p, r) -> openServerSettingsMenu(p)));
        addTutorialButton(buttons, player);
        // Back goes to the building group; home goes to the player menu.
        buttons.add(PortableMenuButtons.category(core, MenuCategory.BUILDING));
        buttons.add(PortableMenuButtons.home(core));
        // The dialog stays open only while the player is online and may still open the guide.
        core.dialogs().open(host(), player, new DialogRequest(
                lang.component(player, "guide.title"), body, List.of(), buttons,
                p -> p.isOnline() && mayOpenGuide(p), () -> {}, CLOSE_LABEL, 3));
    }

    /** The trap guide text followed by one legend line per trap type. */
    List<Component> trapGuideLines(org.bukkit.entity.Player player) {
        // The legend order is fixed by this array, not by the order of the enum's constants.
        List<Component> lines = new ArrayList<>(lang.lines(player, "trap.guide"));
        for (TrapStructure.Type type : new TrapStructure.Type[] {
                TrapStructure.Type.THROW, TrapStructure.Type.SPIKES,
                TrapStructure.Type.TAR, TrapStructure.Type.SLING}) {
            // Each line is the type name, a middle dot and its block legend. The language key is
            // the lower-cased enum name, for example trap.type.throw.
            lines.add(lang.component(player, "trap.type." + type.name().toLowerCase(java.util.Locale.ROOT))
                    .append(Component.text(" " + "\u00B7" + " "))
                    .append(GuideLegend.line(lang, player, GuideLegend.of(type))));
        }
        return lines;
    }

    private void openGuidePage(org.bukkit.entity.Player player, String titleKey, String permission,
                               List<Component> lines, boolean fromScreen) {
        // Checked again while the dialog is open: the permission or switches may change meanwhile.
        Predicate<org.bukkit.entity.Player> allowed = p -> on(Feature.MENU)
                && GuideBook.visible(guideAccess(p)).stream()
                        .anyMatch(spec -> spec.permission().equals(permission));
        // Pages are tied to guide specs by permission string. A page may show only while some
        // visible spec has exactly this permission, and otherwise nothing opens.
        if (!allowed.test(player)) return;
        List<DialogBody> body = new ArrayList<>(lines.stream().map(DialogBody::plainMessage).toList());
        body.add(picturesNote(player));
        List<DialogButton> buttons = new ArrayList<>();
        // Back into the hub, opened the same way as before.
        buttons.add(PortableMenuButtons.back(core, p -> openGuideHub(p, fromScreen)));
        addTutorialButton(buttons, player);
        buttons.add(PortableMenuButtons.home(core));
        core.dialogs().open(host(), player, new DialogRequest(
                lang.component(player, titleKey), body, List.of(), buttons, p -> p.isOnline() && allowed.test(p),
                () -> {}, CLOSE_LABEL, 2));
    }

    /**
     * Offers one button per entry of SETTINGS_SECTIONS, each opening the section keyed by
     * lower-cased plugin name, a colon and the section id. A false result from openSection tells
     * the player the section is unavailable.
     */
    private void openServerSettingsMenu(org.bukkit.entity.Player player) {
        List<DialogButton> buttons = new ArrayList<>();
        for (String section : SETTINGS_SECTIONS) {
            String key = getName().toLowerCase(java.util.Locale.ROOT) + ":" + section;
            buttons.add(new DialogButton(lang.component(player, "settings.section." + section + ".title"),
                    lang.component(player, "settings.section." + section + ".description"), (p, r) -> {
                if (!core.settings().openSection(p, key)) lang.send(p, "general.settings-unavailable");
            }));
        }
        // Back into the guide menu; home into the player menu.
        buttons.add(PortableMenuButtons.back(core, this::openBlockGuideMenu));
        buttons.add(PortableMenuButtons.home(core));
        core.dialogs().open(host(), player, new DialogRequest(lang.component(player,"settings.dialog.title"),
                List.of(DialogBody.plainMessage(lang.component(player,"settings.dialog.body"))),
                List.of(), buttons, p -> p.isOnline() && p.hasPermission(ADMIN_PERMISSION), () -> {},
                CLOSE_LABEL, 2));
    }

    /**
     * registerSettings() reads this array by index, so its order decides which options belong to
     * which section id and which button opens them.
     */
    static final String[] SETTINGS_SECTIONS = {"blocks", "combos", "towers", "furnaces", "traps", "anvils", "fuel-machines"};

    /** Config settings whose labels and descriptions come from the language file. */
    private final class LocalizedSettings {
        /**
         * Each instance builds one section: the option methods add to it in call order, and
         * section() finishes it. Values are read from the host's config and saved through
         * YamlCheck.
         */
        private final ConfigSettings settings = ConfigSettings.of(
                BlockIntegrations.this::getConfig, () -> YamlCheck.saveConfig(host()));
        /**
         * Dots become hyphens in the key: "vacuum.radius" looks up
         * settings.option.vacuum-radius.label.
         */
        private String label(String path) {
            return ref("settings.option." + path.replace('.', '-') + ".label");
        }
        private String description(String path) {
            return ref("settings.option." + path.replace('.', '-') + ".description");
        }
        LocalizedSettings toggle(String path) { settings.toggle(path, label(path), description(path)); return this; }
        LocalizedSettings integer(String path, int min, int max, int step) {
            settings.integer(path, label(path), description(path), min, max, step); return this;
        }
        LocalizedSettings decimal(String path, double min, double max, double step) {
            settings.decimal(path, label(path), description(path), min, max, step); return this;
        }
        SettingsSection section(String id, java.util.function.Consumer<org.bukkit.entity.Player> reload) {
            return settings.section(id, ref("settings.section." + id + ".header"),
                    ref("settings.section." + id + ".description"), ADMIN_PERMISSION, reload);
        }
    }

    /**
     * Returns the bare key while the language is not loaded.
     */
    private String ref(String key) {
        return lang == null ? key : lang.ref(key);
    }

    /**
     * Registers seven settings sections, each built from a fresh LocalizedSettings with its own
     * options. All of them get the same reload callback.
     */
    private void registerSettings() {
        // The player argument is not used; every section change triggers the same full
        // reloadAll().
        java.util.function.Consumer<org.bukkit.entity.Player> reload = p -> reloadAll();
        // Min, max and step are the ranges the settings UI offers. loadSettings() clamps several
        // of the same paths again when reading, for example radius to 1..32.
        core.settings().register(host(), new LocalizedSettings()
                .integer("radius", 1, 32, 1).integer("cooldown-ticks", 0, 200, 5)
                .toggle("include-trapped-chests").toggle("messages.show-when-nothing-moved")
                .integer("vacuum.radius", 1, 32, 1).integer("vacuum.cooldown-ticks", 0, 200, 5).toggle("vacuum.messages.show-when-nothing-moved")
                .integer("vacuum.automatic.interval-ticks", 20, 12000, 20).integer("vacuum.automatic.max-per-player", 0, 100, 1)
                .integer("vacuum.automatic.player-distance", 0, 256, 8).decimal("vacuum.automatic.max-millis-per-tick", 0.1, 20.0, 0.1)
                .decimal("launcher.velocity", 0.1, 4.0, 0.05).decimal("launcher.minimum-upward-velocity", 0.0, 2.0, 0.05).integer("launcher.cooldown-ticks", 0, 200, 5).toggle("launcher.play-sound")
                .decimal("booster.velocity", 0.1, 3.0, 0.05).integer("booster.cooldown-ticks", 0, 200, 5).toggle("booster.play-sound").toggle("booster.prevent-ice-melting")
                .decimal("float-launcher.velocity", 0.1, 4.0, 0.05).integer("float-launcher.levitation-duration-ticks", 1, 1200, 10).integer("float-launcher.levitation-amplifier", 0, 10, 1).integer("float-launcher.cooldown-ticks", 0, 400, 5).toggle("float-launcher.play-sound")
                .section(SETTINGS_SECTIONS[0], reload));
        // Besides the combo options this section also holds the tower sound toggle.
        core.settings().register(host(), new LocalizedSettings()
                .toggle("combos.enabled").integer("combos.upgrades.maximum-level", 1, 10, 1)
                .decimal("combos.scaling.cooldown-reduction-per-level", 0.0, 0.1, 0.005).integer("combos.scaling.minimum-cooldown-ticks", 0, 100, 1)
                .decimal("combos.heal.amount", 0.1, 20.0, 0.1).integer("combos.heal.aura-radius", 1, 32, 1).integer("combos.heal.pulse-cooldown-ticks", 1, 1200, 5).integer("combos.heal.damage-cooldown-ticks", 0, 1200, 10).integer("combos.heal.minimum-distance", 1, 64, 1).toggle("combos.heal.play-particles")
                .toggle("towers.play-sound")
                .toggle("combos.harvester.play-sound").toggle("combos.xp-collector.play-sound").toggle("combos.heal.play-sound").integer("combos.harvester.storage-slots", 0, 54, 9).toggle("combos.warp-pad.enabled").integer("combos.warp-pad.base-distance", 8, 10000, 50).integer("combos.warp-pad.distance-per-level", 0, 2000, 50).integer("combos.warp-pad.cooldown-ticks", 0, 1200, 5).integer("combos.warp-pad.max-per-player", 0, 100, 1).toggle("combos.warp-pad.public.enabled").integer("combos.warp-pad.public.max-per-player", -1, 100, 1)
                .toggle("combos.xp-collector.enabled").integer("combos.xp-collector.radius", 1, 16, 1)
                .integer("combos.xp-collector.capacity", 10, 100000, 10).integer("combos.xp-collector.capacity-per-level", 0, 100000, 10)
                .decimal("combos.xp-collector.player-safe-radius", 0.0, 16.0, 0.5).section(SETTINGS_SECTIONS[1], reload));
        core.settings().register(host(), new LocalizedSettings()
                .toggle("towers.enabled").integer("towers.upgrades.maximum-level", 1, 10, 1)
                .integer("towers.max-per-player", 0, 100, 1).integer("towers.attack-task-period-ticks", 1, 20, 1)
                .toggle("towers.pause-when-loot-full").toggle("towers.experience.require-nearby-player").decimal("towers.experience.player-radius", 8.0, 128.0, 1.0)
                .toggle("towers.experience.spawner-mobs").toggle("towers.targeting.line-of-sight").toggle("towers.targeting.ignore-named-mobs")
                .toggle("towers.loot.capture-nearby-plugin-drops").toggle("towers.loot.drop-contents-when-broken")
                .section(SETTINGS_SECTIONS[2], reload));
        core.settings().register(host(), new LocalizedSettings()
                .toggle("furnaces.enabled")
                .integer("furnaces.upgrades.maximum-level", 1, 10, 1).decimal("furnaces.speed-multiplier-per-level", 0.0, 1.0, 0.01)
                .decimal("furnaces.fuel-efficiency-per-level", 0.0, 2.0, 0.01).decimal("furnaces.bonus-yield-chance-per-level", 0.0, 1.0, 0.005)
                .decimal("furnaces.xp-boost-per-level", 0.0, 2.0, 0.05).section(SETTINGS_SECTIONS[3], reload));
        // The default trap cooldown is offered from 10 to 15 in steps of 5, which leaves exactly
        // two choices: 10 and 15.
        core.settings().register(host(), new LocalizedSettings()
                .toggle("traps.enabled").toggle("traps.default-automatic")
                .integer("traps.default-cooldown-seconds", 10, 15, 5).decimal("traps.throw-power", 0.5, 3.0, 0.1)
                .decimal("traps.sling-power", 0.5, 3.0, 0.1).decimal("traps.sling-lift", 0.2, 2.0, 0.1)
                .decimal("traps.spike-damage", 0.0, 40.0, 0.5)
                .section(SETTINGS_SECTIONS[4], reload));
        core.settings().register(host(), new LocalizedSettings().toggle("anvils.enabled")
                .integer("anvils.base-xp-cost", 1, 100000, 1)
                .integer("anvils.unbreakable-xp-cost", 1, 1000000, 1)
                .section(SETTINGS_SECTIONS[5], reload));
        registerFuelMachineSettings(reload);
    }

    /**
     * Builds the fuel-machine section from the shared editor entry list, so the settings menu and
     * the config editor offer the same options.
     */
    private void registerFuelMachineSettings(java.util.function.Consumer<org.bukkit.entity.Player> reload) {
        // Switches become toggles; ranged entries with whole-number step and minimum become integers, the rest decimals.
        LocalizedSettings settings = new LocalizedSettings();
        // Example: an entry with min 0 and step 1.0 becomes an integer option, while min 0.5 or
        // step 0.25 makes it decimal. In the integer case max is cast to int, which drops any
        // fraction.
        for (BlockConfigEditor.Entry entry : BlockConfigEditor.FUEL_ENTRIES) if (!entry.ranged()) settings.toggle(entry.path());
        else if (entry.step() == Math.rint(entry.step()) && entry.min() == Math.rint(entry.min())) settings.integer(entry.path(), (int) entry.min(), (int) entry.max(), (int) entry.step());
        else settings.decimal(entry.path(), entry.min(), entry.max(), entry.step());
        core.settings().register(host(), settings.section(SETTINGS_SECTIONS[6], reload));
    }

    /** Registers or removes the tutorial menu to match the config. */
    void syncTutorial() {
        // The tutorial switch counts as on when it is absent.
        boolean enabled = getConfig().getBoolean(Feature.TUTORIAL.path, true);
        // Nothing happens when the registration already matches the config.
        if (enabled == tutorialRegistered) return;
        try {
            // Any RuntimeException from registering or removing is logged and leaves the flag
            // unchanged.
            if (enabled) core().registerTutorial(host());
            else if (!core().gui().unregisterMenu(host(), "tutorial")) return;
            // Only after a successful change: a failed registration stays off, a failed removal stays on.
            tutorialRegistered = enabled;
        } catch (RuntimeException failure) {
            getLogger().log(java.util.logging.Level.WARNING, "Could not update tutorial registration", failure);
        }
    }

    /**
     * Variant without recovery notes: the storage recovery step is skipped entirely.
     */
    String reloadAll() { return reloadAll(null); }

    /**
     * Null on success, otherwise the human-readable config problem.
     *
     * <p>Storage recovery notes are added to {@code recovery}, which may be null when the
     * caller has nowhere to report them.
     */
    private String reloadAll(java.util.List<String> recovery) {
        // A config problem returns before any of the steps below, so the settings and managers
        // keep their previous state.
        String problem = readConfig(host(), true);
        if (problem != null) return problem;
        // lang is null only if enable never got this far. Then the language, area flags and
        // booster cache are left alone.
        if (lang != null) {
            lang.reload();
            // Cached booster verdicts came from the old flags object, so they are dropped before
            // it is replaced.
            boosterChecks.clear();
            this.areaFlags = PluginFlags.create(CoreApi.has("area-flags"), this);
            lang.setLanguage(getConfig().getString("language", "auto"));
        }
        // The clamped values and switches are refreshed before the managers reload their own
        // settings.
        loadSettings();
        syncTutorial();
        // Storage recovery runs only when a list was passed, as reloadCommand() does, and always
        // before the managers reread their settings.
        if (recovery != null) {
            if (towerManager != null) towerManager.recoverStorage(recovery);
            if (comboManager != null) comboManager.recoverStorage(recovery);
            if (anvilManager != null) anvilManager.recoverStorage(recovery);
            if (trapManager != null) trapManager.recoverStorage(recovery);
            if (furnaceManager != null) furnaceManager.recoverStorage(recovery);
        }
        if (towerManager != null) towerManager.reloadSettings();
        if (trapManager != null) trapManager.reloadSettings();
        if (anvilManager != null) anvilManager.reloadSettings();
        if (furnaceManager != null) furnaceManager.reloadSettings();
        if (workstationManager != null) workstationManager.reloadSettings();
        if (grenades != null) grenades.reloadSettings();
        if (comboManager != null) comboManager.reloadSettings();
        if (guideScreen != null) guideScreen.reloadTextures();
        // Runs last because it compares the switches loadSettings() just read with those the
        // commands were built with.
        applySwitches();
        return null;
    }

    /**
     * Returns the config problem as a string instead of throwing, and applies config
     * migrations when the file is readable.
     */
    static String readConfig(org.bukkit.plugin.java.JavaPlugin plugin, boolean reload) {
        // Migrations run only on a readable file. The first two save only when they report a
        // change, and the warp-pad upgrade gets a save callback instead.
        String problem = YamlCheck.readConfig(plugin, reload);
        if (problem == null && FuelMachines.migrateParallel(plugin.getConfig())) {
            plugin.getLogger().warning("Migrated XP burner parallel settings to XP per cycle (1.28 XP per old unit).");
            plugin.saveConfig();
        }
        // Saved only when the migration changed something.
        if (problem == null && Feature.migrateComboGate(plugin.getConfig()))
            plugin.saveConfig();
        if (problem == null)
            WarpPadConfigUpgrade.run(plugin.getDataFolder().toPath(), plugin.getConfig(),
                    plugin.getLogger(), () -> YamlCheck.saveConfig(plugin));
        return problem;
    }

    /**
     * Resends the command tree when the switches changed, so that disabled commands also
     * vanish from the client, and follows the web switch.
     */
    private void applySwitches() {
        // The tree is resent only after a change. Before registerCommands() commandSwitches is
        // null, and there is nothing to resend.
        if (commandSwitches != null && !commandSwitches.equals(switches)) {
            commandSwitches = switches;
            try {
                core.command().refresh();
            } catch (RuntimeException failure) {
                DebugMessages.high("[BlockIntegrations] command lists could not be sent again: " + failure);
            }
        }
        // Rankings follow their switch on each reload, but only once enable has set up everything
        // they need.
        if (rankingsReady) applyRankings();
        // Commands are not registered yet: onEnable() is still running.
        if (commandSwitches == null) return;
        // The page is registered when its switch turns on and shut down when it turns off, so a
        // reload toggles it without a restart.
        if (on(Feature.WEB) && web == null) registerWeb();
        else if (!on(Feature.WEB) && web != null) { web.shutdown(); web = null; }
    }

    private void registerCommands() {
        // Remembers the switches the command tree was built with, for applySwitches().
        commandSwitches = switches == null ? Feature.Switches.without() : switches;
        // The command spec is built from this instance; applySwitches() refreshes the tree after
        // later switch changes.
        core.command().register(host(), lang, BlockCommands.spec(this));
    }

    /**
     * Owner display names for the rankings. It is filled from the online players at enable, from
     * joins and from the background timer.
     */
    private final OwnerNames ownerNames = new OwnerNames();
    // Set once onEnable() has everything the rankings need.
    private boolean rankingsReady;
    // A core that refuses the rankings is reported only once.
    private boolean rankingsRefused;

    // Runs on enable and after each reload.
    private void applyRankings() {
        // Also called from applySwitches() during reloads. Without a bound API there is nothing to
        // register with.
        if (core == null) return;
        // Counts and names are passed as functions rather than as snapshots.
        Throwable refused = rankings(
                CoreApi.has("placeholder-rankings"), host(), core::placeholders,
                on(Feature.RANKINGS), this::machineCounts,
                ownerNames::nameOrShortId,
                key -> lang == null ? key : lang.ref(key));
        // Only the first refusal is logged, so later reloads that are refused again stay quiet.
        if (refused != null && !rankingsRefused) {
            rankingsRefused = true;
            getLogger().warning("Rankings not offered: " + refused);
        }
    }

    /** Machines per owner: combos, towers and upgraded furnaces. */
    private Map<UUID, Long> machineCounts() {
        // With BLOCKS off no machines are counted at all.
        if (!on(Feature.BLOCKS)) return Map.of();
        // Combos count whenever the manager exists, while towers and furnaces also need their own
        // switch.
        List<UUID> combos = comboManager == null
                ? List.of() : comboManager.allCombos().stream().map(Combo::owner).toList();
        List<UUID> towers = towerManager == null || !on(Feature.TOWERS)
                ? List.of() : towerManager.allTowers().stream().map(Tower::owner).toList();
        // Only upgraded furnaces count.
        List<UUID> furnaces = furnaceManager == null || !on(Feature.FURNACES)
                ? List.of() : furnaceManager.allFurnaces().stream()
                .filter(entry -> entry.getValue().upgraded())
                .map(entry -> entry.getValue().owner()).toList();
        // Java cannot create a generic array directly, so a raw array with an unchecked cast feeds
        // the varargs method.
        @SuppressWarnings("unchecked") Collection<UUID>[] owned = new Collection[] { combos, towers, furnaces };
        return machineCounts(owned);
    }

    /** Counts machines per owner over any number of owner lists; null owners are skipped. */
    @SafeVarargs
    static Map<UUID, Long> machineCounts(Collection<UUID>... ownedByKind) {
        // Example: owner A in two combos and one tower and owner B in one upgraded furnace give
        // A=3 and B=1.
        Map<UUID, Long> counts = new HashMap<>();
        for (Collection<UUID> kind : ownedByKind) for (UUID owner : kind)
            if (owner != null) counts.merge(owner, 1L, Long::sum);
        return counts;
    }

    /**
     * Offers the rankings when the core supports them.
     *
     * @return the refusal, or null on success, so that the caller can warn once.
     */
    static Throwable rankings(boolean coreHasRankings, Plugin plugin,
            Supplier<PlaceholderInterface> registry, boolean enabled,
            Supplier<Map<UUID, Long>> counts, Function<UUID, String> names,
            UnaryOperator<String> ref) {
        // A core without ranking support is not a refusal, so null is returned and nothing is
        // logged.
        if (!coreHasRankings) return null;
        try {
            // LinkageError is caught too, so a missing or incompatible class becomes a returned
            // refusal instead of a failed enable.
            BlocksRankings.apply(plugin, registry.get(), enabled, counts, names, ref);
            return null;
        } catch (RuntimeException | LinkageError refused) {
            return refused;
        }
    }

    void registerPlaceholders(PlaceholderInterface registry) {
        // The source reads the manager fields at call time, so placeholders see managers that were
        // set or replaced later.
        BlocksPlaceholders.register(registry, host(), new BlocksPlaceholders.Source() {
            @Override public boolean on(Feature feature) { return BlockIntegrations.this.on(feature); }
            @Override public ComboManager combos() { return comboManager; }
            @Override public TowerManager towers() { return towerManager; }
            @Override public FurnaceManager furnaces() { return furnaceManager; }
        }, key -> lang == null ? key : lang.ref(key));
    }

    /** Only plain left and right clicks outside creative mode count as menu clicks. */
    static boolean normalMenuClick(InventoryClickEvent event, Player player) {
        // Creative-mode clicks arrive as InventoryCreativeEvent and are excluded, along with
        // shift, middle, double and number-key clicks.
        return !(event instanceof InventoryCreativeEvent)
                && (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.RIGHT);
    }

    /** Shows the menu to players without admin permission; admins and the console get the status. */
    void rootCommand(org.bukkit.command.CommandSender sender) {
        if (sender instanceof Player player && !player.hasPermission(ADMIN_PERMISSION)) {
            menuCommand(player);
        } else {
            statusCommand(sender);
        }
    }

    void menuCommand(org.bukkit.entity.Player player) {
        // The switch is checked first so the player learns that the menu is off. A player with
        // nothing visible gets the no-permission message instead.
        if (off(player, Feature.MENU)) return;
        if (mayOpenGuide(player))
            openBlockGuideMenu(player);
        else lang.send(player, "general.no-permission");
    }

    /** Opens the web page or its guide unless the page is switched off. */
    void webCommand(org.bukkit.entity.Player player, boolean guide) {
        if (off(player, Feature.WEB)) return;
        openWeb(player, guide ? "guide" : "");
    }

    void statusCommand(org.bukkit.command.CommandSender sender) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            lang.send(sender, "general.no-permission");
            return;
        }
        // Missing managers report zero, so the status line still renders after a partial enable.
        lang.send(sender, "status.line",
                "towers", towerManager == null ? 0 : towerManager.towerCount(),
                "attacks", towerManager == null ? 0 : towerManager.attacksFired(),
                "cycles", towerManager == null ? 0 : towerManager.attackCycles(),
                "tower_max", towerManager == null ? 0 : towerManager.maximumUpgradeLevel(),
                "furnace_max", furnaceManager == null ? 0 : furnaceManager.maximumLevel(),
                "combos", comboManager == null ? 0 : comboManager.comboCount(),
                "combo_max", comboManager == null ? 0 : comboManager.maximumLevel());
        Feature.Switches current = switches;
        // Without loaded switches nothing counts as off.
        Set<Feature> switchedOff = current == null ? Set.of() : current.off();
        if (switchedOff.isEmpty()) {
            lang.send(sender, "status.switches-on");
        } else {
            lang.send(sender, "status.switches-off", "features", switchedOff.stream()
                    .map(feature -> lang.plain(sender, feature.label()))
                    .collect(java.util.stream.Collectors.joining(", ")));
        }
        if (furnaceManager != null) {
            lang.send(sender, "status.furnaces", "furnaces", furnaceManager.furnaceCount());
        }
        if (comboManager != null) {
            // The skipped figure adds runs skipped for lack of a nearby player and runs skipped
            // for unloaded areas.
            var auto = comboManager.automation();
            lang.send(sender, "status.vacuum-auto", "active", auto.activeCount(),
                    "runs", auto.runs(), "moved", auto.moved(), "deferred", auto.deferred(),
                    "skipped", auto.skippedNoPlayer() + auto.skippedUnloaded(),
                    "average", auto.averageMicros(), "max", auto.maxMicros());
            lang.send(sender, "status.harvester-storage", "moves", comboManager.hopperMoves());
            core.compat().platform().sendMessage(sender, comboManager.fuelMachines().statusLine(sender));
        }
        // Clickable next steps for players.
        if (sender instanceof Player) core.compat().platform().sendMessage(sender, lang.component(sender, "status.next")
                .append(core.message().chat().command(lang.plain(sender, "status.towers-button"),
                        lang.plain(sender, "status.towers-hover"), "/blockintegrations towers list"))
                .append(net.kyori.adventure.text.Component.space())
                .append(core.message().chat().button(lang.plain(sender, "status.settings-button"),
                        lang.plain(sender, "status.settings-hover"),
                        // The permission is checked again when the button is clicked.
                        player -> {
                            if (player.hasPermission(ADMIN_PERMISSION)) openServerSettingsMenu(player);
                            else lang.send(player, "general.no-permission");
                        })));
    }

    /** Sends the trap guide. */
    void trapsCommand(org.bukkit.command.CommandSender sender) {
        if (off(sender, Feature.TRAPS)) return;
        lang.lines(sender, "trap.guide").forEach(message -> core.compat().platform().sendMessage(sender, message));
    }

    void myCombosCommand(org.bukkit.entity.Player player, int page) {
        if (off(player, Feature.BLOCKS)) return;
        if (comboManager != null)
            comboManager.sendOwnCombos(player, page);
    }

    void combosCommand(org.bukkit.command.CommandSender sender) {
        if (off(sender, Feature.BLOCKS)) return;
        if (comboManager != null)
            comboManager.sendGuide(sender);
    }

    void towersCommand(org.bukkit.command.CommandSender sender, String[] args) {
        if (off(sender, Feature.TOWERS)) return;
        // A subcommand the tower manager does not handle falls back to the tower guide.
        if (towerManager != null && !towerManager.towerCommand(sender, args))
            towerManager.sendTowerGuide(sender);
    }

    /** Hands the warp-pad command to the combo manager. */
    void warpPadsCommand(org.bukkit.entity.Player player, String[] args) {
        if (off(player, Feature.WARP_PADS)) return;
        if (comboManager != null) comboManager.warpCommand(player, args);
    }

    void workstationsCommand(org.bukkit.command.CommandSender sender) {
        // The guide is withheld only when brewing and campfires are both off. off() runs only when
        // brewing is off, and then names the campfire switch to the sender.
        if (!on(Feature.BREWING) && off(sender, Feature.CAMPFIRES)) return;
        java.util.List<Component> lines = lang.lines(sender, "workstation.guide");
        lines.forEach(line -> core.compat().platform().sendMessage(sender, line));
    }

    void furnacesCommand(org.bukkit.command.CommandSender sender) {
        if (off(sender, Feature.FURNACES)) return;
        if (furnaceManager != null) furnaceManager.sendGuide(sender);
    }

    /**
     * Reloads and reports either the config problem or, on success, the storage recovery
     * notes collected by {@link #reloadAll(java.util.List)}.
     */
    void reloadCommand(org.bukkit.command.CommandSender sender) {
        // Collects storage recovery notes. Each is sent as its own chat line after the reloaded
        // message.
        List<String> recovery = new ArrayList<>();
        String problem = reloadAll(recovery);
        if (problem != null) {
            lang.send(sender, "config-error", "problem", problem);
            return;
        }
        lang.send(sender, "general.reloaded");
        recovery.forEach(sender::sendMessage);
    }

    /**
     * Reads every base value from the config, clamping most of them to the range the code works
     * with. The switches are read first.
     */
    private void loadSettings() {
        this.switches = Feature.Switches.read(getConfig());
        // Radii are clamped to 1..32: a configured 50 becomes 32 and a 0 becomes 1.
        this.sortRadius = boundedRadius(getConfig().getInt("radius", 10));
        // A negative cooldown becomes 0, and with 0 any activation passes the elapsed-ticks check.
        this.cooldownTicks = Math.max(0, getConfig().getLong("cooldown-ticks", 20));
        this.includeTrappedChests = getConfig().getBoolean("include-trapped-chests", true);
        this.showNothingMessage = getConfig().getBoolean("messages.show-when-nothing-moved", true);
        this.vacuumRadius = boundedRadius(getConfig().getInt("vacuum.radius", 10));
        this.vacuumCooldownTicks = Math.max(0, getConfig().getLong("vacuum.cooldown-ticks", 20));
        // Harvester and XP collector radii are held between 1 and 16.
        this.harvestRadius = Math.max(1, Math.min(16, getConfig().getInt("combos.harvester.radius", 4)));
        // The harvester cooldown stays between 20 and 12000 ticks, so a configured 5 becomes 20.
        this.harvestCooldownTicks = Math.max(20, Math.min(12000, getConfig().getLong("combos.harvester.cooldown-ticks", 200)));
        this.harvestParticles = getConfig().getBoolean("combos.harvester.play-particles", true);
        this.harvestPauseWhenFull = getConfig().getBoolean("combos.harvester.pause-when-full", true);
        // The warp-pad cooldown is capped at 12000 ticks and cannot go below 0.
        this.warpPadCooldownTicks = Math.max(0, Math.min(12000, getConfig().getLong("combos.warp-pad.cooldown-ticks", 100)));
        this.xpCollectorRadius = Math.max(1, Math.min(16, getConfig().getInt("combos.xp-collector.radius", 6)));
        this.showVacuumNothingMessage = getConfig().getBoolean("vacuum.messages.show-when-nothing-moved", true);
        // Velocities use the same bounds as the settings UI, so a launcher velocity of 6.0 becomes
        // 4.0.
        this.launchVelocity = boundedDouble(getConfig().getDouble("launcher.velocity", 1.7), 0.1, 4.0);
        this.launchMinimumUpwardVelocity = boundedDouble(getConfig().getDouble("launcher.minimum-upward-velocity", 0.65), 0.0, 2.0);
        this.launchCooldownTicks = Math.max(0, getConfig().getLong("launcher.cooldown-ticks", 20));
        this.launchSound = getConfig().getBoolean("launcher.play-sound", true);
        this.boosterVelocity = boundedDouble(getConfig().getDouble("booster.velocity", 1.15), 0.1, 3.0);
        this.boosterCooldownTicks = Math.max(0, getConfig().getLong("booster.cooldown-ticks", 10));
        this.boosterSound = getConfig().getBoolean("booster.play-sound", false);
        this.protectBoosterIce = getConfig().getBoolean("booster.prevent-ice-melting", true);
        this.floatLaunchVelocity = boundedDouble(getConfig().getDouble("float-launcher.velocity", 1.25), 0.1, 4.0);
        // Levitation lasts 1 to 1200 ticks, and its amplifier stays between 0 and 10.
        this.floatEffectDurationTicks = Math.max(1, Math.min(1200, getConfig().getInt("float-launcher.levitation-duration-ticks", 100)));
        this.floatEffectAmplifier = Math.max(0, Math.min(10, getConfig().getInt("float-launcher.levitation-amplifier", 0)));
        this.floatLaunchCooldownTicks = Math.max(0, getConfig().getLong("float-launcher.cooldown-ticks", 60));
        this.floatLaunchSound = getConfig().getBoolean("float-launcher.play-sound", true);
    }

    /**
     * Drives the movement machines. The first rising airborne move may launch, grounded moves may
     * boost, and only the landing move may fire a float lift or a pressure plate. With
     * ignoreCancelled, moves that earlier handlers cancelled do nothing here.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        // Every airborne move returns at the end of this branch, so the booster and the plates
        // only react on the ground.
        if (!player.isOnGround()) {
            // add() is true only for the first airborne move since the last landing, so one jump
            // tries the launcher at most once.
            boolean firstAirborneMove = airbornePlayers.add(playerId);
            // The destination must be more than 0.01 blocks higher than the start, so walking off
            // an edge does not count as a jump.
            if (firstAirborneMove
                    && event.getTo() != null
                    && event.getTo().getY() > event.getFrom().getY() + 0.01
                    && on(Feature.LAUNCHER)) {
                // The jump's starting point, not the destination, is used to find the slime
                // launcher beneath it.
                tryLaunch(player, event.getFrom());
            }
            return;
        }
        // Checked on each grounded move, before the landing test, so sprinting across the ice
        // keeps boosting.
        if (on(Feature.BOOSTER)) tryGroundBooster(event);
        // The plates below only react to landing.
        if (!airbornePlayers.remove(playerId)) return;
        if (!player.hasPermission("blockintegrations.use")) return;
        // A float lift that fires or is cooling down ends the move, so no plate fires on the same
        // landing.
        if (on(Feature.FLOAT_LIFT) && tryFloatLaunch(player)) return;

        // Light plates sort, heavy plates vacuum.
        Block pressurePlate = findPressurePlateAtFeet(player.getLocation(), Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
        boolean vacuum = false;
        // The light plate is looked for first, so it wins when both kinds could be found.
        if (pressurePlate == null) {
            pressurePlate = findPressurePlateAtFeet(player.getLocation(), Material.HEAVY_WEIGHTED_PRESSURE_PLATE);
            vacuum = pressurePlate != null;
        }
        if (pressurePlate == null) return;
        // Function-specific switches: disabling the vacuum must not disable the sorter.
        if (!on(vacuum ? Feature.VACUUM : Feature.SORTER)) return;

        // The plate must sit on a full copper building block, which also becomes the center of the
        // search.
        Block copperBlock = pressurePlate.getRelative(0, -1, 0);
        if (!CopperMaterials.isFullBuildingBlock(copperBlock.getType())) return;

        long currentTick = core().compat().platform().getCurrentTick();
        Long previousTick = lastActivationTick.get(playerId);
        ComboType comboType = vacuum ? ComboType.VACUUM : ComboType.SORTER;
        long baseCooldown = vacuum ? vacuumCooldownTicks : cooldownTicks;
        // The combo manager may replace the base cooldown with a per-machine value for this plate;
        // without a manager the base value applies.
        long requiredCooldown = comboManager == null ? baseCooldown
                : comboManager.cooldown(pressurePlate, comboType, baseCooldown);
        // Example: cooldown 20 with the last activation at tick 100 ignores a landing at tick 115
        // and fires one at tick 120.
        if (previousTick != null
                && currentTick - previousTick < requiredCooldown) {
            return;
        }
        // The vacuum flag is checked by location only, while the sorter flag also takes the
        // player.
        if (vacuum
                ? !flags(BlockIntegrations.this).allowed(PluginFlags.Key.VACUUM, pressurePlate.getLocation())
                : !flags(BlockIntegrations.this).allowed(PluginFlags.Key.SORTER, player, pressurePlate.getLocation())) return;

        // The cooldown starts only after all checks have passed, so a refused landing does not
        // block the next attempt.
        lastActivationTick.put(playerId, currentTick);
        if (vacuum) {
            int effectiveRadius = comboManager == null
                    ? vacuumRadius : comboManager.range(pressurePlate, ComboType.VACUUM, vacuumRadius);
            vacuumDroppedItems(player, copperBlock, effectiveRadius);
        } else {
            int effectiveRadius = comboManager == null
                    ? sortRadius : comboManager.range(pressurePlate, ComboType.SORTER, sortRadius);
            sortInventory(player, copperBlock, effectiveRadius);
        }
    }

    /**
     * Fires a slime launcher found under the jump start. Permission, cooldown and area flag must
     * pass before the cooldown is recorded. The player is then launched with the machine's
     * velocity and the fixed minimum upward velocity.
     */
    private void tryLaunch(Player player, Location jumpFrom) {
        if (!player.hasPermission("blockintegrations.use")) return;
        Block slimeBlock = SlimeFieldStructure.launcherAt(jumpFrom);
        if (slimeBlock == null) return;

        UUID playerId = player.getUniqueId();
        long currentTick = core().compat().platform().getCurrentTick();
        long effectiveCooldown = comboManager == null ? launchCooldownTicks
                : comboManager.cooldown(slimeBlock, ComboType.LAUNCHER, launchCooldownTicks);
        Long previousTick = lastLaunchTick.get(playerId);
        if (previousTick != null
                && currentTick - previousTick < effectiveCooldown) {
            return;
        }
        if (!flags(BlockIntegrations.this).allowed(
                PluginFlags.Key.LAUNCHER, player, slimeBlock.getLocation())) return;

        lastLaunchTick.put(playerId, currentTick);
        double effectiveVelocity = comboManager == null ? launchVelocity
                : comboManager.power(slimeBlock, ComboType.LAUNCHER, launchVelocity);
        SlimeFieldStructure.launch(player, effectiveVelocity, launchMinimumUpwardVelocity, launchSound);
    }

    /**
     * Pushes a sprinting player along their horizontal movement on booster ice that lies directly
     * on a redstone block, keeping their current vertical speed.
     */
    private void tryGroundBooster(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!player.isSprinting() || event.getTo() == null) return;

        // The ice may be the block at the feet or one of the two blocks below it.
        Block iceBlock = findSupportingBlock(event.getTo(), BOOSTER_ICE_BLOCKS);
        if (iceBlock == null) return;
        // Only the block directly under the found ice counts; redstone further down does not.
        if (iceBlock.getRelative(0, -1, 0).getType() != Material.REDSTONE_BLOCK) return;
        if (!player.hasPermission("blockintegrations.use")) return;

        UUID playerId = player.getUniqueId();
        long currentTick = core().compat().platform().getCurrentTick();
        long effectiveCooldown = comboManager == null ? boosterCooldownTicks
                : comboManager.cooldown(iceBlock, ComboType.BOOSTER, boosterCooldownTicks);
        Long previousTick = lastBoosterTick.get(playerId);
        if (previousTick != null
                && currentTick - previousTick < effectiveCooldown) {
            return;
        }

        // Only the horizontal part of this move sets the push direction.
        Vector horizontalMovement = event.getTo().toVector().subtract(event.getFrom().toVector());
        horizontalMovement.setY(0.0);
        // A move with almost no horizontal change, such as straight up or down, falls back to the
        // look direction.
        if (horizontalMovement.lengthSquared() < 0.000001) {
            horizontalMovement = player.getLocation().getDirection();
            horizontalMovement.setY(0.0);
        }
        // Looking straight up or down leaves no horizontal direction either, and then no boost is
        // given.
        if (horizontalMovement.lengthSquared() < 0.000001) return;

        /* The area flag answer is cached per player and ice block for ten ticks, so that
           sprinting over the booster does not query the flags on every move. */
        if (flags(BlockIntegrations.this) != PluginFlags.NONE) {
            BlockKey block = BlockKey.of(iceBlock);
            BoosterCheck check = boosterChecks.get(playerId);
            // Example: allowed at tick 200 for this block means moves at ticks 201 to 209 reuse
            // the verdict, tick 210 asks again, and stepping onto another booster block asks at
            // once.
            if (check == null || !block.equals(check.block())
                    || currentTick - check.tick() >= 10) {
                check = new BoosterCheck(block, currentTick, flags(BlockIntegrations.this)
                        .allowed(PluginFlags.Key.BOOSTER, player, iceBlock.getLocation()));
                boosterChecks.put(playerId, check);
            }
            // A denial is cached like an approval and holds for up to ten ticks as well.
            if (!check.allowed()) return;
        }

        lastBoosterTick.put(playerId, currentTick);
        double effectiveVelocity = comboManager == null ? boosterVelocity
                : comboManager.power(iceBlock, ComboType.BOOSTER, boosterVelocity);
        // Example: a move of (0.3, 0.1, 0.4) keeps (0.3, 0, 0.4), which normalizes to (0.6, 0,
        // 0.8); with velocity 1.15 the push becomes (0.69, y, 0.92).
        Vector boost = horizontalMovement.normalize().multiply(effectiveVelocity);
        // The vertical velocity is kept, so a jump or fall in progress continues under the push.
        boost.setY(player.getVelocity().getY());
        player.setVelocity(boost);

        if (boosterSound) player.getWorld().playSound(
                player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.45f, 1.7f);
    }

    /**
     * Tries the float lift under a landing player. It returns true when the lift exists and either
     * fires or is still cooling down, which tells onPlayerMove to stop. It returns false when no
     * lift is found or the area flag refuses it, which leaves the plates a chance.
     */
    private boolean tryFloatLaunch(Player player) {
        Block topBlock = findSupportingBlock(player.getLocation(), Material.WHITE_TERRACOTTA);
        if (topBlock == null || !FloatLauncherStructure.matches(topBlock)) return false;

        UUID playerId = player.getUniqueId();
        long currentTick = core().compat().platform().getCurrentTick();
        long effectiveCooldown = comboManager == null ? floatLaunchCooldownTicks
                : comboManager.cooldown(topBlock, ComboType.FLOAT_LAUNCHER, floatLaunchCooldownTicks);
        Long previousTick = lastFloatLaunchTick.get(playerId);
        if (previousTick != null
                && currentTick - previousTick < effectiveCooldown) {
            return true;
        }
        if (!flags(BlockIntegrations.this).allowed(
                PluginFlags.Key.FLOAT_LIFT, player, topBlock.getLocation())) return false;

        lastFloatLaunchTick.put(playerId, currentTick);
        int effectiveDuration = comboManager == null ? floatEffectDurationTicks
                : comboManager.duration(topBlock, ComboType.FLOAT_LAUNCHER, floatEffectDurationTicks);
        double effectiveVelocity = comboManager == null ? floatLaunchVelocity
                : comboManager.power(topBlock, ComboType.FLOAT_LAUNCHER, floatLaunchVelocity);
        // Resetting the fall distance keeps the fall that just ended from counting toward fall
        // damage after the launch.
        player.setFallDistance(0.0f);
        // Not ambient, with particles and icon shown; the final true forces the effect over a
        // levitation the player already has.
        player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION,
                effectiveDuration, floatEffectAmplifier, false, true, true), true);
        // The upward push starts the climb, and levitation keeps it going for the effective
        // duration.
        player.setVelocity(new Vector(0, effectiveVelocity, 0));
        if (floatLaunchSound) player.getWorld().playSound(
                player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.8f, 1.35f);
        return true;
    }

    /**
     * Cancels melting of plain ice on a redstone block when ice protection and the booster are on
     * and the area flag allows a booster there. It is called through the core's protect stage
     * registered in onEnable().
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void onBlockFade(BlockFadeEvent event) {
        if (protectBoosterIce
                && on(Feature.BOOSTER)
                && event.getBlock().getType() == Material.ICE
                && event.getBlock().getRelative(0, -1, 0).getType() == Material.REDSTONE_BLOCK
                && flags(BlockIntegrations.this).allowed(PluginFlags.Key.BOOSTER, event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    // Keeps the owner names for the rankings current.
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        ownerNames.seen(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Drops each per-player clock and cache so a rejoin starts fresh. The owner chest orders
        // and the weak sound map are left alone here.
        UUID playerId = event.getPlayer().getUniqueId();
        airbornePlayers.remove(playerId);
        lastActivationTick.remove(playerId);
        lastLaunchTick.remove(playerId);
        lastBoosterTick.remove(playerId);
        boosterChecks.remove(playerId);
        lastFloatLaunchTick.remove(playerId);
    }

    /**
     * Probes the feet block, a point 0.125 below the feet and the block below, and returns the
     * first plate found. Example: feet at y 64.06 are inside a plate at 64, while feet at y 65.0
     * find it at 64.875 or in the block below.
     */
    private Block findPressurePlateAtFeet(Location location, Material material) {
        Block feet = location.getBlock();
        if (feet.getType() == material) return feet;

        Block justBelowFeet = location.clone().subtract(0.0, 0.125, 0.0).getBlock();
        if (justBelowFeet.getType() == material) return justBelowFeet;

        Block blockBelow = feet.getRelative(0, -1, 0);
        return blockBelow.getType() == material ? blockBelow : null;
    }

    /**
     * Checks the block at the location and the two below it, top down, and returns the first of
     * the material. A block three or more below is never found.
     */
    private Block findSupportingBlock(Location location, Material material) {
        Block block = location.getBlock();
        for (int down = 0; down <= 2; down++) {
            Block candidate = block.getRelative(0, -down, 0);
            if (candidate.getType() == material) return candidate;
        }
        return null;
    }

    /**
     * Same search for any material in the set; the booster uses it for its three ice types.
     */
    private Block findSupportingBlock(Location location, Set<Material> materials) {
        Block block = location.getBlock();
        for (int down = 0; down <= 2; down++) {
            Block candidate = block.getRelative(0, -down, 0);
            if (materials.contains(candidate.getType())) return candidate;
        }
        return null;
    }

    /**
     * With sort locks off, an empty preference list and no overflow chest are used, so targets
     * keep plain distance order.
     */
    private ChestPreferences.Preferences chestOrder(Player player) {
        return on(Feature.SORT_LOCKS) ? chestPreferences.read(player.getPersistentDataContainer())
                : new ChestPreferences.Preferences(List.of(), null);
    }

    /**
     * Moves unlocked main-inventory stacks into nearby chests in preference order and reports the
     * result in the action bar.
     */
    private void sortInventory(Player player, Block copperBlock, int effectiveRadius) {
        PlayerInventory playerInventory = player.getInventory();
        // Slot and item locks apply only while the sort-locks feature is on.
        boolean locks = on(Feature.SORT_LOCKS);
        Set<Integer> lockedSlots = locks
                ? sortSlotLocks.read(player.getPersistentDataContainer()) : Set.of();
        Set<Material> lockedItems = locks
                ? sortItemLocks.read(player.getPersistentDataContainer()) : Set.of();
        // Checked before the chest search, so a fully locked or empty inventory costs no world
        // scan.
        if (!hasItemsToSort(playerInventory, lockedSlots, lockedItems)) {
            if (showNothingMessage) lang.send(player, "sort-no-items");
            return;
        }

        List<ChestTarget> targets = orderChestTargets(
                findNearbyChests(player.getUniqueId(), copperBlock, effectiveRadius),
                chestOrder(player));
        if (targets.isEmpty()) {
            sendNothingMessage(player);
            return;
        }

        int movedItems = 0;
        Set<String> usedChests = new HashSet<>();
        boolean matched = false;
        for (int slot = FIRST_MAIN_INVENTORY_SLOT; slot <= LAST_MAIN_INVENTORY_SLOT; slot++) {
            if (lockedSlots.contains(slot)) continue;
            ItemStack original = playerInventory.getItem(slot);
            // canSort decides for each stack against the locked item types.
            if (!SortItemLocks.canSort(original, lockedItems)) continue;
            ItemStack remaining = original.clone();
            for (ChestTarget target : targets) {
                // Chest access is checked for each stack, with the player as the actor.
                if (!ChestAccess.allowed(player, target.inventory())) continue;
                // A normal chest only receives items it already holds a similar stack of, while a
                // catch-all overflow chest takes anything.
                if (!target.catchAll() && !containsSimilarItem(target.inventory(), remaining)) continue;
                matched = true;

                int before = remaining.getAmount();
                // addItem fills the chest as far as it can and returns what did not fit. Example:
                // 64 stone into a chest with room for 40 leaves 24, counts 40 as moved, and the
                // next chest gets the 24.
                Map<Integer, ItemStack> leftovers = target.inventory().addItem(remaining.clone());
                remaining = combineLeftovers(leftovers);
                int after = isEmpty(remaining) ? 0 : remaining.getAmount();

                if (after < before) {
                    movedItems += before - after;
                    usedChests.add(target.key());
                }
                // Once the stack is used up, the remaining chests are not tried.
                if (after == 0) break;
            }
            // The slot is rewritten after the chest loop, and an emptied slot becomes null.
            playerInventory.setItem(slot, isEmpty(remaining) ? null : remaining);
        }

        // matched tells apart chests that held the item but were full (sort-no-space) and no chest
        // holding it at all.
        if (movedItems == 0) {
            if (showNothingMessage) {
                lang.send(player, matched ? "sort-no-space" : "sorter.nothing");
            }
            return;
        }

        core().compat().platform().sendActionBar(player, lang.component(player, "sorter.success", "moved", movedItems, "chests", usedChests.size()));
    }

    /**
     * Pulls nearby dropped items into chests, or into the player's main inventory when there are
     * none or the player sneaks, and reports moved and remaining amounts.
     */
    private void vacuumDroppedItems(Player player, Block copperBlock, int effectiveRadius) {
        List<Item> droppedItems = droppedItems(core(), copperBlock, effectiveRadius);

        if (droppedItems.isEmpty()) {
            sendVacuumNothingMessage(player);
            return;
        }

        List<ChestTarget> targets = orderChestTargets(
                findNearbyChests(player.getUniqueId(), copperBlock, effectiveRadius), chestOrder(player));
        boolean usePlayerInventory = targets.isEmpty();
        int movedItems = 0;
        Set<String> usedChests = new HashSet<>();
        // The total is taken before moving, so the message splits one amount: 30 dropped with 18
        // moved shows 18 moved and 12 left.
        int total = droppedItems.stream().mapToInt(item -> item.getItemStack().getAmount()).sum();

        // Chest access uses the player as the actor.
        if (!usePlayerInventory) movedItems = moveIntoChests(droppedItems, targets,
                inventory -> ChestAccess.allowed(player, inventory), usedChests);
        // Without chests, or while sneaking, whatever is left goes into the player's inventory.
        if (usePlayerInventory || player.isSneaking()) {
            for (Item droppedItem : droppedItems) {
                // Items removed in settle() after the chest pass are no longer valid and are
                // skipped.
                if (!droppedItem.isValid()) continue;
                ItemStack original = droppedItem.getItemStack();
                if (isEmpty(original)) continue;

                ItemStack remaining = addToMainInventory(player.getInventory(), original.clone());
                movedItems += settle(droppedItem, original, remaining);
            }
        }

        if (movedItems == 0) {
            if (showVacuumNothingMessage) core().compat().platform().sendActionBar(player,
                    lang.component(player, "vacuum-result", "moved", 0, "left", total));
            return;
        }

        core().compat().platform().sendActionBar(player,
                lang.component(player, "vacuum-result", "moved", movedItems, "left", total - movedItems));
    }

    /**
     * The loose items a vacuum pass may take, nearest first, shared with the automatic vacuum.
     * Owned items, freshly thrown items and items in closed regions are left alone.
     */
    static List<Item> droppedItems(API core, Block copperBlock, int effectiveRadius) {
        // The center is the top middle of the copper block, where the plate stands.
        Location center = copperBlock.getLocation().add(0.5, 1.0, 0.5);
        // getNearbyEntities covers a box, and the squared-distance check trims it to a sphere of
        // the radius.
        double radiusSquared = (double) effectiveRadius * effectiveRadius;
        List<Item> droppedItems = new ArrayList<>();
        MachineReach reach = null;
        for (Entity entity : copperBlock.getWorld().getNearbyEntities(
                center, effectiveRadius, effectiveRadius, effectiveRadius)) {
            if (!(entity instanceof Item item) || !item.isValid()
                    || item.getLocation().distanceSquared(center) > radiusSquared) continue;
            // Thrown items stay untouched for their first 40 ticks.
            if (item.getOwner() != null) continue;
            if (item.getThrower() != null && item.getTicksLived() < 40) continue;
            // The region reach is built lazily, once some item has passed the cheaper checks.
            if (reach == null) reach = new MachineReach(core.area().regions(),
                    copperBlock.getLocation());
            if (reach.shut(item.getLocation())) continue;
            droppedItems.add(item);
        }
        // Nearest first, so when chests fill up, the closest items are the ones collected.
        droppedItems.sort(Comparator.comparingDouble(item -> item.getLocation().distanceSquared(center)));
        return droppedItems;
    }

    /**
     * Moves dropped items into the chest targets, never into a player's inventory.
     *
     * @param allowed whether an inventory may receive items
     * @param usedChests optional: collects the keys of the chests that received items
     * @return the moved amount
     */
    static int moveIntoChests(List<Item> droppedItems, List<ChestTarget> targets,
                              Predicate<Inventory> allowed, Set<String> usedChests) {
        // Each item is tried against the targets in order; whatever no chest took stays on the
        // ground in reduced form.
        int movedItems = 0;
        for (Item droppedItem : droppedItems) {
            ItemStack original = droppedItem.getItemStack();
            if (isEmpty(original)) continue;

            ItemStack remaining = original.clone();
            for (ChestTarget target : targets) {
                if (!allowed.test(target.inventory())) continue;
                if (!target.catchAll() && !containsSimilarItem(target.inventory(), remaining)) continue;
                int before = remaining.getAmount();
                remaining = combineLeftovers(target.inventory().addItem(remaining.clone()));
                int after = isEmpty(remaining) ? 0 : remaining.getAmount();
                // The used-chest set is optional, and the automatic vacuum passes null.
                if (after < before && usedChests != null) usedChests.add(target.key());
                if (after == 0) break;
            }
            // Each item is settled once, after all chests were tried.
            movedItems += settle(droppedItem, original, remaining);
        }
        return movedItems;
    }

    /**
     * Applies the outcome to the item entity and returns how many items left it. A fully moved
     * item is removed; otherwise the entity keeps the leftover. Example: 64 with 10 remaining
     * returns 54.
     */
    private static int settle(Item droppedItem, ItemStack original, ItemStack remaining) {
        int remainingAmount = isEmpty(remaining) ? 0 : remaining.getAmount();
        if (remainingAmount == 0) droppedItem.remove();
        else droppedItem.setItemStack(remaining);
        return original.getAmount() - remainingAmount;
    }

    /**
     * Last known chest order of each machine owner for the automatic vacuum.
     *
     * <p>Refreshed while the owner is online and kept after logout, so a machine keeps
     * working with the last known order.
     */
    private final Map<UUID, ChestPreferences.Preferences> ownerChestOrders = new HashMap<>();

    /**
     * One automatic vacuum pass of a registered machine.
     *
     * @return the moved amount
     */
    int vacuumAutomatic(Block copperBlock, int effectiveRadius, UUID owner,
                        VacuumAutomation.Chests chests, long now) {
        // An ownerless machine, or one whose copper block is gone, moves nothing.
        if (owner == null || !CopperMaterials.isFullBuildingBlock(copperBlock.getType())) return 0;
        List<Item> droppedItems = droppedItems(core(), copperBlock, effectiveRadius);
        if (droppedItems.isEmpty()) return 0;

        // Cached chest positions are reused while fresh and checked again; otherwise search anew.
        List<ChestTarget> targets;
        // While the cache is fresh, cached blocks are checked again under the same rules as a
        // fresh search, so a chest broken or locked since caching drops out.
        if (chests.fresh(now)) targets = revalidate(chests.blocks, owner, copperBlock);
        else {
            targets = findNearbyChests(owner, copperBlock, effectiveRadius);
            // The found chest blocks are cached with the current time for the following passes.
            chests.store(targets.stream().map(ChestTarget::block).toList(), now);
        }
        if (targets.isEmpty()) return 0;

        // Sorts in place, and the returned list is the same object, so the result need not be
        // kept.
        orderChestTargets(targets, ownerChestOrder(owner));
        World world = copperBlock.getWorld();
        // No player is present here, so access is checked for the owner in this world.
        return moveIntoChests(droppedItems, targets,
                inventory -> ChestAccess.allowed(owner, world, inventory), null);
    }

    /**
     * Reads and caches the owner's preferences while they are online, and gives an offline owner
     * the last cached order.
     */
    private ChestPreferences.Preferences ownerChestOrder(UUID owner) {
        if (!on(Feature.SORT_LOCKS)) return new ChestPreferences.Preferences(List.of(), null);
        Player online = Bukkit.getPlayer(owner);
        if (online != null) ownerChestOrders.put(owner,
                chestPreferences.read(online.getPersistentDataContainer()));
        // Nothing known yet: no preferences.
        return ownerChestOrders.getOrDefault(owner, new ChestPreferences.Preferences(List.of(), null));
    }

    /** Rebuilds chest targets from cached blocks with the same checks as a fresh search. */
    private List<ChestTarget> revalidate(List<Block> blocks, UUID actor, Block origin) {
        MachineReach reach = new MachineReach(core().area().regions(), origin.getLocation());
        Map<String, ChestTarget> unique = new HashMap<>();
        for (Block block : blocks) {
            // The distance is recomputed from the machine, because the cache holds blocks only.
            int dx = block.getX() - origin.getX();
            int dy = block.getY() - origin.getY();
            int dz = block.getZ() - origin.getZ();
            ChestTarget target = chestTarget(block, dx * dx + dy * dy + dz * dz, actor, reach);
            if (target == null) continue;
            // Both halves of one double chest share a key, and the nearer half's entry is kept.
            unique.merge(target.key(), target, (a, b) -> a.distanceSquared() <= b.distanceSquared() ? a : b);
        }
        List<ChestTarget> targets = new ArrayList<>(unique.values());
        // Same order as findNearbyChests(): distance first, then key as the tie-break.
        targets.sort(Comparator.comparingInt(ChestTarget::distanceSquared).thenComparing(ChestTarget::key));
        return targets;
    }

    /**
     * Puts a stack into main-inventory slots 9–35, first topping up similar stacks and then
     * filling empty slots. It returns what did not fit, or null when all was placed. Example: 20
     * arrows with one slot holding 50 of 64 put 14 there and the other 6 into the first empty
     * slot.
     */
    private ItemStack addToMainInventory(PlayerInventory inventory, ItemStack original) {
        ItemStack remaining = original.clone();

        for (int slot = FIRST_MAIN_INVENTORY_SLOT; slot <= LAST_MAIN_INVENTORY_SLOT; slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (isEmpty(existing) || !existing.isSimilar(remaining)) continue;

            // The smaller of the item's and the inventory's stack limit applies.
            int maximum = Math.min(existing.getMaxStackSize(), inventory.getMaxStackSize());
            int free = Math.max(0, maximum - existing.getAmount());
            if (free == 0) continue;

            int moved = Math.min(free, remaining.getAmount());
            existing.setAmount(existing.getAmount() + moved);
            inventory.setItem(slot, existing);
            remaining.setAmount(remaining.getAmount() - moved);

            if (remaining.getAmount() == 0) return null;
        }

        for (int slot = FIRST_MAIN_INVENTORY_SLOT; slot <= LAST_MAIN_INVENTORY_SLOT; slot++) {
            if (!isEmpty(inventory.getItem(slot))) continue;

            int maximum = Math.min(remaining.getMaxStackSize(), inventory.getMaxStackSize());
            int moved = Math.min(maximum, remaining.getAmount());
            ItemStack placed = remaining.clone();
            placed.setAmount(moved);
            inventory.setItem(slot, placed);
            remaining.setAmount(remaining.getAmount() - moved);

            if (remaining.getAmount() == 0) return null;
        }

        return remaining;
    }

    /**
     * True as soon as one unlocked slot holds a sortable stack.
     */
    private boolean hasItemsToSort(PlayerInventory inventory, Set<Integer> lockedSlots, Set<Material> lockedItems) {
        for (int slot = FIRST_MAIN_INVENTORY_SLOT; slot <= LAST_MAIN_INVENTORY_SLOT; slot++) {
            if (!lockedSlots.contains(slot) && SortItemLocks.canSort(inventory.getItem(slot), lockedItems)) return true;
        }
        return false;
    }

    // Asks for confirmation; the yes button checks the permission again before acting.
    void confirm(Player player, String title, Component question,
                 Predicate<Player> allowed, Consumer<Player> yes, Consumer<Player> cancel) {
        // Nothing opens when the check already fails.
        if (!allowed.test(player)) return;
        // The confirm button checks the predicate again before acting; cancel runs without a
        // check.
        core.dialogs().open(host(), player, new DialogRequest(
                lang.component(player, title),
                List.of(DialogBody.plainMessage(question)),
                List.of(), List.of(
                new DialogButton(lang.component(player, "chest-priority.menu.confirm-button"),
                        (p, r) -> { if (allowed.test(p)) yes.accept(p); }),
                new DialogButton(lang.component(player, "qol.cancel"),
                        (p, r) -> cancel.accept(p))),
                p -> p.isOnline() && allowed.test(p), () -> {}));
    }

    /**
     * Online, allowed to use the machines, and with sort locks switched on.
     */
    private boolean mayEditLocks(Player p) {
        // The locks only matter to players who may use the sorter.
        return p.isOnline() && p.hasPermission("blockintegrations.use") && on(Feature.SORT_LOCKS);
    }

    /**
     * Shows the main inventory as a grid of its items with their lock state, plus the held
     * item, a clear button and a back button.
     */
    void openSorterLocks(Player player) {
        // Checked again for every click and on reopening, so a lost permission or a disabled
        // feature ends the editing.
        if (!mayEditLocks(player)) return;
        PersistentDataContainer data = player.getPersistentDataContainer();
        Set<Integer> locked = sortSlotLocks.read(data);
        Set<Material> types = sortItemLocks.read(data);
        // A 36-slot grid: slots 0–26 mirror inventory slots 9–35, slot 27 shows the held item, 31
        // clears the locks and 35 goes back.
        Inventory grid = core.gui().createInventory(host(), null, player.getUniqueId(), 36,
                lang.plain(player, "qol.locks"),
                new GuiCallbacks() {
                    @Override public void click(InventoryClickEvent event) {
                        // Every click is cancelled first, so nothing can be taken out of the grid,
                        // whatever is handled afterwards.
                        event.setCancelled(true);
                        // Only plain clicks count.
                        if (!normalMenuClick(event, player)) return;
                        // Only clicks in the grid, not in the player's own inventory.
                        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
                        int slot = event.getRawSlot();
                        // Handled on the next tick, and only while the grid is still open.
                        Inventory top = event.getView().getTopInventory();
                        // mayEditLocks is checked again in the task, since a tick has passed since
                        // the click.
                        Bukkit.getScheduler().runTask(host(), () -> {
                            if (mayEditLocks(player) && player.getOpenInventory().getTopInventory() == top)
                                sorterClick(player, slot);
                        });
                    }
                    // Drags are cancelled outright and never handled.
                    @Override public void drag(InventoryDragEvent event) { event.setCancelled(true); }
                });
        for (int slot = FIRST_MAIN_INVENTORY_SLOT; slot <= LAST_MAIN_INVENTORY_SLOT; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            boolean empty = isEmpty(stack);
            // Example: inventory slot 13 appears at grid slot 4, and an empty slot shows a light
            // gray pane.
            grid.setItem(slot - FIRST_MAIN_INVENTORY_SLOT, lockIcon(
                    empty ? Material.LIGHT_GRAY_STAINED_GLASS_PANE : stack.getType(),
                    lang.component(player, "qol.slot", "slot", slot,
                            "state", lockState(player, locked.contains(slot)))));
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        // The held item shows as locked only when its type is in the item locks. An empty hand
        // shows paper, unlocked.
        grid.setItem(27, lockIcon(isEmpty(held) ? Material.PAPER : held.getType(),
                lang.component(player, "qol.held",
                        "state", lockState(player, !isEmpty(held) && types.contains(held.getType())))));
        grid.setItem(31, lockIcon(Material.BARRIER, lang.component(player, "qol.clear-locks")));
        grid.setItem(35, lockIcon(Material.ARROW, lang.component(player, "dashboard.back")));
        player.openInventory(grid);
    }

    private Component lockState(Player p, boolean locked) {
        return lang.component(p, locked ? "qol.locked" : "qol.unlocked");
    }

    private ItemStack lockIcon(Material type, Component name) {
        ItemStack icon = new ItemStack(type);
        // Only the display name is set, through the platform's meta editor.
        core.compat().platform().editMeta(icon, meta -> core.compat().platform().displayName(meta, name));
        return icon;
    }

    /**
     * Grid clicks run through the sort lock command, so that a lock set in the grid behaves
     * exactly like one set by command.
     */
    void sorterClick(Player p, int slot) {
        if (!mayEditLocks(p)) return;
        // Back leads to the menu command, which checks its own switch and permission again.
        if (slot == 35) {
            menuCommand(p);
            return;
        }
        if (slot == 31) {
            // The confirmation clears slot and item locks together and then reopens the grid,
            // while cancelling just reopens it.
            confirm(p, "qol.clear-locks", lang.component(p, "qol.clear-question"),
                    BlockIntegrations.this::mayEditLocks, viewer -> {
                        clearLocks(viewer, false);
                        clearLocks(viewer, true);
                        openSorterLocks(viewer);
                    }, BlockIntegrations.this::openSorterLocks);
            return;
        }
        // Grid slots 0–26 become inventory slots 9–35 and 27 stands for the held item; the other
        // grid slots do nothing. Example: grid slot 4 runs sortlock 13.
        if (slot >= 0 && slot <= 27) {
            sortLockCommand(p, new String[]{"sortlock",
                    slot == 27 ? "item"
                            : Integer.toString(slot + FIRST_MAIN_INVENTORY_SLOT)});
            // Reopened so the grid shows the new lock state.
            openSorterLocks(p);
        }
    }

    private void clearLocks(Player p, boolean items) {
        if (items) sortItemLocks.clear(p.getPersistentDataContainer());
        else sortSlotLocks.clear(p.getPersistentDataContainer());
        lang.send(p, items ? "sort-locks.items-cleared" : "sort-locks.cleared");
    }

    /**
     * Handles the sortlock subcommands. args[0] is the subcommand name and args[1] the action,
     * checked in the order item, items, clearitems, list, clear, then a slot number. Any other
     * argument count shows the usage.
     */
    void sortLockCommand(Player player, String[] args) {
        if (off(player, Feature.SORT_LOCKS)) return;
        if (args.length == 2 && args[1].equalsIgnoreCase("item")) {
            ItemStack held = player.getInventory().getItemInMainHand();
            if (isEmpty(held)) {
                lang.send(player, "sort-locks.hold-item");
                return;
            }
            boolean locked = sortItemLocks.toggle(
                    player.getPersistentDataContainer(), held.getType());
            core.compat().platform().sendMessage(player, lang.component(player,
                            locked ? "sort-locks.item-locked" : "sort-locks.item-unlocked")
                    .append(Component.translatable(held.getType().getTranslationKey())));
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("items")) {
            // Item names are sent as translation keys and thus appear in the client's language.
            Set<Material> items = sortItemLocks.read(player.getPersistentDataContainer());
            lang.send(player, items.isEmpty() ? "sort-locks.items-empty" : "sort-locks.items-title");
            for (Material item : items)
                core.compat().platform().sendMessage(player, Component.translatable(item.getTranslationKey()));
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("clearitems")) {
            // Clearing asks first, and the yes button checks mayEditLocks again.
            confirm(player, "qol.clear-locks", lang.component(player, "qol.clear-types"),
                    BlockIntegrations.this::mayEditLocks, p -> clearLocks(p, true), p -> {});
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("list")) {
            // Copied into a list for joining; the order is whatever the stored set yields.
            List<Integer> slots = new ArrayList<>(
                    sortSlotLocks.read(player.getPersistentDataContainer()));
            if (slots.isEmpty()) {
                lang.send(player, "sort-locks.list-empty");
            } else {
                lang.send(player, "sort-locks.list", "slots", slots.stream()
                        .map(String::valueOf) .collect(Collectors.joining(", ")));
            }
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("clear")) {
            confirm(player, "qol.clear-locks", lang.component(player, "qol.clear-slots"),
                    BlockIntegrations.this::mayEditLocks, p -> clearLocks(p, false), p -> {});
            return;
        }
        if (args.length == 2) {
            try {
                // A non-number throws NumberFormatException, a subclass of
                // IllegalArgumentException, and ends in the invalid message just like any
                // IllegalArgumentException from toggle.
                int slot = Integer.parseInt(args[1]);
                boolean locked = sortSlotLocks.toggle(
                        player.getPersistentDataContainer(), slot);
                lang.send(player, locked ? "sort-locks.locked" : "sort-locks.unlocked",
                        "slot", slot);
            } catch (IllegalArgumentException invalid) { lang.send(player, "sort-locks.invalid"); }
            return;
        }
        lang.send(player, "sort-locks.usage");
    }

    // Steps along the view line itself, so that unloaded chunks are never touched.
    private static Block lookedAtLoadedBlock(Player player) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection();
        World world = eye.getWorld();
        // 31 samples 0.2 blocks apart reach 6 blocks from the eye.
        for (int step = 0; step <= 30; step++) {
            Location sample = eye.clone().add(direction.clone().multiply(step * 0.2));
            int x = sample.getBlockX();
            int y = sample.getBlockY();
            int z = sample.getBlockZ();
            // Leaving the world's height range ends the search with no block.
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) return null;
            // x >> 4 and z >> 4 give chunk coordinates, rounding down for negatives too: x = -5
            // lies in chunk -1.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
            Block block = world.getBlockAt(x, y, z);
            // The first non-air block counts even if it is no chest; callers check it with
            // priorityChest().
            if (!block.getType().isAir()) return block;
        }
        return null;
    }

    /**
     * Handles list, clear, add, overflow and remove for the chest priorities; the last three act
     * on the chest the player is looking at.
     */
    void chestPriorityCommand(Player player, String[] args) {
        if (off(player, Feature.SORT_LOCKS)) return;
        if (args.length == 2 && args[1].equalsIgnoreCase("list")) {
            ChestPreferences.Preferences prefs = chestPriorities(player);
            // An empty list with no overflow chest gives the empty message; otherwise a missing
            // part shows as a dash.
            String preferred = prefs.preferred().stream().map(ChestPriorityPanel::label)
                    .collect(java.util.stream.Collectors.joining(", "));
            lang.send(player, preferred.isEmpty() && prefs.overflow() == null
                    ? "chest-priority.list-empty" : "chest-priority.list",
                    "chests", preferred.isEmpty() ? "-" : preferred,
                    "overflow", prefs.overflow() == null ? "-"
                            : ChestPriorityPanel.label(prefs.overflow()));
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("clear")) {
            chestPreferences.write(player.getPersistentDataContainer(),
                    ChestPreferences.Preferences.empty());
            lang.send(player, "chest-priority.cleared");
            return;
        }
        if (args.length == 2 && (args[1].equalsIgnoreCase("add")
                || args[1].equalsIgnoreCase("overflow")
                || args[1].equalsIgnoreCase("remove"))) {
            Block target = lookedAtBlock(player);
            // The looked-at block must be an allowed chest in a loaded chunk.
            if (!priorityChest(target)) {
                lang.send(player, "chest-priority.look-at-chest");
                return;
            }
            // Stored by world id and the block coordinates of the half being looked at.
            ChestPreferences.Position position = new ChestPreferences.Position(target.getWorld().getUID(),
                    target.getX(), target.getY(), target.getZ());
            ChestPreferences.Preferences current =
                    chestPreferences.read(player.getPersistentDataContainer());
            try {
                ChestPreferences.Preferences updated;
                // The sneaking state is passed to setOverflow. When the result has a catch-all
                // overflow, the overflow-all message replaces chest-priority.overflow.
                if (args[1].equalsIgnoreCase("add")) updated = ChestPreferences.add(current, position);
                else if (args[1].equalsIgnoreCase("overflow")) updated =
                        ChestPreferences.setOverflow(current, position, player.isSneaking());
                else updated = ChestPreferences.remove(current, position);
                chestPreferences.write(player.getPersistentDataContainer(), updated);
                lang.send(player, args[1].equalsIgnoreCase("overflow") && updated.catchAll()
                        ? "overflow-all" : "chest-priority." + args[1].toLowerCase(java.util.Locale.ROOT),
                        "chest", ChestPriorityPanel.label(position));
            } catch (IllegalArgumentException limit) {
                // An IllegalArgumentException from the preference update is reported as the limit
                // message.
                lang.send(player, "chest-priority.limit");
            }
            return;
        }
        lang.send(player, "chest-priority.usage");
    }

    /**
     * Sorts the targets in place by preference rank, then distance, then key, and returns the same
     * list. With a catch-all preference, targets whose rank is 9 are rebuilt with catchAll set.
     */
    private List<ChestTarget> orderChestTargets(List<ChestTarget> targets, ChestPreferences.Preferences preferences) {
        // A catch-all overflow chest receives leftovers without containing the item already.
        if (preferences.catchAll())
            targets.replaceAll(target -> ChestPreferences.rank(target.key(), preferences) == 9
                    ? new ChestTarget(target.inventory(), target.distanceSquared(),
                            target.key(), target.block(), true) : target);
        // Example: at equal rank, a chest at squared distance 16 comes before one at 25, and equal
        // distances fall back to the key text.
        targets.sort(Comparator
                .comparingInt((ChestTarget target) -> ChestPreferences.rank(target.key(), preferences))
                .thenComparingInt(ChestTarget::distanceSquared)
                .thenComparing(ChestTarget::key));
        return targets;
    }

    /**
     * Usable chests within the radius in loaded chunks, nearest first. Both halves of a
     * double chest count as one target.
     */
    private List<ChestTarget> findNearbyChests(UUID actor, Block origin, int searchRadius) {
        World world = origin.getWorld();
        // The search is a sphere in whole blocks around the copper block.
        int radiusSquared = searchRadius * searchRadius;
        // Keyed by inventory, so a double chest appears only once.
        Map<String, ChestTarget> uniqueTargets = new HashMap<>();
        MachineReach reach = new MachineReach(core().area().regions(), origin.getLocation());

        // Only chunks touched by the radius box are visited. Origin x 100 with radius 10 covers
        // chunk x 5 to 6, and origin x -5 with radius 10 covers -1 to 0.
        for (int chunkX = (origin.getX() - searchRadius) >> 4;
             chunkX <= (origin.getX() + searchRadius) >> 4;
             chunkX++) {
            for (int chunkZ = (origin.getZ() - searchRadius) >> 4;
                 chunkZ <= (origin.getZ() + searchRadius) >> 4;
                 chunkZ++) {
                // Unloaded chunks are skipped instead of loaded.
                if (!world.isChunkLoaded(chunkX, chunkZ)) continue;

                // Only the chest block states of each chunk are looked at, not every block.
                for (BlockState state : BukkitFeatures.chestStates(world.getChunkAt(chunkX, chunkZ))) {
                    int x = state.getX() - origin.getX();
                    int y = state.getY() - origin.getY();
                    int z = state.getZ() - origin.getZ();
                    int distanceSquared = x * x + y * y + z * z;
                    if (distanceSquared > radiusSquared) continue;

                    Block block = state.getBlock();
                    // Trapped chests count only when the config includes them.
                    if (!isAllowedChest(block.getType())) continue;

                    ChestTarget candidate = chestTarget(block, distanceSquared, actor, reach);
                    if (candidate == null) continue;

                    // Both halves of a double chest produce the same key, and the nearer half
                    // keeps the entry.
                    uniqueTargets.merge(candidate.key(), candidate, (oldValue, newValue) ->
                            oldValue.distanceSquared() <= newValue.distanceSquared() ? oldValue : newValue);
                }
            }
        }

        List<ChestTarget> targets = new ArrayList<>(uniqueTargets.values());
        targets.sort(Comparator.comparingInt(ChestTarget::distanceSquared)
                .thenComparing(ChestTarget::key));
        return targets;
    }

    /**
     * One candidate for one block: both the automatic and the manual pass build their
     * targets here, including the loaded-partner and access checks.
     */
    private ChestTarget chestTarget(Block block, int distanceSquared, UUID actor,
                                    MachineReach reach) {
        World world = block.getWorld();
        int blockX = block.getX();
        int blockZ = block.getZ();
        // Checked here too because revalidate() passes cached blocks whose chunk may have unloaded
        // since.
        if (!world.isChunkLoaded(blockX >> 4, blockZ >> 4)) return null;
        if (!isAllowedChest(block.getType())
                || !(block.getState() instanceof Chest chest)) return null;
        // Chests outside the regions the machine may reach are refused.
        if (reach.shut(block.getLocation())) return null;
        // A double chest whose other half is unloaded is skipped.
        if (!ChestAccess.partnerLoaded(chest)) return null;
        Inventory inventory = chest.getInventory();
        if (!ChestAccess.allowed(actor, world, inventory)) return null;
        // The key comes from the inventory, so both halves of a double chest map to one target.
        return new ChestTarget(inventory, distanceSquared, inventoryKey(inventory, block), block);
    }

    // -- Chest priority access for the panel and the web page ---------------
    ChestPreferences.Preferences chestPriorities(org.bukkit.entity.Player player) {
        return chestPreferences.read(player.getPersistentDataContainer());
    }
    void writeChestPriorities(org.bukkit.entity.Player player, ChestPreferences.Preferences preferences) {
        chestPreferences.write(player.getPersistentDataContainer(), preferences);
    }
    /**
     * The chunk check comes first, so type and state are read only in loaded chunks.
     */
    boolean priorityChest(Block block) {
        return block != null
                && block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
                && isAllowedChest(block.getType()) && block.getState() instanceof Chest;
    }
    Block lookedAtBlock(org.bukkit.entity.Player player) { return lookedAtLoadedBlock(player); }
    /** Whether chest priorities are on; tells the player when they are not. */
    boolean chestPrioritiesOn(org.bukkit.entity.Player player) { return !off(player, Feature.SORT_LOCKS); }
    void openChestPriorities(org.bukkit.entity.Player player) {
        if (!chestPrioritiesOn(player)) return;
        // Without the panel the usage text explains the commands instead.
        if (chestPriorityPanel == null || !chestPriorityPanel.open(player))
            lang.send(player, "chest-priority.usage");
    }

    /**
     * Plain chests always count; trapped chests only when include-trapped-chests is on.
     */
    private boolean isAllowedChest(Material material) {
        return material == Material.CHEST
                || (includeTrappedChests && material == Material.TRAPPED_CHEST);
    }

    /**
     * The two halves of a double chest are joined with a bar in text-sorted order, so either half
     * gives the same key. For halves at x 10 and x 11 in one world, both yield the x 10 key, a
     * bar, then the x 11 key.
     */
    private static String inventoryKey(Inventory inventory, Block fallbackBlock) {
        if (inventory instanceof DoubleChestInventory doubleChest) {
            Location left = doubleChest.getLeftSide().getLocation();
            Location right = doubleChest.getRightSide().getLocation();
            String leftKey = locationKey(left, fallbackBlock);
            String rightKey = locationKey(right, fallbackBlock);
            return leftKey.compareTo(rightKey) <= 0
                    ? leftKey + "|" + rightKey
                    : rightKey + "|" + leftKey;
        }

        return locationKey(inventory.getLocation(), fallbackBlock);
    }

    /**
     * Formats world id and block coordinates separated by colons. A location without a world falls
     * back to the given block's position.
     */
    private static String locationKey(Location location, Block fallbackBlock) {
        if (location == null || location.getWorld() == null) {
            return fallbackBlock.getWorld().getUID() + ":"
                    + fallbackBlock.getX() + ":"
                    + fallbackBlock.getY() + ":"
                    + fallbackBlock.getZ();
        }

        return location.getWorld().getUID() + ":"
                + location.getBlockX() + ":"
                + location.getBlockY() + ":"
                + location.getBlockZ();
    }

    /**
     * isSimilar ignores the amount, so any stack of the same item and meta counts. Only the
     * storage contents are scanned.
     */
    private static boolean containsSimilarItem(Inventory inventory, ItemStack candidate) {
        for (ItemStack existing : inventory.getStorageContents()) {
            if (!isEmpty(existing) && existing.isSimilar(candidate)) return true;
        }

        return false;
    }

    /**
     * addItem was given a single stack, so all leftovers are the same item. They are merged into
     * one stack with the summed amount, using the first as template, and null means everything
     * fit.
     */
    private static ItemStack combineLeftovers(Map<Integer, ItemStack> leftovers) {
        if (leftovers.isEmpty()) return null;

        ItemStack combined = null;
        int total = 0;

        for (ItemStack leftover : leftovers.values()) {
            if (isEmpty(leftover)) continue;

            if (combined == null) {
                combined = leftover.clone();
            }

            total += leftover.getAmount();
        }

        if (combined == null || total == 0) return null;

        combined.setAmount(total);
        return combined;
    }

    private void sendNothingMessage(Player player) {
        if (showNothingMessage) lang.send(player, "sorter.nothing");
    }

    private void sendVacuumNothingMessage(Player player) {
        if (showVacuumNothingMessage) lang.send(player, "vacuum.nothing");
    }

    /**
     * Clamps to 1..32: 0 becomes 1 and 40 becomes 32.
     */
    private int boundedRadius(int configured) {
        return Math.max(1, Math.min(32, configured));
    }

    private double boundedDouble(double configured, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, configured));
    }

    /** The configured base range of a combo type; upgrades are applied by the combo manager. */
    int comboBaseRange(ComboType type) {
        // Types without a configured radius report 1.
        return switch (type) {
            case SORTER -> sortRadius;
            case VACUUM -> vacuumRadius;
            case HARVESTER -> harvestRadius;
            case XP_COLLECTOR -> xpCollectorRadius;
            default -> 1;
        };
    }

    /** The configured base power of a combo type; upgrades are applied by the combo manager. */
    double comboBasePower(ComboType type) {
        return switch (type) {
            case LAUNCHER -> launchVelocity;
            case BOOSTER -> boosterVelocity;
            case FLOAT_LAUNCHER -> floatLaunchVelocity;
            case HEAL -> 0.1;
            default -> 0.1;
        };
    }

    int comboBaseDuration(ComboType type) {
        // Only the float lift has a configured duration; other types report 1.
        return type == ComboType.FLOAT_LAUNCHER
                ? floatEffectDurationTicks : 1;
    }

    long comboBaseCooldown(ComboType type) {
        // The switch names each combo type and has no default, so a new ComboType does not compile
        // until a case is added here.
        return switch (type) {
            case SORTER -> cooldownTicks;
            case VACUUM -> vacuumCooldownTicks;
            case HARVESTER -> harvestCooldownTicks;
            case XP_COLLECTOR -> 1;
            case LAUNCHER -> launchCooldownTicks;
            case BOOSTER -> boosterCooldownTicks;
            case FLOAT_LAUNCHER -> floatLaunchCooldownTicks;
            case HEAL -> 1;
            case WARP_PAD -> warpPadCooldownTicks;
            // These types have no configured cooldown.
            case CHUNK_LOADER, XP_BURNER, MEGA_TORCH, ITEM_LIFT, MOB_GRIPPER -> 1;
        };
    }

    /**
     * Delegates to the harvester storage's emptiness test, so all item checks in this class share
     * one definition.
     */
    private static boolean isEmpty(ItemStack item) { return HarvesterStorage.empty(item); }

    /**
     * One chest inventory found by a search. It carries its squared distance to the machine, its
     * dedup key, the block it was found at, and whether it takes items whatever their content.
     */
    record ChestTarget(Inventory inventory, int distanceSquared, String key, Block block,
                       boolean catchAll) {
        /**
         * Searches build plain targets; only orderChestTargets() sets catchAll.
         */
        ChestTarget(Inventory inventory, int distanceSquared, String key, Block block) {
            this(inventory, distanceSquared, key, block, false);
        }
    }
}
