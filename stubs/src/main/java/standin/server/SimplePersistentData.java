// Stand-in for the server API: in-memory item meta and persistent data behind ItemStack.
package standin.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataAdapterContext;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A persistent data container kept in a map, holding primitive values the way the server's tags do. */
public class SimplePersistentData implements PersistentDataContainer {
    private static final PersistentDataAdapterContext CONTEXT = SimplePersistentData::new;
    private static final Set<Class<?>> PRIMITIVES = Set.of(Byte.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class, String.class, byte[].class, int[].class, long[].class,
            PersistentDataContainer.class, PersistentDataContainer[].class);

    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "The key cannot be null");
        Objects.requireNonNull(type, "The provided type cannot be null");
        Objects.requireNonNull(value, "The provided value cannot be null");
        P primitive = type.toPrimitive(value, CONTEXT);
        // PRIMITIVES has no List, so a type whose primitive is a List, such as
        // PersistentDataType.LIST, throws IllegalArgumentException in this stub, unlike the
        // server, which stores list values.
        if (PRIMITIVES.stream().noneMatch(c -> c.isInstance(primitive))) {
            throw new IllegalArgumentException("Cannot store " + primitive.getClass().getName() + " as a primitive");
        }
        values.put(key, copyOf(primitive));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    @Override
    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Objects.requireNonNull(key, "The key cannot be null");
        Objects.requireNonNull(type, "The provided type cannot be null");
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copyOf(value)), CONTEXT);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new HashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void copyTo(PersistentDataContainer other, boolean replace) {
        SimplePersistentData target = (SimplePersistentData) Objects.requireNonNull(other, "The target container cannot be null");
        values.forEach((key, value) -> {
            if (replace || !target.values.containsKey(key)) {
                target.values.put(key, copyOf(value));
            }
        });
    }

    /** A deep copy of this container. */
    public SimplePersistentData copy() {
        SimplePersistentData copy = new SimplePersistentData();
        values.forEach((key, value) -> copy.values.put(key, copyOf(value)));
        return copy;
    }

    private static Object copyOf(Object value) {
        if (value instanceof byte[] bytes) {
            return bytes.clone();
        }
        if (value instanceof int[] ints) {
            return ints.clone();
        }
        if (value instanceof long[] longs) {
            return longs.clone();
        }
        if (value instanceof SimplePersistentData data) {
            return data.copy();
        }
        if (value instanceof PersistentDataContainer[] containers) {
            PersistentDataContainer[] copy = new PersistentDataContainer[containers.length];
            for (int i = 0; i < containers.length; i++) {
                copy[i] = (PersistentDataContainer) copyOf(containers[i]);
            }
            return copy;
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SimplePersistentData other) || !values.keySet().equals(other.values.keySet())) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (!Objects.deepEquals(entry.getValue(), other.values.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            hash += entry.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {entry.getValue()});
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        values.forEach((key, value) -> {
            if (text.length() > 1) {
                text.append(", ");
            }
            String shown = Arrays.deepToString(new Object[] {value});
            text.append(key).append('=').append(shown, 1, shown.length() - 1);
        });
        return text.append('}').toString();
    }
}
