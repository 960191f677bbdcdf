package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The guide pictures' texture source: an optional block-texture sheet turns
 * the pictures from flat colours into real blocks. The sheet is found in this
 * order:
 *
 * <ol>
 *   <li>the plugin folder's own {@code textures.zip};</li>
 *   <li>the resource pack of a co-installed Vystorm Snapshot ({@code
 *       VystormSnapshot/} next to the plugin folder + its configured pack,
 *       default {@code textures.zip});</li>
 *   <li>the vanilla pack downloaded from Mojang, only when both download
 *       flags in the config are set.</li>
 * </ol>
 *
 * <p>When nothing is found, or a sheet cannot be read, the pictures keep
 * their flat colours.
 */
final class GuideTextureSource implements AutoCloseable {

    /**
     * Written into each cache header and mixed into each cache file name, so raising it makes
     * every cached picture get drawn again.
     */
    static final int RENDER_VERSION = 1;

    private static final int MAGIC = 0x42494750;
    private final Path folder;
    private final Path plugins;
    private final AtomicInteger generation = new AtomicInteger();
    private final ExecutorService worker;
    private final Logger logger;
    private final GuideVanillaTextures vanilla;
    private final AtomicFilesInterface files;
    private final Map<String, CompletableFuture<List<GuidePictures.Frame>>> rendered = new ConcurrentHashMap<>();
    private volatile GuideTextures textures;
    private volatile Path source;

    GuideTextureSource(Path folder, AtomicFilesInterface files, Logger logger) {
        this.folder = folder;
        // The Snapshot plugin's folder is looked up next to this plugin's folder.
        this.plugins = folder.getParent();
        this.files = files;
        this.logger = logger;
        // A single low-priority daemon thread runs all loads and drawing in submission order and
        // does not keep the JVM alive.
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "blockintegrations-guide-pictures");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        this.vanilla = new GuideVanillaTextures(folder.resolve("cache"), files, logger);
    }


    /**
     * Loaded textures, or {@code null} while the sheet is absent or not yet
     * loaded.
     */
    GuideTextures textures() {
        return textures;
    }

    /**
     * The file the loaded textures came from, or {@code null}.
     */
    Path source() {
        return source;
    }

    /**
     * Drops earlier textures and drawn pictures, loads whatever is available
     * and sets up the vanilla download as configured.
     */
    void start(FileConfiguration config) {
        // Every start or close bumps the generation; loads queued by an earlier run see a
        // different number and drop their result.
        int run = generation.incrementAndGet();
        textures = null;
        source = null;
        rendered.clear();
        if (!config.getBoolean("guide.textures", true)) {
            logger.info("Guide pictures: block textures switched off (guide.textures: false); flat colours.");
            return;
        }
        Path own = folder.resolve("textures.zip");
        Path snapshot = snapshotPack();
        boolean ownThere = Files.isRegularFile(own);
        boolean snapshotThere = snapshot != null && Files.isRegularFile(snapshot);
        // The plugin's own sheet wins over Snapshot's.
        if (ownThere) load(own, run);
        else if (snapshotThere) load(snapshot, run);

        // The vanilla source is set up unless only the Snapshot pack is there.
        boolean download = config.getBoolean("guide.vanilla-textures.download", false);
        boolean accepted = config.getBoolean("guide.vanilla-textures.accept-download", false);
        // Skipped only when the Snapshot pack is there and the plugin's own sheet is not.
        if (!snapshotThere || ownThere) {
            GuideVanillaTextures.Settings settings = new GuideVanillaTextures.Settings(download, accepted, config.getString("guide.vanilla-textures.version", "auto"), GuideVanillaTextures.minecraftVersion(Bukkit.getBukkitVersion()), own);
            // The download lands at the plugin's own textures.zip and is loaded under this run's
            // number, so a restart in between makes it stale.
            vanilla.start(settings, () -> load(own, run));
        }
        if (!ownThere && !snapshotThere) {
            if (download && accepted) logger.info("Guide pictures: no block textures yet; downloading them from Mojang " +
                    "(guide.vanilla-textures). Flat colours until then.");
            else logger.info("Guide pictures: no block textures, the pictures use flat colours. Put a textures.zip into "
                    + folder
                    + " (or install Vystorm Snapshot with its textures), or set guide.vanilla-textures.download and guide.vanilla-textures.accept-download to true to let the plugin download them from Mojang.");
        }
    }

    /**
     * The resource pack of a co-installed Vystorm Snapshot: its config's pack
     * setting, default {@code textures.zip} in its data folder. {@code null}
     * when Snapshot's folder is missing or the pack lies outside it.
     */
    Path snapshotPack() {
        Path data = plugins.resolve("VystormSnapshot");
        if (!Files.isDirectory(data)) return null;
        String name = "textures.zip";
        Path config = data.resolve("config.yml");
        if (Files.isRegularFile(config)) try {
            String set = YamlConfiguration.loadConfiguration(config.toFile()).getString("rendering.resource-pack", name);
            if (set != null && !set.isBlank()) name = set;
        } catch (RuntimeException ignored) {
            // An unreadable config keeps the default name.
        }
        // Normalising before the startsWith check keeps a configured name such as ../x.zip from
        // pointing outside Snapshot's folder; such names give null.
        Path pack = data.resolve(name).normalize();
        return pack.startsWith(data) ? pack : null;
    }

    private void load(Path zip, int run) {
        worker.execute(() -> {
            // Checked again after loading, because a restart may happen while the sheet is read.
            if (run != generation.get()) return;
            try {
                GuideTextures loaded = GuideTextures.load(zip, materials(), sha1(zip));
                if (run != generation.get()) return;
                // The pictures drawn meanwhile bear the old colours.
                rendered.clear();
                // A sheet that yields no textures counts as absent.
                textures = loaded.size() == 0 ? null : loaded;
                source = textures == null ? null : zip;
                logger.info("Guide pictures: " + loaded.size() + " of " + materials().size() + " blocks get real textures from "
                        + zip
                        + (loaded.size() == 0 ? " (none found: flat colours stay)." : "; the rest keep flat colours."));
            } catch (IOException | RuntimeException failure) {
                logger.warning("Guide pictures: " + zip + " could not be read (" + failure + "); flat colours stay.");
            }
        });
    }

    /**
     * Every material a guide picture shows: what the sheet has to deliver.
     */
    static Set<Material> materials() {
        Set<Material> all = new LinkedHashSet<>();
        for (GuidePictures.Picture picture : GuidePictures.all())
            for (GuidePictures.Item item : picture.items())
                for (GuidePictures.Cell cell : item.all()) all.add(cell.material());
        return all;
    }

    // ---- the rendered-picture cache

    /**
     * The textured frames of one picture, or {@code null} without a sheet or
     * for an unknown file. Drawing runs on the background worker.
     */
    CompletableFuture<List<GuidePictures.Frame>> frames(String file) {
        // Read once, so a sheet swapped in meanwhile cannot mix into this request.
        GuideTextures set = textures;
        if (set == null) return CompletableFuture.completedFuture(null);
        GuidePictures.Picture picture = GuidePictures.all().stream().filter(p -> p.file().equals(file)).findFirst().orElse(null);
        if (picture == null) return CompletableFuture.completedFuture(null);
        // The key includes the set's hash, so frames drawn with an older sheet are never handed
        // out. computeIfAbsent lets concurrent requests for one picture share one drawing.
        return rendered.computeIfAbsent(set.hash() + "/" + file, key -> {
            CompletableFuture<List<GuidePictures.Frame>> future = new CompletableFuture<>();
            try {
                worker.execute(() -> {
                    try {
                        future.complete(cachedOrDrawn(set, picture));
                    } catch (RuntimeException failure) {
                        // Dropping the entry lets the next request try again instead of getting
                        // the failure for good.
                        rendered.remove(key);
                        future.completeExceptionally(failure);
                    }
                });
            } catch (RejectedExecutionException stopped) {
                // Shutdown: the picture keeps its flat colours.
                future.complete(null);
            }
            return future;
        });
    }

    /**
     * Where one picture's drawn frames are cached: keyed by the texture set's
     * hash, the picture and the render version.
     */
    Path cacheFile(GuideTextures set, GuidePictures.Picture picture) {
        // Keeps only the last path segment and replaces any other character with an underscore:
        // "a/b c.png" becomes "b_c.png".
        String name = picture.file().substring(picture.file().lastIndexOf('/') + 1).replaceAll("[^0-9A-Za-z._-]", "_");
        // The picture's string form and the render version, hashed with String.hashCode and
        // written in hex.
        String key = Integer.toHexString((picture.toString() + "|" + RENDER_VERSION).hashCode());
        // At most the first 16 characters of the set's hash; "unknown" when it has none.
        String dir = set.hash() == null ? "unknown" : set.hash().substring(0, Math.min(16, set.hash().length()));
        return folder.resolve("cache").resolve("guide-pictures").resolve(dir).resolve(name + "-" + key + ".bin");
    }

    private List<GuidePictures.Frame> cachedOrDrawn(GuideTextures set, GuidePictures.Picture picture) {
        Path file = cacheFile(set, picture);
        if (Files.isRegularFile(file)) {
            try {
                // A cache file that cannot be read falls through to drawing the picture again.
                return read(Files.readAllBytes(file));
            } catch (IOException | RuntimeException broken) {
                logger.warning("Guide pictures: cached " + file.getFileName() + " unreadable (" + broken.getMessage() + "); drawing it again.");
            }
        }
        long started = System.nanoTime();
        List<GuidePictures.Frame> frames = GuidePictures.frames(picture, set);
        try {
            Files.createDirectories(file.getParent());
            files.write(file, write(frames));
        } catch (IOException | RuntimeException failure) {
            // A cache that refuses its bytes costs time, never pictures.
            logger.warning("Guide pictures: could not cache " + file + " (" + failure.getMessage() + ").");
        }
        logger.fine("Guide pictures: drew " + picture.file() + " (" + frames.size() + " frames) in " + (System.nanoTime() - started) / 1_000_000 + " ms");
        return frames;
    }

    /**
     * Gzipped layout: magic, render version, frame count, then the delay, length and pixel bytes
     * of each frame.
     */
    static byte[] write(List<GuidePictures.Frame> frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeInt(MAGIC);
            out.writeInt(RENDER_VERSION);
            out.writeInt(frames.size());
            for (GuidePictures.Frame frame : frames) {
                out.writeInt(frame.delayMillis());
                out.writeInt(frame.pixels().length);
                out.write(frame.pixels());
            }
        }
        return bytes.toByteArray();
    }

    static List<GuidePictures.Frame> read(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readInt() != MAGIC || in.readInt() != RENDER_VERSION) throw new IOException("not a picture cache of this version");
            int count = in.readInt();
            // Frame counts outside 1 to 1000 are rejected before any list is sized.
            if (count <= 0 || count > 1000) throw new IOException("bad frame count " + count);
            List<GuidePictures.Frame> frames = new ArrayList<>(count);
            for (int i = 0;
                 i < count;
                 i++) {
                int delay = in.readInt();
                int length = in.readInt();
                // Every frame must have exactly this length; anything else marks the file as
                // unusable.
                if (length != 97536) throw new IOException("bad frame size " + length);
                byte[] pixels = new byte[length];
                in.readFully(pixels);
                frames.add(new GuidePictures.Frame(pixels, delay));
            }
            // The returned list is unmodifiable.
            return List.copyOf(frames);
        }
    }

    static String sha1(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) >= 0) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missing) {
            // Every JVM implements SHA-1.
            throw new IllegalStateException(missing);
        }
    }

    @Override
    public void close() {
        // Turns every in-flight loader result stale, closes the vanilla
        // source and stops the worker.
        generation.incrementAndGet();
        vanilla.close();
        worker.shutdownNow();
        // Later frames() calls with no sheet return null without touching the worker.
        rendered.clear();
    }
}
