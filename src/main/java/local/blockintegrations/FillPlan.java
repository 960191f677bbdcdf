package local.blockintegrations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plans where a fill places its blocks around a column: each block starts at
 * the centre, or at the lowest cell with room, and rolls down to lower
 * neighbours before it settles.
 */
final class FillPlan {

	private FillPlan() {}

	/** The ground the fill reads, and where it may place. */
	interface Ground {
		/** Whether the block is open. */
		boolean open(int x, int y, int z);

		/** Whether a block may be placed here. */
		boolean allowed(int x, int y, int z);
	}

	/** Fill settings, clamped to their limits. */
	record Settings(int blocks, int radius, int maxRise, int maxFall) {
		/**
		 * Limits: blocks 0 to 256, radius 1 to 8, maxRise 1 to 8, maxFall 1 to 64.
		 */
		Settings {
			blocks = Math.clamp(blocks, 0, 256);
			radius = Math.clamp(radius, 1, 8);
			maxRise = Math.clamp(maxRise, 1, 8);
			maxFall = Math.clamp(maxFall, 1, 64);
		}
	}

	/** One block to place; `top` marks the highest placement of its column. */
	record Placement(int x, int y, int z, boolean top) {
	}

	/** Items given back when the whole budget goes unplaced. */
	static final int RECIPE_ITEMS = 8;

	private static final int[][] STRAIGHT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	private static final int[][] DIAGONAL = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

	/** The share of RECIPE_ITEMS given back for unplaced blocks, rounded down. */
	static int returned(int unplaced, int budget) {
		if (budget <= 0 || unplaced <= 0)
			return 0;
		// Example: 20 unplaced out of 64 gives 8 * 20 / 64 = 2.5, rounded down to 2. The long
		// product cannot overflow. Anything above budget counts as budget, so the most returned is
		// 8.
		return (int) ((long) RECIPE_ITEMS * Math.min(unplaced, budget) / budget);
	}

	static boolean inRadius(int dx, int dz, int radius) {
		// The +1 rounds the disc out. Radius 1 takes in the diagonals (1 + 1 <= 2). At radius 2,
		// (2, 1) is in (5 <= 5) but (2, 2) is out (8 > 5).
		return dx * dx + dz * dz <= radius * radius + 1;
	}

	/**
	 * What a fill with a budget of `settings.blocks()` places around the column
	 * at (startX, startY, startZ) — within `settings.radius()` blocks, up to
	 * `settings.maxRise()` high, over holes up to `settings.maxFall()` deep.
	 * `dropped` counts the blocks that found no room; placements are sorted
	 * bottom up, tops marked.
	 */
	static Result plan(Ground ground, int startX, int startY, int startZ, Settings settings) {
		final var budget = settings.blocks();
		final var r = settings.radius();
		// An empty budget drops nothing. A blocked start drops the whole budget, which returned()
		// refunds in full.
		if (budget == 0)
			return new Result(List.of(), 0, startX, startY, startZ);
		if (!ground.open(startX, startY, startZ))
			return new Result(List.of(), budget, startX, startY, startZ);
		var floorY = startY;
		var fallen = 0;
		// More than maxFall open blocks under the start cancels the fill.
		while (ground.open(startX, floorY - 1, startZ)) {
			if (++fallen > settings.maxFall())
				return new Result(List.of(), budget, startX, startY, startZ);
			floorY--;
		}
		// The scan never starts more than maxRise + r above the floor.
		final var limitTop = floorY + settings.maxRise() + r;

		// Find the open space above the centre, then scan each disc cell
		// down from there to its floor.
		var top = Math.max(startY, floorY);
		while (top < limitTop && ground.open(startX, top + 1, startZ))
			top++;
		final var size = 2 * r + 1;
		final var floor = new int[size * size];
		final var usable = new boolean[size * size];
		for (var dx = -r; dx <= r; dx++)
			for (var dz = -r; dz <= r; dz++) {
				if (!inRadius(dx, dz, r))
					continue;
				final var x = startX + dx;
				final var z = startZ + dz;
				final var index = (dx + r) * size + (dz + r);
				if (dx == 0 && dz == 0) {
					floor[index] = floorY;
					usable[index] = true;
					continue;
				}
				// A column that is closed at top stays unusable, even if it has room lower down.
				if (!ground.open(x, top, z))
					continue;
				var y = top;
				final var lowest = floorY - settings.maxFall();
				while (y > lowest && ground.open(x, y - 1, z))
					y--;
				if (y <= lowest)
					continue;
				// floor holds the open block on the ground, the first place a block goes. DigPlan
				// keeps the solid block below it instead.
				floor[index] = y;
				usable[index] = true;
			}
		// The usable cells connected to the centre.
		final var reach = new boolean[size * size];
		final var queue = new int[size * size];
		var head = 0;
		var tail = 0;
		final var centre = r * size + r;
		// The centre is always usable, so the walk always starts. Cells outside the disc are never
		// usable, so the walk stays inside it.
		reach[centre] = true;
		queue[tail++] = centre;
		while (head < tail) {
			final var index = queue[head++];
			final var cx = index / size;
			final var cz = index % size;
			for (final var d : STRAIGHT) {
				final var nx = cx + d[0];
				final var nz = cz + d[1];
				if (nx < 0 || nz < 0 || nx >= size || nz >= size)
					continue;
				final var next = nx * size + nz;
				if (!usable[next] || reach[next])
					continue;
				reach[next] = true;
				queue[tail++] = next;
			}
		}
		// The lowest floor on the rim of the disc.
		var shelf = Integer.MAX_VALUE;
		for (var index = 0; index < size * size; index++)
			if (reach[index]) {
				final var dx = index / size - r;
				final var dz = index % size - r;
				if (!inRadius(dx, dz, r - 1))
					shelf = Math.min(shelf, floor[index]);
			}
		if (shelf == Integer.MAX_VALUE)
			shelf = floorY;

		// No block is placed above `cap`.
		var cap = Math.min(top, Math.max(floorY, shelf) + settings.maxRise() - 1);
		final var height = floor.clone();
		final var allowed = new HashMap<Long, Boolean>();
		final var placed = new ArrayList<Placement>();
		var dropped = 0;
		for (var grain = 0; grain < budget; grain++) {
			// Start at the centre if it has room, else at the lowest cell with room.
			var at = room(centre, height, reach, cap, r, size, startX, startZ, ground, allowed) ? centre
					: lowestWithRoom(height, reach, cap, r, size, startX, startZ, ground, allowed);
			if (at < 0) {
				dropped++;
				continue;
			}
			// Roll down to lower neighbours, straight ones before diagonal ones.
			for (var step = 0; step < 4 * size; step++) { // bounded walk
				var best = -1;
				final var cx = at / size;
				final var cz = at % size;
				for (var pass = 0; pass < 2; pass++)
					for (final var d : (pass == 0 ? STRAIGHT : DIAGONAL)) {
						final var nx = cx + d[0];
						final var nz = cz + d[1];
						if (nx < 0 || nz < 0 || nx >= size || nz >= size)
							continue;
						final var next = nx * size + nz;
						// A straight neighbour must be at least 1 lower, a diagonal one at least 2
						// lower.
						if (!reach[next] || height[next] > height[at] - (pass == 0 ? 1 : 2))
							continue;
						if (!room(next, height, reach, cap, r, size, startX, startZ, ground, allowed))
							continue;
						if (best < 0 || better(next, best, height, r, size))
							best = next;
					}
				if (best < 0)
					break;
				at = best;
			}
			final var x = startX + at / size - r;
			final var z = startZ + at % size - r;
			placed.add(new Placement(x, height[at], z, false));
			// height now points at the open block above the new placement, so later grains stack
			// on it.
			height[at]++;
		}
		// Sorted by y, then x, then z, so the block under each placement in its column comes
		// before it.
		placed.sort((a, b) -> a.y() != b.y() ? Integer.compare(a.y(), b.y())
		: a.x() != b.x() ? Integer.compare(a.x(), b.x()) : Integer.compare(a.z(), b.z()));
		final var highest = new HashMap<Long, Integer>();
		for (final var p : placed)
			highest.merge(column(p.x(), p.z()), p.y(), Math::max);
		final var marked = new ArrayList<Placement>(placed.size());
		for (final var p : placed)
			marked.add(new Placement(p.x(), p.y(), p.z(),
			highest.get(column(p.x(), p.z())) == p.y()));
		return new Result(List.copyOf(marked), dropped, startX, floorY, startZ);
	}

	private static long column(int x, int z) {
		// All 32 bits of both x and z are kept, so two different columns never share a key.
		return (long) x << 32 ^ z & 0xFFFF_FFFFL;
	}

	private static boolean room(
			int index, int[] height, boolean[] reach, int cap, int r, int size,
			int sx, int sz, Ground ground, Map<Long, Boolean> allowed
	) {
		if (!reach[index] || height[index] > cap)
			return false;
		final var x = sx + index / size - r;
		final var y = height[index];
		final var z = sz + index % size - r;
		// 26 bits each of x and z and 12 of y. The disc spans 17 columns and its heights stay far
		// under 4096, so keys stay distinct.
		final var key = ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
		// Each position is asked once per plan. Later grains reuse the cached answer.
		return allowed.computeIfAbsent(key, $ -> ground.allowed(x, y, z));
	}

	private static int lowestWithRoom(
			int[] height, boolean[] reach, int cap, int r, int size,
			int sx, int sz, Ground ground, Map<Long, Boolean> allowed
	) {
		var best = -1;
		for (var index = 0; index < height.length; index++)
			if (room(index, height, reach, cap, r, size, sx, sz, ground, allowed))
				if (best < 0 || better(index, best, height, r, size))
					best = index;
		return best;
	}

	/** Lowest first, then nearest the centre, then a fixed scatter: a
	 * deterministic total order. */
	private static boolean better(int a, int b, int[] height, int r, int size) {
		if (height[a] != height[b])
			return height[a] < height[b];
		final var da = distance(a, r, size);
		final var db = distance(b, r, size);
		if (da != db)
			return da < db;
		return scatter(a) < scatter(b);
	}

	private static int distance(int index, int r, int size) {
		final var dx = index / size - r;
		final var dz = index % size - r;
		return dx * dx + dz * dz;
	}

	private static int scatter(int index) {
		// Multiply-and-xor in wrapping int arithmetic. The mask keeps the result non-negative for
		// the comparison.
		final var h = index * 0x9E3779B1;
		return (h ^ h >>> 15) & 0x7FFFFFFF;
	}

	record Result(List<Placement> placements, int dropped, int groundX, int groundY, int groundZ) {
	}
}
