/*
 * Tests the plug-in's admin paths end to end on a Host booted in a temporary folder: the status
 * command and its settings dialog, reload with broken and fixed config, config migration, the
 * admin dashboard, saved machines across a restart, unreadable state files, area flags, the legacy
 * combos preview and the public calls. Most tests boot through start, which copies the bundled
 * default config.yml with one text edit applied before enabling. saved re-reads config.yml from
 * disk each time, so assertions check what the plug-in wrote, not what it holds in memory. Each
 * test ends by asserting that the server logged no errors.
 */
package local.blockintegrations;

import static local.blockintegrations.JobTestSupport.labels;
import static local.blockintegrations.JobTestSupport.op;
import static local.blockintegrations.JobTestSupport.placeEvent;
import static local.blockintegrations.JobTestSupport.pressExact;
import static local.blockintegrations.JobTestSupport.run;
import static local.blockintegrations.JobTestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import Vystorm.vystorm_core._uiMethods.admin.AdminAction;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.lifecycle.FeatureDiagnostics;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.storage.MigrationPreviews;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.StandinPlayer;

class AdminJobsTest {
    /**
     * JUnit gives each test a fresh empty folder, so every Host starts with no plug-in files left
     * from another test.
     */
    @TempDir
    File root;

    /**
     * The edit must match the default config.yml text exactly. If it does not, nothing is
     * replaced, traps stay on, and the "Switched off: Traps" assertion fails.
     */
    @Test
    void statusReportsAndItsSettingsButtonSwitchesAFeatureOffInConfigYml() throws IOException {
        try (Host host = start(config -> config.replace("traps:\n  enabled: true", "traps:\n  enabled: false"))) {
            Player ada = op(host, "Ada");
            run(ada, "bi status");
            // The first status line sums up towers. The remaining lines are checked by membership,
            // or by prefix where they carry counts, so their order is free.
            List<String> lines = StandinPlayer.plainMessages(ada);
            assertTrue(lines.getFirst().startsWith("Towers: 0 (attacks: 0"), lines::toString);
            assertTrue(lines.containsAll(List.of("Switched off: Traps", "Upgraded furnaces: 0",
                    "Harvester storage: 0 hopper moves.", "Next: [Towers] [Settings]")), lines::toString);
            assertTrue(lines.stream().anyMatch(line -> line.startsWith("Automatic vacuums: 0 active")), lines::toString);
            assertTrue(lines.stream().anyMatch(line -> line.startsWith("Chunk loaders:")), lines::toString);

            // click runs the command behind the "[Settings]" chat button, as the client would, and
            // this opens the settings dialog.
            click(ada, "[Settings]");
            var dialogs = host.core().api().dialogs();
            DialogRequest sections = dialogs.current(ada).orElseThrow();
            assertEquals("Server settings", StandinPlayer.plain(sections.title()));
            // Only the first seven section labels are checked, so more sections may follow them.
            assertEquals(List.of("Blocks", "Combos", "Towers", "Furnaces", "Traps", "Anvils", "Fuel machines"),
                    labels(sections).subList(0, 7));
            pressExact(host, ada, "Towers");
            DialogRequest towers = dialogs.current(ada).orElseThrow();
            assertEquals("Towers", StandinPlayer.plain(towers.title()));
            // A toggle's label carries its current value. Pressing "Towers: true" flips it,
            // redraws the dialog with the new value and writes config.yml.
            pressExact(host, ada, "Towers: true");
            assertTrue(labels(dialogs.current(ada).orElseThrow()).contains("Towers: false"));
            assertFalse(saved(host).getBoolean("towers.enabled"));
            // The "radius" key still being on disk shows that the save rewrote the whole config
            // and not only the changed key.
            assertTrue(saved(host).contains("radius"), "the rest of config.yml stays");

            // The old replies are cleared so that the second status is read on its own.
            StandinPlayer.of(ada).messages().clear();
            run(ada, "bi status");
            lines = StandinPlayer.plainMessages(ada);
            // The order of the switched-off names is not fixed, so both orders are accepted.
            assertTrue(lines.contains("Switched off: Towers, Traps") || lines.contains("Switched off: Traps, Towers"),
                    lines::toString);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void reloadRefusesABrokenConfigAndAppliesAFixedOneWithItsSwitches() throws IOException {
        try (Host host = start(UnaryOperator.identity())) {
            Path config = data(host).resolve("config.yml");
            String good = Files.readString(config);
            // An unclosed YAML list makes readConfig return the parse problem. The reload is
            // refused with that text, and the config already loaded stays in force, so status
            // still reports every feature on.
            Files.writeString(config, "radius: [10\n");
            host.runConsole("bi reload");
            assertTrue(host.consoleMessages().getLast().startsWith("The config could not be loaded: config.yml: "),
                    host.consoleMessages()::toString);
            host.runConsole("bi status");
            assertTrue(host.consoleMessages().contains("All features are switched on."));

            Player bob = user(host, "Bob", "blockintegrations.use");
            var api = host.core().api();
            // The web module is present before any switch is turned off, so its absence later is
            // caused by the reload.
            assertTrue(api.web().module("blocks").isPresent());
            // The replaced text includes the default file's comment line, so it must match the
            // bundled config.yml exactly.
            Files.writeString(config, good.replace("blocks:\n  # The master switch.\n  enabled: true",
                    "blocks:\n  enabled: false"));
            host.runConsole("bi reload");
            assertEquals("BlockIntegrations reloaded.", host.consoleMessages().getLast());
            // This reply is the first of the two messages checked at the end: with blocks.enabled
            // off, the menu reports which switch it depends on.
            run(bob, "bi");
            // This text starts again from the good file, so blocks is back on and only menu,
            // rankings and web are off. The next "bi" gets the plain switched-off reply.
            Files.writeString(config, good.replace("menu:\n  enabled: true", "menu:\n  enabled: false")
                    .replace("rankings:\n  enabled: true", "rankings:\n  enabled: false")
                    .replace("web:\n  enabled: true", "web:\n  enabled: false"));
            host.runConsole("bi reload");
            run(bob, "bi");
            // After the reload the rankings are empty and the web module is gone, with no restart.
            assertTrue(api.placeholders().namespace("blocks").orElseThrow().rankings().isEmpty());
            assertTrue(api.web().module("blocks").isEmpty());
            assertEquals(List.of("This needs All blocks, which is switched off (blocks.enabled).",
                    "This feature is switched off."), StandinPlayer.plainMessages(bob));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void oldConfigValuesAreMigratedOnStartAndOnEveryReload() throws IOException {
        // A hand-written old config replaces the default one, so the migrations run during enable.
        try (Host host = new Host(root)) {
            Path folder = root.toPath().resolve("plugins/BlockIntegrations");
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("config.yml"), """
                    combos:
                      enabled: false
                      warp-pad:
                        base-distance: 256
                        distance-per-level: 128
                    xp-burner:
                      parallel: 3
                    """);
            host.enable(getClass().getClassLoader());
            YamlConfiguration config = saved(host);
            // The old parallel value of 3 is expected to become an xp-per-cycle of 3.84, and the
            // old key is removed.
            assertEquals(3.84, config.getDouble("xp-burner.xp-per-cycle"), 1e-9);
            assertFalse(config.contains("xp-burner.parallel"));
            for (String off : List.of("heal", "harvester", "warp-pad", "xp-collector"))
                assertFalse(config.getBoolean("combos." + off + ".enabled", true), off);
            // The old distances 256 and 128 are expected to become 1500 and 850. The old file is
            // kept as a backup, and the id of the upgrade is recorded in config-updates.txt.
            assertEquals(1500, config.getInt("combos.warp-pad.base-distance"));
            assertEquals(850, config.getInt("combos.warp-pad.distance-per-level"));
            assertTrue(Files.readString(folder.resolve("config.yml.before-2.46.0")).contains("base-distance: 256"));
            assertTrue(Files.readAllLines(folder.resolve("config-updates.txt")).contains("warp-pad-distances-2.46.0"));

            // Old keys are written back before reloading. The per-level key is migrated again,
            // from 2 to 2.56, but base-distance keeps 256 because the distance upgrade is already
            // recorded.
            config.set("xp-burner.parallel-per-level", 2);
            config.set("combos.warp-pad.base-distance", 256);
            config.save(folder.resolve("config.yml").toFile());
            host.runConsole("bi reload");
            config = saved(host);
            assertEquals(2.56, config.getDouble("xp-burner.xp-per-cycle-per-level"), 1e-9);
            assertFalse(config.contains("xp-burner.parallel-per-level"));
            assertEquals(256, config.getInt("combos.warp-pad.base-distance"), "the distance upgrade runs once");
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void adminDashboardButtonsRunTheCommandsAndStorageRowsReportSaving() throws IOException {
        try (Host host = start(UnaryOperator.identity())) {
            var admin = host.core().api().admin();
            AdminModule module = admin.modules().stream().filter(m -> m.id().equals("blocks")).findFirst().orElseThrow();
            assertEquals("Blocks", Lang.resolve(module.titleRef()));
            assertEquals("blockintegrations", module.commandRoot());
            // Both the order of the action ids and the set of mutating ones are fixed.
            assertEquals(List.of("status", "towers-all", "towers-of", "towers-near", "tower-remove", "reload"),
                    module.actions().stream().map(AdminAction::id).toList());
            assertEquals(List.of("tower-remove", "reload"),
                    module.actions().stream().filter(AdminAction::mutating).map(AdminAction::id).toList());

            Player ada = op(host, "Ada");
            // The first action is status and the last is reload. admin.run returns true when the
            // command ran.
            assertTrue(admin.run(ada, module, module.actions().getFirst(), ""));
            assertTrue(StandinPlayer.plainMessages(ada).getFirst().startsWith("Towers: 0"));
            assertTrue(admin.run(ada, module, module.actions().getLast(), ""));
            assertEquals("BlockIntegrations reloaded.", StandinPlayer.plainMessages(ada).getLast());
            // A player added without op or the use permission is refused, and run returns false.
            assertFalse(admin.run(host.addPlayer("Bob"), module, module.actions().getFirst(), ""));

            List<FeatureDiagnostics.Status> rows = admin.diagnostics().statuses(null);
            assertTrue(rows.stream().map(FeatureDiagnostics.Status::name).toList()
                    .containsAll(List.of("combos.json", "harvester-storage.json", "towers.json", "furnaces.json")), rows::toString);
            // Every storage row must be active, not only the four named files.
            for (FeatureDiagnostics.Status row : rows) {
                assertEquals(FeatureDiagnostics.State.ACTIVE, row.state(), row::toString);
                assertEquals("Saving works.", row.detail());
            }
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void machinesAreSavedCountedInPlaceholdersAndTheRankingAndLoadedAfterARestart() throws IOException {
        // This host is not in try-with-resources because it must be closed before the second host
        // opens on the same root. Closing it writes combos.json.
        Host first = start(UnaryOperator.identity());
        Player bob = user(first, "Bob", "blockintegrations.use");
        Block hay = first.world().getBlockAt(3, 63, 3);
        hay.setType(Material.HAY_BLOCK);
        // A composter placed on a hay block makes the harvester combo that combos.json later
        // holds.
        Block composter = hay.getRelative(BlockFace.UP);
        composter.setType(Material.COMPOSTER);
        placeEvent(first, bob, composter, new ItemStack(Material.COMPOSTER));
        first.tick(5);
        var placeholders = first.core().api().placeholders();
        // Bob owns the only combo and has no towers, and there are no furnaces, which gives "1 1 0
        // 0".
        assertEquals("1 1 0 0", placeholders.apply(bob,
                "%blocks_combos_owned% %blocks_combos_total% %blocks_towers_owned% %blocks_furnaces_total%"));
        assertEquals("Bob 1", placeholders.apply(bob, "%blocks_machines_1_name% %blocks_machines_1_value%"));
        assertEquals("Machines", Lang.resolve(placeholders.namespace("blocks").orElseThrow()
                .rankings().get("machines").info().label()));
        assertEquals(List.of(), first.server().errors());
        first.close();
        assertTrue(Files.readString(data(first).resolve("combos.json")).contains("\"harvester\""));

        // The second Host starts on the same folder, so the plug-in loads the files the first one
        // saved.
        try (Host second = new Host(root, getClass().getClassLoader())) {
            second.runConsole("bi status");
            assertTrue(second.consoleMessages().stream().anyMatch(line -> line.contains("Combos: 1 ")),
                    second.consoleMessages()::toString);
            var offline = second.server().getOfflinePlayer("Bob"); // known to the server's user cache
            assertEquals("1", second.core().api().placeholders().apply(offline, "%blocks_combos_owned%"));
            // The owner has not joined since the restart: the ranking shows a short id until the
            // name timer has looked the name up.
            String shortId = bob.getUniqueId().toString().substring(0, 8);
            // A null player is passed because the ranking placeholders do not depend on who asks.
            assertEquals(shortId, second.core().api().placeholders().apply(null, "%blocks_machines_1_name%"));
            second.tick(20);
            assertEquals("Bob", second.core().api().placeholders().apply(null, "%blocks_machines_1_name%"));
            assertEquals(List.of(), second.server().errors());
        }
    }

    @Test
    void anUnreadableStateFileIsQuarantinedKeptUnchangedAndRecoveredByReload() throws IOException {
        try (Host host = new Host(root)) {
            Path folder = root.toPath().resolve("plugins/BlockIntegrations");
            Files.createDirectories(folder);
            // Both state files are broken before the first enable, so loading them fails at start.
            Files.writeString(folder.resolve("towers.json"), "{ broken");
            Files.writeString(folder.resolve("harvester-storage.json"), "{ broken");
            host.enable(getClass().getClassLoader());
            // The broken file is copied to a towers.json.corrupt-* name with its bytes unchanged.
            try (var files = Files.list(folder)) {
                Path backup = files.filter(f -> f.getFileName().toString().startsWith("towers.json.corrupt-"))
                        .findFirst().orElseThrow();
                assertEquals("{ broken", Files.readString(backup));
            }
            FeatureDiagnostics.Status row = row(host, "towers.json");
            assertEquals(FeatureDiagnostics.State.UNAVAILABLE, row.state());
            assertEquals(FeatureDiagnostics.State.UNAVAILABLE, row(host, "harvester-storage.json").state());
            assertEquals("The file could not be read, so saving is paused. Fix it and reload.", row.detail());
            // After 40 ticks the broken towers.json is still the same, so while saving is paused
            // no save overwrites it.
            host.tick(40);
            assertEquals("{ broken", Files.readString(folder.resolve("towers.json")));

            // Valid files in the schema and data layout with empty maps let the reload read both.
            // Each file is then reported as resumed, and its row turns active.
            Files.writeString(folder.resolve("towers.json"), "{\"schema\":1,\"data\":{\"towers\":{}}}");
            Files.writeString(folder.resolve("harvester-storage.json"), "{\"schema\":1,\"data\":{\"storage\":{}}}");
            host.runConsole("bi reload");
            assertTrue(host.consoleMessages().containsAll(List.of("BlockIntegrations reloaded.",
                    "towers.json (saving resumed)", "harvester-storage.json (saving resumed)")), host.consoleMessages()::toString);
            assertEquals(FeatureDiagnostics.State.ACTIVE, row(host, "towers.json").state());
            assertEquals(FeatureDiagnostics.State.ACTIVE, row(host, "harvester-storage.json").state());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void areaFlagsAreRegisteredAndADeniedBoosterFlagLetsTheIceMelt() throws IOException {
        try (Host host = start(UnaryOperator.identity())) {
            var area = host.core().api().area();
            List<AreaFlag> flags = area.flags().all().stream()
                    .filter(flag -> flag.key().startsWith("blockintegrations:")).toList();
            // This counts every flag with the blockintegrations: prefix, so adding or removing a
            // flag changes the expected number.
            assertEquals(21, flags.size());
            assertEquals(AreaFlag.Kind.PLAYER, area.flags().get("blockintegrations:sorter").kind());
            assertEquals(AreaFlag.Kind.WORLD, area.flags().get("blockintegrations:vacuum").kind());
            assertEquals("Float launcher", Lang.resolve(area.flags().get("blockintegrations:float-lift").labelRef()));

            // The region spans x and z from 10 to 20 and denies the booster flag.
            area.regions().define(new Region("camp", "area", "world", 10, 0, 10, 20, 100, 20, 1,
                    Map.of("blockintegrations:booster", false)));
            // Ice at (0, 64, 0) lies outside the region and does not melt, because the fade is
            // cancelled. Ice at (15, 64, 15) lies inside and melts.
            assertTrue(fade(host, 0).isCancelled());
            assertFalse(fade(host, 15).isCancelled());
            host.runConsole("bi reload");
            assertFalse(fade(host, 15).isCancelled(), "the flag still holds after a reload");
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void legacyCombosPreviewReportsConvertedAndRejectedRows() throws IOException {
        try (Host host = start(UnaryOperator.identity())) {
            String world = host.world().getUID().toString();
            // Three legacy rows: two use valid block keys in this world and one is keyed
            // "nowhere".
            Files.writeString(data(host).resolve("combos.yml"), "combos:\n"
                    + "  '" + world + ",1,64,1':\n    type: harvester\n    owner: '" + new java.util.UUID(1, 2)
                    + "'\n    range-level: 2\n"
                    + "  '" + world + ",5,64,5':\n    type: sorter\n    cooldown-level: 1\n"
                    + "  'nowhere':\n    type: sorter\n");
            var previews = host.core().api().data().migrationPreviews();
            assertTrue(previews.available().contains("blockintegrations:legacy-combos"));
            MigrationPreviews.Report report = previews.preview(host.plugin(), "legacy-combos");
            // Two of the three rows convert. The "after" sums add up the range and cooldown levels
            // of the converted rows.
            assertEquals(3, report.total());
            assertEquals(2, report.converted());
            assertEquals(BigDecimal.valueOf(2), report.after().get("range"));
            assertEquals(BigDecimal.valueOf(1), report.after().get("cooldown"));
            // "nowhere" split on commas gives one part instead of four, so BlockKey.parse throws
            // "bad block key: nowhere". The preview reports that message after the row's key.
            assertEquals(List.of("nowhere: bad block key: nowhere"), report.problems());
        }
    }

    @Test
    void publicCallsGiveTheRunningPluginAndTheTableTier() throws IOException {
        try (Host host = start(UnaryOperator.identity())) {
            BlocksPlugin plugin = (BlocksPlugin) host.plugin();
            assertTrue(plugin.fullPlugin() instanceof BlockIntegrations);
            Block table = host.world().getBlockAt(2, 64, 2);
            table.setType(Material.ENCHANTING_TABLE);
            // A table with no stored value reports tier 0.
            assertEquals(0, plugin.enchantingTableTier(table));
            TileState state = (TileState) table.getState();
            // The tier is read from the INTEGER entry under the plug-in's "utility-tier" key in
            // the block's persistent data.
            state.getPersistentDataContainer().set(new NamespacedKey(plugin, "utility-tier"), PersistentDataType.INTEGER, 2);
            state.update();
            assertEquals(2, plugin.enchantingTableTier(table));
            // A block that was never set up as a table also reports tier 0.
            assertEquals(0, plugin.enchantingTableTier(host.world().getBlockAt(3, 64, 3)));
            host.disableAll();
            // Once the plug-ins are disabled, fullPlugin returns null.
            assertNull(plugin.fullPlugin());
        }
    }

    /** Boots the host with a config.yml made from the plug-in's default one. */
    private Host start(UnaryOperator<String> edit) throws IOException {
        Host host = new Host(root);
        Path folder = root.toPath().resolve("plugins/BlockIntegrations");
        Files.createDirectories(folder);
        try (var in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // The edit is applied to the raw text, so callers can replace exact snippets of the
            // bundled file.
            Files.writeString(folder.resolve("config.yml"), edit.apply(new String(in.readAllBytes())));
        }
        host.enable(getClass().getClassLoader());
        return host;
    }

    private static Path data(Host host) {
        return host.plugin().getDataFolder().toPath();
    }

    private static YamlConfiguration saved(Host host) {
        // Each call re-reads the file, so it sees what the plug-in has saved so far.
        return YamlConfiguration.loadConfiguration(data(host).resolve("config.yml").toFile());
    }

    private static FeatureDiagnostics.Status row(Host host, String file) {
        // orElseThrow fails the test when the file has no diagnostics row.
        return host.core().api().admin().diagnostics().statuses(null).stream()
                .filter(row -> row.name().equals(file)).findFirst().orElseThrow();
    }

    /**
     * Places ice over a redstone block at (at, 64, at) and fires a fade event through the server.
     * The event is returned so the caller can see whether a listener cancelled it.
     */
    private static BlockFadeEvent fade(Host host, int at) {
        Block ice = host.world().getBlockAt(at, 64, at);
        ice.setType(Material.ICE);
        ice.getRelative(BlockFace.DOWN).setType(Material.REDSTONE_BLOCK);
        return host.callEvent(new BlockFadeEvent(ice, ice.getState()));
    }

    /** Clicks the chat part with this text in the player's messages, as the client runs its command. */
    private static void click(Player player, String text) {
        // The messages are copied first because running the command adds replies to the list being
        // looped over.
        for (Component message : List.copyOf(StandinPlayer.of(player).messages())) {
            ClickEvent click = find(message, text);
            if (click != null) {
                // The first character of the click command, the slash, is dropped before it runs
                // as a player command.
                run(player, click.value().substring(1));
                return;
            }
        }
        throw new AssertionError(text + " not found in " + StandinPlayer.plainMessages(player));
    }

    /**
     * Depth-first search: a component matches only if it has its own click event and its whole
     * plain text equals the text.
     */
    private static ClickEvent find(Component component, String text) {
        if (component.clickEvent() != null && StandinPlayer.plain(component).equals(text)) return component.clickEvent();
        for (Component child : component.children()) {
            ClickEvent found = find(child, text);
            if (found != null) return found;
        }
        return null;
    }
}
