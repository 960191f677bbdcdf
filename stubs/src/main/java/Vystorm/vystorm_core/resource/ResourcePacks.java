// Stand-in for the core plug-in: the merged server resource pack behind API.ressource().packs().
package Vystorm.vystorm_core.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.plugin.Plugin;

/** Parts plug-ins add to the server resource pack; {@link #build()} merges them into one zip. */
public class ResourcePacks {
    /** Files by pack path (e.g. "assets/ns/models/item/x.json"); higher priority wins on clashes. */
    public record Part(Plugin plugin, String id, List<String> namespaces, Map<String, byte[]> files, int priority) {}

    private final Map<String, Part> parts = new ConcurrentHashMap<>();

    public void register(Plugin plugin, String id, List<String> namespaces, Map<String, byte[]> files, int priority) {
        parts.put(id, new Part(plugin, id, List.copyOf(namespaces), Map.copyOf(files), priority));
    }

    public boolean unregister(String id) {
        return parts.remove(id) != null;
    }

    public List<Part> parts() {
        return parts.values().stream().sorted(Comparator.comparingInt(Part::priority).thenComparing(Part::id)).toList();
    }

    /** The merged pack as zip bytes. */
    public byte[] build() {
        Map<String, byte[]> merged = new TreeMap<>();
        for (Part part : parts()) merged.putAll(part.files());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : merged.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return bytes.toByteArray();
    }
}
