/*
 * Builds three face textures (top, left, right) for each block material from a resource-pack style
 * archive, so callers can sample per-pixel colours. load reads each material's blockstate JSON and
 * picks one model from it. It then walks that model's parent chain to gather texture variables,
 * resolves "#" references and decodes the PNGs named by the TOP, LEFT and RIGHT key lists. Decoded
 * textures are cached by path for the length of one load call, so faces that share an image read
 * it once. A material is kept only when all three faces decode, and any failure just leaves that
 * material out.
 */
package local.blockintegrations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.bukkit.Material;

final class GuideTextures {
    private static final String STATES = "assets/minecraft/blockstates/";
    private static final String MODELS = "assets/minecraft/models/";
    private static final String TEXTURES = "assets/minecraft/textures/";

    /**
     * Ordered fallback lists of texture variable names: pick takes the first key that resolves to
     * a decodable PNG. For example, a model that defines only "all" gets that same texture on all
     * three faces.
     */
    static final List<String> TOP = List.of("content", "up", "top", "end", "platform", "all", "texture", "round", "particle");
    static final List<String> LEFT = List.of("front", "north", "south", "side", "all", "texture", "particle");
    static final List<String> RIGHT = List.of("east", "side", "all", "texture", "particle");

    /**
     * Filled through Map.copyOf, so later changes to the caller's map do not show here; of returns
     * null for a material that was skipped.
     */
    private final Map<Material, Faces> faces;
    /**
     * Stored and handed back unchanged; nothing in this class computes or checks it.
     */
    private final String hash;

    GuideTextures(Map<Material, Faces> faces, String hash) {
        this.faces = Map.copyOf(faces);
        this.hash = hash;
    }

    Faces of(Material material) {
        return faces.get(material);
    }

    String hash() {
        return hash;
    }

    int size() {
        return faces.size();
    }

    /**
     * The archive stays open only while loading. A missing entry, a directory, an entry with a
     * declared size over 4 MiB or a read error all yield null, which the loader treats as an
     * absent file. readNBytes also caps the read, which covers entries whose size is unknown (-1).
     */
    static GuideTextures load(Path zip, Collection<Material> materials, String hash) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            return load(name -> {
                ZipEntry entry = file.getEntry(name);
                if (entry == null || entry.isDirectory() || entry.getSize() > 4 * 1024 * 1024) return null;
                try (InputStream in = file.getInputStream(entry)) {
                    return in.readNBytes(4 * 1024 * 1024);
                } catch (IOException ignored) {
                    return null;
                }
            }, materials, hash);
        }
    }

    /**
     * entries maps an archive path to its bytes, or to null when absent, so the same loader also
     * works on in-memory data. The blockstate name is the lowercased enum name, e.g. GRASS_BLOCK
     * becomes grass_block.json.
     */
    static GuideTextures load(Function<String, byte[]> entries, Collection<Material> materials, String hash) {
        Map<Material, Faces> out = new LinkedHashMap<>();
        Map<String, Texture> decoded = new HashMap<>();

        for (Material material : materials) {
            // A RuntimeException, for example from JSON of an unexpected shape, skips only the
            // current material.
            try {
                Map<String, String> textures = textures(entries, material.name().toLowerCase(Locale.ROOT));
                if (textures == null) continue;

                Texture top = pick(entries, decoded, textures, TOP);
                Texture left = pick(entries, decoded, textures, LEFT);
                Texture right = pick(entries, decoded, textures, RIGHT);

                if (top != null && left != null && right != null) {
                    out.put(material, new Faces(top, left, right));
                }
            } catch (RuntimeException ignored) {
            }
        }
        return new GuideTextures(out, hash);
    }

    private static Texture pick(Function<String, byte[]> entries, Map<String, Texture> decoded,
                                Map<String, String> textures, List<String> keys) {
        for (String key : keys) {
            String path = textures.get(key);
            if (path == null) continue;
            // HashMap.computeIfAbsent records no mapping when the function returns null, so a path
            // that failed to decode is tried again by later lookups.
            Texture texture = decoded.computeIfAbsent(path,
                    value -> texture(entries.apply(TEXTURES + value + ".png")));
            if (texture != null) return texture;
        }
        return null;
    }

    /**
     * Returns texture variable names mapped to paths under "block/", or null when the blockstate,
     * model or usable textures are missing. The first pass walks child to parent, and putIfAbsent
     * lets the child's value win over its parents'. The second pass follows "#" references: with
     * raw {all: "minecraft:block/stone", side: "#all"}, side resolves to block/stone.
     */
    static Map<String, String> textures(Function<String, byte[]> entries, String block) {
        JsonObject state = json(entries.apply(STATES + block + ".json"));
        if (state == null) return null;

        String model = model(state);
        if (model == null) return null;

        Map<String, String> raw = new HashMap<>();
        // The 16-step limit ends parent chains that loop or run very deep; a "builtin/" parent has
        // no JSON file and ends the walk.
        for (int depth = 0; model != null && depth < 16; depth++) {
            String path = strip(model);
            if (path.startsWith("builtin/")) break;

            JsonObject json = json(entries.apply(MODELS + path + ".json"));
            if (json == null) break;

            JsonObject textures = json.has("textures") && json.get("textures").isJsonObject()
                    ? json.getAsJsonObject("textures") : null;
            if (textures != null) {
                for (Map.Entry<String, JsonElement> entry : textures.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        raw.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
            model = json.has("parent") && json.get("parent").isJsonPrimitive()
                    ? json.get("parent").getAsString() : null;
        }

        Map<String, String> resolved = new HashMap<>();
        for (String key : raw.keySet()) {
            String value = raw.get(key);
            // Hops are capped at 16 so references that point at each other stop; a value still
            // starting with "#" after that is dropped.
            for (int hops = 0; value != null && value.startsWith("#") && hops < 16; hops++) {
                value = raw.get(value.substring(1));
            }
            if (value == null || value.startsWith("#")) continue;

            String path = strip(value);
            if (path.startsWith("block/")) resolved.put(key, path);
        }
        // A map whose only key is "particle" counts as unusable and is treated as no textures.
        return resolved.isEmpty() || resolved.keySet().equals(Set.of("particle")) ? null : resolved;
    }

    /**
     * Uses the "" variant if there is one, otherwise the first variant in JSON order; for
     * multipart blockstates it uses the first part's "apply". When the chosen value is an array of
     * weighted models, only its first element is used.
     */
    private static String model(JsonObject state) {
        JsonElement chosen = null;
        if (state.has("variants") && state.get("variants").isJsonObject()) {
            JsonObject variants = state.getAsJsonObject("variants");
            chosen = variants.has("") ? variants.get("")
                    : variants.entrySet().stream().findFirst().map(Map.Entry::getValue).orElse(null);
        } else if (state.has("multipart") && state.get("multipart").isJsonArray()
                && !state.getAsJsonArray("multipart").isEmpty()) {
            JsonElement part = state.getAsJsonArray("multipart").get(0);
            chosen = part.isJsonObject() ? part.getAsJsonObject().get("apply") : null;
        }
        if (chosen != null && chosen.isJsonArray()) {
            chosen = chosen.getAsJsonArray().isEmpty() ? null : chosen.getAsJsonArray().get(0);
        }
        if (chosen == null || !chosen.isJsonObject()) return null;

        JsonElement model = chosen.getAsJsonObject().get("model");
        return model == null || !model.isJsonPrimitive() ? null : model.getAsString();
    }

    private static String strip(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    private static JsonObject json(byte[] bytes) {
        if (bytes == null) return null;
        try {
            JsonElement element = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only the square at the top of the image is used: the width sets the size and the height must
     * be at least that, so for a tall strip of frames only the first frame is read. Sizes above
     * 512 are rejected, and decode errors give null.
     */
    static Texture texture(byte[] png) {
        if (png == null) return null;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
            if (image == null) return null;

            int size = image.getWidth();
            if (size <= 0 || size > 512 || image.getHeight() < size) return null;

            int[] argb = new int[size * size];
            var model = image.getColorModel();
            // Indexed or non-grey images go through getRGB. Grey images are read from the raster
            // and scaled to 0–255. For a 16-bit sample of 32768 the maximum is 65535, which gives
            // 32768*255/65535 = 127 in each of the three colour channels.
            if (model instanceof IndexColorModel || model.getColorSpace().getType() != ColorSpace.TYPE_GRAY) {
                image.getRGB(0, 0, size, size, argb, 0, size);
                return new Texture(size, argb);
            }

            var raster = image.getRaster();
            int bands = raster.getNumBands();
            int maximum = (1 << model.getComponentSize(0)) - 1;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int grey = raster.getSample(x, y, 0) * 255 / maximum;
                    // The second band, when present, is alpha and is scaled by its own bit depth;
                    // with a single band the pixel is opaque.
                    int alpha = bands > 1 ? raster.getSample(x, y, 1) * 255 / ((1 << model.getComponentSize(1)) - 1) : 255;
                    argb[y * size + x] = (alpha << 24) | (grey << 16) | (grey << 8) | grey;
                }
            }
            return new Texture(size, argb);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    record Faces(Texture top, Texture left, Texture right) {
    }

    /**
     * The argb array holds row-major pixels, size*size of them.
     */
    record Texture(int size, int[] argb) {
        /**
         * u and v are in block pixel units, 0 to 16, scaled to the texture size: with size 32, u =
         * 8.5 gives column 17. Clamping makes u = 16 land on the last column instead of past it.
         */
        int at(double u, double v) {
            int x = (int) Math.floor(u * size / 16.0);
            int y = (int) Math.floor(v * size / 16.0);
            x = Math.max(0, Math.min(size - 1, x));
            y = Math.max(0, Math.min(size - 1, y));
            return argb[y * size + x];
        }
    }
}
