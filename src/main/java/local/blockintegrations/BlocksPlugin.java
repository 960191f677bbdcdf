package local.blockintegrations;

import Vystorm.vystorm_core.CoreApi;

import org.bukkit.block.Block;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Thin plugin shell: checks the installed Vystorm Core version and delegates the actual integration to
 * {@link BlockIntegrations}.
 */
public final class BlocksPlugin extends JavaPlugin {

    /** Oldest Vystorm Core version this plugin runs against. */
    static final String MIN_CORE_VERSION = "0.84.0";

    /** The integration instance; {@code null} when disabled at the version gate or after shutdown. */
    private BlockIntegrations full;

    /** The live integration as a raw Object ({@code null} when not linked). */
    public Object fullPlugin() { return full; }

    /** Enchanting table tier of the given block, or {@code 0} when the integration is not linked. */
    public int enchantingTableTier(Block table) {
        return full == null ? 0 : full.enchantingTableTier(table);
    }

    @Override
    public void onEnable() {
        // Refuse to run against an older Vystorm Core.
        if (!CoreApi.atLeast(MIN_CORE_VERSION)) {
            getLogger().severe("Vystorm Core " + MIN_CORE_VERSION
                    + " or newer is required; please update Core first. Plugin disabled.");
            // On this path full stays null, so enchantingTableTier returns 0 and fullPlugin
            // returns null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        full = new BlockIntegrations(this);
        full.onEnable();
    }

    @Override
    public void onDisable() {
        // Also reached after the version gate disabled the plugin, when full was never created.
        // Clearing it afterwards makes the accessors report the integration as unlinked.
        if (full != null) { full.onDisable(); full = null; }
    }
}
