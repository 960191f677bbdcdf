package local.blockintegrations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Plans which blocks a dig removes around a column, highest first. */
final class DigPlan {

	private DigPlan() {}

	/** How far above the floor the scan of each column starts. */
	static final int HEADROOM = 8;

	/** The ground the dig reads, and what it may dig. */
	interface Ground {
		boolean open(int x, int y, int z);

		boolean diggable(int x, int y, int z);
	}

	/**
	 * Limits: blocks 0 to 256 (0 digs nothing), radius 1 to 8, maxFall 1 to 64.
	 */
	record Settings(int blocks, int radius, int maxFall) {
		Settings {
			blocks = Math.clamp(blocks, 0, 256);
			radius = Math.clamp(radius, 1, 8);
			maxFall = Math.clamp(maxFall, 1, 64);
		}
	}

	record Removal(int x, int y, int z) {}

	/**
	 * groundY is the open block the start settles onto; early exits return the start itself.
	 */
	record Result(List<Removal> removals, int groundX, int groundY, int groundZ) {}

	/** The four straight neighbours of a cell. */
	private static final int[][] STRAIGHT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	/**
	 * Picks up to `settings.blocks()` diggable blocks around the column at
	 * (startX, startY, startZ), always the highest reachable one first.
	 * <p>
	 * Nothing is dug if the start block is not open or the ground lies more
	 * than [Settings#maxFall] below it; no block is dug below the lowest floor
	 * on the rim of the disc.
	 */
	static Result plan(
			Ground ground,
			int startX, int startY, int startZ,
			Settings settings
	) {
		final var r = settings.radius();
		if (settings.blocks() == 0 || !ground.open(startX, startY, startZ))
			return new Result(List.of(), startX, startY, startZ);

		var floorY = startY;
		var fallen = 0;
		// If more open blocks lie below the start than maxFall allows, nothing is dug: with
		// maxFall 3, three open blocks are fine, but a fourth cancels the dig.
		while (ground.open(startX, floorY - 1, startZ)) {
			if (++fallen > settings.maxFall())
				return new Result(List.of(), startX, startY, startZ);
			floorY--;
		}

		final var top = floorY + HEADROOM;
		// One ring beyond the radius is scanned so stepOk can compare rim cells with the ground
		// just outside. Radius 3 gives a 9 by 9 grid.
		final var outer = r + 1;
		final var size = 2 * outer + 1;
		final var height = new int[size * size];
		final var known = new boolean[size * size];
		for (var dx = -outer; dx <= outer; dx++)
			for (var dz = -outer; dz <= outer; dz++) {
				final var index = (dx + outer) * size + (dz + outer);
				final var x = startX + dx;
				final var z = startZ + dz;
				// A column that is closed at the scan top stays unknown: it is never dug, and
				// stepOk ignores it.
				if (!ground.open(x, top, z))
					continue;
				var y = top;
				final var lowest = floorY - settings.maxFall();
				while (y > lowest && ground.open(x, y - 1, z))
					y--;
				if (y <= lowest)
					continue;
				// This is the solid block itself, one below the open block where the scan stopped.
				height[index] = y - 1; // the floor we dig
				known[index] = true;
			}

		final var reach = new boolean[size * size];
		final var centre = outer * size + outer;
		final var queue = new int[size * size];
		var head = 0;
		var tail = 0;
		// The centre is reached only if its own column was scanned; if it was not, nothing is dug.
		reach[centre] = known[centre];
		if (reach[centre])
			queue[tail++] = centre;
		while (head < tail) {
			final var index = queue[head++];
			final var cx = index / size;
			final var cz = index % size;
			for (final var d : STRAIGHT) {
				final var nx = cx + d[0];
				final var nz = cz + d[1];
				final var next = nx * size + nz;
				// The walk stays inside the radius, so the outer ring is read but never dug.
				if (nx < 0 || nz < 0 || nx >= size || nz >= size
				|| reach[next] || !known[next]
				|| !FillPlan.inRadius(nx - outer, nz - outer, r))
					continue;
				reach[next] = true;
				queue[tail++] = next;
			}
		}

		// Nothing is dug below the lowest floor on the rim of the disc.
		var lowestTaken = Integer.MAX_VALUE;
		for (var index = 0; index < size * size; index++)
			if (reach[index]) {
				final var dx = index / size - outer;
				final var dz = index % size - outer;
				if (!FillPlan.inRadius(dx, dz, r - 1))
					lowestTaken = Math.min(lowestTaken, height[index]);
			}
		if (lowestTaken == Integer.MAX_VALUE)
			lowestTaken = floorY - 1; // no rim cell reached: only the floor block itself

		final var diggable = new HashMap<Long, Boolean>();
		final var removals = new ArrayList<Removal>();
		for (var n = 0; n < settings.blocks(); n++) {
			var best = -1;
			for (var index = 0; index < size * size; index++) {
				// Only a candidate that beats the current best gets the diggable check, so the
				// ground is asked as little as possible.
				if (!reach[index] || height[index] < lowestTaken
				|| !stepOk(index, height, known, size, outer, r)
				|| best >= 0 && !higher(index, best, height, size, outer))
					continue;
				final var x = startX + index / size - outer;
				final var y = height[index];
				final var z = startZ + index % size - outer;
				// Packs 26 bits each of x and z and 12 bits of y. One plan spans at most 19
				// columns and far fewer than 4096 heights, so keys stay distinct.
				final var key = ((long) (x & 0x3FFFFFF) << 38)
				| ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
				if (diggable.computeIfAbsent(key, $ -> ground.diggable(x, y, z)))
					best = index;
			}
			if (best < 0)
				break;
			removals.add(new Removal(
					startX + best / size - outer,
					height[best],
					startZ + best % size - outer));
			// The next pass sees this column one block lower, so each pass asks about a new
			// position.
			height[best]--;
		}
		return new Result(List.copyOf(removals), startX, floorY, startZ);
	}

	/**
	 * Digging a cell may leave a known neighbour at most one block higher
	 * inside the radius, and at most two outside it.
	 */
	private static boolean stepOk(
			int index, int[] height, boolean[] known, int size, int outer, int r
	) {
		final var cx = index / size;
		final var cz = index % size;
		final var after = height[index] - 1;
		for (final var d : STRAIGHT) {
			final var nx = cx + d[0];
			final var nz = cz + d[1];
			if (nx < 0 || nz < 0 || nx >= size || nz >= size)
				continue;
			final var next = nx * size + nz;
			if (!known[next])
				continue;
			final var allowed = FillPlan.inRadius(nx - outer, nz - outer, r) ? 1 : 2;
			// Example: digging at 70 leaves 69. A neighbour inside the radius at 71 rises by 2 and
			// blocks the dig; one on the outer ring may stand at 71.
			if (height[next] - after > allowed)
				return false;
		}
		return true;
	}

	/** The deterministic tie-break of {@link FillPlan#better}, mirrored. */
	private static boolean higher(int a, int b, int[] height, int size, int outer) {
		if (height[a] != height[b])
			return height[a] > height[b];
		final var ax = a / size - outer;
		final var az = a % size - outer;
		final var bx = b / size - outer;
		final var bz = b % size - outer;
		final var da = ax * ax + az * az;
		final var db = bx * bx + bz * bz;
		if (da != db)
			return da < db;
		// Ties get a fixed order that does not follow grid position, through a multiply-and-xor in
		// wrapping int arithmetic. It must stay identical to FillPlan.scatter.
		final var ha = a * 0x9E3779B1;
		final var hb = b * 0x9E3779B1;
		return ((ha ^ ha >>> 15) & 0x7FFFFFFF) < ((hb ^ hb >>> 15) & 0x7FFFFFFF);
	}
}
