/*
 * Values items for an XP burner and turns them into stored experience, one cycle at a time.
 * Default material values come from a bundled YAML file that is read once into DEFAULT_VALUES.
 * Settings combines the material values with the base and per-level figures for budget, slots and
 * capacity. cycle finds the lowest slot holding a valuable item and adds any carried Progress to
 * the level's budget. It then consumes as many whole items as that work pays for, writing the XP
 * and any leftover work into the shared FuelMachines.State.
 */
package local.blockintegrations;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

final class XpBurner {
	/**
	 * Immutable copy of the bundled xp-burner-values.yml.
	 */
	static final Map<String, Double> DEFAULT_VALUES = defaults();

	private static Map<String, Double> defaults() {
		// A missing resource throws during class initialization, so the class cannot load without
		// it.
		InputStream stream = Objects.requireNonNull(XpBurner.class.getResourceAsStream("/xp-burner-values.yml"));
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			YamlConfiguration yaml = new YamlConfiguration();
			yaml.load(reader);
			Map<String, Double> values = new LinkedHashMap<>();
			// Only top-level keys are read; a key whose value is not numeric reads as 0.0.
			for (String key : yaml.getKeys(false)) values.put(key, yaml.getDouble(key));
			return Map.copyOf(values);
		} catch (IOException | InvalidConfigurationException failure) {
			throw new IllegalStateException("Cannot load xp-burner-values.yml", failure);
		}
	}

	record Settings(MaterialValues values, double defaultValue, double enchantBonusPerLevel, double enchantBonusMax,
			long baseCycleTicks, double baseBudget, double budgetPerLevel, int baseCapacity, int capacityPerLevel,
			int baseSlots, int slotsPerLevel) {}

	/** Partial work carried between cycles while the same item stays in the same slot at the same price. */
	record Progress(int slot, String material, double price, double work) {
		double applied(int currentSlot, ItemStack item, double currentPrice) {
			// Work carries over only when the slot, material name and price all match and 0 < work
			// < price; otherwise the cycle starts from the budget alone.
			return slot == currentSlot && item.getType().name().equals(material) && price == currentPrice && work > 0 && work < price ? work : 0;
		}
	}

	private XpBurner() {}

	static double budget(Settings settings, int level) { return settings.baseBudget() + Math.max(0, level) * settings.budgetPerLevel(); }
	static int slots(Settings settings, int level) {
		// The slot count is computed in long to avoid int overflow, then capped at 54 before
		// HarvesterStorage bounds it.
		long operational = settings.baseSlots() + (long) Math.max(0, level) * settings.slotsPerLevel();
		return HarvesterStorage.boundedSlots((int) Math.min(54, operational));
	}
	static int capacity(Settings settings, int level) {
		return XpCollector.capacity(settings.baseCapacity(), settings.capacityPerLevel(), level);
	}

	static double value(Settings settings, ItemStack stack) {
		if (HarvesterStorage.empty(stack)) return 0;
		double base = settings.values().value(stack.getType(), settings.defaultValue());
		// The !(base > 0) test also rejects NaN. Containers and bundles that still hold items are
		// worth 0.
		if (!(base > 0) || hasContents(stack)) return 0;
		int levels = 0;
		try {
			for (int level : stack.getEnchantments().values()) levels += Math.max(0, level);
		} catch (RuntimeException ignored) {
			// No enchantment bonus when enchantments cannot be read.
			levels = 0;
		}
		// For example, with base 2, Sharpness V plus Unbreaking III gives 8 levels. At 0.5 per
		// level that is a bonus of 4; with a maximum bonus of 3 it is capped, and the value is 5.
		return levels > 0 ? base + Math.min(settings.enchantBonusMax(), levels * settings.enchantBonusPerLevel()) : base;
	}

	/** Containers and bundles that still hold items are not burned. */
	static boolean hasContents(ItemStack stack) {
		if (!stack.hasItemMeta()) return false;
		ItemMeta meta = stack.getItemMeta();
		if (meta instanceof BlockStateMeta state && state.hasBlockState()
				&& state.getBlockState() instanceof InventoryHolder holder) {
			for (ItemStack contained : holder.getInventory().getContents())
				if (!HarvesterStorage.empty(contained)) return true;
		}
		// BundleMeta may be missing on older API builds; a LinkageError counts as no contents.
		try { return meta instanceof BundleMeta bundle && bundle.hasItems(); }
		catch (LinkageError ignored) { return false; }
	}

	/** Lowest slot holding an item with a positive value, or -1. */
	static int first(Settings settings, ItemStack[] contents) {
		for (int slot = 0; slot < contents.length; slot++) if (value(settings, contents[slot]) > 0) return slot;
		return -1;
	}

	/** Nudges the quotient up by one ulp so exact multiples are not lost to floating-point error. */
	private static int wholeItems(double budget, double price) {
		// With budget 0.3 and price 0.1 the quotient is 2.9999999999999996; nextUp lifts it to
		// 3.0, so 3 items fit.
		return (int) Math.floor(Math.nextUp(budget / price));
	}
	static double xpPerMinute(double price, int limit, double budget, long cycleTicks) {
		int allowed = Math.min(limit, wholeItems(budget, price));
		// When not even one item fits, the rate is spread over the cycles needed. For example,
		// price 10 and budget 4 gives ceil(2.5) = 3 cycles per item.
		double denominator = allowed == 0 ? Math.ceil(Math.nextDown(price / budget)) : 1;
		// There are 1200 ticks in a minute; at least one item per denominator cycles is assumed.
		return Math.max(1, allowed) * price * 1200 / (cycleTicks * denominator);
	}

	/** Charges the whole overshooting unit up to the remaining capacity. */
	static void cycle(Settings settings, Inventory input, FuelMachines.State machine, double budget, int capacity) {
		// A full machine does nothing and keeps its progress.
		if (input == null || machine.xp >= capacity) return;
		ItemStack[] contents = input.getContents();
		int slot = first(settings, contents);
		// No valuable item means progress is discarded.
		if (slot < 0) { machine.progress = null; return; }
		ItemStack stack = contents[slot];
		double price = value(settings, stack);
		double work = budget + (machine.progress == null ? 0 : machine.progress.applied(slot, stack, price));
		int amount = Math.min(stack.getAmount(), stack.getMaxStackSize());
		int accepted = Math.min(amount, wholeItems(work, price));
		// If the work cannot pay for a whole item yet, it is saved as progress for the next cycle.
		if (accepted == 0) { machine.progress = new Progress(slot, stack.getType().name(), price, work); return; }
		machine.progress = null;
		// Rounding up lets the last item overshoot the capacity, and the clamp below drops the
		// excess. For example, with capacity 100, xp 95 and price 10, one item is taken and xp
		// becomes 100.
		accepted = Math.min(accepted, (int) Math.ceil((capacity - machine.xp) / price));
		machine.xp = Math.min(capacity, machine.xp + accepted * price);
		// A fully consumed stack empties the slot; otherwise the reduced stack is written back.
		if (accepted == stack.getAmount()) input.setItem(slot, null);
		else { stack.setAmount(stack.getAmount() - accepted); input.setItem(slot, stack); }
	}

	/**
	 * The small epsilon makes 2.9999999999 count as 3, and negative XP counts as 0.
	 */
	static int whole(double xp) { return (int) Math.floor(Math.max(0, xp) + 1.0e-9); }
}
