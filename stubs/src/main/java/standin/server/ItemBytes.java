// Stand-in for the server API: in-memory item meta and persistent data behind ItemStack.
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/** The byte form of an item: type, amount and meta, read back into an equal item. */
public final class ItemBytes {
    private static final int MAGIC = 0x53544931;

    private ItemBytes() {
    }

    /**
     * The byte layout is this stub's own (a leading int tag, then type name, amount and meta
     * fields), so bytes from it and the compressed NBT that Paper's ItemStack.serializeAsBytes
     * writes cannot be read one by the other.
     */
    public static byte[] write(ItemStack item) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            writeItem(out, item);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack read(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not an item");
            }
            ItemStack item = readItem(in);
            if (in.available() > 0) {
                throw new IllegalArgumentException("Trailing bytes after item");
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid item bytes", e);
        }
    }

    private static void writeItem(DataOutputStream out, ItemStack item) throws IOException {
        out.writeUTF(item.getType().name());
        out.writeInt(item.getAmount());
        out.writeBoolean(item.hasItemMeta());
        if (item.hasItemMeta()) {
            writeMeta(out, item.getItemMeta());
        }
    }

    private static ItemStack readItem(DataInputStream in) throws IOException {
        ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
        if (in.readBoolean()) {
            ItemMeta meta = item.getItemMeta();
            readMeta(in, meta);
            item.setItemMeta(meta);
        }
        return item;
    }

    private static void writeMeta(DataOutputStream out, ItemMeta meta) throws IOException {
        writeOptionalComponent(out, meta.displayName());
        List<Component> lore = meta.lore();
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) {
            for (Component line : lore) {
                writeComponent(out, line);
            }
        }
        writeEnchants(out, meta.getEnchants());
        SimpleCustomModelData model = meta instanceof SimpleItemMeta simple ? simple.customModelData : null;
        out.writeInt(model == null ? -1 : model.getStrings().size());
        if (model != null) {
            for (String value : model.getStrings()) {
                out.writeUTF(value);
            }
        }
        writeContainer(out, meta.getPersistentDataContainer());
        if (meta instanceof PotionMeta potion) {
            out.writeUTF(potion.getBasePotionType() == null ? "" : potion.getBasePotionType().name());
            out.writeInt(potion.getCustomEffects().size());
            for (PotionEffect effect : potion.getCustomEffects()) {
                writeKey(out, effect.getType());
                out.writeInt(effect.getDuration());
                out.writeInt(effect.getAmplifier());
                out.writeBoolean(effect.isAmbient());
                out.writeBoolean(effect.hasParticles());
                out.writeBoolean(effect.hasIcon());
            }
        }
        if (meta instanceof EnchantmentStorageMeta book) {
            writeEnchants(out, book.getStoredEnchants());
        }
        if (meta instanceof BundleMeta bundle) {
            out.writeInt(bundle.getItems().size());
            for (ItemStack inside : bundle.getItems()) {
                writeItem(out, inside);
            }
        }
    }

    private static void readMeta(DataInputStream in, ItemMeta meta) throws IOException {
        meta.displayName(readOptionalComponent(in));
        int loreSize = in.readInt();
        if (loreSize >= 0) {
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < loreSize; i++) {
                lore.add(readComponent(in));
            }
            meta.lore(lore);
        }
        readEnchants(in).forEach((enchantment, level) -> meta.addEnchant(enchantment, level, true));
        int modelSize = in.readInt();
        if (modelSize >= 0) {
            List<String> strings = new ArrayList<>();
            for (int i = 0; i < modelSize; i++) {
                strings.add(in.readUTF());
            }
            SimpleCustomModelData model = new SimpleCustomModelData();
            model.setStrings(strings);
            meta.setCustomModelDataComponent(model);
        }
        readContainer(in, (SimplePersistentData) meta.getPersistentDataContainer());
        if (meta instanceof PotionMeta potion) {
            String base = in.readUTF();
            potion.setBasePotionType(base.isEmpty() ? null : PotionType.valueOf(base));
            int effects = in.readInt();
            for (int i = 0; i < effects; i++) {
                PotionEffectType type = byKey(PotionEffectType.class, readKey(in));
                potion.addCustomEffect(new PotionEffect(type, in.readInt(), in.readInt(), in.readBoolean(),
                        in.readBoolean(), in.readBoolean()), true);
            }
        }
        if (meta instanceof EnchantmentStorageMeta book) {
            readEnchants(in).forEach((enchantment, level) -> book.addStoredEnchant(enchantment, level, true));
        }
        if (meta instanceof BundleMeta bundle) {
            int items = in.readInt();
            List<ItemStack> inside = new ArrayList<>();
            for (int i = 0; i < items; i++) {
                inside.add(readItem(in));
            }
            bundle.setItems(inside);
        }
    }

    private static void writeEnchants(DataOutputStream out, Map<Enchantment, Integer> enchants) throws IOException {
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            writeKey(out, entry.getKey());
            out.writeInt(entry.getValue());
        }
    }

    private static Map<Enchantment, Integer> readEnchants(DataInputStream in) throws IOException {
        Map<Enchantment, Integer> enchants = new java.util.LinkedHashMap<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            enchants.put(byKey(Enchantment.class, readKey(in)), in.readInt());
        }
        return enchants;
    }

    private static void writeKey(DataOutputStream out, Object keyed) throws IOException {
        out.writeUTF(((Keyed) keyed).getKey().toString());
    }

    private static NamespacedKey readKey(DataInputStream in) throws IOException {
        NamespacedKey key = NamespacedKey.fromString(in.readUTF());
        if (key == null) {
            throw new IllegalArgumentException("Invalid key in item bytes");
        }
        return key;
    }

    /** The constant of the given type whose key matches, found among the type's public static fields. */
    static <T> T byKey(Class<T> type, NamespacedKey key) {
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !type.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Object value = field.get(null);
                if (value instanceof Keyed keyed && key.equals(keyed.getKey())) {
                    return type.cast(value);
                }
            } catch (IllegalAccessException ignored) {
                // Not readable, so not a candidate.
            }
        }
        throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " " + key);
    }

    private static void writeContainer(DataOutputStream out, PersistentDataContainer container) throws IOException {
        Map<NamespacedKey, Object> values = ((SimplePersistentData) container).values;
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey().toString());
            writeValue(out, entry.getValue());
        }
    }

    private static void readContainer(DataInputStream in, SimplePersistentData container) throws IOException {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            NamespacedKey key = readKey(in);
            container.values.put(key, readValue(in));
        }
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        switch (value) {
            case Byte v -> { out.writeByte(1); out.writeByte(v); }
            case Short v -> { out.writeByte(2); out.writeShort(v); }
            case Integer v -> { out.writeByte(3); out.writeInt(v); }
            case Long v -> { out.writeByte(4); out.writeLong(v); }
            case Float v -> { out.writeByte(5); out.writeFloat(v); }
            case Double v -> { out.writeByte(6); out.writeDouble(v); }
            case String v -> { out.writeByte(7); writeLongString(out, v); }
            case byte[] v -> { out.writeByte(8); out.writeInt(v.length); out.write(v); }
            case int[] v -> {
                out.writeByte(9);
                out.writeInt(v.length);
                for (int x : v) {
                    out.writeInt(x);
                }
            }
            case long[] v -> {
                out.writeByte(10);
                out.writeInt(v.length);
                for (long x : v) {
                    out.writeLong(x);
                }
            }
            case PersistentDataContainer v -> { out.writeByte(11); writeContainer(out, v); }
            case PersistentDataContainer[] v -> {
                out.writeByte(12);
                out.writeInt(v.length);
                for (PersistentDataContainer x : v) {
                    writeContainer(out, x);
                }
            }
            default -> throw new IllegalArgumentException("Cannot write " + value.getClass().getName());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: return readLongString(in);
            case 8: {
                byte[] v = new byte[in.readInt()];
                in.readFully(v);
                return v;
            }
            case 9: {
                int[] v = new int[in.readInt()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = in.readInt();
                }
                return v;
            }
            case 10: {
                long[] v = new long[in.readInt()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = in.readLong();
                }
                return v;
            }
            case 11: {
                SimplePersistentData v = new SimplePersistentData();
                readContainer(in, v);
                return v;
            }
            case 12: {
                PersistentDataContainer[] v = new PersistentDataContainer[in.readInt()];
                for (int i = 0; i < v.length; i++) {
                    SimplePersistentData x = new SimplePersistentData();
                    readContainer(in, x);
                    v[i] = x;
                }
                return v;
            }
            default: throw new IllegalArgumentException("Unknown value tag " + tag);
        }
    }

    private static void writeLongString(DataOutputStream out, String value) throws IOException {
        byte[] utf = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(utf.length);
        out.write(utf);
    }

    private static String readLongString(DataInputStream in) throws IOException {
        byte[] utf = new byte[in.readInt()];
        in.readFully(utf);
        return new String(utf, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static void writeOptionalComponent(DataOutputStream out, Component component) throws IOException {
        out.writeBoolean(component != null);
        if (component != null) {
            writeComponent(out, component);
        }
    }

    private static Component readOptionalComponent(DataInputStream in) throws IOException {
        return in.readBoolean() ? readComponent(in) : null;
    }

    /** Text and translatable parts keep their color, decorations and children; other parts keep their text. */
    private static void writeComponent(DataOutputStream out, Component component) throws IOException {
        List<Component> children = component.children();
        if (component instanceof TextComponent text) {
            out.writeByte(1);
            writeLongString(out, text.content());
        } else if (component instanceof TranslatableComponent translatable) {
            out.writeByte(2);
            out.writeUTF(translatable.key());
            out.writeInt(translatable.args().size());
            for (Component argument : translatable.args()) {
                writeComponent(out, argument);
            }
        } else {
            out.writeByte(1);
            writeLongString(out, SimpleItemMeta.plain(component));
            children = List.of();
        }
        // Only the color and the state of each decoration are kept from a part's style; fonts,
        // click and hover events and insertions are not written and read back as absent, unlike
        // the server's own item form, which keeps the whole style.
        TextColor color = component.color();
        out.writeInt(color == null ? -1 : color.value());
        for (TextDecoration decoration : TextDecoration.values()) {
            out.writeUTF(component.decoration(decoration).name());
        }
        out.writeInt(children.size());
        for (Component child : children) {
            writeComponent(out, child);
        }
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        int kind = in.readByte();
        Component component;
        if (kind == 1) {
            component = Component.text(readLongString(in));
        } else if (kind == 2) {
            String key = in.readUTF();
            int size = in.readInt();
            List<Component> arguments = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                arguments.add(readComponent(in));
            }
            component = Component.translatable(key, arguments);
        } else {
            throw new IllegalArgumentException("Unknown text part " + kind);
        }
        int color = in.readInt();
        if (color >= 0) {
            component = component.color(TextColor.color(color));
        }
        for (TextDecoration decoration : TextDecoration.values()) {
            component = component.decoration(decoration, TextDecoration.State.valueOf(in.readUTF()));
        }
        int size = in.readInt();
        List<Component> children = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            children.add(readComponent(in));
        }
        return component.children(children);
    }
}
