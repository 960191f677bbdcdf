/*
 * Adds an upgrade tier from 0 to 2 to certain utility blocks, stored with an owner UUID in each
 * tile state's persistent data, and applies the tier through event handlers that start()
 * registers. A sneaking right-click opens a dialog whose button calls purchase, which rechecks
 * permission, distance, ownership and region before taking experience and writing the tier. The
 * other handlers read the tier through tier(): planter dispensers plant seeds on farmland, tables
 * raise enchantment offers that are recorded at prepare time and checked again at enchant time,
 * and qualifying spawners keep their state when mined and placed. Spawner drops, planting and hive
 * checks are deferred through tasks.now, and stop() settles any pickups still pending.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Beehive;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Dispenser;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Directional;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.persistence.PersistentDataType;

final class UtilityUpgradeManager {
  /**
   * Permission needed both to open the upgrade dialog and to pay for an upgrade.
   */
  private static final String UPGRADE = "blockintegrations.utility.upgrade";
  /**
   * Permission needed to break or place a spawner whose tier passes UtilityUpgrade.portable.
   */
  private static final String PICKUP = "blockintegrations.spawners.pickup";

  final BlockIntegrations plugin;
  final TaskGroup tasks;
  /**
   * Key of the integer tier in a tile state's persistent data; level() clamps whatever is stored
   * to 0..2.
   */
  private final NamespacedKey levelKey;
  /**
   * Key of the owner's UUID string, written by the first purchase on an unowned block.
   */
  private final NamespacedKey ownerKey;
  private final GuardBees guards;
  private record Pickup(BlockBreakEvent event, ItemStack item) {}
  /**
   * Breaks whose vanilla drop was suppressed in mine, keyed by block, until finishPickup drops the
   * packed item; a second break of the same block meanwhile is cancelled.
   */
  private final Map<BlockKey, Pickup> pendingBreaks = new HashMap<>();
  /** An offer raised at prepare time; it is verified again before the enchantment is applied. */
  private record TableOffer(BlockKey table, ItemStack item, int tier, int vanillaCost, int cost,
      Enchantment hint, int vanillaLevel, int shownLevel) {}
  /**
   * Latest raised offer per enchanter; prepare clears the entry first, so an offer never survives
   * a preparation that raises nothing.
   */
  private final Map<Player, TableOffer> offers = new WeakHashMap<>();

  UtilityUpgradeManager(BlockIntegrations plugin) {
    this.plugin = plugin;
    // Task group for this feature; its deferred work is dropped when stop() closes it.
    this.tasks = plugin.core().tasks()
        .of(plugin.host(), "BlockIntegrations/UtilityUpgrades");
    this.levelKey = new NamespacedKey(plugin.host(), "utility-tier");
    this.ownerKey = new NamespacedKey(plugin.host(), "utility-owner");
    this.guards = new GuardBees(this);
  }

  void start() {
    var stages = plugin.core().priority().stages();
    stages.handle(plugin.host(), PlayerInteractEvent.class, EventStage.ACT, this::interact);
    stages.handle(plugin.host(), BlockDispenseEvent.class, EventStage.ACT, this::dispense);
    stages.handle(plugin.host(), PrepareItemEnchantEvent.class, EventStage.ACT, this::prepare);
    stages.handle(plugin.host(), EnchantItemEvent.class, EventStage.ACT, this::enchant);
    stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.ACT, this::mine);
    stages.handle(plugin.host(), BlockPlaceEvent.class, EventStage.ACT, this::place);
    guards.start();
  }

  void stop() {
    tasks.close();
    // Pending pickups are settled directly here, and the copy lets finishPickup remove entries
    // from pendingBreaks during iteration.
    Map.copyOf(pendingBreaks).forEach(this::finishPickup);
    guards.stop();
  }

  /** Returns the effective tier only for a currently loaded, enabled block of the same type. */
  int tier(Block block, UtilityUpgrade must) {
    // Chunk coordinates are block coordinates shifted right by 4, e.g. x = -1 gives chunk -1;
    // unloaded blocks, other block types and disabled features all report tier 0.
    if (block == null
        || !block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
        || UtilityUpgrade.forBlock(block.getType()) != must
        || !plugin.on(must.feature)) return 0;
    return level((TileState) block.getState());
  }

  private int level(TileState state) {
    // An absent key reads as 0, and out-of-range values are clamped, e.g. a stored 5 reads as 2
    // and -1 reads as 0.
    return Math.clamp(
        state.getPersistentDataContainer().getOrDefault(levelKey, PersistentDataType.INTEGER, 0),
        0, 2);
  }

  private String owner(TileState state) {
    return state.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
  }

  /** Unowned blocks may be managed by anyone; owned ones only by their owner or an admin. */
  private boolean mayManage(Player player, Block block) {
    // Compared against the UUID string that purchase stores.
    var owner = owner((TileState) block.getState());
    return owner == null
        || owner.equals(player.getUniqueId().toString())
        || player.hasPermission("blockintegrations.admin");
  }

  /** Usage is a build operation and therefore must pass every {@code build} restriction. */
  boolean region(org.bukkit.Location from, org.bukkit.Location to) {
    // Both ends must pass TrapManager.allowedRegion and sit in no region whose build flag is
    // explicitly false; a missing flag counts as allowed, and the second lookup is skipped when
    // from equals to.
    var regions = plugin.core().area().regions();
    return TrapManager.allowedRegion(regions, from, to)
        && regions.at(from).stream().noneMatch(r -> Boolean.FALSE.equals(r.flags().get("build")))
        && (from.equals(to) || regions.at(to).stream()
            .noneMatch(r -> Boolean.FALSE.equals(r.flags().get("build"))));
  }

  private boolean nearby(Player p, Block b) {
    // 64.0 is 8 squared, so the player must be within 8 blocks of the block's centre.
    return p.isOnline() && p.getWorld().equals(b.getWorld())
        && p.getLocation().distanceSquared(b.getLocation().add(0.5, 0.5, 0.5)) <= 64.0;
  }

  private void interact(PlayerInteractEvent event) {
    var player = event.getPlayer();
    var block = event.getClickedBlock();
    if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) return;
    // Only sneaking clicks that the block may still handle and that are not left to vanilla open
    // the dialog.
    if (!player.isSneaking()
        || event.useInteractedBlock() == Event.Result.DENY
        || VanillaClicks.leaveToVanilla(event)) return;
    var type = UtilityUpgrade.forBlock(block.getType());
    if (type == null || !plugin.on(type.feature)
        || !player.hasPermission(UPGRADE)) return;
    if (!mayManage(player, block)
        || !region(block.getLocation(), block.getLocation())
        || !BuildProbeEvent.mayBuild(player, block)) return;
    // The event is cancelled only once every check has passed, so failed checks leave the click to
    // normal handling.
    event.setCancelled(true);

    // This tier is captured by the button below as the expected level, so purchase reports CHANGED
    // if the block was upgraded after the dialog opened.
    int level = tier(block, type);
    var name = plugin.lang().plain(player, type.feature.label());
    var body = new ArrayList<DialogBody>();
    body.add(DialogBody.plainMessage(plugin.lang().component(player, type.feature.description())));
    body.add(DialogBody.plainMessage(plugin.lang().component(player, "workstation.level",
        "upgrade", name, "level", level, "max", 2)));
    // The spawn delay is shown only for upgraded spawners.
    if (type == UtilityUpgrade.SPAWNER && level > 0)
      body.add(DialogBody.plainMessage(plugin.lang().component(player,
          "spawner-delay", "ticks", ((CreatureSpawner) block.getState()).getDelay())));
    // At tier 2 the dialog has no button; otherwise one button offers tier level + 1 at
    // type.cost(level).
    List<DialogButton> buttons = level == 2 ? List.of()
        : List.of(new DialogButton(plugin.lang().component(player, "upgrade.button",
            "upgrade", name, "next", level + 1, "cost", type.cost(level)),
            (p, response) -> {
              var result = purchase(p, block, type, level);
              // NO_PERMISSION, DENIED, AREA_DENIED and any other outcome all map to the "denied"
              // message.
              String message = switch (result.outcome()) {
                case DONE -> "upgraded";
                case CHANGED -> "changed";
                case NEED_XP -> "need-xp";
                case STORAGE -> "unavailable";
                default -> "denied";
              };
              plugin.lang().send(p, "workstation." + message);
            }));
    // nearby is passed as a per-player check, so the dialog ties itself to staying within 8 blocks
    // of the block.
    plugin.core().dialogs().open(plugin.host(), player,
        new DialogRequest(plugin.lang().component(player, type.feature.label()), body, List.of(),
            buttons, p -> nearby(p, block), () -> {}, "Schließen", 1));
  }

  /** A held dialog is never a receipt; the actor and block are rechecked at the payment boundary. */
  UpgradeResult purchase(Player player, Block block, UtilityUpgrade type, int expected) {
    if (!player.hasPermission(UPGRADE)) return UpgradeResult.of(UpgradeResult.Outcome.NO_PERMISSION);
    // Every check from interact is repeated here, because the button may be pressed long after the
    // dialog opened.
    if (!nearby(player, block) || !plugin.on(type.feature)
        || UtilityUpgrade.forBlock(block.getType()) != type || !mayManage(player, block)) {
      return UpgradeResult.of(UpgradeResult.Outcome.DENIED);
    }
    if (!region(block.getLocation(), block.getLocation())
        || !BuildProbeEvent.mayBuild(player, block)) {
      return UpgradeResult.of(UpgradeResult.Outcome.AREA_DENIED);
    }
    var state = (TileState) block.getState();
    // CHANGED covers both a tier that moved since the dialog and a block already at the maximum.
    if (level(state) != expected || expected >= 2) return UpgradeResult.of(UpgradeResult.Outcome.CHANGED);

    int cost = type.cost(expected);
    // Creative players are upgraded without paying, and nothing is refunded to them on failure.
    boolean paid = player.getGameMode() != GameMode.CREATIVE;
    if (paid && !plugin.core().player().withdrawExperience(player, cost))
      return UpgradeResult.of(UpgradeResult.Outcome.NEED_XP);
    // Ownership is claimed only by the first buyer; later purchases keep the existing owner.
    if (owner(state) == null)
      state.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING,
          player.getUniqueId().toString());
    state.getPersistentDataContainer().set(levelKey, PersistentDataType.INTEGER, expected + 1);
    // update(false, false) neither forces nor applies physics, so it fails if the block changed
    // type; the experience is then refunded. Example: a 0 to 1 upgrade that fails gives back
    // type.cost(0).
    if (!state.update(false, false)) {
      if (paid) plugin.core().player().depositExperience(player, cost);
      return UpgradeResult.of(UpgradeResult.Outcome.STORAGE);
    }
    // Upgraded hives are handed to the guard bees.
    if (type == UtilityUpgrade.HIVE) guards.remember(block);
    player.playSound(block.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.6F, 1F);
    return new UpgradeResult(UpgradeResult.Outcome.DONE, expected + 1, cost);
  }

  void dispense(BlockDispenseEvent event) {
    var block = event.getBlock();
    // A null crop means this tier and item plant nothing, and the dispense goes ahead as usual.
    var crop = UtilityUpgrade.crop(
        tier(block, UtilityUpgrade.PLANTER), event.getItem().getType());
    // Only plain seeds without item meta are planted.
    if (crop == null || event.getItem().hasItemMeta()) return;
    var facing = ((Directional) block.getBlockData()).getFacing();
    // Skip when the target column is not loaded.
    if (!block.getWorld().isChunkLoaded(
        (block.getX() + facing.getModX()) >> 4, (block.getZ() + facing.getModZ()) >> 4))
      return;
    var target = block.getRelative(facing);
    if (!farmland(target)) return;
    // A single-seed copy serves both for the later removal and to record which crop was planned.
    var seed = event.getItem().clone();
    seed.setAmount(1);
    // The vanilla dispense is always cancelled here; the seed leaves the dispenser only if the
    // deferred task plants it.
    event.setCancelled(true);
    tasks.now(() -> {
      // Plant only if nothing changed meanwhile and the seed is actually removed from the dispenser.
      if (!event.isCancelled()
          || UtilityUpgrade.crop(tier(block, UtilityUpgrade.PLANTER), seed.getType()) != crop
          || ((Directional) block.getBlockData()).getFacing() != facing
          || !target.getWorld().isChunkLoaded(
              target.getX() >> 4, target.getZ() >> 4)
          || !farmland(target)) return;
      var dispenser = (Dispenser) block.getState();
      var id = owner(dispenser);
      // The owner is resolved from the stored UUID; an offline owner gives null and the planting
      // is skipped.
      var actor = id == null ? null : Bukkit.getPlayer(UUID.fromString(id));
      // The owner must be online and allowed to build; otherwise the seed stays in the dispenser.
      if (actor == null
          || !region(block.getLocation(), target.getLocation())
          || !BuildProbeEvent.mayBuild(actor, block)
          || !BuildProbeEvent.mayBuild(actor, target, seed.getType())) return;
      // removeItem returns the items it could not remove, so the crop is placed only when the one
      // seed was taken out.
      if (dispenser.getInventory().removeItem(seed).isEmpty()) target.setType(crop);
    });
  }

  /** An empty block above farmland, inside the world's height range. */
  private static boolean farmland(Block target) {
    // Requiring y above the minimum height keeps the block below inside the world.
    return target.isEmpty()
        && target.getY() > target.getWorld().getMinHeight()
        && target.getRelative(BlockFace.DOWN).getType() == Material.FARMLAND;
  }

  void prepare(PrepareItemEnchantEvent event) {
    offers.remove(event.getEnchanter());
    var table = event.getEnchantBlock();
    int tier = tier(table, UtilityUpgrade.TABLE);
    if (tier == 0 || !region(table.getLocation(), table.getLocation())) return;
    // Only the third offer, index 2, is ever raised.
    var offer = event.getOffers()[2];
    if (offer == null) return;
    int vanilla = offer.getCost();
    int cost = UtilityUpgrade.offer(vanilla, tier, extraShelves(table, tier));
    // An unchanged cost leaves vanilla's offer as it was and records nothing.
    if (cost == vanilla) return;
    int originalLevel = offer.getEnchantmentLevel();
    int shown = enchantLevel(offer.getEnchantment(), originalLevel, cost, tier);
    // The item is cloned so the snapshot is compared in enchant as it was at prepare time.
    offers.put(event.getEnchanter(), new TableOffer(BlockKey.of(table),
        event.getItem().clone(), tier, vanilla, cost, offer.getEnchantment(), originalLevel, shown));
    offer.setCost(cost);
    offer.setEnchantmentLevel(shown);
  }

  /** Counts bookshelves beyond vanilla's range, up to 2 + tier blocks away, in loaded chunks only. */
  private int extraShelves(Block table, int tier) {
    // Tier 1 gives radius 3: a 7x7 square minus the inner 5x5 is 24 columns, each checked at
    // heights 0 and 1, for at most 48 shelves; tier 2 gives 56 columns and at most 112.
    int radius = 2 + tier;
    int shelves = 0;
    for (int x = -radius; x <= radius; x++)
      for (int z = -radius; z <= radius; z++) {
        // Columns within 2 blocks, by the larger axis distance, are vanilla's own range and are
        // skipped.
        if (Math.max(Math.abs(x), Math.abs(z)) <= 2) continue;
        if (!table.getWorld().isChunkLoaded(
            (table.getX() + x) >> 4, (table.getZ() + z) >> 4)) continue;
        for (int y = 0; y <= 1; y++)
          if (table.getY() + y < table.getWorld().getMaxHeight()
              && table.getRelative(x, y, z).getType() == Material.BOOKSHELF) shelves++;
      }
    return shelves;
  }

  /** Above cost 30 with overenchanting on, raises the level by up to the tier, capped by config. */
  private int enchantLevel(Enchantment enchantment, int vanilla, int cost, int tier) {
    // Example: vanilla level 3 at tier 2 and cost 35 with a default cap of max level + 2; if the
    // max level is 4 the cap is 6 and the result is min(6, 5) = 5.
    if (!plugin.on(Feature.OVERENCHANT) || cost <= 30) return vanilla;
    int cap = plugin.getConfig().getInt(
        "enchanting-tables.caps." + enchantment.getKey(), enchantment.getMaxLevel() + tier);
    // The configured cap is clamped to 1..255 before use.
    return Math.min(Math.clamp(cap, 1, 255), vanilla + tier);
  }

  void enchant(EnchantItemEvent event) {
    var offer = offers.get(event.getEnchanter());
    // Only the third button, index 2, can match a recorded offer.
    if (offer == null || event.whichButton() != 2) return;
    var table = event.getEnchantBlock();
    // A different table, cost, item or hint means this is not the recorded offer, and the
    // enchantment goes ahead unchanged.
    if (!offer.table().equals(BlockKey.of(table))
        || offer.cost() != event.getExpLevelCost()
        || !offer.item().isSimilar(event.getItem())
        || !offer.hint().equals(event.getEnchantmentHint())) return;
    int tier = tier(table, UtilityUpgrade.TABLE);
    // Tier, region, cost and shown level are recomputed; any difference from prepare time cancels
    // the enchantment.
    if (tier != offer.tier() || !region(table.getLocation(), table.getLocation())
        || UtilityUpgrade.offer(offer.vanillaCost(), tier, extraShelves(table, tier)) != offer.cost()
        || enchantLevel(offer.hint(), offer.vanillaLevel(), offer.cost(), tier)
            != offer.shownLevel()) {
      event.setCancelled(true);
      return;
    }
    var enchantments = event.getEnchantsToAdd();
    // Enchantments that conflict with the hint are dropped, though the hint itself is kept.
    enchantments.keySet().removeIf(e -> !e.equals(offer.hint()) && e.conflictsWith(offer.hint()));
    // The other enchantments are raised by the same rule as the hint.
    enchantments.replaceAll((e, level) -> enchantLevel(e, level, offer.cost(), tier));
    // The hinted enchantment gets exactly the level that was shown.
    enchantments.put(offer.hint(), offer.shownLevel());
  }

  void mine(BlockBreakEvent event) {
    var block = event.getBlock();
    // Spawners whose tier is not portable break the vanilla way.
    if (!UtilityUpgrade.portable(tier(block, UtilityUpgrade.SPAWNER))) return;
    var player = event.getPlayer();
    if (!player.hasPermission(PICKUP)
        || !mayManage(player, block)
        || !region(block.getLocation(), block.getLocation())) {
      // A refused player cannot break the spawner at all.
      event.setCancelled(true);
      return;
    }
    // Breaks without drops, and creative breaks, go ahead without a packed item.
    if (!event.isDropItems() || player.getGameMode() == GameMode.CREATIVE) return;

    // Suppress the vanilla drop; the packed spawner is dropped next tick if the break went through.
    var key = BlockKey.of(block);
    if (pendingBreaks.containsKey(key)) {
      event.setCancelled(true);
      return;
    }
    // The spawner is packed now, while its state is still present.
    var record = new Pickup(event, pack((CreatureSpawner) block.getState()));
    pendingBreaks.put(key, record);
    event.setDropItems(false);
    event.setExpToDrop(0);
    // A scheduled drop and stop() may both reach finishPickup; the remove(key, record) check in
    // finishPickup lets only the first one drop.
    tasks.now(() -> finishPickup(key, record));
  }

  private void finishPickup(BlockKey key, Pickup record) {
    var event = record.event();
    var block = event.getBlock();
    // The item drops only if the break stayed uncancelled, drops stayed off and the spawner is
    // really gone.
    if (!pendingBreaks.remove(key, record) || event.isCancelled()
        || event.isDropItems() || block.getType() == Material.SPAWNER) return;
    block.getWorld().dropItemNaturally(block.getLocation(), record.item());
    plugin.getLogger().info("Portable spawner mined by "
        + event.getPlayer().getUniqueId() + " at " + key.serialize());
  }

  /** Packs the spawner's state into a spawner item. */
  static ItemStack pack(CreatureSpawner spawner) {
    var item = new ItemStack(Material.SPAWNER);
    var meta = (BlockStateMeta) item.getItemMeta();
    // The packed block state carries the tier, which place reads back through level(source).
    meta.setBlockState(spawner);
    item.setItemMeta(meta);
    return item;
  }

  void place(BlockPlaceEvent event) {
    // Build probes are not real placements.
    if (event instanceof BuildProbeEvent) return;
    if (!event.canBuild()) return;
    var block = event.getBlockPlaced();
    // Hives are not packed; an upgraded hive is handed to the guards once the placement stands.
    if (UtilityUpgrade.forBlock(block.getType()) == UtilityUpgrade.HIVE) {
      // Checked next tick, once the placement is final.
      tasks.now(() -> {
        if (!event.isCancelled()
            && block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
            && block.getState() instanceof Beehive hive && level(hive) > 0) guards.remember(block);
      });
      return;
    }
    // Only spawner items carrying a CreatureSpawner state with a portable tier are handled; others
    // place as usual.
    if (block.getType() != Material.SPAWNER
        || !(event.getItemInHand().getItemMeta() instanceof BlockStateMeta meta)
        || !meta.hasBlockState()
        || !(meta.getBlockState() instanceof CreatureSpawner source)
        || !UtilityUpgrade.portable(level(source))) return;

    // A refused placement is cancelled, so the item is kept.
    if (!plugin.on(Feature.SPAWNER)
        || !event.getPlayer().hasPermission(PICKUP)
        || event.getPlayer().getGameMode() == GameMode.CREATIVE
        || !region(block.getLocation(), block.getLocation())) {
      event.setCancelled(true);
      return;
    }
    var state = (CreatureSpawner) block.getState();
    // The placed block receives the packed spawner's settings and data before it is written.
    restore(source, state);
    // Cancel the placement if the restored state cannot be written.
    if (!state.update(false, false)) event.setCancelled(true);
  }

  /** Copies the spawner settings and persistent data from source to dest. */
  static void restore(CreatureSpawner source, CreatureSpawner dest) {
    // The spawned entity is copied only when the source has one.
    dest.setSpawnedType(source.getSpawnedType());
    var entity = source.getSpawnedEntity();
    if (entity != null) dest.setSpawnedEntity(entity);
    dest.setPotentialSpawns(source.getPotentialSpawns());
    // Reset the minimum first so setting the maximum cannot conflict with the old minimum.
    dest.setMinSpawnDelay(0);
    dest.setMaxSpawnDelay(source.getMaxSpawnDelay());
    dest.setMinSpawnDelay(source.getMinSpawnDelay());
    dest.setSpawnCount(source.getSpawnCount());
    dest.setSpawnRange(source.getSpawnRange());
    dest.setMaxNearbyEntities(source.getMaxNearbyEntities());
    dest.setRequiredPlayerRange(source.getRequiredPlayerRange());
    // The remaining countdown carries over, so a placed spawner continues from where it was mined.
    dest.setDelay(source.getDelay());
    // copyTo with replace set copies the persistent data, including the tier and owner keys,
    // overwriting existing entries.
    source.getPersistentDataContainer().copyTo(dest.getPersistentDataContainer(), true);
  }
}
