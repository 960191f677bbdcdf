/*
 * Implements PlatformAccess directly against AnvilView and the newer brewing event methods,
 * casting each view to AnvilView. PlatformAccess.select loads it by name only when the server has
 * that type.
 */
package local.blockintegrations;

import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.view.AnvilView;

/** Adapter for servers that expose AnvilView. */
public final class ModernPlatformAccess implements PlatformAccess {
	@Override
	public String rename(InventoryView view) {
		return ((AnvilView) view).getRenameText();
	}

	@Override
	public int cost(InventoryView view) {
		return ((AnvilView) view).getRepairCost();
	}

	@Override
	public void cost(InventoryView view, int cost) {
		((AnvilView) view).setRepairCost(cost);
	}

	@Override
	public void unlock(InventoryView view) {
		((AnvilView) view).setMaximumRepairCost(Integer.MAX_VALUE);
		// Lifting the maximum cost lets any repair go ahead; the enchantment-level bypass is
		// called only when reflection finds it on the running server.
		if (PlatformAccess.hasMethod(AnvilView.class, "bypassEnchantmentLevelRestriction", boolean.class)) {
			((AnvilView) view).bypassEnchantmentLevelRestriction(true);
		}
	}

	@Override
	public void brew(BrewingStartEvent event, int level) {
		// Only positive times are scaled, and the current and recipe times both use the same
		// level.
		if (event.getBrewingTime() > 0) {
			event.setBrewingTime(WorkstationStats.ticks(event.getBrewingTime(), level));
			event.setRecipeBrewTime(WorkstationStats.ticks(event.getRecipeBrewTime(), level));
		}
	}
}
