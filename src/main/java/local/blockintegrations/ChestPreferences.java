/*
 * Stores a player's ordered preferred chests plus one overflow chest as a single versioned string
 * in a persistent data container. It gives the ranking used to order chests by that choice. Edits
 * go through add, setOverflow and remove, which return new immutable Preferences. encode and
 * decode map these to text such as v1;P:world:x:y:z;O:world:x:y:z, with C instead of O when
 * catchAll is set. Malformed or oversized stored text reads back as empty preferences.
 */
package local.blockintegrations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

final class ChestPreferences {
  static final int MAX_PREFERRED = 8;
  static final int MAX_ENCODED_LENGTH = 4096;
  private static final String VERSION = "v1";
  private final NamespacedKey key;

  ChestPreferences(NamespacedKey key) {
    this.key = key;
  }

  record Position(UUID world, int x, int y, int z) {
    Position {
      if (world == null) throw new IllegalArgumentException("world is required");
    }

    String key() {
      // The world UUID plus coordinates, joined by colons, is both the stored form and the
      // matching key. parsePosition expects exactly these four parts.
      return world + ":" + x + ":" + y + ":" + z;
    }
  }

  record Preferences(
      List<Position> preferred,
      Position overflow,
      boolean catchAll
    ) {
    Preferences(List<Position> preferred, Position overflow) {
      this(preferred, overflow, false);
    }

    Preferences {
      // List.copyOf makes the list immutable and rejects null entries. A null overflow is allowed
      // and means no overflow chest.
      preferred = List.copyOf(preferred);
      if (preferred.size() > MAX_PREFERRED)
        throw new IllegalArgumentException("too many preferred chests");
    }

    static Preferences empty() {
      return new Preferences(List.of(), null);
    }
  }

  Preferences read(PersistentDataContainer data) {
    try {
      return decode(data.get(key, PersistentDataType.STRING));
    } catch (IllegalArgumentException malformed) {
      return Preferences.empty();
    }
  }

  void write(PersistentDataContainer data, Preferences preferences) {
    String encoded = encode(preferences);
    // Empty preferences remove the key instead of storing an empty string. An oversized encoding
    // throws before anything is written.
    if (encoded.isEmpty()) data.remove(key);
    else data.set(key, PersistentDataType.STRING, encoded);
  }

  static Preferences add(Preferences prefs, Position position) {
    List<Position> next = new ArrayList<>(prefs.preferred());
    // Removing first moves an existing entry to the end. The limit check then only rejects a
    // genuinely new ninth chest.
    next.remove(position);
    if (next.size() == MAX_PREFERRED)
      throw new IllegalArgumentException("preference limit reached");
    next.add(position);
    // If the added chest was the overflow, the overflow is cleared and catchAll drops to false, so
    // one chest never holds both roles.
    return new Preferences(next, position.equals(prefs.overflow()) ? null : prefs.overflow(),
        !position.equals(prefs.overflow()) && prefs.catchAll());
  }

  static Preferences setOverflow(Preferences prefs, Position position) {
    return setOverflow(prefs, position, false);
  }

  static Preferences setOverflow(Preferences prefs, Position position, boolean catchAll) {
    List<Position> next = new ArrayList<>(prefs.preferred());
    // A chest chosen as overflow leaves the preferred list, keeping decode's no-duplicate rule
    // true for anything encoded.
    next.remove(position);
    return new Preferences(next, position, catchAll);
  }

  static Preferences remove(Preferences prefs, Position position) {
    List<Position> next = new ArrayList<>(prefs.preferred());
    next.remove(position);
    return new Preferences(next, position.equals(prefs.overflow()) ? null : prefs.overflow(),
        !position.equals(prefs.overflow()) && prefs.catchAll());
  }

  /**
   * Ranks a chest key so both single chests and double-chest halves are
   * matched. Preferred chests rank by their order, other chests rank after
   * them, and the overflow chest ranks last.
   */
  static int rank(String chestKey, Preferences prefs) {
    // Double chests pass both halves joined by a pipe. If "A|B" has B as the third preferred
    // chest, the rank is 2. An unlisted chest ranks 8, and the overflow chest ranks 9.
    String[] halves = chestKey.split("\\|", -1);
    for (int i = 0; i < prefs.preferred().size(); i++) {
      String wanted = prefs.preferred().get(i).key();
      for (String half : halves) if (wanted.equals(half)) return i;
    }
    if (prefs.overflow() != null) {
      for (String half : halves) if (prefs.overflow().key().equals(half)) return MAX_PREFERRED + 1;
    }
    return MAX_PREFERRED;
  }

  static String encode(Preferences prefs) {
    if (prefs.preferred().isEmpty() && prefs.overflow() == null) return "";
    StringBuilder result = new StringBuilder(VERSION);
    for (Position position : prefs.preferred()) result.append(";P:").append(position.key());
    if (prefs.overflow() != null)
      result.append(prefs.catchAll() ? ";C:" : ";O:").append(prefs.overflow().key());
    // The limit matches decode's length check, so anything written can be read back.
    if (result.length() > MAX_ENCODED_LENGTH)
      throw new IllegalArgumentException("encoded preferences too large");
    return result.toString();
  }

  static Preferences decode(String encoded) {
    if (encoded == null || encoded.isEmpty() || encoded.length() > MAX_ENCODED_LENGTH
        || !encoded.startsWith(VERSION + ";")) return Preferences.empty();
    String[] records = encoded.split(";", -1);
    // There are at most 10 records: the version, 8 preferred chests and one overflow.
    if (records.length < 2 || records.length > MAX_PREFERRED + 2
        || !VERSION.equals(records[0])) return Preferences.empty();
    List<Position> preferred = new ArrayList<>();
    Set<Position> seen = new LinkedHashSet<>();
    Position overflow = null;
    boolean catchAll = false;
    try {
      for (int i = 1; i < records.length; i++) {
        String record = records[i];
        if (record.startsWith("P:")) {
          Position p = parsePosition(record.substring(2));
          if (preferred.size() == MAX_PREFERRED || !seen.add(p))
            return Preferences.empty();
          preferred.add(p);
        } else if ((record.startsWith("O:") || record.startsWith("C:")) && overflow == null) {
          catchAll = record.startsWith("C:");
          overflow = parsePosition(record.substring(2));
          if (!seen.add(overflow)) return Preferences.empty();
        } else {
          return Preferences.empty();
        }
      }
    } catch (RuntimeException invalid) {
      return Preferences.empty();
    }
    return new Preferences(preferred, overflow, catchAll);
  }

  private static Position parsePosition(String text) {
    String[] parts = text.split(":", -1);
    if (parts.length != 4)
      throw new IllegalArgumentException("invalid position");
    return new Position(
        UUID.fromString(parts[0]),
        Integer.parseInt(parts[1]),
        Integer.parseInt(parts[2]),
        Integer.parseInt(parts[3]));
  }
}
