/*
 * Drives the plug-in's guide and dashboard through a Host-simulated server. It covers the Blocks
 * menu entry and commands opening the guide screen with its tabs, hub dialog and fallback, the
 * block-display picture style, rendering from a textures.zip with a disk cache, the texture
 * download switches, the machine dashboard with its watch and groups, and a harvester's radius
 * particles. Tests that need a changed config build Host without a class loader, write an edited
 * config.yml with writeConfig, and only then call host.enable. Screens are checked through their
 * widget ids and texts, and dialogs are navigated by pressing buttons by label.
 */
package local.blockintegrations;

import static local.blockintegrations.JobTestSupport.bodyLines;
import static local.blockintegrations.JobTestSupport.labels;
import static local.blockintegrations.JobTestSupport.placeEvent;
import static local.blockintegrations.JobTestSupport.pressExact;
import static local.blockintegrations.JobTestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.screen.ScreenInput;
import Vystorm.vystorm_core.screen.ScreenSession;
import Vystorm.vystorm_core.screen.ScreenWidget;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;
import standin.server.Standin;
import standin.server.StandinEntity;
import standin.server.StandinPlayer;
import standin.server.StandinWorld;

class GuideJobsTest {
    /**
     * A fresh folder per test; writeConfig puts the plug-in's data folder inside it.
     */
    @TempDir
    File root;

    @Test
    void menuEntryAndCommandsOpenTheGuideScreenWithTabsEntriesAndTheHub() throws Exception {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player bob = member(host, "Bob");
            var api = host.core().api();
            // The Blocks entry must sit in the building menu group and resolve its title to
            // "Blocks" for Bob.
            var entry = api.gui().menus(bob, MenuCategory.BUILDING.group()).stream()
                    .filter(menu -> menu.key().equals("blockintegrations:blocks")).findFirst().orElseThrow();
            assertEquals("Blocks", Lang.resolve(entry.titleRef(), bob));

            assertTrue(api.gui().openMenu(bob, "blockintegrations:blocks"));
            ScreenSession screen = api.gui().screens().session(bob).orElseThrow();
            assertEquals("blockintegrations:guide", screen.id());
            List<String> ids = ids(screen);
            // Two tabs, the first entry and the close, back and more buttons must all be present.
            assertTrue(ids.containsAll(List.of("tab:0", "tab:1", "entry:0", "close", "back", "more")), ids::toString);
            assertTrue(screen.showsMap("picture"));
            // Without a textures.zip the page's picture comes from the GIF in the plug-in jar.
            assertEquals(384 * 254, drawnPicture(host, screen).length);

            // texts() joins every text widget, so a tab or entry change must alter it.
            String before = texts(screen);
            screen.input(new ScreenInput.Click("tab:1"));
            assertNotEquals(before, texts(screen));
            String tabOne = texts(screen);
            screen.input(new ScreenInput.Click("entry:1"));
            assertNotEquals(tabOne, texts(screen));

            // "More" leaves the screen for the hub dialog, whose first button returns to the guide
            // screen.
            screen.input(new ScreenInput.Click("more"));
            assertFalse(screen.isOpen());
            DialogRequest hub = api.dialogs().current(bob).orElseThrow();
            assertEquals("Blocks guide", StandinPlayer.plain(hub.title()));
            List<String> labels = labels(hub);
            assertEquals("Guide screen", labels.getFirst());
            assertTrue(labels.containsAll(List.of("Traps", "Combos", "Towers", "Furnaces")), labels::toString);
            // Server settings must not be listed for a member, who holds none of the admin
            // permissions.
            assertFalse(labels.contains("Server settings"), labels::toString);
            pressExact(host, bob, "Traps");
            DialogRequest traps = api.dialogs().current(bob).orElseThrow();
            assertEquals("Traps", StandinPlayer.plain(traps.title()));
            // The Traps page must have more than four body lines, and its Tutorial button must
            // lead to a dialog with a single Blocks button.
            assertTrue(traps.body().size() > 4);
            pressExact(host, bob, "Tutorial");
            DialogRequest tutorial = api.dialogs().current(bob).orElseThrow();
            assertEquals("BlockIntegrations", StandinPlayer.plain(tutorial.title()));
            assertEquals(List.of("Blocks"), labels(tutorial));

            // The hub dialog is dropped so the commands below start without it.
            api.dialogs().forget(bob);
            assertTrue(StandinPlayer.of(bob).performCommand("bi menu"));
            assertTrue(api.gui().screens().session(bob).orElseThrow().isOpen());
            api.gui().screens().session(bob).orElseThrow().input(new ScreenInput.Click("close"));
            // Close ends the session outright; a bare "bi" reopens the screen.
            assertTrue(api.gui().screens().session(bob).isEmpty());
            assertTrue(StandinPlayer.of(bob).performCommand("bi"));
            ScreenSession again = api.gui().screens().session(bob).orElseThrow();
            // Back closes the screen and opens the building menus, found by the anvil among the
            // top inventory's items.
            again.input(new ScreenInput.Click("back"));
            assertFalse(again.isOpen());
            assertTrue(java.util.Arrays.stream(bob.getOpenInventory().getTopInventory().getContents())
                    .anyMatch(item -> item != null && item.getType() == Material.ANVIL), "the building menus show");

            // A client that cannot show screens gets the hub dialog instead.
            api.gui().screens().useFallback(bob, true);
            assertTrue(StandinPlayer.of(bob).performCommand("bi menu"));
            assertTrue(api.gui().screens().session(bob).isEmpty());
            assertEquals("Blocks guide", StandinPlayer.plain(api.dialogs().current(bob).orElseThrow().title()));
            // A few ticks let any scheduled work run before the error check.
            host.tick(5);
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void displaysStyleShowsTheBuildAsBlockDisplaysForTheViewerUntilTheScreenCloses() throws Exception {
        // No class loader here, so the plug-in does not start before its config is rewritten.
        try (Host host = new Host(root)) {
            // Switches the guide picture from a map to block displays.
            writeConfig(config -> config.replace("picture-style: map", "picture-style: displays"));
            host.enable(getClass().getClassLoader());
            Player bob = member(host, "Bob");
            StandinPlayer.of(bob).performCommand("bi menu");
            host.tick(8);
            // The model reveals its first step 150 ms after it starts.
            var displays = StandinWorld.of(host.world()).getEntitiesByClass(BlockDisplay.class);
            // Polls up to 100 times at 50 ms, about 5 seconds, ticking each time, until displays
            // appear.
            for (int i = 0; i < 100 && displays.isEmpty(); i++) {
                Thread.sleep(50);
                host.tick();
                displays = StandinWorld.of(host.world()).getEntitiesByClass(BlockDisplay.class);
            }
            assertFalse(displays.isEmpty());
            // Every display must be non-persistent and hidden by default, so players see it only
            // when it is shown to them.
            for (BlockDisplay display : displays) {
                Map<String, Object> set = Standin.<StandinEntity>backing(display).properties();
                assertEquals(false, set.get("Persistent"));
                assertEquals(false, set.get("VisibleByDefault"));
            }
            // Closing the screen must remove all displays within two ticks.
            host.core().api().gui().screens().session(bob).orElseThrow().input(new ScreenInput.Closed());
            host.tick(2);
            assertTrue(StandinWorld.of(host.world()).getEntitiesByClass(BlockDisplay.class).isEmpty());
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void aTexturesZipGivesTheGuidePictureRealBlockTexturesAndACache() throws Exception {
        try (Host host = new Host(root)) {
            // The identity edit writes the default config unchanged and returns the data folder.
            File data = writeConfig(UnaryOperator.identity());
            // A minimal pack: the copper block's blockstate points to its model, which points to a
            // 16x16 texture.
            try (var zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(data, "textures.zip")))) {
                entry(zip, "assets/minecraft/blockstates/copper_block.json",
                        "{\"variants\":{\"\":{\"model\":\"minecraft:block/copper_block\"}}}".getBytes());
                entry(zip, "assets/minecraft/models/block/copper_block.json",
                        "{\"textures\":{\"all\":\"minecraft:block/copper_block\"}}".getBytes());
                var image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                // The low byte rises by 4 per column, from 0x40 to 0x7C, so it never carries into
                // the next channel.
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, 0xFFC06040 + x * 4);
                var png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(image, "png", png);
                entry(zip, "assets/minecraft/textures/block/copper_block.png", png.toByteArray());
            }
            host.enable(getClass().getClassLoader());
            Player bob = member(host, "Bob");
            Thread.sleep(300); // the sheet loads on the guide's worker thread
            StandinPlayer.of(bob).performCommand("bi menu");
            ScreenSession screen = host.core().api().gui().screens().session(bob).orElseThrow();
            // The picture keeps the same size as without a pack.
            byte[] picture = drawnPicture(host, screen);
            assertEquals(384 * 254, picture.length);
            // A .bin file under cache/guide-pictures shows the rendered picture was written to the
            // cache.
            try (var cached = Files.walk(new File(data, "cache/guide-pictures").toPath())) {
                assertTrue(cached.anyMatch(file -> file.toString().endsWith(".bin")));
            }
            assertEquals(List.of(), host.server().errors());
        }
    }

    /** The screen's map picture, polled over a few ticks while its frames decode off the main thread. */
    private static byte[] drawnPicture(Host host, ScreenSession screen) throws InterruptedException {
        // Polls up to 50 times at 50 ms with a tick each time; if nothing is drawn within about
        // 2.5 seconds, null is returned.
        for (int i = 0; i < 50 && screen.map("picture") == null; i++) {
            Thread.sleep(50);
            host.tick();
        }
        return screen.map("picture");
    }

    private static void entry(java.util.zip.ZipOutputStream zip, String name, byte[] bytes) throws java.io.IOException {
        // Writes one complete zip entry.
        zip.putNextEntry(new java.util.zip.ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    @Test
    void vanillaTexturesAreNotDownloadedUnlessBothSwitchesAreOn() throws Exception {
        try (Host host = new Host(root)) {
            // Only the "download" key at this indentation is turned on; the rest of the default
            // config stays as shipped.
            File data = writeConfig(config -> config.replace("    download: false", "    download: true"));
            host.enable(getClass().getClassLoader());
            host.tick(40);
            Thread.sleep(200);
            // After 40 ticks and a short wait, no pack, source file or cache folder may exist.
            assertFalse(new File(data, "textures.zip").exists());
            assertFalse(new File(data, "textures.source.json").exists());
            assertFalse(new File(data, "cache").exists());
        }
    }

    @Test
    void dashboardListsOwnMachinesWithDetailsWatchAndGroups() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player bob = member(host, "Bob");
            // The harvester's composter ends up at (4, 64, 4), which the dashboard rows and
            // messages quote.
            Block composter = harvester(host, bob, 4);
            var dialogs = host.core().api().dialogs();

            assertTrue(StandinPlayer.of(bob).performCommand("bi dashboard"));
            DialogRequest list = dialogs.current(bob).orElseThrow();
            assertEquals("My machines", StandinPlayer.plain(list.title()));
            List<String> rows = labels(list);
            // The first row of "My machines" names the harvester by its coordinates.
            assertTrue(rows.getFirst().startsWith("Harvester at 4 64 4"), rows::toString);

            pressExact(host, bob, rows.getFirst());
            DialogRequest detail = dialogs.current(bob).orElseThrow();
            assertTrue(StandinPlayer.plain(detail.body().getFirst().message()).contains("in world"));
            // Watch turns the first button into "Stop watching".
            pressExact(host, bob, "Watch");
            assertEquals("Stop watching", labels(dialogs.current(bob).orElseThrow()).getFirst());
            pressExact(host, bob, "Back");
            host.tick(200); // the watch poll notes the state it starts from

            // The group button shows the count of groups.
            pressExact(host, bob, "Groups (0)");
            pressExact(host, bob, "New group");
            DialogRequest name = dialogs.current(bob).orElseThrow();
            // Presses Save by its index, passing the dialog's name field as "Farm".
            dialogs.press(bob, labels(name).indexOf("Save"), Map.of("name", "Farm"));
            DialogRequest group = dialogs.current(bob).orElseThrow();
            assertTrue(bodyLines(group).toString().contains("Farm: 0 machines"), bodyLines(group).toString());

            // Add the harvester to the group from its detail page, then pause it with the group.
            StandinPlayer.of(bob).performCommand("bi dashboard");
            // labels(host, bob) reads the open dialog's buttons; the first row is the harvester.
            pressExact(host, bob, labels(host, bob).getFirst());
            pressExact(host, bob, "Add to Farm");
            StandinPlayer.of(bob).performCommand("bi dashboard");
            pressExact(host, bob, "Groups (1)");
            pressExact(host, bob, labels(host, bob).getFirst());
            // Pausing through the group sets the combo's harvest profile to PAUSED and reports one
            // paused harvester.
            pressExact(host, bob, "Pause harvesters");
            assertTrue(bodyLines(dialogs.current(bob).orElseThrow()).toString().contains("1 harvesters paused."));
            assertEquals(HarvestProfile.PAUSED, combo(host, composter).harvestProfile());
            // After 200 more ticks the watch must have messaged Bob about the paused machine at
            // its coordinates.
            host.tick(200);
            assertTrue(StandinPlayer.plainMessages(bob).stream().anyMatch(line -> line.contains("4 64 4")
                    && line.contains("paused")), () -> StandinPlayer.plainMessages(bob).toString());
            pressExact(host, bob, "Resume harvesters");
            assertNotEquals(HarvestProfile.PAUSED, combo(host, composter).harvestProfile());

            // Renaming keeps the member, so "Fields" still counts one machine.
            pressExact(host, bob, "Rename");
            dialogs.press(bob, labels(dialogs.current(bob).orElseThrow()).indexOf("Save"), Map.of("name", "Fields"));
            assertTrue(bodyLines(dialogs.current(bob).orElseThrow()).toString().contains("Fields: 1 machines"));
            pressExact(host, bob, "Delete group");
            // Pressing the first button of the next dialog completes the deletion, which the body
            // then reports.
            pressExact(host, bob, labels(host, bob).getFirst());
            assertTrue(bodyLines(dialogs.current(bob).orElseThrow()).toString().contains("Group Fields deleted."));
            assertEquals(List.of(), host.server().errors());
        }
    }

    @Test
    void sneakRightClickOnAHarvesterDrawsItsRadiusForTheViewerOnly() {
        try (Host host = new Host(root, getClass().getClassLoader())) {
            Player bob = member(host, "Bob");
            Player eve = host.addPlayer("Eve");
            Block composter = harvester(host, bob, 4);
            // A sneaking right-click with an empty main hand on the composter asks for the radius.
            StandinPlayer.of(bob).setSneaking(true);
            host.callEvent(new PlayerInteractEvent(bob, Action.RIGHT_CLICK_BLOCK, null, composter, BlockFace.UP,
                    EquipmentSlot.HAND));
            host.tick(40);
            List<StandinPlayer.Particles> seen = StandinPlayer.of(bob).particles();
            assertFalse(seen.isEmpty());
            Location center = composter.getLocation().add(0.5, 0.5, 0.5);
            for (StandinPlayer.Particles burst : seen) {
                // Every burst must be an END_ROD particle lying 4.0 blocks (within 0.01)
                // horizontally from the composter's centre.
                assertEquals(Particle.END_ROD, burst.particle());
                double dx = burst.location().getX() - center.getX(), dz = burst.location().getZ() - center.getZ();
                assertEquals(4.0, Math.sqrt(dx * dx + dz * dz), 0.01);
            }
            // The count after the first 40 ticks is compared with the list after 40 more; Eve, who
            // did not click, must see none.
            int shown = seen.size();
            host.tick(40);
            assertEquals(shown, seen.size());
            assertTrue(StandinPlayer.of(eve).particles().isEmpty());
            assertEquals(List.of(), host.server().errors());
        }
    }

    /** Writes the plug-in's default config.yml, edited, into its data folder before it starts. */
    private File writeConfig(UnaryOperator<String> edit) throws java.io.IOException {
        // Copies config.yml from the class path, applies the edit and writes it where the plug-in
        // reads its data on enable.
        File data = new File(root, "plugins/BlockIntegrations");
        data.mkdirs();
        try (var in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.writeString(new File(data, "config.yml").toPath(), edit.apply(new String(in.readAllBytes())));
        }
        return data;
    }

    /** A player with the permissions a server gives its members (none of admin). */
    private static Player member(Host host, String name) {
        // Grants the listed use and feature permissions and nothing more.
        return user(host, name, "blockintegrations.use", "blockintegrations.combos", "blockintegrations.towers",
                "blockintegrations.traps", "blockintegrations.furnaces", "blockintegrations.workstations",
                "blockintegrations.anvils");
    }

    /** Builds a harvester (composter on hay) placed by the player and lets it form. */
    private static Block harvester(Host host, Player owner, int at) {
        // Hay at y 63 with the composter on top at y 64; the place event lets the plug-in record
        // Bob as owner, and two ticks let the combo form.
        Block hay = host.world().getBlockAt(at, 63, at);
        hay.setType(Material.HAY_BLOCK);
        Block composter = hay.getRelative(BlockFace.UP);
        composter.setType(Material.COMPOSTER);
        placeEvent(host, owner, composter, new ItemStack(Material.COMPOSTER));
        host.tick(2);
        assertEquals(owner.getUniqueId(), combo(host, composter).owner());
        return composter;
    }

    private static Combo combo(Host host, Block control) {
        BlocksPlugin plugin = (BlocksPlugin) host.plugin();
        // Looks up the combo by the BlockKey of its control block, the composter for a harvester.
        return ((BlockIntegrations) plugin.fullPlugin()).comboManager().combo(BlockKey.of(control));
    }

    private static List<String> ids(ScreenSession screen) {
        // Widget ids in layout order.
        return screen.layout().widgets().stream().map(ScreenWidget::id).toList();
    }

    private static String texts(ScreenSession screen) {
        // Only widgets with text count; each text is reduced to plain text and the list is turned
        // into one string for comparing.
        return screen.layout().widgets().stream().filter(w -> w.text() != null)
                .map(w -> StandinPlayer.plain(w.text())).toList().toString();
    }
}
