/*
 * Cancels anvil damage whenever the manager reports that the anvil's view is protected.
 */
package local.blockintegrations;

import com.destroystokyo.paper.event.block.AnvilDamagedEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Paper-only listener that cancels anvil damage for protected anvils. */
public final class PaperAnvilDamage implements Listener {
	private final AnvilManager manager;

	public PaperAnvilDamage(AnvilManager manager) { this.manager = manager; }

	/**
	 * HIGHEST runs after lower priorities, and ignoreCancelled skips events that are already
	 * cancelled.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void damage(AnvilDamagedEvent event) {
		if (manager.protectsDamage(event.getView())) event.setCancelled(true);
	}
}
