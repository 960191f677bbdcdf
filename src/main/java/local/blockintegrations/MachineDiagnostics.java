/*
 * Explains why a combo or tower formation does or does not form, returning a Report with a State
 * and one Finding per block that fails its own check. combo and tower first make sure the needed
 * chunks are loaded, then run the type's own matches check. Only when that check fails do they
 * walk each position and record the expected and actual material with world coordinates.
 * hasComboEvidence and hasTowerEvidence reuse the same per-position tests to tell whether anything
 * below the control block already looks like a started build.
 */
package local.blockintegrations;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Block-by-block validation of combo and tower formations, reporting each mismatched part. */
final class MachineDiagnostics {
	private MachineDiagnostics() {}

	enum State { COMPLETE, INCOMPLETE, UNLOADED }

	record Finding(String part, Material expected, Material actual, int x, int y, int z) {}
	record Report(State state, List<Finding> findings) {
		/**
		 * List.copyOf leaves each report immutable and rejects null findings.
		 */
		Report { findings = List.copyOf(findings); }
	}

	/**
	 * Players get a translatable component that their client renders in its own language; other
	 * senders, such as the console, get plain text from TowerType.friendly.
	 */
	static Component materialName(CommandSender viewer, Material material) {
		return viewer instanceof Player ? Component.translatable(material.getTranslationKey())
				: Component.text(TowerType.friendly(material));
	}

	static Report combo(ComboType type, Block control) {
		World world = control.getWorld();
		// Shifting by four turns a block coordinate into a chunk coordinate, so x = 35 gives chunk
		// 2 and x = -1 gives chunk -1. The lower parts sit in the same column, so one check covers
		// them all.
		if (!world.isChunkLoaded(control.getX() >> 4, control.getZ() >> 4)) return new Report(State.UNLOADED, List.of());
		Material[] canonical = type.layout();
		Material[] actual = new Material[canonical.length];
		for (int depth = 0; depth < actual.length; depth++) {
			// Depth counts downward from the control block: index 0 is the control itself and
			// index 1 the block directly beneath.
			actual[depth] = (depth == 0 ? control : control.getRelative(0, -depth, 0)).getType();
		}
		// Two-block layouts pass AIR as the third material, as comboAcceptsAt does.
		if (type.matches(actual[0], actual[1], actual.length == 3 ? actual[2] : Material.AIR)) {
			return new Report(State.COMPLETE, List.of());
		}
		List<Finding> findings = new ArrayList<>();
		String[] parts = {"control", "base", "lower-base"};
		for (int depth = 0; depth < actual.length; depth++) {
			if (!comboAcceptsAt(type, depth, actual[depth], canonical)) {
				Block position = depth == 0 ? control : control.getRelative(0, -depth, 0);
				findings.add(finding(parts[depth], canonical[depth], actual[depth], position));
			}
		}
		// If every part passes on its own but matches() still rejected the mix, the findings list
		// is empty and the result is still INCOMPLETE.
		return new Report(State.INCOMPLETE, findings);
	}

	static boolean hasComboEvidence(ComboType type, Block control) {
		if (!control.getWorld().isChunkLoaded(control.getX() >> 4, control.getZ() >> 4)) return false;
		Material[] canonical = type.layout();
		// Starts at depth 1, so the control block alone never counts as evidence.
		for (int depth = 1; depth < canonical.length; depth++) {
			Material actual = control.getRelative(0, -depth, 0).getType();
			if (comboAcceptsAt(type, depth, actual, canonical)) return true;
		}
		return false;
	}

	/**
	 * A part passes when its actual material, placed at that depth with every other depth left
	 * canonical, satisfies matches. Any alternative material that matches allows is therefore
	 * accepted too.
	 */
	private static boolean comboAcceptsAt(ComboType type, int depth, Material actual, Material[] canonical) {
		for (Material candidate : Material.values()) {
			// Cloned for each candidate so the substitution never leaks into the caller's layout
			// or into the next try.
			Material[] values = canonical.clone();
			values[depth] = candidate;
			if (type.matches(values[0], values[1], values.length == 3 ? values[2] : Material.AIR) && actual == candidate) return true;
		}
		return false;
	}

	static Report tower(TowerType type, Block core) {
		World world = core.getWorld();
		// Core, pedestal one below, foundation two below, then the four ring blocks beside the
		// foundation; expected and parts are indexed in this same order.
		int[][] offsets = {{0,0,0},{0,-1,0},{0,-2,0},{1,-2,0},{-1,-2,0},{0,-2,1},{0,-2,-1}};
		for (int[] offset : offsets) {
			int x = core.getX() + offset[0], z = core.getZ() + offset[2];
			// Any unloaded column aborts the whole report, whereas hasTowerEvidence only skips it.
			if (!world.isChunkLoaded(x >> 4, z >> 4)) return new Report(State.UNLOADED, List.of());
		}
		if (type.matches(core)) return new Report(State.COMPLETE, List.of());

		Material[] expected = {type.core, type.pedestal, type.foundation, type.ring, type.ring, type.ring, type.ring};
		String[] parts = {"control", "pedestal", "foundation", "ring", "ring", "ring", "ring"};
		List<Finding> findings = new ArrayList<>();
		for (int i = 0; i < offsets.length; i++) {
			int[] offset = offsets[i];
			Block position = offset[0] == 0 && offset[1] == 0 && offset[2] == 0 ? core
				: core.getRelative(offset[0], offset[1], offset[2]);
			Material actual = position.getType();
			// The foundation may be more than one material, so it uses acceptsFoundation while the
			// finding still names type.foundation as expected.
			boolean valid = i == 2 ? type.acceptsFoundation(actual) : actual == expected[i];
			if (!valid) findings.add(finding(parts[i], expected[i], actual, position));
		}
		// If every position passes on its own, the state is COMPLETE even though matches rejected
		// the core.
		return new Report(findings.isEmpty() ? State.COMPLETE : State.INCOMPLETE, findings);
	}

	static boolean hasTowerEvidence(TowerType type, Block core) {
		World world = core.getWorld();
		int[][] offsets = {{0,-1,0},{0,-2,0},{1,-2,0},{-1,-2,0},{0,-2,1},{0,-2,-1}};
		for (int[] offset : offsets) {
			int x = core.getX() + offset[0], z = core.getZ() + offset[2];
			// Unloaded columns are skipped, so evidence can come from any loaded neighbour.
			if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
			Material actual = core.getRelative(offset[0], offset[1], offset[2]).getType();
			if (offset[1] == -1 && actual == type.pedestal) return true;
			if (offset[1] == -2 && (offset[0] == 0 && offset[2] == 0 ? type.acceptsFoundation(actual) : actual == type.ring)) return true;
		}
		return false;
	}

	private static Finding finding(String part, Material expected, Material actual, Block block) {
		return new Finding(part, expected, actual, block.getX(), block.getY(), block.getZ());
	}
}
