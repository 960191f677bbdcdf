/*
 * Downloads a Minecraft client jar from a fixed set of HTTPS hosts, checks it against the SHA-1
 * that the version files give, and copies its block textures, block models and blockstates into a
 * zip pack with a JSON sidecar that records where the pack came from. start reads the Settings,
 * bumps a generation counter and hands attempt to the worker thread. attempt runs check, which
 * uses the pack and sidecar hashes to decide whether the pack belongs to the user, is already
 * current, or must be downloaded again. download chains the manifest lookup, the version file, the
 * jar stream through fetch, extract and three atomic writes, and keeps status updated along the
 * way. Retryable failures are scheduled again through Delay, and close stops new work by flag and
 * generation and closes the response that is being read.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class GuideVanillaTextures implements AutoCloseable {

    /**
     * Root of every version lookup; check fetches it unless the configured version already matches
     * a usable pack.
     */
    static final URI MANIFEST = URI.create("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
    /**
     * Compared with the lowercased host of every address, including each redirect target, in
     * allowed.
     */
    static final Set<String> HOSTS = Set.of("piston-meta.mojang.com", "piston-data.mojang.com", "launcher.mojang.com");
    /**
     * Upper bound for the client size that the version file declares; the stream itself is then
     * capped at that declared size, not at this constant.
     */
    static final long MAX_JAR_BYTES = 80L * 1024 * 1024;
    /**
     * Passed to fetch as the body limit for the manifest and the version file, which json keeps in
     * memory.
     */
    static final int MAX_JSON_BYTES = 4 * 1024 * 1024;
    /**
     * Larger entries are skipped quietly by extract; they do not fail the run.
     */
    static final int MAX_ENTRY_BYTES = 2 * 1024 * 1024;
    /**
     * Total uncompressed bytes of all kept entries; going past it fails the run without a retry.
     */
    static final long MAX_ZIP_BYTES = 64L * 1024 * 1024;
    /**
     * Index n-1 is the wait after a retryable failure of attempt n, so there are at most four
     * attempts: 30 s after the first, 5 min after the second, 30 min after the third, and none
     * after the fourth.
     */
    static final long[] BACKOFF_MILLIS = {30_000L, 5 * 60_000L, 30 * 60_000L};
    /**
     * These three prefixes are the only folders that wanted accepts.
     */
    static final String TEXTURES = "assets/minecraft/textures/block/";
    static final String MODELS = "assets/minecraft/models/block/";
    static final String STATES = "assets/minecraft/blockstates/";
    /**
     * An empty or "auto" version setting (any case) means the server's own version.
     */
    static final String AUTO = "auto";
    /**
     * This setting makes local return null, and check then takes the manifest's latest release.
     */
    static final String LATEST = "latest-release";

    /**
     * fetch follows redirects itself and rechecks each target, so an implementation must return
     * redirect statuses untouched, as connect does.
     */
    interface Http {
        Answer open(URI url) throws IOException;
    }

    /**
     * The body is null unless connect saw HTTP 200; location holds the raw Location header or
     * null.
     */
    static final class Answer implements Closeable {
        final int status;
        final String location;
        final InputStream body;
        private final Runnable onClose;

        Answer(int status, String location, InputStream body, Runnable onClose) {
            this.status = status;
            this.location = location;
            this.body = body;
            this.onClose = onClose;
        }

        @Override
        public void close() throws IOException {
            try {
                if (this.body != null) this.body.close();
            } finally {
                // Runs in finally so that the connection is released even when closing the body
                // throws.
                if (this.onClose != null) this.onClose.run();
            }
        }
    }

    /**
     * Schedules a retry; the default runs it on the same single-thread scheduler that serves as
     * the worker.
     */
    interface Delay {
        void after(long millis, Runnable action);
    }

    /**
     * OFF means downloads are disabled, CONSENT means they are not accepted yet, and OWN_FILE
     * means a pack exists that the sidecar does not vouch for.
     */
    enum State {
        OFF, CONSENT, OWN_FILE, CHECKING, DOWNLOADING, DONE, FAILED
    }

    /**
     * percent runs from 0 to 100; size is the jar size while downloading; retryAt is the epoch
     * millis of the next try, or 0 when there is none; date is the ISO instant at which the pack
     * was made.
     */
    record Status(State state, String version, int percent, long size, String problem, long retryAt,
                  String date) {
        static final Status OFF = new Status(State.OFF, null, 0, 0L, null, 0L, null);
    }

    record Settings(boolean download, boolean accepted, String version, String serverVersion, Path pack) {
    }

    /**
     * Built without a stack trace or suppression, since only the message and the retry flag are
     * used.
     */
    static final class Failure extends Exception {
        final boolean retry;

        Failure(boolean retry, String reason) {
            super(reason, null, false, false);
            this.retry = retry;
        }
    }

    /**
     * Mirror of the sidecar; replaces holds the SHA-1 of the zip being swapped out and is set only
     * while the new zip is written.
     */
    record Source(String version, String jarSha1, String zipSha1, String replaces, String date, int entries) {
    }

    private final Path cache;
    private final AtomicFilesInterface files;
    private final Http http;
    private final Executor worker;
    private final Delay delay;
    private final LongSupplier clock;
    private final Consumer<String> info;
    private final Consumer<String> warn;
    /**
     * Lets only one attempt run at a time; attempt takes it by compare-and-set and clears it in
     * finally.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Every start and close bumps this, so any queued or scheduled attempt that carries an older
     * run number returns at once.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Written by the worker thread and read by others, hence volatile.
     */
    private volatile Status status = Status.OFF;
    private volatile boolean closed;
    /**
     * The response being read, published so that close on another thread can abort a blocked read.
     */
    private volatile Closeable active;

    GuideVanillaTextures(Path cache, AtomicFilesInterface files, Logger logger) {
        this(cache, files, executor(), logger);
    }

    private GuideVanillaTextures(Path cache, AtomicFilesInterface files, ScheduledExecutorService executor,
                                 Logger logger) {
        // One executor serves as both the worker and the delay, so retries and first runs share
        // its single thread.
        this(cache, files, GuideVanillaTextures::connect, executor,
                (millis, action) -> executor.schedule(action, millis, TimeUnit.MILLISECONDS),
                System::currentTimeMillis, logger::info, logger::warning);
    }

    GuideVanillaTextures(Path cache, AtomicFilesInterface files, Http http, Executor worker, Delay delay,
                         LongSupplier clock, Consumer<String> info, Consumer<String> warn) {
        this.cache = cache;
        this.files = files;
        this.http = http;
        this.worker = worker;
        this.delay = delay;
        this.clock = clock;
        this.info = info;
        this.warn = warn;
    }

    private static ScheduledExecutorService executor() {
        // A daemon thread at minimum priority, so it never keeps the JVM alive or competes with
        // server threads.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "blockintegrations-vanilla-textures");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        // Lets a cancelled retry leave the queue at once instead of waiting for its due time.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    Status status() {
        return this.status;
    }

    /**
     * Example: "textures.zip" gives "textures.source.json" and "pack" gives "pack.source.json";
     * for ".pack" the dot sits at index 0, so the result is ".pack.source.json".
     */
    static Path sidecar(Path pack) {
        String file = pack.getFileName().toString();
        int dot = file.lastIndexOf('.');
        return pack.resolveSibling((dot > 0 ? file.substring(0, dot) : file) + ".source.json");
    }

    /**
     * Example: "1.21.4-R0.1-SNAPSHOT" is cut at the dash, and the leading dotted numbers give
     * "1.21.4". When the text has no leading digits it is kept as trimmed, minus one trailing dot.
     */
    static String minecraftVersion(String serverVersion) {
        if (serverVersion == null || serverVersion.isBlank()) return null;
        int dash = serverVersion.indexOf('-');
        String version = (dash < 0 ? serverVersion : serverVersion.substring(0, dash)).trim();
        Matcher numbers = Pattern.compile("^\\d+(?:\\.\\d+)*").matcher(version);
        version = numbers.find() ? numbers.group() : version;
        return version.endsWith(".") ? version.substring(0, version.length() - 1) : version;
    }

    /**
     * Returns true when a run was queued or one is already running. It returns false when closed,
     * disabled, not accepted, or when the worker refuses the task. A running attempt keeps its
     * status until it ends; the generation bump only stops its retries.
     */
    boolean start(Settings settings, Runnable loaded) {
        if (this.closed) return false;
        if (!settings.download()) {
            this.generation.incrementAndGet();
            if (!this.running.get()) this.status = Status.OFF;
            return false;
        }
        if (!settings.accepted()) {
            this.generation.incrementAndGet();
            if (!this.running.get()) this.status = new Status(State.CONSENT, null, 0, 0L, null, 0L, null);
            return false;
        }
        // The generation is not bumped here, so the current run and its pending retries stay
        // valid.
        if (this.running.get()) return true;
        int run = this.generation.incrementAndGet();
        // A newer number makes any retry already scheduled for an older run return without doing
        // anything.
        return this.submit(() -> this.attempt(settings, loaded, run, 1));
    }

    private boolean submit(Runnable action) {
        try {
            this.worker.execute(action);
            return true;
        } catch (RejectedExecutionException closed) {
            return false;
        }
    }

    private void attempt(Settings settings, Runnable loaded, int run, int attempt) {
        // The order matters: a stale or closed run must not take the running flag, and the
        // compare-and-set keeps two attempts from overlapping.
        if (this.closed || run != this.generation.get() || !this.running.compareAndSet(false, true)) return;
        try {
            // loaded runs only when check returns true, which happens only after a new pack was
            // written.
            if (this.check(settings, attempt)) loaded.run();
        } catch (Failure failure) {
            // Example: a retryable failure on attempt 3 waits BACKOFF_MILLIS[2] = 1,800,000 ms,
            // sets retryAt to now plus that, and logs "try 4 of 4"; on attempt 4 the bound fails
            // and no retry follows.
            boolean retry = failure.retry && attempt <= BACKOFF_MILLIS.length && !this.closed;
            long wait = retry ? BACKOFF_MILLIS[attempt - 1] : 0L;
            // The version is carried over from the previous status, so it is null when the failure
            // came during CHECKING.
            this.status = new Status(State.FAILED, this.status.version(), 0, 0L, failure.getMessage(),
                    retry ? this.clock.getAsLong() + wait : 0L, null);
            this.warn.accept("Block texture download failed: " + failure.getMessage()
                    + (retry ? ". Trying again in " + duration(wait) + " (try " + (attempt + 1) + " of "
                    + (BACKOFF_MILLIS.length + 1) + ")." : ". No further try until the next start or /bi reload."));
            // The retry keeps the same run number, so a later start or close voids it.
            if (retry) this.delay.after(wait, () -> this.attempt(settings, loaded, run, attempt + 1));
        } catch (RuntimeException failure) {
            this.status = new Status(State.FAILED, this.status.version(), 0, 0L, String.valueOf(failure), 0L, null);
            this.warn.accept("Block texture download failed: " + failure
                    + ". No further try until the next start or /bi reload.");
        } finally {
            // Cleared after the catch has scheduled any retry; the retry runs later, so its
            // compare-and-set can succeed.
            this.running.set(false);
        }
    }

    /**
     * Decision: an existing non-file, or a pack without a readable sidecar, is the user's own. A
     * hash equal to zip-sha1 is usable. A hash equal to replaces marks an interrupted swap, which
     * is ours but must be downloaded again. Any other hash is the user's own. With no pack at all
     * the code downloads.
     */
    private boolean check(Settings settings, int attempt) throws Failure {
        Path pack = settings.pack();
        Path side = sidecar(pack);
        this.status = new Status(State.CHECKING, null, 0, 0L, null, 0L, null);
        Source known = this.readSource(side);
        String usable = null;
        String existing = null;
        if (Files.exists(pack)) {
            if (!Files.isRegularFile(pack) || known == null) {
                this.ownFile();
                return false;
            }
            // An unreadable pack raises a retryable Failure from sha1.
            String sum = sha1(pack);
            if (Objects.equals(sum, known.zipSha1())) usable = sum;
            else if (!Objects.equals(sum, known.replaces())) {
                this.ownFile();
                return false;
            }
            existing = sum;
        }
        // null here means the latest release, which is only known after the manifest is fetched.
        String wanted = local(settings);
        // Skips the network when the configured version already matches a usable pack.
        if (usable != null && wanted != null && wanted.equals(known.version())) {
            this.status = new Status(State.DONE, known.version(), 100, 0L, null, 0L, known.date());
            return false;
        }
        JsonObject manifest = this.json(MANIFEST, null, "Mojang's version list");
        if (wanted == null) wanted = latest(manifest);
        // Repeats the match now that the latest release from the manifest has filled in a null
        // wanted.
        if (usable != null && wanted.equals(known.version())) {
            this.status = new Status(State.DONE, known.version(), 100, 0L, null, 0L, known.date());
            return false;
        }
        // existing becomes previousZip, which the first sidecar write records as replaces.
        this.download(settings, manifest, wanted, existing, attempt);
        return true;
    }

    private void ownFile() {
        this.status = new Status(State.OWN_FILE, null, 0, 0L, null, 0L, null);
    }

    /**
     * Example: a null setting acts as "auto" and returns serverVersion untouched, which may itself
     * be null; " latest-release " returns null; " 1.21.4 " returns "1.21.4".
     */
    static String local(Settings settings) {
        String configured = settings.version() == null ? AUTO : settings.version().trim();
        if (configured.isEmpty() || configured.equalsIgnoreCase(AUTO))
            return settings.serverVersion();
        return configured.equalsIgnoreCase(LATEST) ? null : configured;
    }

    private static String latest(JsonObject manifest) throws Failure {
        try {
            // Any missing key or wrong type throws a runtime exception, which becomes a Failure
            // without retry.
            return manifest.getAsJsonObject("latest").get("release").getAsString();
        } catch (RuntimeException corrupt) {
            throw new Failure(false, "Mojang's version list names no latest release");
        }
    }

    private void download(Settings settings, JsonObject manifest, String version, String previousZip, int attempt)
            throws Failure {
        // A null version means the latest release, which check has already looked up, so this
        // catches a blank server version.
        if (version == null || version.isBlank()) {
            throw new Failure(false, "the server did not say its Minecraft version; set "
                    + "guide.vanilla-textures.version to one, for example 26.2");
        }
        JsonObject descriptor = null;
        try {
            // Takes the first entry whose id equals the version exactly; entries that are not
            // objects are passed over.
            for (JsonElement candidate : manifest.getAsJsonArray("versions")) {
                if (candidate.isJsonObject() && version.equals(string(candidate.getAsJsonObject(), "id"))) {
                    descriptor = candidate.getAsJsonObject();
                    break;
                }
            }
        } catch (RuntimeException corrupt) {
            throw new Failure(false, "Mojang's version list could not be read (" + corrupt.getMessage() + ")");
        }
        // An unknown version is final; the message names the latest release, or "unknown" if the
        // manifest lacks one.
        if (descriptor == null) {
            String newest;
            try {
                newest = latest(manifest);
            } catch (Failure broken) {
                newest = "unknown";
            }
            throw new Failure(false, "Minecraft " + version + " is not in Mojang's version list, so nothing was "
                    + "downloaded. Set guide.vanilla-textures.version to a version from that list, or to "
                    + LATEST + " to take Mojang's newest release (now " + newest + ")");
        }
        // The descriptor's sha1 is checked against the body in json; a missing url makes
        // URI.create throw, which uri turns into a final Failure.
        JsonObject named = this.json(uri(string(descriptor, "url")), string(descriptor, "sha1"),
                "the version file of Minecraft " + version);
        String jarUrl;
        String jarSha1;
        long jarSize;
        try {
            JsonObject client = named.getAsJsonObject("downloads").getAsJsonObject("client");
            jarUrl = client.get("url").getAsString();
            // Lowercased so it compares with the lowercase hex that HexFormat produces.
            jarSha1 = client.get("sha1").getAsString().toLowerCase(Locale.ROOT);
            jarSize = client.get("size").getAsLong();
        } catch (RuntimeException corrupt) {
            throw new Failure(false, "the version file of Minecraft " + version + " names no client download");
        }
        if (!jarSha1.matches("[0-9a-f]{40}"))
            throw new Failure(false, "the version file of Minecraft " + version + " has no valid SHA-1 for the client");
        // A size of zero or less, or above 80 MB, is refused before any byte is fetched.
        if (jarSize <= 0L || jarSize > MAX_JAR_BYTES)
            throw new Failure(false, "the client jar of Minecraft " + version + " is " + mb(jarSize)
                    + ", more than the limit of " + mb(MAX_JAR_BYTES));
        URI jar = uri(jarUrl);
        // Checked here so that a refused host fails before status turns to DOWNLOADING; fetch
        // checks every hop again.
        allowed(jar);
        this.status = new Status(State.DOWNLOADING, version, 0, jarSize, null, 0L, null);
        this.info.accept("Downloading the Minecraft " + version + " client jar (" + mb(jarSize) + ") from "
                + jar.getHost() + " for the building guide pictures" + (attempt > 1 ? " (try " + attempt + ")" : "")
                + ". Its textures stay on this server.");
        long started = this.clock.getAsLong();
        // Characters outside letters, digits, dot, underscore and dash become "_", so "1.21.4"
        // gives "client-1.21.4.jar.part" and "a/b" gives "client-a_b.jar.part".
        Path temp = this.cache.resolve("client-" + version.replaceAll("[^0-9A-Za-z._-]", "_") + ".jar.part");
        try {
            try {
                Files.createDirectories(this.cache);
                // Deletes any earlier client-*.jar.part in the cache, including those left by a
                // crash.
                this.removeLeftovers();
            } catch (IOException broken) {
                throw new Failure(false, "the folder " + this.cache + " could not be prepared ("
                        + broken.getMessage() + ")");
            }
            MessageDigest sum = digest();
            // A one-slot array, because the anonymous stream must update it and locals captured by
            // it must be effectively final.
            int[] reportedQuarter = {0};
            try (OutputStream out = Files.newOutputStream(temp)) {
                // Splits each write into the file and the digest, counts bytes, and refreshes
                // status with the percentage.
                long downloaded = this.fetch(jar, jarSize, "the client jar", new OutputStream() {
                    long count;

                    @Override
                    public void write(int value) throws IOException {
                        // Sends single bytes through the array write so counting and hashing
                        // happen in one place.
                        this.write(new byte[]{(byte) value}, 0, 1);
                    }

                    @Override
                    public void write(byte[] data, int offset, int length) throws IOException {
                        out.write(data, offset, length);
                        sum.update(data, offset, length);
                        this.count += length;
                        // Example: 20,971,520 of 83,886,080 bytes gives 25; the cap at 100 holds
                        // the value even if count overshoots.
                        int percent = (int) Math.min(100L, this.count * 100L / jarSize);
                        status = new Status(State.DOWNLOADING, version, percent, jarSize, null, 0L, null);
                        // Each quarter is logged once and 100 % never is. If percent jumps from 24
                        // to 51, the quarter becomes 2 and 51 % is logged, so 25 % is skipped.
                        if (percent / 25 > reportedQuarter[0] && percent < 100) {
                            reportedQuarter[0] = percent / 25;
                            info.accept("Block texture download: " + percent + " % (" + mb(this.count)
                                    + " of " + mb(jarSize) + ")");
                        }
                    }
                });
                // fetch already stops any body longer than jarSize, so only a short body reaches
                // this retryable check.
                if (downloaded != jarSize)
                    throw new Failure(true, "the client jar ended after " + downloaded + " of " + jarSize
                            + " bytes");
            } catch (IOException broken) {
                throw new Failure(true, "the client jar could not be stored in " + this.cache
                        + " (" + broken.getMessage() + ")");
            }
            // Read only after the file stream has closed, so the hash covers every byte the file
            // received.
            String actualSha1 = HexFormat.of().formatHex(sum.digest());
            if (!actualSha1.equals(jarSha1))
                throw new Failure(true, "the client jar's SHA-1 is " + actualSha1 + " instead of " + jarSha1
                        + "; the file was thrown away");
            Extracted extracted = extract(temp);
            // Hash of the in-memory zip bytes; check later compares it with the SHA-1 of the
            // written pack file.
            String zipSha1 = HexFormat.of().formatHex(digest().digest(extracted.zip()));
            String date = Instant.ofEpochMilli(this.clock.getAsLong()).toString();
            Source downloaded = new Source(version, jarSha1, zipSha1, previousZip, date, extracted.entries());
            Path pack = settings.pack();
            try {
                // The sidecar names the old zip first, so an interrupted write still counts as ours.
                this.files.write(sidecar(pack), sourceJson(downloaded).getBytes(StandardCharsets.UTF_8));
                this.files.write(pack, extracted.zip());
                // This second write drops replaces, so from now on only the new zip counts as
                // ours.
                this.files.write(sidecar(pack), sourceJson(new Source(version, jarSha1, zipSha1, null, date,
                        extracted.entries())).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException broken) {
                // Any write failure is retried, and the temp jar is still removed by the finally
                // below.
                throw new Failure(true, pack + " could not be written (" + broken.getMessage() + ")");
            }
            this.status = new Status(State.DONE, version, 100, 0L, null, 0L, date);
            // Clamped at zero in case the clock steps backwards during the run.
            long seconds = Math.max(0L, (this.clock.getAsLong() - started) / 1000L);
            this.info.accept("Block textures of Minecraft " + version + " are ready: " + extracted.entries()
                    + " files (" + extracted.textures() + " block textures) in " + pack + " after "
                    + seconds + " s. The client jar was deleted again.");
        } finally {
            try {
                // Runs on success and failure alike, so the jar never stays in the cache.
                Files.deleteIfExists(temp);
            } catch (IOException stays) {
                this.warn.accept("Could not delete " + temp + ": " + stays.getMessage());
            }
        }
    }

    record Extracted(byte[] zip, int entries, int textures) {
    }

    /**
     * Rejects absolute paths, backslashes, colons, trailing slashes, and empty, "." or ".."
     * segments, as in "a//b" or "a/../b". Example: "assets/minecraft/textures/block/stone.png"
     * passes; a model under models/item does not.
     */
    static boolean wanted(String name) {
        if (name == null || name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":")
                || name.endsWith("/"))
            return false;
        for (String part : name.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                return false;
        return (name.startsWith(TEXTURES) && (name.endsWith(".png") || name.endsWith(".png.mcmeta")))
                || (name.startsWith(MODELS) && name.endsWith(".json"))
                || (name.startsWith(STATES) && name.endsWith(".json"));
    }

    static Extracted extract(Path jar) throws Failure {
        // The whole pack is built in memory; the 8 MB figure is only the starting capacity.
        ByteArrayOutputStream written = new ByteArrayOutputStream(8 * 1024 * 1024);
        int entries = 0;
        int textures = 0;
        long total = 0L;
        Set<String> seen = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
             ZipOutputStream out = new ZipOutputStream(written)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                // Only the first copy of a name is kept; later duplicates and directory entries
                // are skipped.
                if (entry.isDirectory() || !wanted(name) || !seen.add(name)) continue;
                // Reading one byte past the cap detects oversize entries: exactly 2 MiB is kept
                // and one byte more is dropped, and getNextEntry skips the rest.
                byte[] bytes = in.readNBytes(MAX_ENTRY_BYTES + 1);
                if (bytes.length > MAX_ENTRY_BYTES) continue;
                total += bytes.length;
                if (total > MAX_ZIP_BYTES)
                    throw new Failure(false, "the client jar holds more than " + mb(MAX_ZIP_BYTES)
                            + " of block files");
                ZipEntry target = new ZipEntry(name);
                // Keeps the jar's timestamp on the copied entry.
                target.setTime(entry.getTime());
                out.putNextEntry(target);
                out.write(bytes);
                out.closeEntry();
                entries++;
                // Only PNG files under the textures folder count; .mcmeta files and JSON files
                // count toward entries alone.
                if (name.startsWith(TEXTURES) && name.endsWith(".png")) textures++;
            }
        } catch (IOException | IllegalArgumentException corrupt) {
            // Unpack errors are treated as retryable, so a fresh download gets another chance.
            throw new Failure(true, "the client jar could not be unpacked (" + corrupt.getMessage() + ")");
        }
        // A jar with no block PNGs is final, since downloading it again would give the same
        // content.
        if (textures == 0)
            throw new Failure(false, "the client jar has no block textures in " + TEXTURES);
        return new Extracted(written.toByteArray(), entries, textures);
    }

    private void removeLeftovers() throws IOException {
        try (DirectoryStream<Path> leftovers = Files.newDirectoryStream(this.cache, "client-*.jar.part")) {
            for (Path leftover : leftovers) Files.deleteIfExists(leftover);
        }
    }

    /**
     * Refuses a null address, any scheme other than https, a missing or unlisted host, a user-info
     * part, and any port other than none or 443.
     */
    static void allowed(URI address) throws Failure {
        if (address == null || !"https".equalsIgnoreCase(address.getScheme()) || address.getHost() == null
                || !HOSTS.contains(address.getHost().toLowerCase(Locale.ROOT))
                || address.getRawUserInfo() != null || (address.getPort() != -1 && address.getPort() != 443))
            throw new Failure(false, "refused to download from "
                    + (address == null ? "nowhere" : address.getScheme() + "://" + address.getHost())
                    + ": only HTTPS from " + String.join(", ", new TreeSet<>(HOSTS)) + " is allowed");
    }

    private static URI uri(String value) throws Failure {
        try {
            // URI.create throws NullPointerException or IllegalArgumentException; both turn into a
            // Failure without retry.
            return URI.create(value);
        } catch (RuntimeException broken) {
            throw new Failure(false, "Mojang's files name an address that is not one (" + value + ")");
        }
    }

    /**
     * Keeps the body in memory, capped at MAX_JSON_BYTES. A null expectedSha1 skips the hash
     * check, which is otherwise case-insensitive, and a mismatch is retryable. A body that is not
     * a JSON object throws from getAsJsonObject and becomes a retryable Failure.
     */
    private JsonObject json(URI address, String expectedSha1, String description) throws Failure {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        this.fetch(address, MAX_JSON_BYTES, description, body);
        byte[] bytes = body.toByteArray();
        if (expectedSha1 != null && !HexFormat.of().formatHex(digest().digest(bytes)).equalsIgnoreCase(expectedSha1))
            throw new Failure(true, description + " does not match its SHA-1 in Mojang's version list");
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            throw new Failure(true, description + " could not be read (" + broken.getMessage() + ")");
        }
    }

    private long fetch(URI start, long limit, String description, OutputStream destination) throws Failure {
        URI address = start;
        // Hop 0 is the first request; redirects at hops 0 to 2 are followed and one at hop 3
        // fails, so a body needs at most four requests.
        for (int hop = 0; ; hop++) {
            // Checked again on every hop so that a redirect cannot leave HTTPS or the host list.
            allowed(address);
            if (this.closed) throw new Failure(false, "the plugin was stopped");
            Answer answer;
            try {
                answer = this.http.open(address);
            } catch (IOException unreachable) {
                throw new Failure(true, address.getHost() + " could not be reached ("
                        + unreachable.getClass().getSimpleName()
                        + (unreachable.getMessage() == null ? "" : ": " + unreachable.getMessage()) + ")");
            }
            // Published before reading so that close can close it from another thread and end a
            // blocked read.
            this.active = answer;
            try (answer) {
                if (answer.status == HttpURLConnection.HTTP_MOVED_PERM
                        || answer.status == HttpURLConnection.HTTP_MOVED_TEMP
                        || answer.status == HttpURLConnection.HTTP_SEE_OTHER
                        || answer.status == 307 || answer.status == 308) {
                    if (hop >= 3)
                        throw new Failure(false, address.getHost() + " sent too many redirects for " + description);
                    if (answer.location == null)
                        throw new Failure(true, address.getHost() + " sent a redirect without an address for "
                                + description);
                    try {
                        // A relative Location is resolved against the address that sent it.
                        address = address.resolve(answer.location);
                    } catch (RuntimeException broken) {
                        throw new Failure(false, "a redirect to a broken address: " + answer.location);
                    }
                } else if (answer.status != HttpURLConnection.HTTP_OK) {
                    // Only 5xx, 429 and 408 are retried; other codes such as 404 are final.
                    throw new Failure(answer.status >= 500 || answer.status == 429 || answer.status == 408,
                            address.getHost() + " answered HTTP " + answer.status + " for " + description);
                } else {
                    long received = 0L;
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = answer.body.read(buffer)) >= 0) {
                        received += read;
                        // Checked before the write, so the destination never gets more than limit
                        // bytes; the chunk that would pass the limit is dropped.
                        if (received > limit)
                            throw new Failure(false, description + " is larger than " + mb(limit)
                                    + "; download stopped");
                        destination.write(buffer, 0, read);
                    }
                    // The caller compares this count with the size it expects.
                    return received;
                }
            } catch (IOException broken) {
                throw new Failure(true, "the download of " + description + " from " + address.getHost()
                        + " broke off (" + broken.getClass().getSimpleName()
                        + (broken.getMessage() == null ? "" : ": " + broken.getMessage()) + ")");
            } finally {
                this.active = null;
            }
        }
    }

    /**
     * Uses a 10 s connect timeout and a 30 s timeout per read. Redirects are turned off so that
     * fetch can check each target, the body is opened only for 200, and closing the Answer
     * disconnects.
     */
    static Answer connect(URI address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) address.toURL().openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "BlockIntegrations");
        int status = connection.getResponseCode();
        InputStream body = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : null;
        return new Answer(status, connection.getHeaderField("Location"), body, connection::disconnect);
    }

    /**
     * Returns null for a missing file, bad JSON, or a missing version or zip-sha1; check then
     * treats an existing pack as the user's own. entries defaults to 0.
     */
    Source readSource(Path side) {
        if (!Files.isRegularFile(side)) return null;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(side, StandardCharsets.UTF_8)).getAsJsonObject();
            String version = string(json, "version");
            String zipSha1 = string(json, "zip-sha1");
            if (version == null || zipSha1 == null) return null;
            int entries = json.has("entries") ? json.get("entries").getAsInt() : 0;
            return new Source(version, string(json, "sha1"), zipSha1, string(json, "replaces"),
                    string(json, "date"), entries);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * The keys must match those that readSource reads; replaces is written only during a swap, and
     * the output ends with a newline.
     */
    static String sourceJson(Source source) {
        JsonObject json = new JsonObject();
        json.addProperty("source", "downloaded from Mojang");
        json.addProperty("version", source.version());
        json.addProperty("sha1", source.jarSha1());
        json.addProperty("zip-sha1", source.zipSha1());
        if (source.replaces() != null) json.addProperty("replaces", source.replaces());
        json.addProperty("date", source.date());
        json.addProperty("entries", source.entries());
        json.addProperty("note", "Written by BlockIntegrations. While this file is here and matches "
                + "textures.zip, the plugin may replace that zip when the server's Minecraft version changes. "
                + "Delete this file to keep the zip as your own.");
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json) + "\n";
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        // A missing key, JSON null, an object or an array all give null.
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException missing) {
            // The Java platform is required to support SHA-1, so this wrapper only turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(missing);
        }
    }

    private static String sha1(Path file) throws Failure {
        MessageDigest sum = digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) sum.update(buffer, 0, read);
        } catch (IOException broken) {
            throw new Failure(true, file + " could not be read (" + broken.getMessage() + ")");
        }
        return HexFormat.of().formatHex(sum.digest());
    }

    static String mb(long bytes) {
        // Uses binary megabytes with one decimal: 83,886,080 bytes gives "80.0 MB".
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }

    /**
     * Example: 30,000 gives "30 s", 300,000 gives "5 min", 1,800,000 gives "30 min", 7,200,000
     * gives "2 h"; anything under a second gives "1 s".
     */
    static String duration(long millis) {
        long seconds = Math.max(1L, millis / 1000L);
        if (seconds < 120L) return seconds + " s";
        if (seconds < 7_200L) return seconds / 60L + " min";
        return seconds / 3_600L + " h";
    }

    @Override
    public void close() {
        // The flag comes first so that fetch and attempt stop, and the generation bump voids any
        // scheduled retry.
        this.closed = true;
        this.generation.incrementAndGet();
        Closeable answer = this.active;
        if (answer != null) {
            try {
                // Closing the response makes a blocked read throw; the resulting Failure is not
                // retried, because closed is already set.
                answer.close();
            } catch (IOException ignored) {
            }
        }
        if (this.worker instanceof ExecutorService executor) executor.shutdownNow();
    }
}
