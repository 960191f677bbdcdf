package local.blockintegrations;

import java.util.UUID;

import org.bukkit.block.Block;

/**
 * The position of one block: world id and block coordinates. A value key for maps, storage files
 * ({@link #serialize()}) and web paths ({@link #webId()}).
 */
record BlockKey(UUID worldId, int x, int y, int z) {

    BlockKey {
        if (worldId == null) throw new IllegalArgumentException("world is required");
    }

    static BlockKey of(Block block) {
        return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    }

    int chunkX() { return x >> 4; }

    int chunkZ() { return z >> 4; }

    /** World id and coordinates separated by commas; free of the separators that the codecs use. */
    String serialize() {
        return worldId + "," + x + "," + y + "," + z;
    }

    /** The inverse of {@link #serialize()}; throws IllegalArgumentException on bad text. */
    static BlockKey parse(String text) {
        return parse(text, ",");
    }

    /** A path segment for web routes: world id and coordinates separated by underscores. */
    String webId() {
        return worldId + "_" + x + "_" + y + "_" + z;
    }

    /** The inverse of {@link #webId()}, or null on bad text. */
    static BlockKey parseWebId(String text) {
        try {
            return parse(text, "_");
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static BlockKey parse(String text, String separator) {
        if (text == null) throw new IllegalArgumentException("no block key");
        String[] parts = text.split(separator, -1);
        if (parts.length != 4) throw new IllegalArgumentException("bad block key: " + text);
        // UUID.fromString and parseInt throw IllegalArgumentException subclasses on bad parts.
        return new BlockKey(UUID.fromString(parts[0]), Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
    }
}
