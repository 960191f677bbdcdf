package local.blockintegrations;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._parsersDebuggerEtc.debugger.DebugMessages;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Tracks combination blocks and handles their placement, breaking, drops,
 * warp pad sharing and interaction menus.
 */
final class ComboManager implements Listener {
    private final BlockIntegrations plugin;

    /** Active combos keyed by the control block. */
    private final Map<BlockKey, Combo> combos = new HashMap<>();
    private final Map<UUID, Long> lastDamageTick    = new HashMap<>();
    private final Map<UUID, Long>   lastHealTick       = new HashMap<>();
    private boolean                          enabled;

    /** Whether combos react to blocks at all. */
    private boolean tracking = true;
    private boolean healEnabled = true;
    private int healMinimumDistance;
    private final TaskGroup tasks;

    private final Map<UUID, Long> nextWarp = new HashMap<>();
    private final Map<UUID, Long> nextWarpPrompt = new HashMap<>();
    private int    warpMaxPerPlayer;
    private final LiftGripper      liftGripper;
    /** Blaze Burner and Energizer fuel/timing behaviour. */
    private final FuelMachines       fuelMachines;

    private Component name(CommandSender viewer, ComboType type) {
        return plugin.lang().component(viewer, type.nameKey()).colorIfAbsent(type.color);
    }

    void handleBlockEvents(EventStages stages) {
        stages.handle(plugin.host(), BlockPlaceEvent.class, EventStage.ADJUST, this::onHealBlockPlace);
        stages.handle(plugin.host(), BlockPlaceEvent.class, EventStage.OBSERVE, this::onBlockPlace);
        stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.OBSERVE, this::onBlockBreak);
        stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.PROTECT, this::protectPortableDrop);
        stages.handle(plugin.host(), BlockBreakEvent.class, EventStage.PROTECT, this::onPublicPadBreak);
    }

    private void protectPortableDrop(BlockBreakEvent event) {
        // Sneaking or silk touch lets the break go ahead. Otherwise an upgraded combo on a Booster
        // control material cannot be broken.
        if (!tracking || event.isCancelled() || event.getPlayer().isSneaking()) return;
        Material type = event.getBlock().getType();
        if (!ComboType.BOOSTER.isControl(type)) return;
        Combo combo = combos.get(BlockKey.of(event.getBlock()));
        if (combo == null || !combo.type.isControl(type) || event.getPlayer().getInventory()
                .getItemInMainHand().containsEnchantment(Enchantment.SILK_TOUCH)) return;
        // Any upgrade path above level 0 is enough to block the break.
        for (ComboUpgrade path : ComboUpgrade.values())
            if (combo.level(path) > 0) {
                event.setCancelled(true);
                plugin.lang().send(event.getPlayer(), "break-upgraded");
                return;
            }
    }

    public void onHealBlockPlace(BlockPlaceEvent event) {
        // A build probe is not a real placement.
        if (event instanceof BuildProbeEvent) return;
        // The control may be the placed block or up to two above it, but only within the detected
        // type's height. Any refusal cancels the whole placement.
        if (tracking && BlockIntegrations.flags(plugin) != PluginFlags.NONE)
            for (int up = 0; up <= 2; up++) {
                Block control = up == 0 ? event.getBlockPlaced() : event.getBlockPlaced().getRelative(0, up, 0);
                ComboType type = ComboType.detect(control);
                if (type == null || up >= type.height || !typeEnabled(type)) continue;
                if (!BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, event.getPlayer(), control.getLocation())) {
                    event.setCancelled(true);
                    return;
                }
            }
        if (tracking && BlockIntegrations.flags(plugin) != PluginFlags.NONE) {
            PortableBlockData.State portable = plugin.portableBlocks().read(event.getItemInHand());
            // A portable combo item also needs the combo flag at the spot where it is placed.
            if (portable != null && portable.kind().equals("combo")
                    && !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, event.getPlayer(), event.getBlockPlaced().getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
        if (!healEnabled) return;
        // Placement is refused only when it would complete a Healer too close to another heal
        // block.
        Block control = completedHealControl(event.getBlockPlaced());
        if (control == null
                || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.HEAL_BLOCK, control.getLocation())
                || !hasNearbyHealBlock(control)) return;
        event.setCancelled(true);
        plugin.lang().send(event.getPlayer(), "combo.heal-too-close",
                "distance", healMinimumDistance);
    }

    // ---- combination lifecycle ------------------------------------------------

    public void onBlockPlace(BlockPlaceEvent event) {
        // A build probe is not a real placement and must not form a combo.
        if (event instanceof BuildProbeEvent) return;
        // The item is cloned and the block and player reduced to IDs and coordinates here because
        // the work below runs later, when the event's own objects may have changed.
        if (!tracking || event.isCancelled() || !event.canBuild()) return;
        ItemStack placedItem      = event.getItemInHand().clone();
        UUID                   worldId         = event.getBlockPlaced().getWorld().getUID();
        int                               bx              = event.getBlockPlaced().getX();
        int                               by              = event.getBlockPlaced().getY();
        int                               bz              = event.getBlockPlaced().getZ();
        UUID                   playerUuid      = event.getPlayer().getUniqueId();
        BlockKey placedKey = BlockKey.of(event.getBlockPlaced());
        // Kept so a rollback can put back whatever combo held this key before the restore
        // overwrote it.
        Combo previous = combos.get(placedKey);
        // This registers the restored combo at once, before the deferred task knows whether the
        // placement stood.
        Combo restored = restorePortable(event.getBlockPlaced(), placedItem);
        tasks.now(() -> {
            World world  = Bukkit.getWorld(worldId);
            Player player = Bukkit.getPlayer(playerUuid);
            // A later handler cancelled the placement. The restored combo is removed only if it is
            // still the one mapped, so a newer entry is never dropped, and the earlier combo is
            // reinstated.
            if (event.isCancelled() || !event.canBuild()) {
                if (restored != null && combos.remove(placedKey, restored)) {
                    if (previous != null) combos.put(placedKey, previous);
                    queueSave();
                }
                return;
            }
            if (world == null) return;

            // The control can be the placed block or up to two blocks above it. The first detected
            // control ends the loop whether or not it forms, so at most one combo is handled per
            // placement.
            for (int up = 0; up <= 2; up++) {
                Block candidate = world.getBlockAt(bx, by + up, bz);
                ComboType detected = ComboType.detect(candidate);
                if (detected == null) continue;

                BlockKey comboKey = BlockKey.of(candidate);
                // Taken before recognize() registers the combo, so the limit checks and the chat
                // prompt apply only to new combos.
                boolean created = !combos.containsKey(comboKey);
                if (!typeEnabled(detected)) return;
                if (created && detected == ComboType.WARP_PAD && player != null && warpLimitReached(player)) {
                    plugin.lang().send(player, "combo.warp-pad.limit", "max", warpMaxPerPlayer);
                    return;
                }
                if (created && player != null && (detected.fuelMachine()
                                && fuelMachines.limitReached(player, detected)
                                || detected.liftOrGripper() && liftGripper.limitReached(player, detected))) {
                    plugin.lang().send(player, "fuel-machines.limit",
                            "name", plugin.lang().plain(player, detected.nameKey()),
                            "max", detected.liftOrGripper() ? liftGripper.limit(detected)
                                    : fuelMachines.limit(detected));
                    return;
                }
                if (created && player != null && detected.fuelMachine()
                        && fuelMachines.refuseForming(player, detected, candidate)) return;
                Combo recognized = recognize(candidate);
                // Only an ownerless combo is claimed. Guest sharing is offered only when the combo
                // formed is the exact one restored from the item.
                if (recognized != null && recognized.owner() == null && player != null) {
                    recognized.owner(playerUuid);
                    if (recognized == restored && restored.type == ComboType.WARP_PAD)
                        reviewGuests(player, restored, placedItem);
                    queueSave();
                    plugin.structuresChanged(playerUuid);
                }
                if (created && player != null && featureOn(detected)
                        && (enabled || hasOwnMenu(detected))) {
                    Lang lang = plugin.lang();
                    plugin.core().compat().platform().sendMessage(player,
                            lang.component(player, "combo.recognized",
                                    "name", lang.plain(player, detected.nameKey()))
                                    .append(plugin.core().message().chat().button(
                                            lang.plain(player, "chat.upgrades"),
                                            lang.plain(player, "chat.upgrades-hover"),
                                            p -> openComboFromChat(p, comboKey))));
                }
                return;
            }
        });
    }

    public void onBlockBreak(BlockBreakEvent event) {
        if (!tracking || event.isCancelled()) return;
        BlockKey key = BlockKey.of(event.getBlock());
        Combo broken = combos.get(key);
        if (broken == null) return;
        tasks.now(() -> {
            // The two-argument remove succeeds only while this same combo is still mapped. If
            // onBlockDrop has already removed it, contents are not spilled twice.
            if (!event.isCancelled() && combos.remove(key, broken)) {
                spillContents(broken);
                queueSave();
                plugin.structuresChanged(broken.owner());
            }
        });
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockDrop(BlockDropItemEvent event) {
        if (!tracking || event.isCancelled()) return;
        BlockKey key = BlockKey.of(event.getBlock());
        Combo combo = combos.get(key);
        if (combo == null || !combo.type.isControl(event.getBlockState().getType())) return;
        Map<String, Integer> levels = new HashMap<>();
        // Only supported upgrades are stored, so the item carries no levels its type cannot use.
        for (ComboUpgrade upgrade : ComboUpgrade.values())
            if (combo.type.supports(upgrade)) levels.put(upgrade.configKey, combo.level(upgrade));
        for (Item drop : event.getItems()) {
            ItemStack item = drop.getItemStack();
            // Only the first single dropped item of the control's material gets the combo data;
            // the loop then stops.
            if (item.getType() != event.getBlockState().getType() || item.getAmount() != 1) continue;
            ItemStack portable = plugin.portableBlocks().write(item, event.getPlayer(), "combo",
                    combo.type.configKey, levels, null, 0.0);
            if (combo.type == ComboType.HARVESTER)
                plugin.portableBlocks().setting(portable, "harvest_profile", combo.harvestProfile().key);
            if (combo.type == ComboType.WARP_PAD)
                plugin.portableBlocks().setting(portable, "pad_name", combo.name());
            // Sharing is written only for an owned pad that is public or has guests.
            // reviewGuests() later accepts it only from this same owner.
            if (combo.type == ComboType.WARP_PAD && combo.owner() != null
                    && (combo.publicPad() || !combo.padGuests().isEmpty())) {
                plugin.portableBlocks().setting(portable, "sharing_owner", combo.owner().toString());
                plugin.portableBlocks().setting(portable, "pad_guests",
                        String.join(",", combo.padGuests().stream().map(UUID::toString).toList()));
                plugin.portableBlocks().setting(portable, "pad_public", Boolean.toString(combo.publicPad()));
            }
            drop.setItemStack(portable);
            DebugMessages.low("[ComboManager] Combination stored on the item: " + combo.type.configKey);
            break;
        }
        // Removing here as well as in onBlockBreak is safe: whichever removes first spills the
        // contents and the other's remove fails.
        if (combos.remove(key, combo)) {
            spillContents(combo);
            queueSave();
            plugin.structuresChanged(combo.owner());
        }
    }

    /**
     * Cancels physics on a registered Sorter or Vacuum control whose
     * structure no longer matches.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onControlPhysics(BlockPhysicsEvent event) {
        if (!tracking || combos.isEmpty()) return;
        Material type = event.getBlock().getType();
        if (!ComboType.SORTER.isControl(type) && !ComboType.VACUUM.isControl(type)) return;
        Combo combo = combos.get(BlockKey.of(event.getBlock()));
        if (tracking && combo != null && (combo.type == ComboType.SORTER || combo.type == ComboType.VACUUM)
                && combo.type.isControl(event.getBlock().getType()) && !combo.type.matches(event.getBlock()))
            event.setCancelled(true);
    }

    private void reviewGuests(Player player, Combo pad, ItemStack item) {
        // Sharing is restored only for the player who owned the pad when it was broken.
        if (!player.getUniqueId().toString().equals(plugin.portableBlocks().setting(item, "sharing_owner"))) return;
        boolean makePublic = Boolean.parseBoolean(plugin.portableBlocks().setting(item, "pad_public"));
        String ids = plugin.portableBlocks().setting(item, "pad_guests");
        // 32 UUIDs of 36 characters plus 31 commas make 1183 characters, so a longer list is
        // refused before it is parsed.
        if (ids == null || ids.length() > 1184) return;
        Set<UUID> guests = new LinkedHashSet<>();
        try {
            // One malformed UUID rejects the whole list. An empty setting yields no guests, and is
            // then accepted only when the pad is being made public.
            if (!ids.isEmpty()) for (String id : ids.split(",")) guests.add(UUID.fromString(id));
        } catch (IllegalArgumentException invalid) { return; }
        if (guests.size() > 32 || (guests.isEmpty() && !makePublic)) return;
        List<String> details = new ArrayList<>(guests.stream().map(ComboManager::ownerName).toList());
        if (makePublic)
            details.add(plugin.lang().plain(player, "combo.warp-pad.public.now-public",
                    "name", warpName(player, pad)));
        // Every condition is checked again at confirmation, since the pad may have been broken,
        // reassigned or shared in the meantime.
        plugin.confirm(player, "combo.warp-pad.name", plugin.lang().component(player, "restore-sharing",
                "details", String.join(", ", details)), p -> validCombo(pad.key) == pad
                && p.getUniqueId().equals(pad.owner()) && p.hasPermission("blockintegrations.combos")
                && pad.padGuests().isEmpty() && !pad.publicPad() && BlockIntegrations.flags(plugin)
                .allowed(PluginFlags.Key.WARP_PADS, p, loadedControl(pad.key).getLocation()), p -> {
            pad.padGuests().addAll(guests);
            if (makePublic) setPadPublic(p, pad.key, true);
            queueSave();
        }, p -> {});
    }

    private Combo restorePortable(Block control, ItemStack item) {
        PortableBlockData.State state = plugin.portableBlocks().read(item);
        // Both the stored material and the combo type must match the block actually placed.
        if (state == null || !state.kind().equals("combo") || state.material() != control.getType()) return null;
        ComboType type = ComboType.byConfigKey(state.type());
        if (type == null || !type.isControl(control.getType())) return null;
        Map<ComboUpgrade, Integer> levels = new EnumMap<>(ComboUpgrade.class);
        for (ComboUpgrade upgrade : ComboUpgrade.values())
            levels.put(upgrade, state.levels().getOrDefault(upgrade.configKey, 0));
        BlockKey key = BlockKey.of(control);
        Combo restored = new Combo(key, type, levels, 10);
        if (type == ComboType.HARVESTER) restored.harvestProfile(HarvestProfile.parse(
                plugin.portableBlocks().setting(item, "harvest_profile")));
        if (type == ComboType.WARP_PAD) restored.name(WarpPads.cleanName(plugin.portableBlocks()
                .setting(item, "pad_name")));
        // Registered and saved at once. onBlockPlace rolls this back if the placement ends up
        // cancelled.
        combos.put(key, restored);
        queueSave();
        DebugMessages.low("[ComboManager] Moved combination restored: " + type.configKey);
        return restored;
    }

    public void onPlayerDamaged(EntityDamageEvent event) {
        if (healEnabled
                && event.getEntity() instanceof Player player && event.getFinalDamage() > 0)
            // Only real damage starts the Healer's delay.
            lastDamageTick.put(player.getUniqueId(),
                    (long) plugin.core().compat().platform().getCurrentTick());
    }

    @EventHandler public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Per-player timers and cooldowns are dropped on quit so these maps do not keep every
        // player who ever joined.
        lastDamageTick.remove(playerId);
        lastHealTick.remove(playerId);
        nextWarp.remove(playerId);
        nextWarpPrompt.remove(playerId);
    }

    public void onComboInteract(PlayerInteractEvent event) {
        if (VanillaClicks.leaveToVanilla(event)) return;
        if (tryOpenStorageClick(event)) return;
        if (!tracking || event.getHand() != EquipmentSlot.HAND
                || event.getAction() != Action.RIGHT_CLICK_BLOCK || !event.getPlayer().isSneaking()
                || event.getClickedBlock() == null) return;
        Block control = event.getClickedBlock();
        Combo registered = combos.get(BlockKey.of(control));
        // A slime block with no combo of its own is redirected to the control of its slime field,
        // if it has one.
        if (registered == null && control.getType() == Material.SLIME_BLOCK) {
            control = SlimeFieldStructure.controlFor(control);
            if (control == null) return;
        }
        Player player = event.getPlayer();
        registered = combos.get(BlockKey.of(control));
        ComboType detected = registered == null ? null : registered.type;
        // An unregistered block takes the first ComboType, in declaration order, whose control
        // material matches.
        if (detected == null) for (ComboType candidate : ComboType.values())
            if (candidate.isControl(control.getType())) { detected = candidate; break; }
        if (detected == null || !typeEnabled(detected)) return;
        if (!featureOn(detected) || !enabled && !hasOwnMenu(detected)) return;
        if (!player.hasPermission("blockintegrations.combos")) {
            // Without permission, only registered combos and types with their own control block
            // are blocked. Boosters and shared control materials keep their vanilla behaviour.
            if (registered != null || detected != ComboType.BOOSTER && !commonControl(detected)) {
                event.setCancelled(true);
                plugin.lang().send(player, "combo.no-use");
            }
            return;
        }
        if (!detected.matches(control)) {
            // An unregistered Booster, Launcher or shared control with no sign of a combo
            // structure is left to vanilla, with no diagnostic.
            if (registered == null && (detected == ComboType.BOOSTER
                    || detected == ComboType.LAUNCHER || commonControl(detected))
                    && !MachineDiagnostics.hasComboEvidence(detected, control)) return;
            event.setCancelled(true);
            // Non-owners without admin permission are not shown another owner's layout.
            if (registered != null && registered.owner() != null
                    && !player.hasPermission("blockintegrations.admin")
                    && !player.getUniqueId().equals(registered.owner()))
                plugin.lang().send(player, "combo.no-use");
            else sendMachineDiagnostic(player, detected,
                    MachineDiagnostics.combo(detected, control));
            return;
        }
        if (registered == null && !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.COMBOS, player, control.getLocation()))
            return;
        if (detected == ComboType.XP_BURNER
                && !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.XP_BURNER, player, control.getLocation())) return;
        // Cancelled before the limit checks, so a refused click still does not reach vanilla.
        event.setCancelled(true);
        if (registered == null && detected == ComboType.WARP_PAD && warpLimitReached(player)) {
            plugin.lang().send(player, "combo.warp-pad.limit", "max", warpMaxPerPlayer);
            return;
        }
        if (registered == null && (detected.fuelMachine() && fuelMachines.limitReached(player, detected)
                || detected.liftOrGripper() && liftGripper.limitReached(player, detected))) {
            plugin.lang().send(player, "fuel-machines.limit",
                    "name", plugin.lang().plain(player, detected.nameKey()),
                    "max", detected.liftOrGripper() ? liftGripper.limit(detected) : fuelMachines.limit(detected));
            return;
        }
        if (registered == null && detected.fuelMachine() && fuelMachines.refuseForming(player, detected, control)) return;
        Combo combo = recognize(control);
        // A combo formed on land the player cannot build on is not claimed, but its range and menu
        // are still shown.
        if (combo != null && combo.owner() == null && !BuildProbeEvent.mayBuild(player, control))
            plugin.lang().send(player, "combo.claim-denied");
        else if (combo != null && combo.owner() == null) {
            combo.owner(player.getUniqueId());
            queueSave();
            plugin.structuresChanged(player.getUniqueId());
            plugin.lang().send(player, "combo.claimed");
        }
        showRange(player, control, combo);
        openMenu(player, combo);
    }

    private void sendMachineDiagnostic(Player player, ComboType type, MachineDiagnostics.Report report) {
        Lang lang = plugin.lang();
        String machine = lang.plain(player, type.nameKey());
        if (report.state() == MachineDiagnostics.State.UNLOADED) {
            lang.send(player, "machine-diagnostic.unloaded", "machine", machine);
            return;
        }
        // A complete structure has nothing to report.
        if (report.state() == MachineDiagnostics.State.COMPLETE) return;
        lang.send(player, "machine-diagnostic.header", "machine", machine);
        for (MachineDiagnostics.Finding finding : report.findings()) lang.send(player,
                "machine-diagnostic.finding",
                "part", lang.plain(player, "machine-diagnostic.part." + finding.part()),
                "expected", MachineDiagnostics.materialName(player, finding.expected()),
                "actual", MachineDiagnostics.materialName(player, finding.actual()),
                "x", finding.x(), "y", finding.y(), "z", finding.z());
    }

}
