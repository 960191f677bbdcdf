/*
 * Keeps a registry of traps keyed by the position of each trap's core block, and persists it
 * through a versioned JSON state file together with the cooldowns of traps that were removed. A
 * player with permission right-clicks a trap's button. The first click registers the trap, subject
 * to storage, server-wide and per-owner limits and region rules. Later clicks fire the trap by
 * hand, and a sneak-click opens a dialog to switch mode or cooldown, or to remove it. A timer
 * every 10 ticks fires automatic traps that are ready and drops entries whose structure is gone.
 * Every change goes through save(), which merges repeated calls into one queued write.
 */
package local.blockintegrations;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionService;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

final class TrapManager {
    static final String PERMISSION = "blockintegrations.traps";
    private final BlockIntegrations plugin;
    private final TaskGroup tasks;
    private final StateFile<State> store;

    /**
     * Entries never change in place. mode() keeps readyAt, while fired() sets readyAt to now plus
     * the cooldown in seconds, so firing at now=1000 with a cooldown of 15 gives readyAt=16000.
     */
    record Entry(String key, UUID owner, BlockFace facing, TrapStructure.Type type, boolean automatic, int cooldown, long readyAt) {
        Entry mode(boolean automatic, int cooldown) { return new Entry(key, owner, facing, type, automatic, cooldown, readyAt); }
        Entry fired(long now) { return new Entry(key, owner, facing, type, automatic, cooldown, now + cooldown * 1000L); }
    }

    /**
     * The one-argument constructor is used for a fresh file and gives an empty disarmed map.
     */
    record State(List<Entry> traps, Map<String, Long> disarmed) { State(List<Entry> traps) { this(traps, Map.of()); } }

    /**
     * A LinkedHashMap, so the snapshot lists traps in the order they were registered.
     */
    private final Map<BlockKey, Entry> traps = new LinkedHashMap<>();
    /**
     * Holds the remaining cooldown of removed traps, so a trap removed and registered again at the
     * same key does not skip its cooldown.
     */
    private final Map<BlockKey, Long> disarmedUntil = new HashMap<>();
    private boolean enabled, saveQueued, defaultAutomatic;
    private int defaultCooldown;
    private double power, damage, slingPower, slingLift;

    TrapManager(BlockIntegrations plugin) {
        this.plugin = plugin;
        tasks = plugin.core().tasks().of(plugin.host(), "BlockIntegrations/Traps");
        store = new StateFile<>(plugin.getDataFolder().toPath().resolve("traps.json"), "BlockIntegrations/Traps", State.class, 1,
                Map.of(), () -> new State(List.of()), plugin.core().data().files());
    }

    void start() {
        reloadSettings();
        // The settings load first, then the saved state; only after both do the event handlers and
        // the 10-tick timer start.
        load(store.load());
        store.registerDiagnostics(plugin.core().admin().diagnostics(), plugin.host());
        handleSharedEvents(plugin.core().priority().stages());
        tasks.timer(10L, 10L, this::tick);
    }

    private void load(State state) {
        // Cooldowns that have already run out are dropped, and a key that cannot be parsed costs
        // only that one entry.
        if (state != null && state.disarmed() != null) state.disarmed().forEach((key, until) -> {
            try { if (until != null && until > System.currentTimeMillis()) disarmedUntil.put(BlockKey.parse(key), until); }
            catch (IllegalArgumentException invalid) { plugin.getLogger().warning("Invalid trap cooldown ignored"); }
        });
        if (state == null || state.traps() == null) return;
        for (Entry entry : state.traps()) {
            try {
                if (entry.owner() == null || entry.type() == null || !TrapStructure.FACES.contains(entry.facing())) continue;
                // Any stored cooldown other than 10 is turned into 15, so entries only ever hold
                // 10 or 15.
                traps.put(BlockKey.parse(entry.key()), entry.mode(entry.automatic(), entry.cooldown() == 10 ? 10 : 15));
            } catch (RuntimeException invalid) {
                // Skip the broken record and keep loading the rest.
                plugin.getLogger().warning("Invalid trap record ignored");
            }
        }
    }

    void recoverStorage(List<String> results) {
        // Unlike load(), this validator throws on the first bad record, so a damaged candidate
        // state is rejected as a whole and is not loaded in part.
        store.recover(results, () -> traps.isEmpty() && disarmedUntil.isEmpty(), state -> {
            for (Entry entry : state.traps()) {
                BlockKey.parse(entry.key());
                if (entry.owner() == null || entry.type() == null || !TrapStructure.FACES.contains(entry.facing()))
                    throw new IllegalArgumentException("invalid trap");
            }
            load(state);
        });
    }

    void reloadSettings() {
        enabled = BlockIntegrations.enabled(plugin, Feature.TRAPS);
        defaultAutomatic = plugin.getConfig().getBoolean("traps.default-automatic", true);
        // Only 10 is accepted; any other configured value, such as 12, becomes 15.
        defaultCooldown = plugin.getConfig().getInt("traps.default-cooldown-seconds", 15) == 10 ? 10 : 15;
        // A value out of range is clamped, so a throw-power of 5.0 becomes 3.0. A non-finite value
        // such as NaN falls back to the default instead.
        power = bounded(plugin.getConfig().getDouble("traps.throw-power", 2.0), 0.5, 3.0, 2.0);
        damage = bounded(plugin.getConfig().getDouble("traps.spike-damage", 6.0), 0.0, 40.0, 6.0);
        slingPower = bounded(plugin.getConfig().getDouble("traps.sling-power", 2.0), 0.5, 3.0, 2.0);
        slingLift = bounded(plugin.getConfig().getDouble("traps.sling-lift", 1.1), 0.2, 2.0, 1.1);
    }

    private static double bounded(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }

    private State snapshot() {
        Map<String, Long> cooldowns = new HashMap<>();
        // Only cooldowns still running are written, so expired ones are not carried into the file.
        disarmedUntil.forEach((key, until) -> { if (until > System.currentTimeMillis()) cooldowns.put(key.serialize(), until); });
        return new State(List.copyOf(traps.values()), cooldowns);
    }

    /**
     * The task group is closed before the final direct save, so no queued save can run after
     * shutdown.
     */
    void shutdown() { tasks.close(); store.save(snapshot()); }

    private void save() {
        // While a save is queued, more calls do nothing; the single task writes whatever snapshot
        // is current when it runs.
        if (saveQueued) return;
        saveQueued = true;
        tasks.now(() -> {
            saveQueued = false;
            store.save(snapshot());
        });
    }

    void handleSharedEvents(EventStages stages) {
        stages.handle(plugin.host(), PlayerInteractEvent.class, EventStage.ACT, this::interact);
        stages.handle(plugin.host(), BlockPistonExtendEvent.class, EventStage.ADJUST, this::piston);
    }

    public void interact(PlayerInteractEvent event) {
        if (VanillaClicks.leaveToVanilla(event)) return;
        if (!enabled || event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK ||
                event.getClickedBlock() == null || !event.getPlayer().hasPermission(PERMISSION)) return;
        Block clicked = event.getClickedBlock();
        TrapStructure.Shape shape = TrapStructure.isButton(clicked) ? TrapStructure.fromButton(clicked) : null;
        // An admin inspection path: a sneaking admin within 8 blocks clicks the core block of a
        // registered trap whose structure is broken, and confirms its removal.
        if (shape == null && TrapStructure.type(clicked.getType()) != null && playerMayInspect(event.getPlayer(), clicked)) {
            BlockKey key = BlockKey.of(clicked); Entry entry = traps.get(key);
            if (entry != null && TrapStructure.detect(clicked, entry.facing()) == null) {
                event.setCancelled(true);
                plugin.confirm(event.getPlayer(), "trap.remove", plugin.lang().component(event.getPlayer(), "trap-incomplete"),
                        p -> traps.get(key) == entry && playerMayInspect(p, clicked) &&
                                TrapStructure.detect(clicked, entry.facing()) == null, p -> {
                            // Removing a trap early keeps its remaining cooldown in disarmedUntil.
                            if (!ready(entry, System.currentTimeMillis())) disarmedUntil.put(key, entry.readyAt());
                            traps.remove(key);
                            save();
                        }, p -> {});
                return;
            }
        }
        if (shape == null || !BlockIntegrations.flags(plugin).tell(PluginFlags.Key.TRAPS, event.getPlayer(), shape.core().getLocation())) return;
        event.setCancelled(true);
        Player player = event.getPlayer(); BlockKey key = BlockKey.of(shape.core()); Entry entry = traps.get(key);
        if (entry == null) {
            if (store.readOnly()) {
                plugin.lang().send(player, "trap-storage");
                return;
            }
            // There are two limits: 2,048 traps server-wide and 32 per owner. The owner count
            // scans every entry.
            if (traps.size() >= 2_048) {
                plugin.lang().send(player, "trap-server-limit", "count", traps.size());
                return;
            }
            long owned = traps.values().stream().filter(t -> t.owner().equals(player.getUniqueId())).count();
            if (owned >= 32) {
                plugin.lang().send(player, "trap-owner-limit", "count", owned);
                return;
            }
            if (!allowedRegion(plugin.core().area().regions(), shape.core().getLocation(), shape.core().getLocation())) {
                plugin.lang().send(player, "trap.denied");
                return;
            }
            entry = new Entry(key.serialize(), player.getUniqueId(), shape.facing(), shape.type(), defaultAutomatic,
                    defaultCooldown, disarmedUntil.getOrDefault(key, 0L));
            traps.put(key, entry);
            save();
            plugin.lang().send(player, "trap.registered", "seconds", defaultCooldown,
                    "mode", plugin.lang().plain(player, defaultAutomatic ? "trap.auto" : "trap.manual"));
        }
        // This also runs right after registration. It denies a stored trap whose type or facing no
        // longer matches the built shape, for example a trap rebuilt facing a different way.
        if (!owner(player, entry) || entry.type() != shape.type() || entry.facing() != shape.facing()) {
            plugin.lang().send(player, "trap.denied");
            return;
        }
        if (player.isSneaking()) menu(player, key);
        else {
            long now = System.currentTimeMillis();
            // The remaining milliseconds are rounded up to whole seconds: 1,500 ms gives
            // (1500+999)/1000 = 2, and 1 ms gives 1.
            if (!ready(entry, now)) plugin.lang().send(player, "trap.cooldown", "seconds",
                    Math.max(1, (entry.readyAt() - now + 999) / 1_000));
            else if (!fire(key, entry, shape, now, true)) plugin.lang().send(player, "trap.no-target");
        }
    }

    private boolean playerMayInspect(Player player, Block block) {
        // A limit of 64.0 squared distance means a reach of 8 blocks.
        return player.isSneaking() && player.hasPermission("blockintegrations.admin") &&
                player.getWorld().equals(block.getWorld()) &&
                player.getLocation().distanceSquared(block.getLocation()) <= 64.0 &&
                BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.TRAPS, player, block.getLocation());
    }

    private boolean owner(Player player, Entry entry) {
        // The owner still needs the trap permission; an admin can manage any owner's trap.
        return player.hasPermission(PERMISSION) && (entry.owner().equals(player.getUniqueId()) || player.hasPermission("blockintegrations.admin"));
    }

    private void menu(Player player, BlockKey key) {
        // The dialog is rebuilt after every button press, so the status text shows the new values.
        Entry entry = traps.get(key); if (entry == null || !canManage(player, key)) return;
        Lang lang = plugin.lang();
        List<DialogBody> body = List.of(DialogBody.plainMessage(lang.component(player, "trap.status", "type",
                lang.plain(player, "trap.type." + entry.type().name().toLowerCase(Locale.ROOT)), "mode",
                lang.plain(player, entry.automatic() ? "trap.auto" : "trap.manual"), "seconds", entry.cooldown())));
        List<DialogButton> buttons = List.of(
                new DialogButton(lang.component(player, "trap.toggle"), (p, response) -> {
                    if (!canManage(p, key)) return;
                    Entry current = traps.get(key); traps.put(key, current.mode(!current.automatic(), current.cooldown())); save(); menu(p, key); }),
                new DialogButton(lang.component(player, "trap.change-cooldown"), (p, response) -> {
                    if (!canManage(p, key)) return;
                    // The cooldown alternates between 10 and 15 seconds.
                    Entry current = traps.get(key); traps.put(key, current.mode(current.automatic(), current.cooldown() == 10 ? 15 : 10)); save(); menu(p, key); }),
                new DialogButton(lang.component(player, "trap.remove"), (p, response) -> {
                    if (!canManage(p, key)) return;
                    // As with the admin removal, a trap that is still cooling down leaves its
                    // readyAt in disarmedUntil.
                    if (!ready(traps.get(key), System.currentTimeMillis())) disarmedUntil.put(key, traps.get(key).readyAt()); traps.remove(key); save(); }));
        plugin.core().dialogs().open(plugin.host(), player, new DialogRequest(lang.component(player, "trap.title"), body, List.of(),
                buttons, p -> canManage(p, key), () -> {}, "Schließen", 1));
    }

    private boolean canManage(Player player, BlockKey key) {
        Entry entry = traps.get(key);
        Block core = loaded(key);
        // The trap must be in a loaded chunk in the player's world, within 8 blocks, with its
        // structure intact and in a region that allows traps.
        return enabled && entry != null && owner(player, entry) && player.isOnline() && core != null &&
                core.getWorld().equals(player.getWorld()) &&
                core.getLocation().distanceSquared(player.getLocation()) <= 64.0 &&
                TrapStructure.detect(core, entry.facing()) != null &&
                allowedRegion(plugin.core().area().regions(), core.getLocation(), core.getLocation());
    }

    void tick() {
        if (!enabled) return;
        // Expired disarm records are pruned on each tick that runs while traps are enabled.
        long now = System.currentTimeMillis(); disarmedUntil.values().removeIf(until -> until <= now);
        // The loop iterates over a copy because it removes and replaces entries as it goes.
        for (var pair : List.copyOf(traps.entrySet())) {
            Entry entry = pair.getValue();
            // Traps that are still cooling down are skipped before any block lookup.
            if (!ready(entry, now)) continue;
            Block core = loaded(pair.getKey());
            if (core == null) continue;
            // A core block of a different type ends the trap at once, with no chunk check.
            if (TrapStructure.type(core.getType()) != entry.type()) {
                traps.remove(pair.getKey());
                save();
                continue;
            }
            TrapStructure.Shape shape = TrapStructure.detect(core, entry.facing());
            if (shape == null || shape.type() != entry.type()) {
                // Only drop an incomplete trap once every chunk around it is loaded.
                boolean loaded = true;
                // The four corners at ±2 blocks are checked, with >>4 giving chunk coordinates.
                // For example, x=15 checks 13>>4=0 and 17>>4=1. A trap on a chunk edge is
                // therefore not dropped because its neighbour is unloaded.
                for (int x : new int[]{core.getX() - 2, core.getX() + 2})
                    for (int z : new int[]{core.getZ() - 2, core.getZ() + 2})
                        loaded &= core.getWorld().isChunkLoaded(x >> 4, z >> 4);
                if (loaded) {
                    traps.remove(pair.getKey());
                    save();
                }
                continue;
            }
            // Manual traps are kept but never fired by the timer.
            if (!entry.automatic() || !BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.TRAPS, core.getLocation())) continue;
            fire(pair.getKey(), entry, shape, now, false);
        }
    }

    static boolean ready(Entry entry, long now) { return now >= entry.readyAt(); }

    private boolean fire(BlockKey key, Entry entry, TrapStructure.Shape shape, long now, boolean manual) {
        if (!ready(entry, now)) return false;
        Location center = shape.core().getLocation().add(0.5, 0.5, 0.5);
        if (!allowedRegion(plugin.core().area().regions(), center, center)) return false;
        boolean fired = false;
        // The 4-block search box is then narrowed by inFront to a reach of 3 in front of the
        // facing.
        for (Entity entity : center.getWorld().getNearbyEntities(center, 4, 4, 4)) {
            if (!(entity instanceof LivingEntity mob) || !hostile(mob)) continue;
            Vector point = mob.getBoundingBox().getCenter();
            // The mob's bounding-box centre is used both for the direction test and for line of
            // sight.
            if (!TrapStructure.inFront(point.clone().subtract(center.toVector()), shape.facing(), 3) ||
                    !allowedRegion(plugin.core().area().regions(), center, mob.getLocation()) ||
                    !visible(center, shape.facing(), point)) continue;
            // Listeners can cancel each hit. The mob is checked again afterwards, since a listener
            // may have removed or killed it.
            TrapTriggerEvent event = new TrapTriggerEvent(shape.core(), mob, entry.owner());
            plugin.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled() || !mob.isValid() || mob.isDead()) continue;
            // The cooldown starts once, at the first hit, but every matching mob in the same
            // firing is still affected.
            if (!fired) {
                traps.put(key, entry.fired(now));
                save();
                fired = true;
            }
            switch (entry.type()) {
                case THROW -> mob.setVelocity(TrapStructure.launch(shape.facing(), power));
                case SPIKES -> {
                    // Spike damage is credited to the owner only when the trap is fired by hand
                    // and the owner is online.
                    Player owner = manual ? Bukkit.getPlayer(entry.owner()) : null;
                    if (owner == null) mob.damage(damage); else mob.damage(damage, owner);
                }
                // The slowness lasts 100 ticks, at amplifier 2.
                case TAR -> mob.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
                case SLING -> mob.setVelocity(TrapStructure.sling(shape.facing(),
                        shape.button().getLocation().toVector().subtract(shape.core().getLocation().toVector()), slingPower, slingLift));
            }
        }
        // One sound and one particle burst are played per firing, however many mobs were hit.
        if (fired) {
            center.getWorld().playSound(center, "minecraft:block.piston.extend", 1, 0.8f);
            Particle effect = switch (entry.type()) {
                case THROW, SLING -> Particle.POOF; case TAR -> Particle.FALLING_HONEY; case SPIKES -> Particle.CRIT;
            };
            center.getWorld().spawnParticle(effect, center.clone().add(shape.facing().getDirection().multiply(0.7)),
                    12, 0.6, 0.3, 0.6, 0.03);
        }
        return fired;
    }

    static boolean hostile(LivingEntity mob) {
        if (!(mob instanceof Enemy) || !mob.isValid() || mob.isDead() || mob.isInvulnerable()) return false;
        if (mob instanceof Tameable pet && pet.isTamed()) return false;
        // Tagged entities are exempt; neutral mobs only count while provoked.
        if (mob.getScoreboardTags().contains("no-traps") || mob.getScoreboardTags().contains("npc")) return false;
        // Endermen count only while screaming or targeting something, zombified piglins only while
        // angry, and piglins only while they have a target.
        if (mob instanceof Enderman man && !BukkitFeatures.screaming(man) && man.getTarget() == null) return false;
        if (mob instanceof PigZombie pig && !pig.isAngry()) return false;
        return !(mob instanceof Piglin piglin) || piglin.getTarget() != null;
    }

    static boolean allowedRegion(RegionService service, Location origin, Location target) {
        // A restricted region kind at either point denies the action. After that, both points must
        // share the same top "city" region id, or both must be in none.
        for (Location location : List.of(origin, target)) for (Region region : service.at(location))
            if (Set.of("arena", "arena-zone", "spawn", "safe", "market").contains(region.kind())) return false;
        return service.top(origin, "city").map(Region::id).equals(service.top(target, "city").map(Region::id));
    }

    private static boolean visible(Location center, BlockFace face, Vector target) {
        // The ray starts 0.55 blocks out along the facing, which is just past the core block's
        // face at 0.5. The ray ignores fluids and passes through passable blocks.
        Location source = center.clone().add(face.getDirection().multiply(0.55));
        Vector direction = target.clone().subtract(source.toVector());
        double length = direction.length();
        // A target less than 0.01 away counts as visible, which avoids normalizing a zero-length
        // vector.
        return length < 0.01 || source.getWorld().rayTraceBlocks(source, direction.normalize(), length,
                FluidCollisionMode.NEVER, true) == null;
    }

    private static Block loaded(BlockKey key) {
        World world = Bukkit.getWorld(key.worldId());
        // This gives null for a missing world, an unloaded chunk or a y outside the world's
        // height, so no chunk is loaded just to look.
        return world == null || !world.isChunkLoaded(key.chunkX(), key.chunkZ()) || key.y() < world.getMinHeight() ||
                key.y() >= world.getMaxHeight() ? null : world.getBlockAt(key.x(), key.y(), key.z());
    }

    public void piston(BlockPistonExtendEvent event) {
        // A piston whose own block is registered as a trap core is kept from extending.
        if (traps.containsKey(BlockKey.of(event.getBlock())) && BlockIntegrations.flags(plugin).allowed(PluginFlags.Key.TRAPS, event.getBlock().getLocation())) event.setCancelled(true);
    }
}
