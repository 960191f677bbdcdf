/*
 * Chooses one anvil and brewing adapter when the interface is initialised: ModernPlatformAccess if
 * the server has AnvilView, otherwise the nested Legacy class, which goes through AnvilInventory.
 * The modern class is named only as a string, so this interface never links AnvilView itself. The
 * static helpers call InventoryView methods reflectively and wrap lookup failures in
 * IllegalStateException.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.compat.InventoryCompat;
import Vystorm.vystorm_core.compat.ServerCompat;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

/** Keeps AnvilView APIs out of classes loaded on servers that lack them. */
interface PlatformAccess {
	/**
	 * Computed once; a failure inside select surfaces as an ExceptionInInitializerError on first
	 * use of the interface.
	 */
	PlatformAccess INSTANCE = select(ServerCompat.hasClass("org.bukkit.inventory.view.AnvilView"));

	/** True when the type has a public method with the given name and parameter types. */
	static boolean hasMethod(Class<?> type, String name, Class<?>... arguments) {
		try {
			type.getMethod(name, arguments);
			return true;
		} catch (NoSuchMethodException missing) {
			return false;
		}
	}

	static PlatformAccess brewing() {
		// Brewing is chosen separately: INSTANCE only when the event has getBrewingTime, otherwise
		// Legacy, which scales the total brew time.
		return hasMethod(BrewingStartEvent.class, "getBrewingTime")
			? INSTANCE : new Legacy();
	}

	static PlatformAccess select(boolean modern) {
		if (!modern) return new Legacy();
		try {
			return (PlatformAccess) Class
				.forName("local.blockintegrations.ModernPlatformAccess")
				.getConstructor()
				.newInstance();
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Cannot load modern Paper adapter", failure);
		}
	}

	String rename(InventoryView view);
	int cost(InventoryView view);
	void cost(InventoryView view, int cost);
	void unlock(InventoryView view);
	void brew(BrewingStartEvent event, int level);

	static Object viewCall(InventoryView view, String method, Class<?>[] types, Object... args) {
		try {
			// The method is looked up on InventoryView, not on the view's runtime class.
			return InventoryView.class.getMethod(method, types).invoke(view, args);
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Cannot access inventory view", failure);
		}
	}

	static HumanEntity player(InventoryView view) {
		return (HumanEntity) viewCall(view, "getPlayer", new Class<?>[0]);
	}

	static void title(InventoryView view, String title) {
		viewCall(view, "setTitle", new Class<?>[]{String.class}, title);
	}

	final class Legacy implements PlatformAccess {
		private AnvilInventory inventory(InventoryView view) {
			// The top inventory must be an anvil for this cast to hold.
			return (AnvilInventory) InventoryCompat.top(view);
		}
		@Override public String rename(InventoryView view) { return inventory(view).getRenameText(); }
		@Override public int cost(InventoryView view) { return inventory(view).getRepairCost(); }
		@Override public void cost(InventoryView view, int cost) { inventory(view).setRepairCost(cost); }
		@Override public void unlock(InventoryView view) { inventory(view).setMaximumRepairCost(Integer.MAX_VALUE); }
		@Override
		public void brew(BrewingStartEvent event, int level) {
			if (event.getTotalBrewTime() > 0) {
				event.setTotalBrewTime(WorkstationStats.ticks(event.getTotalBrewTime(), level));
			}
		}
	}
}
