// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.storage;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Versioned JSON storage of one value. The file holds {@code {"schema":n,"data":{...}}}; a bare
 * object is read as schema 0. Older data is migrated step by step: the migration under key
 * {@code s} turns schema {@code s-1} into schema {@code s} (a missing step passes the data on).
 * Text that cannot be read is handed to the quarantine callback before the load fails.
 */
public class VersionedStore<T> {

    /** Where the JSON text lives. {@code read} returns null when there is nothing stored yet. */
    public interface Backend {
        String read();

        void write(String json);
    }

    private final Backend backend;
    private final Class<T> type;
    private final int schema;
    private final Map<Integer, UnaryOperator<JsonObject>> migrations;
    private final Supplier<T> empty;
    private final Gson gson;
    private final Consumer<String> quarantine;

    /**
     * @param gson       the Gson to map the data with, or null for a default one
     * @param quarantine receives unreadable text before the load fails, or null
     */
    public VersionedStore(Backend backend, Class<T> type, int schema,
                          Map<Integer, UnaryOperator<JsonObject>> migrations, Supplier<T> empty,
                          Gson gson, Consumer<String> quarantine) {
        this.backend = backend;
        this.type = type;
        this.schema = schema;
        this.migrations = migrations == null ? Map.of() : migrations;
        this.empty = empty;
        this.gson = gson != null ? gson : new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        this.quarantine = quarantine;
    }

    public int schema() {
        return schema;
    }

    /** The stored value, migrated to the current schema; the empty value when nothing is stored. */
    public T load() {
        String raw = backend.read();
        if (raw == null || raw.isBlank()) return empty.get();
        JsonObject data;
        int found;
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonObject()) throw new JsonParseException("not a JSON object");
            JsonObject root = parsed.getAsJsonObject();
            if (root.has("schema") && root.get("schema").isJsonPrimitive()) {
                found = root.get("schema").getAsInt();
                JsonElement inner = root.get("data");
                if (inner == null || inner.isJsonNull()) return empty.get();
                if (!inner.isJsonObject()) throw new JsonParseException("data is not a JSON object");
                data = inner.getAsJsonObject();
            } else {
                found = 0;
                data = root;
            }
        } catch (RuntimeException unreadable) {
            throw unreadable(raw, unreadable);
        }
        if (found > schema)
            throw new IllegalStateException("stored schema " + found + " is newer than " + schema);
        for (int step = found + 1; step <= schema; step++) {
            UnaryOperator<JsonObject> migration = migrations.get(step);
            if (migration != null) data = migration.apply(data);
            if (data == null) throw new IllegalStateException("migration to schema " + step + " returned nothing");
        }
        try {
            T value = gson.fromJson(data, type);
            return value == null ? empty.get() : value;
        } catch (RuntimeException unreadable) {
            throw unreadable(raw, unreadable);
        }
    }

    /** Stores the value under the current schema. */
    public void save(T value) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", schema);
        root.add("data", gson.toJsonTree(value == null ? empty.get() : value, type));
        backend.write(gson.toJson(root));
    }

    private RuntimeException unreadable(String raw, RuntimeException cause) {
        if (quarantine != null) quarantine.accept(raw);
        return new IllegalStateException("unreadable stored data: " + cause.getMessage(), cause);
    }
}
