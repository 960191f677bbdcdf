/*
 * Keeps one JSON state file behind a VersionedStore that applies schema migrations, with extra
 * protection when loading fails. A failed load switches the file to read-only, so save does
 * nothing and the unreadable file stays on disk, until recover validates a repaired file and
 * installs its contents. The store is handed quarantine, which writes raw content it is given
 * beside the file under a timestamped name. The expected order is load, then save or saveChecked,
 * with recover after an operator repair; the readOnly and saveFailed flags feed saveChecked and
 * the diagnostics entry.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.lifecycle.FeatureDiagnostics;
import Vystorm.vystorm_core.lifecycle.FeatureDiagnosticsInterface;
import Vystorm.vystorm_core.storage.VersionedStore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * Versioned JSON storage with corruption quarantine and explicit recovery.
 */
final class StateFile<T> {

    private final Path path;
    private final AtomicFilesInterface files;
    private final String marker;
    private final Supplier<T> empty;
    private final VersionedStore<T> store;
    private final Class<T> type;
    private final int schema;
    private final Map<Integer, UnaryOperator<JsonObject>> migrations;
    /**
     * Volatile because readOnly() and the diagnostics callback read these flags without taking the
     * lock.
     */
    private volatile boolean readOnly;
    private volatile boolean saveFailed;

    /** {@code marker} labels this file in console messages. */
    StateFile(Path path, String marker, Class<T> type, int schema,
              Map<Integer, UnaryOperator<JsonObject>> migrations, Supplier<T> empty,
              AtomicFilesInterface files) {
        this.type = type;
        this.schema = schema;
        this.migrations = migrations;
        this.files = files;
        this.path = path;
        this.marker = marker;
        this.empty = empty;
        // read returns null instead of throwing when the path is not a regular file; IOExceptions
        // are wrapped unchecked so they surface as RuntimeException, which load and save catch.
        this.store = new VersionedStore<>(
                new VersionedStore.Backend() {
                    @Override public String read() {
                        try {
                            return Files.isRegularFile(path)
                                    ? Files.readString(path, StandardCharsets.UTF_8) : null;
                        } catch (IOException failure) {
                            throw new UncheckedIOException(failure);
                        }
                    }

                    @Override public void write(String json) {
                        try {
                            files.write(path, json.getBytes(StandardCharsets.UTF_8));
                        } catch (IOException failure) {
                            throw new UncheckedIOException(failure);
                        }
                    }
                },
                type,
                schema,
                migrations,
                empty,
                null,
                this::quarantine);
    }

    /**
     * On any runtime failure the caller gets a fresh empty state, and because readOnly is set that
     * empty state is never written over the unreadable file.
     */
    T load() {
        try {
            return store.load();
        } catch (RuntimeException failure) {
            readOnly = true;
            DebugMessages.high("[" + marker + "] " + path.getFileName()
                            + " could not be read; it stays untouched and changes are NOT saved until"
                            + " it is repaired and reloaded",
                    failure);
            return empty.get();
        }
    }

    /**
     * Synchronized with recover and saveChecked so a save cannot interleave with recovery or with
     * the flag check after it.
     */
    synchronized void save(T state) {
        if (readOnly) {
            return;
        }
        try {
            store.save(state);
            // saveFailed reflects only the latest attempt; one successful save clears it.
            saveFailed = false;
        } catch (RuntimeException failure) {
            saveFailed = true;
            DebugMessages.high("[" + marker + "] Could not save " + path.getFileName(), failure);
        }
    }

    /** Clears a load-protection lock after the file has been repaired and revalidated. */
    synchronized void recover(List<String> results, BooleanSupplier idle, Consumer<T> install) {
        // Does nothing and adds no result line when the file is not locked.
        if (!readOnly) {
            return;
        }
        try {
            // Recovery is refused while changes are in flight, because installing the file's
            // contents would discard them.
            if (!idle.getAsBoolean()) {
                throw new IllegalStateException("live changes require reconciliation");
            }
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            // An object with a "schema" key is treated as a wrapper with its payload under "data";
            // otherwise the root itself is the payload.
            JsonObject data = root.has("schema") ? root.getAsJsonObject("data") : root;
            // Sanity check that the first record component of T is present and non-null, rejecting
            // e.g. an empty object that would otherwise load as an empty state.
            String primary = type.getRecordComponents()[0].getName();
            if (data == null || !data.has(primary) || data.get(primary).isJsonNull()) {
                throw new IllegalArgumentException("missing machine data");
            }
            // A throwaway store over the text already read, with a no-op write and no quarantine
            // callback, runs the same migrations, so validation writes nothing to disk.
            T candidate = new VersionedStore<>(new VersionedStore.Backend() {
                @Override public String read() { return raw; }
                @Override public void write(String ignored) { }
            }, type, schema, migrations, empty, null, null).load();
            // install runs before the flags are cleared, so if it throws, the file stays read-only
            // and the failure is reported below.
            install.accept(candidate);
            readOnly = false;
            saveFailed = false;
            results.add(path.getFileName() + " (saving resumed)");
        } catch (IOException | RuntimeException failure) {
            results.add(path.getFileName() + " (still read-only: " + failure.getMessage() + ")");
        }
    }

    boolean readOnly() {
        return readOnly;
    }

    /** Saves and reports whether the file is writable and the save succeeded. */
    synchronized boolean saveChecked(T state) {
        save(state);
        // Returns false whenever the file is locked, even though save returned without error.
        return !readOnly && !saveFailed;
    }

    /** Registers a diagnostics entry reporting this file's storage state. */
    void registerDiagnostics(FeatureDiagnosticsInterface diagnostics, Plugin owner) {
        // The entry id is the file name with dots replaced by hyphens, e.g. "towers.json" becomes
        // "towers-json"; the language key chosen gives readOnly priority over saveFailed.
        diagnostics.register(owner, path.getFileName().toString().replace('.', '-'),
                viewer -> new FeatureDiagnostics.Status(path.getFileName().toString(), owner.getName(),
                        !readOnly && !saveFailed
                                ? FeatureDiagnostics.State.ACTIVE
                                : FeatureDiagnostics.State.UNAVAILABLE,
                        "{lang:blockintegrations:diagnostics."
                                + (readOnly ? "storage-readonly"
                                : saveFailed ? "storage-failed" : "storage-active") + "}"));
    }

    private void quarantine(String raw) {
        // The millisecond suffix gives each quarantined copy its own name; a failed backup is only
        // logged and does not interrupt the caller.
        Path backup = path.resolveSibling(path.getFileName() + ".corrupt-" + System.currentTimeMillis());
        try {
            files.write(backup, raw.getBytes(StandardCharsets.UTF_8));
        } catch (IOException failure) {
            DebugMessages.high("[" + marker + "] Could not back up unreadable "
                    + path.getFileName(), failure);
        }
    }
}
