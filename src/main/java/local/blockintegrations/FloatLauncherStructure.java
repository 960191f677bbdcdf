package local.blockintegrations;

import org.bukkit.Material;
import org.bukkit.block.Block;

final class FloatLauncherStructure {
	private FloatLauncherStructure() {}

	static boolean matches(Block topBlock) {
		// Reads the given block and the two blocks under it.
		return matches(
			topBlock.getType(),
			topBlock.getRelative(0, -1, 0).getType(),
			topBlock.getRelative(0, -2, 0).getType());
	}

	static boolean matches(Material top, Material middle, Material bottom) {
		// A copper building block always counts as the middle block; a chain counts only while
		// chainVariant is true.
		return top == Material.WHITE_TERRACOTTA
			&& (CopperMaterials.isFullBuildingBlock(middle)
				|| chainVariant && Chains.is(middle))
			&& bottom == Material.REDSTONE_BLOCK;
	}

	// Whether a chain also counts as the middle block.
	static boolean chainVariant = true;

	/** Whether the middle block is a chain. */
	static boolean chainVariant(Material middle) {
		// Ignores the chainVariant flag.
		return Chains.is(middle);
	}
}
