package local.blockintegrations;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Dispenser;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/**
 * Console-only debug command /bifuel for inspecting and driving fuel machines. It is registered only
 * when the {@code blockintegrations.fuelDebug} system property is true.
 */
final class FuelMachinesDebug {
    static final String PROPERTY = "blockintegrations.fuelDebug";

    private FuelMachinesDebug() {}

    /** Registers /bifuel when the fuelDebug system property is set; inert otherwise. */
    static void registerIfAsked(BlockIntegrations plugin, FuelMachines machines) {
        // Boolean.getBoolean reads a JVM -D system property, not plugin config. If the property is
        // absent or is anything other than "true" (any case), nothing is registered.
        if (!Boolean.getBoolean(PROPERTY)) {
            return;
        }
        try {
            // getCommandMap is found on the server's runtime class by reflection. If it is
            // missing, the catch below only logs and the plugin carries on.
            CommandMap map = (CommandMap) Bukkit.getServer().getClass()
                    .getMethod("getCommandMap").invoke(Bukkit.getServer());
            // The "blockintegrations" fallback prefix also makes the command reachable as
            // /blockintegrations:bifuel.
            map.register("blockintegrations", new Command("bifuel") {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    // Local and remote consoles are both accepted. Players and command blocks only
                    // get the refusal message.
                    if (!(sender instanceof ConsoleCommandSender)
                            && !(sender instanceof RemoteConsoleCommandSender)) {
                        sender.sendMessage("console only");
                        return true;
                    }
                    // Missing arguments, unparsable numbers and unknown enum or world names all
                    // throw RuntimeExceptions. They come back to the sender as a one-line message.
                    try {
                        run(plugin, machines, sender, args);
                    } catch (RuntimeException failure) {
                        sender.sendMessage("bifuel failed: " + failure);
                    }
                    return true;
                }
            });
            plugin.getLogger().warning("Fuel machine debug command /bifuel is registered ("
                    + PROPERTY + "); never use this on a live server.");
        } catch (ReflectiveOperationException failure) {
            plugin.getLogger().warning("Cannot register /bifuel: " + failure);
        }
    }

    /**
     * args[1..4] are world, x, y and z. Fewer arguments throw ArrayIndexOutOfBoundsException,
     * which the command wrapper reports.
     */
    private static Block block(String[] args) {
        World world = Bukkit.getWorld(args[1]);
        if (world == null) {
            throw new IllegalArgumentException("no world " + args[1]);
        }
        return world.getBlockAt(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));
    }

    private static void run(BlockIntegrations plugin, FuelMachines machines, CommandSender out, String[] args) {
        ComboManager combos = plugin.comboManager();
        // No arguments, or any unrecognised op, falls through to the dump.
        String op = args.length == 0 ? "dump" : args[0].toLowerCase(Locale.ROOT);
        switch (op) {
            // bifuel make <world> <x> <y> <z> <owner-uuid> - runs the combo recognition at that block
            // for the given owner.
            case "make" -> {
                Combo combo = combos.debugRecognize(block(args), UUID.fromString(args[5]));
                out.sendMessage("make " + (combo == null ? "none"
                        : combo.type.configKey + " " + combo.key.serialize()));
            }

            // bifuel fuel|input <world> <x> <y> <z> <material> <count> - adds stacks to the machine's
            // fuel or input storage through Inventory.addItem and reports what did not fit.
            case "fuel", "input" -> {
                BlockKey key = BlockKey.of(block(args));
                HarvesterStorage store = op.equals("fuel") ? machines.fuelStore() : machines.inputStore();
                Inventory inventory = store.inventory(key);
                Material material = Material.valueOf(args[5].toUpperCase(Locale.ROOT));
                int left = Integer.parseInt(args[6]);
                // The count is split into stacks of at most the material's max size. For example,
                // 100 cobblestone is added as 64 and then 36.
                while (left > 0) {
                    int amount = Math.min(left, material.getMaxStackSize());
                    Map<Integer, ItemStack> rest = inventory.addItem(new ItemStack(material, amount));
                    left -= amount;
                    // left has already been lowered by this stack, so adding back the rejected
                    // part gives the total not added. For example, with 100 asked, the 64 fits and
                    // only 26 of the 36 fit, so 0 + 10 = 10 are reported. A single addItem
                    // argument yields at most one leftover entry.
                    if (!rest.isEmpty()) {
                        out.sendMessage(op + ": full, " + (left + rest.values().iterator().next().getAmount()) + " not added");
                        break;
                    }
                }
                machines.saveNow();
                out.sendMessage(op + " ok used=" + store.used(key));
            }

            // bifuel range|pause|mode <world> <x> <y> <z> <value> - sets the machine's side length
            // (made odd), pause or player mode and saves.
            case "range", "pause", "mode" -> {
                BlockKey key = BlockKey.of(block(args));
                FuelMachines.State state = machines.stateFor(key);
                if (op.equals("range")) {
                    // OR-ing with 1 forces an odd side: 4 becomes 5, 5 stays 5. Zero and negatives
                    // end up as 1, for example -4 | 1 = -3, which is raised to 1.
                    state.side = Math.max(1, Integer.parseInt(args[5]) | 1);
                    state.wanted = List.of();
                }
                if (op.equals("pause")) {
                    // Any value other than "on" turns the flag off. The same holds for mode below.
                    state.paused = args[5].equalsIgnoreCase("on");
                }
                if (op.equals("mode")) {
                    state.playerMode = args[5].equalsIgnoreCase("on");
                }
                machines.saveNow();
                out.sendMessage(op + " ok side=" + state.side + " paused=" + state.paused
                        + " playerMode=" + state.playerMode);
            }

            // bifuel click <world> <x> <y> <z> <material> - fires a right-click PlayerInteractEvent
            // with that item in the main hand of a stand-in player and reports the event's results.
            case "click" -> {
                Block block = block(args);
                Material item = Material.valueOf(args[5].toUpperCase(Locale.ROOT));
                Player probe = standIn(block, null);
                PlayerInteractEvent event = new PlayerInteractEvent(probe, Action.RIGHT_CLICK_BLOCK,
                        new ItemStack(item), block, BlockFace.UP, EquipmentSlot.HAND);
                Bukkit.getPluginManager().callEvent(event);
                out.sendMessage("click " + item + " on " + block.getType()
                        + ": useInteractedBlock=" + event.useInteractedBlock()
                        + " useItemInHand=" + event.useItemInHand());
            }

            // bifuel bucket <world> <x> <y> <z> <lava|water|empty> <owner|stranger> - fires a
            // CauldronLevelChangeEvent for a bucket fill or empty by the combo's owner or a stranger,
            // and applies the new state unless the event is cancelled.
            case "bucket" -> {
                Block block = block(args);
                Combo torch = combos.combo(BlockKey.of(block));
                boolean owner = args[6].equalsIgnoreCase("owner");
                // The stranger uuid is name-based on a fixed string, so it is the same on every
                // run. "owner" also falls back to it when there is no combo or the combo has no
                // owner.
                UUID who = owner && torch != null && torch.owner() != null ? torch.owner()
                        : UUID.nameUUIDFromBytes("bifuel-stranger".getBytes(StandardCharsets.UTF_8));
                // Anything other than lava or water, including "empty", means a plain empty
                // cauldron.
                Material to = switch (args[5].toUpperCase(Locale.ROOT)) {
                    case "LAVA" -> Material.LAVA_CAULDRON;
                    case "WATER" -> Material.WATER_CAULDRON;
                    default -> Material.CAULDRON;
                };
                // This is a snapshot. Its setType changes nothing in the world until update(true)
                // below.
                BlockState next = block.getState();
                next.setType(to);
                CauldronLevelChangeEvent event = new CauldronLevelChangeEvent(block, standIn(block, who),
                        to == Material.CAULDRON
                                ? CauldronLevelChangeEvent.ChangeReason.BUCKET_FILL
                                : CauldronLevelChangeEvent.ChangeReason.BUCKET_EMPTY, next);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    event.getNewState().update(true);
                }
                out.sendMessage("bucket " + to + " by " + args[6] + ": cancelled=" + event.isCancelled()
                        + " now=" + block.getType());
            }

            // bifuel break <world> <x> <y> <z> - fires a BlockBreakEvent from a stand-in player and
            // removes the block unless the event is cancelled.
            case "break" -> {
                Block block = block(args);
                // Calling BlockBreakEvent does not break anything itself. Removal happens below,
                // by setting air, so no drops are produced.
                BlockBreakEvent event = new BlockBreakEvent(block, standIn(block, null));
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    block.setType(Material.AIR);
                }
                out.sendMessage("break cancelled=" + event.isCancelled()
                        + " now=" + block.getType());
            }

            // bifuel grenade <world> <x> <y> <z> <type> - turns the block into an upward dispenser
            // loaded with that grenade and powers it with a redstone block beside it.
            case "grenade" -> {
                Block block = block(args);
                GrenadeType type = GrenadeType.valueOf(args[5].toUpperCase(Locale.ROOT));
                // This replaces whatever block was there with an upward-facing dispenser.
                block.setBlockData(Bukkit.createBlockData("minecraft:dispenser[facing=up]"));
                // The pattern match skips loading if the block did not end up as a dispenser.
                if (block.getState() instanceof Dispenser dispenser) {
                    dispenser.getInventory().setItem(0, plugin.grenades().item(type, 1));
                }
                // The redstone block replaces whatever stands on the +x side and powers the
                // dispenser from there.
                block.getRelative(1, 0, 0).setType(Material.REDSTONE_BLOCK);
                out.sendMessage("grenade " + type + " loaded and fired from "
                        + block.getX() + " " + block.getY() + " " + block.getZ());
            }

            // bifuel lift <world> <x> <y> <z> - state of a lift gripper stand and the gripper counters
            case "lift" -> {
                LiftGripper.LiftState st = combos.liftGripper().liftState(BlockKey.of(block(args)));
                out.sendMessage("lift " + (st == null ? "none" : "status=" + st.status
                        + " height=" + st.height + " moving=" + st.transit.size()
                        + " delivered=" + st.delivered) + " " + combos.liftGripper().counters());
            }

            // bifuel mapcolor <material>... - map colour of each block, looked up reflectively
            case "mapcolor" -> {
                StringBuilder line = new StringBuilder("mapcolor");
                for (int i = 1; i < args.length; i++) {
                    // matchMaterial gives null for unknown names. The resulting
                    // NullPointerException, like the exception from non-block materials, is caught
                    // below and printed as n/a.
                    Material m = Material.matchMaterial(args[i]);
                    Object hex = "?";
                    try {
                        Object data = m.createBlockData();
                        // Both getMapColor and asRGB are called reflectively. Where either is
                        // absent, the entry reads n/a instead of failing the command.
                        Object colour = data.getClass().getMethod("getMapColor").invoke(data);
                        // toHexString drops leading zeros, so 0x00FF00 prints as ff00.
                        hex = Integer.toHexString((int) colour.getClass().getMethod("asRGB").invoke(colour));
                    } catch (ReflectiveOperationException | RuntimeException none) {
                        hex = "n/a";
                    }
                    line.append(' ').append(args[i]).append('=').append(hex);
                }
                out.sendMessage(line.toString());
            }

            // bifuel deposit <world> <x> <y> <z> <liters> - direct tank deposit, capped at the loader
            // capacity for the combo's COOLDOWN level
            case "deposit" -> {
                BlockKey key = BlockKey.of(block(args));
                Combo combo = combos.combo(key);
                int capacity = machines.loaderCapacity(
                        combo == null ? 0 : combos.effectiveLevel(combo, ComboUpgrade.COOLDOWN));
                int taken = machines.stateFor(key).tank.deposit(Integer.parseInt(args[5]), capacity);
                machines.saveNow();
                out.sendMessage("deposit taken=" + taken + " capacity=" + capacity
                        + " stored=" + machines.stateFor(key).tank.left);
            }

            // bifuel drain <world> <x> <y> <z> - empties the fuel storage and the tank
            case "drain" -> {
                BlockKey key = BlockKey.of(block(args));
                machines.fuelStore().takeAll(key);
                machines.stateFor(key).tank.left = 0;
                out.sendMessage("drain ok");
            }

            // bifuel level <world> <x> <y> <z> <upgrade> <value> - upgrades a combo until it reaches
            // the wanted level or no further upgrade succeeds.
            case "level" -> {
                Combo combo = combos.combo(BlockKey.of(block(args)));
                ComboUpgrade upgrade = ComboUpgrade.valueOf(args[5].toUpperCase(Locale.ROOT));
                int wanted = Integer.parseInt(args[6]);
                // This stops at the wanted level, when upgrade returns false, or immediately when
                // there is no combo. A wanted level below the current one changes nothing.
                while (combo != null && combo.level(upgrade) < wanted && combo.upgrade(upgrade)) {
                    // climb one regular upgrade at a time
                }
                combos.debugSave();
                out.sendMessage("level " + (combo == null ? "none"
                        : upgrade + "=" + combo.level(upgrade)));
            }

            // bifuel xp <world> <x> <y> <z> - machine xp and status with the input storage contents
            case "xp" -> {
                BlockKey key = BlockKey.of(block(args));
                FuelMachines.State state = machines.stateOf(key);
                out.sendMessage("xp " + (state == null ? "none" : String.format(Locale.ROOT,
                        "%.4f status=%s", state.xp, state.status)) + " input=" + count(machines.inputStore().contents(key)));
            }

            // bifuel spawncheck <world> <x> <y> <z> <type> <value> - whether the machines block that
            // spawn at the block's centre
            case "spawncheck" -> {
                Block block = block(args);
                // The check is made at the block's horizontal centre. Note that the type is
                // args[5] and the value args[6], which is passed upper-cased.
                boolean blocked = machines.blocksSpawn(block.getLocation().add(0.5, 0, 0.5),
                        args[6].toUpperCase(Locale.ROOT), EntityType.valueOf(args[5].toUpperCase(Locale.ROOT)));
                out.sendMessage("spawncheck " + args[5] + " " + args[6] + " blocked=" + blocked);
            }

            // bifuel spawn <world> <x> <y> <z> <type> <REASON> - one real world.spawn with the given
            // CreatureSpawnEvent.SpawnReason; the reason-aware spawn() is looked up reflectively and
            // servers without it report so.
            case "spawn" -> {
                Block block = block(args);
                EntityType type = EntityType.valueOf(args[5].toUpperCase(Locale.ROOT));
                try {
                    // An unknown reason name throws NoSuchFieldException and is reported through
                    // the same catch as a server without the overload.
                    Class<?> reasons = Class.forName("org.bukkit.event.entity.CreatureSpawnEvent$SpawnReason");
                    Object reason = reasons.getField(args[6].toUpperCase(Locale.ROOT)).get(null);
                    Method spawn = World.class.getMethod("spawn", Location.class, Class.class, reasons, Consumer.class);
                    Entity entity = (Entity) spawn.invoke(block.getWorld(),
                            block.getLocation().add(0.5, 0, 0.5), type.getEntityClass(), reason, (Consumer<Entity>) e -> {});
                    out.sendMessage("spawn " + type + " " + args[6] + " valid=" + (entity != null && entity.isValid()));
                } catch (ReflectiveOperationException failure) {
                    out.sendMessage("spawn: no reason-aware spawn on this server (" + failure + ")");
                }
            }

            // bifuel mobs <world> <x1> <z1> <x2> <z2> - counts hostile mobs in the full-height area:
            // inside or outside a torch's coverage, tagged by the loader, and exempt from despawning.
            case "mobs" -> {
                World world = Bukkit.getWorld(args[1]);
                int x1 = Integer.parseInt(args[2]);
                int z1 = Integer.parseInt(args[3]);
                int x2 = Integer.parseInt(args[4]);
                int z2 = Integer.parseInt(args[5]);
                // The max corners get +1 so the x2 and z2 block columns are included: x 0..15
                // becomes 0 to 16. A null world throws here and is reported by the wrapper.
                BoundingBox box = new BoundingBox(Math.min(x1, x2), world.getMinHeight(), Math.min(z1, z2),
                        Math.max(x1, x2) + 1, world.getMaxHeight(), Math.max(z1, z2) + 1);
                int inside = 0;
                int outside = 0;
                int tagged = 0;
                int kept = 0;
                Map<String, Integer> types = new TreeMap<>();
                // The key is built once from a fixed namespace and name. The plugin argument does
                // not affect it.
                NamespacedKeyHolder.init(plugin.host());
                // Only entity types that MobKinds.hostile accepts are counted.
                for (Entity entity : world.getNearbyEntities(box, e -> MobKinds.hostile(e.getType()))) {
                    Location at = entity.getLocation();
                    if (machines.torches().covering(world.getUID(), at.getX(), at.getY(), at.getZ()) != null) {
                        inside++;
                    } else {
                        outside++;
                    }
                    if (entity.getPersistentDataContainer().has(NamespacedKeyHolder.key, PersistentDataType.STRING)) {
                        tagged++;
                    }
                    // getRemoveWhenFarAway false means the mob is exempt from distance despawning.
                    if (entity instanceof LivingEntity living && !living.getRemoveWhenFarAway()) {
                        kept++;
                    }
                    // The TreeMap keeps the per-type counts in alphabetical order.
                    types.merge(entity.getType().name().toLowerCase(Locale.ROOT), 1, Integer::sum);
                }
                out.sendMessage("mobs inTorch=" + inside + " outside=" + outside
                        + " fromLoader=" + tagged + " noDespawn=" + kept + " " + types);
            }
            default -> dump(plugin, machines, out);
        }
    }

    /**
     * A proxy Player standing beside the block, optionally using the given uuid; methods it does not
     * answer return default values.
     */
    private static Player standIn(Block near, UUID given) {
        // This is a name-based uuid from a fixed string, so every run uses the same probe id.
        UUID id = given != null ? given : UUID.nameUUIDFromBytes("bifuel-probe".getBytes(StandardCharsets.UTF_8));
        Location at = near.getLocation().add(0.5, 1, 2.5);
        return (Player) Proxy.newProxyInstance(FuelMachinesDebug.class.getClassLoader(),
                new Class[]{Player.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUniqueId" -> id;
                    case "getName", "getDisplayName" -> "FuelProbe";
                    case "getLocation", "getEyeLocation" -> at.clone();
                    case "getWorld" -> near.getWorld();
                    case "isOnline", "isValid" -> true;
                    // hashCode and equals are answered explicitly so the proxy behaves
                    // consistently as a map or set key. equals is identity.
                    case "hashCode" -> id.hashCode();
                    case "equals" -> proxy == args[0];
                    case "toString" -> "FuelProbe";
                    default -> {
                        Class<?> type = method.getReturnType();
                        // Primitive return types need a non-null boxed value, because a proxy
                        // returning null for a primitive throws NullPointerException.
                        // Object-returning methods get null.
                        yield type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L
                                : type == double.class ? (Object) 0D : type == float.class ? (Object) 0F : type == short.class ? (Object) (short) 0
                                : type == byte.class ? (Object) (byte) 0 : type == char.class ? (Object) '\0' : null;
                    }
                });
    }

    private static final class NamespacedKeyHolder {
        static NamespacedKey key;
        static void init(Plugin plugin) {
            if (key == null) {
                key = new NamespacedKey("blockintegrations", "loader-mob");
            }
        }
    }

    private static String count(ItemStack[] contents) {
        StringBuilder text = new StringBuilder();
        // A TreeMap keyed by Material orders by enum declaration, not by name.
        Map<Material, Integer> counts = new TreeMap<>();
        for (ItemStack item : contents) {
            if (!HarvesterStorage.empty(item)) {
                counts.merge(item.getType(), item.getAmount(), Integer::sum);
            }
        }
        counts.forEach((type, amount) -> text.append(type.name().toLowerCase(Locale.ROOT)).append('x').append(amount).append(' '));
        // The result is "-" for no items, otherwise entries like "coalx12" with the trailing space
        // trimmed.
        return text.length() == 0 ? "-" : text.toString().trim();
    }

    private static void dump(BlockIntegrations plugin, FuelMachines machines, CommandSender out) {
        ChunkTickets tickets = machines.tickets();
        out.sendMessage("tickets held=" + tickets.heldChunks() + " placed=" + tickets.placedTickets()
                + " pending=" + tickets.pendingTickets() + " cap=" + tickets.cap()
                + " torches=" + machines.torches().size() + " " + machines.counters());
        for (World world : Bukkit.getWorlds()) {
            // Worlds where this plugin holds no tickets are skipped.
            Collection<Chunk> ours = world.getPluginChunkTickets()
                    .getOrDefault(plugin.host(), List.of());
            if (ours.isEmpty()) {
                continue;
            }
            StringBuilder list = new StringBuilder();
            for (Chunk chunk : ours) {
                list.append(chunk.getX()).append(',').append(chunk.getZ()).append(' ');
            }
            out.sendMessage("api " + world.getName() + " tickets=" + ours.size()
                    + " [" + list.toString().trim() + "]");
        }
        for (Combo combo : plugin.comboManager().fuelCombos()) {
            FuelMachines.State state = machines.stateOf(combo.key);
            out.sendMessage(combo.type.configKey + " " + combo.key.serialize()
                    + " owner=" + combo.owner()
                    + (state == null ? " (no state)"
                        : String.format(Locale.ROOT, " status=%s side=%d paused=%s mode=%s left=%.4f burning=%s xp=%.4f torch=%s",
                                state.status, state.side, state.paused, state.playerMode, state.tank.left, state.tank.burning, state.xp, state.torchActive))
                    + " held=" + tickets.chunks(combo.key).size()
                    + " fuel=" + count(machines.fuelStore().contents(combo.key)));
        }
    }
}
