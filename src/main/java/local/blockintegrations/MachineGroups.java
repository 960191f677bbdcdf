/*
 * Holds up to eight named groups of machine ids in insertion order and converts them to and from
 * text with one group per line: the name, a tab, then the members joined by pipes. Names are
 * compared case-insensitively through find, which every lookup and change goes through. clean
 * turns the separator characters into spaces, so a name read back by decode contains none of them.
 * Changes report their outcome as short status strings rather than exceptions.
 */
package local.blockintegrations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Display-only machine group codec and its invariants. */
final class MachineGroups {
	static final int MAX_GROUPS = 8, MAX_MEMBERS = 32, MAX_NAME = 24;
	private final LinkedHashMap<String, LinkedHashSet<String>> groups = new LinkedHashMap<>();

	static MachineGroups decode(String text) {
		MachineGroups out = new MachineGroups();
		// Null or over-long input yields an empty set of groups rather than an error.
		if (text == null || text.length() > 32_768) return out;
		for (String line : text.split("\n")) {
			int tab = line.indexOf('\t');
			String name = clean(tab < 0 ? line : line.substring(0, tab));
			// Blank names, names already seen in any letter case, and lines past the eighth group
			// are skipped, so the first occurrence wins.
			if (name.isEmpty() || out.groups.size() >= MAX_GROUPS || out.find(name) != null) continue;
			LinkedHashSet<String> members = new LinkedHashSet<>();
			if (tab >= 0) for (String id : line.substring(tab + 1).split("\\|")) {
				// Invalid ids are dropped and at most 32 members are kept; repeated ids collapse
				// in the set.
				if (valid(id.trim()) && members.size() < MAX_MEMBERS) members.add(id.trim());
			}
			out.groups.put(name, members);
		}
		return out;
	}

	String encode() {
		StringBuilder out = new StringBuilder();
		groups.forEach((name, members) -> {
			if (!out.isEmpty()) out.append('\n');
			out.append(name).append('\t').append(String.join("|", members));
		});
		return out.toString();
	}

	/**
	 * An id is furnace, tower or combo, then a colon, then text that BlockKey.parse accepts
	 * without throwing IllegalArgumentException.
	 */
	static boolean valid(String id) {
		if (id == null) return false;
		String[] parts = id.split(":", 2);
		if (parts.length != 2 || !Set.of("furnace", "tower", "combo").contains(parts[0])) return false;
		try { BlockKey.parse(parts[1]); return true; } catch (IllegalArgumentException invalid) { return false; }
	}

	static String clean(String raw) {
		if (raw == null) return "";
		// For example "  My\tTower|| " becomes "My Tower": separators turn into spaces, runs of
		// whitespace shrink to one, and the ends are trimmed.
		String s = raw.replaceAll("[\\t\\r\\n,|\u00a7&]", " ").replaceAll("\\s{2,}", " ").strip();
		// Stripped again because the 24-character cut can end on a space.
		return s.length() > MAX_NAME ? s.substring(0, MAX_NAME).strip() : s;
	}

	List<String> names() { return List.copyOf(groups.keySet()); }
	int size() { return groups.size(); }

	String find(String name) {
		// The query is stripped, and null becomes an empty string, which never matches because
		// stored names are never empty.
		for (String existing : groups.keySet()) if (existing.equalsIgnoreCase(name == null ? "" : name.strip())) return existing;
		return null;
	}

	Set<String> members(String name) {
		String key = find(name);
		// The returned view is read-only but follows later changes to the group.
		return key == null ? Set.of() : Collections.unmodifiableSet(groups.get(key));
	}

	List<String> groupsOf(String id) {
		List<String> out = new ArrayList<>();
		groups.forEach((name, members) -> { if (members.contains(id)) out.add(name); });
		return out;
	}

	String create(String raw) {
		String name = clean(raw);
		if (name.isEmpty()) return "name";
		if (find(name) != null) return "exists";
		if (groups.size() >= MAX_GROUPS) return "limit";
		groups.put(name, new LinkedHashSet<>());
		return "ok";
	}

	String rename(String old, String raw) {
		String key = find(old), name = clean(raw);
		if (key == null) return "unknown"; if (name.isEmpty()) return "name";
		// A clash with the group itself is allowed, so a rename can change only the letter case.
		String clash = find(name); if (clash != null && !clash.equals(key)) return "exists";
		LinkedHashMap<String, LinkedHashSet<String>> copy = new LinkedHashMap<>();
		// Rebuilding the map keeps the renamed group in its original position, which a remove
		// followed by a put would move to the end.
		groups.forEach((n, m) -> copy.put(n.equals(key) ? name : n, m));
		groups.clear(); groups.putAll(copy);
		return "ok";
	}

	boolean delete(String name) {
		String key = find(name);
		return key != null && groups.remove(key) != null;
	}

	String add(String name, String id) {
		String key = find(name); if (key == null) return "unknown";
		// A malformed id reports "unknown", the same status as a missing group.
		if (!valid(id)) return "unknown";
		LinkedHashSet<String> members = groups.get(key);
		// Adding an existing member succeeds even when the group is full.
		if (members.contains(id)) return "ok";
		if (members.size() >= MAX_MEMBERS) return "full";
		members.add(id); return "ok";
	}

	boolean remove(String name, String id) {
		String key = find(name);
		return key != null && groups.get(key).remove(id);
	}

	boolean retain(Set<String> owned) {
		boolean changed = false;
		// Drops from every group each member not in owned; returns true if any group lost a
		// member.
		for (LinkedHashSet<String> members : groups.values()) changed |= members.retainAll(owned);
		return changed;
	}

	static List<Map.Entry<String, Integer>> summary(Collection<String> states) {
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
		for (String state : states) counts.merge(state, 1, Integer::sum);
		List<Map.Entry<String, Integer>> out = new ArrayList<>(counts.entrySet());
		// List.sort is stable, so equal counts keep first-seen order; ["a","b","a"] gives a=2,
		// then b=1.
		out.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
		return out;
	}
}
