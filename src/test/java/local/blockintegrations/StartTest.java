/*
 * Starts the whole plugin on a Host test server and checks its lifecycle. It must enable, write
 * config.yml, answer the bi status and bi reload console commands, and disable together with the
 * core without logging errors. A second case binds a core API reporting version 0.83.9 before
 * enabling. The plugin must then stay disabled with no full plugin, while enchantingTableTier
 * still answers 0 for an enchanting table.
 */
package local.blockintegrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

class StartTest {
    @TempDir
    File root;

    @Test
    void startsAnswersStatusAndReloadThenStopsCleanly() {
        // Given a class loader, Host enables the plugin at once; the second test calls enable
        // itself.
        try (Host host = new Host(root, getClass().getClassLoader())) {
            BlocksPlugin plugin = (BlocksPlugin) host.plugin();
            assertTrue(plugin.isEnabled());
            assertTrue(new File(root, "plugins/BlockIntegrations/config.yml").isFile());

            host.runConsole("bi status");
            // On a fresh server the status reply reports zero towers.
            assertTrue(host.consoleMessages().stream().anyMatch(line -> line.startsWith("Towers: 0")),
                    host.consoleMessages()::toString);
            host.runConsole("bi reload");
            assertEquals("BlockIntegrations reloaded.", host.consoleMessages().getLast());

            host.disableAll();
            assertFalse(plugin.isEnabled());
            assertFalse(host.core().isEnabled());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void olderCoreDisablesThePlugin() {
        try (Host host = new Host(root)) {
            // Bound before enable, so the plugin's startup check sees this version.
            CoreApi.bind(new API("0.83.9", Set.of()));
            BlocksPlugin plugin = (BlocksPlugin) host.enable(getClass().getClassLoader());
            assertFalse(plugin.isEnabled());
            assertNull(plugin.fullPlugin());
            Block table = host.world().getBlockAt(0, 64, 0);
            table.setType(Material.ENCHANTING_TABLE);
            assertEquals(0, plugin.enchantingTableTier(table));
        }
    }
}
