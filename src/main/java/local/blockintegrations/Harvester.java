/*
 * Harvests around a composter: ripe crops, melons and pumpkins with an attached stem, and the
 * upper parts of sugar cane and bamboo. Their drops go to adjacent containers and then an optional
 * storage inventory, and whatever is left is dropped above the composter. run scans a box of
 * blocks, filters them by profile, city and shut regions, and can check capacity beforehand. It
 * then replants or breaks each block and passes the drops through the outputs in order. Crops that
 * dropped no seed are replanted afterwards from the spilled items or the outputs. The other static
 * helpers share no state and serve hoppers, capacity checks and container lookup.
 */
package local.blockintegrations;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.region.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class Harvester {

    /**
     * UP is left out, so the block above the composter is never treated as a neighbour container.
     */
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
                                              BlockFace.WEST, BlockFace.DOWN};

    private Harvester() {
    }

    /**
     * Effects for a harvest: spawn runs once for each shown block, and sound runs once per
     * productive run. core sends both through the plugin, and the sound call passes a
     * configuration key along with the default sound.
     */
    interface Particles {
        void spawn(Location location);

        default void sound(World world, Location at) {
            world.playSound(at, Sound.BLOCK_COMPOSTER_FILL_SUCCESS, 0.7f, 1.1f);
        }

        static Particles core(BlockIntegrations plugin) {
            return new Particles() {
                @Override
                public void spawn(Location at) {
                    plugin.core().particle().spawn(Particle.HAPPY_VILLAGER, at, 3, 0.3, 0.3, 0.3, 0.0, null);
                }

                @Override
                public void sound(World world, Location at) {
                    plugin.machineSound("combos.harvester.play-sound", at, Sound.BLOCK_COMPOSTER_FILL_SUCCESS, 0.7f, 1.1f);
                }
            };
        }
    }

    /**
     * Upper limit on blocks harvested by one run call; every scan loop stops as soon as it is
     * reached.
     */
    static final int MAX_PER_RUN = 64;

    /**
     * Maps a crop block to the item that replants it; null marks a block that is not a replantable
     * crop, which ripe also relies on.
     */
    static Material seed(Material crop) {
        return switch (crop) {
            case WHEAT -> Material.WHEAT_SEEDS;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT_SEEDS;
            case NETHER_WART -> Material.NETHER_WART;
            case COCOA -> Material.COCOA_BEANS;
            default -> null;
        };
    }

    /**
     * True only for a replantable crop whose age has reached its maximum.
     */
    static boolean ripe(BlockData data) {
        return seed(data.getMaterial()) != null
               && data instanceof Ageable age
               && age.getAge() >= age.getMaximumAge();
    }

    /**
     * Takes one item in place from the first matching stack with a positive amount; the stack may
     * drop to 0, and deliver skips such stacks later.
     */
    static boolean takeSeed(List<ItemStack> drops, Material seed) {
        for (ItemStack drop : drops) {
            if (drop == null || drop.getType() != seed || drop.getAmount() <= 0) continue;
            drop.setAmount(drop.getAmount() - 1);
            return true;
        }
        return false;
    }

    /**
     * Only a melon or pumpkin that an attached stem points at counts. For example, a stem found
     * via getRelative(WEST) must face EAST, so a fruit with no stem attached is left alone.
     */
    static boolean grownFruit(Block block) {
        Material stem = switch (block.getType()) {
            case MELON -> Material.ATTACHED_MELON_STEM;
            case PUMPKIN -> Material.ATTACHED_PUMPKIN_STEM;
            default -> null;
        };
        if (stem == null) return false;

        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block neighbour = block.getRelative(face);
            if (neighbour.getType() == stem && neighbour.getBlockData() instanceof Directional directional
                && directional.getFacing() == face.getOppositeFace()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a segment with the same block type directly below counts, so the bottom segment always
     * stays.
     */
    static boolean upperStalk(Block block) {
        Material type = block.getType();
        return (type == Material.SUGAR_CANE || type == Material.BAMBOO)
               && block.getRelative(BlockFace.DOWN).getType() == type;
    }

    /**
     * True only when every slot holds a non-air item with a positive amount; a null or zero-length
     * array gives false.
     */
    static boolean noFreeSlot(ItemStack[] contents) {
        if (contents == null || contents.length == 0) return false;
        for (ItemStack item : contents) {
            Material type = item == null ? Material.AIR : item.getType();
            if (type == Material.AIR
                || type == Material.CAVE_AIR
                || type == Material.VOID_AIR
                || !((item != null) && item.getAmount() > 0)) return false;
        }
        return true;
    }

    static int run(API core, Block composter, int radius, boolean particles, boolean pauseWhenFull,
                   HarvestProfile profile, Particles effects) {
        return run(core, composter, radius, particles, pauseWhenFull, profile, effects, null);
    }

    /**
     * Returns the number of blocks harvested, 0 when paused or when nothing was harvested, and -1
     * when pauseWhenFull is set and every output was already full before the scan.
     */
    static int run(API core, Block composter, int radius, boolean particles, boolean pauseWhenFull,
                   HarvestProfile profile, Particles effects, Inventory storage) {
        if (profile == HarvestProfile.PAUSED) return 0;

        World world = composter.getWorld();
        List<Inventory> outputs = containers(core, composter);
        // Storage is added after the adjacent containers, so it only receives what they refuse.
        if (storage != null) outputs.add(storage);

        if (pauseWhenFull && !outputs.isEmpty()
            && outputs.stream().allMatch(inv -> TowerLootCapacity.isFull(inv.getStorageContents()))) {
            return -1;
        }

        List<ItemStack> spill = new ArrayList<>();
        List<Unseeded> unseeded = new ArrayList<>();
        int harvested = 0;

        MachineReach reach = new MachineReach(core.area().regions(), composter.getLocation());
        Optional<String> city = reach.city();

        // Layers run from one above the composter down to two below, across a square of side
        // 2*radius+1. Radius 4 gives 9*9*4 = 324 positions.
        for (int dy = 1; dy >= -2 && harvested < MAX_PER_RUN; dy--) {
            for (int dx = -radius; dx <= radius && harvested < MAX_PER_RUN; dx++) {
                for (int dz = -radius; dz <= radius && harvested < MAX_PER_RUN; dz++) {
                    int x = composter.getX() + dx;
                    int y = composter.getY() + dy;
                    int z = composter.getZ() + dz;
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
                    // Unloaded chunks are skipped, so a scan never loads a chunk.
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;

                    Block block = world.getBlockAt(x, y, z);
                    if (!profile.accepts(block.getType())) continue;
                    BlockData data = block.getBlockData();
                    boolean crop = Harvester.ripe(data);
                    if (!crop && !Harvester.grownFruit(block) && !Harvester.upperStalk(block)) continue;
                    // Only blocks in the composter's own city and outside shut regions.
                    List<Region> here = reach.at(block.getLocation());
                    if (!MachineReach.city(here).equals(city) || reach.shut(here)) continue;

                    // Copied into a mutable list because takeSeed lowers amounts in place.
                    List<ItemStack> drops = new ArrayList<>(block.getDrops());
                    boolean seeded = crop && Harvester.takeSeed(drops, Harvester.seed(data.getMaterial()));
                    // The check runs before the block is changed, so a block whose drops would not
                    // fit stays in place. The drops checked are the ones left after the replant
                    // seed was taken out.
                    if (pauseWhenFull && !outputs.isEmpty() && !Harvester.fits(drops, outputs)) continue;
                    if (seeded) {
                        Harvester.replant(block, data);
                    } else if (crop) {
                        block.setType(Material.AIR, true);
                        // The crop is broken now and remembered so it can be replanted from other
                        // items after the scan.
                        unseeded.add(new Unseeded(block, data));
                    } else {
                        block.setType(Material.AIR, true);
                    }
                    // Each output takes what the previous ones refused; the rest spills.
                    List<ItemStack> rest = drops;
                    for (Inventory output : outputs) rest = deliver(rest, output, null);
                    spill.addAll(rest);
                    // Particles are shown for only the first 12 harvested blocks of a run.
                    if (particles && harvested < 12) {
                        effects.spawn(block.getLocation().add(0.5, 0.5, 0.5));
                    }
                    harvested++;
                }
            }
        }

        // With nothing harvested there is no replanting, no dropping and no sound.
        if (harvested == 0) return 0;

        // Replant crops that gave no seed, using a seed from the spill or the outputs.
        for (Unseeded open : unseeded) {
            Material seed = Harvester.seed(open.ripe().getMaterial());
            if (seed != null && (Harvester.takeSeed(spill, seed)
                                 || outputs.stream().anyMatch(output -> takeOne(output, seed)))
                && open.block().getType().isAir()) {
                Harvester.replant(open.block(), open.ripe());
            }
        }

        Location dropAt = composter.getLocation().add(0.5, 1.1, 0.5);
        for (ItemStack rest : spill) {
            world.dropItem(dropAt, rest);
        }
        effects.sound(world, dropAt);
        return harvested;
    }

    /**
     * Simulates delivery on cloned slot arrays and never changes the inventories. For example,
     * with a stack limit of 64, a slot holding 60 wheat and a drop of 10 wheat, 4 top up that slot
     * and 6 go into the first empty slot. The result is true as soon as one output absorbs the
     * rest; with no outputs, it is true only for an empty drop list.
     */
    static boolean fits(List<ItemStack> drops, List<Inventory> outputs) {
        // What one output cannot hold is tried against the next one.
        List<ItemStack> remaining = new ArrayList<>(drops);
        for (Inventory output : outputs) {
            ItemStack[] slots = output.getStorageContents().clone();
            List<ItemStack> next = new ArrayList<>();
            for (ItemStack drop : remaining) {
                int left = drop.getAmount();
                // Top up matching stacks first, then fill open slots.
                for (int i = 0; i < slots.length && left > 0; i++) {
                    ItemStack stack = slots[i];
                    if (!HarvesterStorage.empty(stack) && stack.isSimilar(drop)) {
                        int count = Math.min(left, Math.max(0,
                            Math.min(output.getMaxStackSize(), stack.getMaxStackSize()) - stack.getAmount()));
                        // A full matching stack takes nothing and is passed over.
                        if (count == 0) continue;
                        slots[i] = stack.clone();
                        slots[i].setAmount(stack.getAmount() + count);
                        left -= count;
                    }
                }
                for (int i = 0; i < slots.length && left > 0; i++) {
                    if (HarvesterStorage.empty(slots[i])) {
                        int count = Math.min(left, Math.min(output.getMaxStackSize(), drop.getMaxStackSize()));
                        slots[i] = drop.clone();
                        slots[i].setAmount(count);
                        left -= count;
                    }
                }
                if (left > 0) {
                    ItemStack rest = drop.clone();
                    rest.setAmount(left);
                    next.add(rest);
                }
            }
            if (next.isEmpty()) return true;
            remaining = next;
        }
        return remaining.isEmpty();
    }

    /**
     * True when at least one inventory is given and every given inventory counts as full.
     */
    static boolean waiting(Inventory output, Inventory storage) {
        return (output != null || storage != null)
               && (output == null || TowerLootCapacity.isFull(output.getStorageContents()))
               && (storage == null || TowerLootCapacity.isFull(storage.getStorageContents()));
    }

    /**
     * Returns whatever neither inventory accepted. A null output sends items straight to storage,
     * and with both null every valid item comes back unchanged. Null and empty stacks are dropped
     * without being counted.
     */
    static List<ItemStack> deliver(List<ItemStack> yield, Inventory output, Inventory storage) {
        List<ItemStack> rest = new ArrayList<>();
        for (ItemStack item : yield) {
            if (item == null || item.getAmount() <= 0) continue;

            // Without an output, items go straight to storage.
            Collection<ItemStack> left = output == null ? List.of(item) : output.addItem(item).values();
            if (storage != null && !left.isEmpty()) {
                List<ItemStack> next = new ArrayList<>();
                for (ItemStack piece : left) next.addAll(storage.addItem(piece).values());
                left = next;
            }
            for (ItemStack piece : left) if (piece != null && piece.getAmount() > 0) rest.add(piece);
        }
        return rest;
    }

    private static boolean takeOne(Inventory inventory, Material seed) {
        if (inventory == null) return false;
        ItemStack one = new ItemStack(seed);
        // containsAtLeast is checked first, so a missing seed returns false without calling
        // removeItem.
        return inventory.containsAtLeast(one, 1) && inventory.removeItem(one).isEmpty();
    }

    /**
     * Moves a single item from the first non-empty slot whose item passes allow and that the
     * hopper accepts. The hopper receives it before the storage slot is reduced or cleared, and
     * slots that are refused are passed over.
     */
    static boolean pullOne(Inventory storage, Inventory hopper, Predicate<ItemStack> allow) {
        ItemStack[] contents = storage.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (!HarvesterStorage.empty(item)) {
                ItemStack one = item.clone();
                one.setAmount(1);
                if (!allow.test(one) || !hopper.addItem(one).isEmpty()) continue;

                if (item.getAmount() <= 1) {
                    storage.setItem(slot, null);
                } else {
                    item.setAmount(item.getAmount() - 1);
                    storage.setItem(slot, item);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the same nine positions that containers checks: four sides of the composter, plus four
     * sides of the block below it and the block under that.
     */
    static List<Block> hopperSpots(Block composter) {
        List<Block> spots = new ArrayList<>();
        Block hay = composter.getRelative(BlockFace.DOWN);
        for (Block base : new Block[]{composter, hay}) {
            for (BlockFace face : SIDES) {
                if (base == composter && face == BlockFace.DOWN) continue;
                spots.add(base.getRelative(face));
            }
        }
        return spots;
    }

    private record Unseeded(Block block, BlockData ripe) {
    }

    /**
     * Clones the ripe data and resets only its age, so other properties such as a cocoa pod's
     * facing stay the same. The cast holds because only crops that ripe accepted reach here.
     */
    private static void replant(Block block, BlockData ripe) {
        Ageable young = (Ageable) ripe.clone();
        young.setAge(0);
        block.setBlockData(young, true);
    }

    /**
     * Collects the container inventories at the nine positions around the composter and its base,
     * checking that each chunk is loaded before getRelative, so no chunk is loaded. A double chest
     * is keyed by its left half's location, so both halves add its inventory only once.
     */
    static List<Inventory> containers(API core, Block composter) {
        List<Inventory> outputs = new ArrayList<>();
        Set<Location> seen = new HashSet<>();
        Block hay = composter.getRelative(BlockFace.DOWN);
        for (Block base : new Block[]{composter, hay}) {
            for (BlockFace face : SIDES) {
                // The block below the composter is the hay base itself, not a neighbour.
                if (base == composter && face == BlockFace.DOWN) continue;
                if (!composter.getWorld().isChunkLoaded(
                    (base.getX() + face.getModX()) >> 4, (base.getZ() + face.getModZ()) >> 4)) {
                    continue;
                }
                Block neighbor = base.getRelative(face);
                if (neighbor == null) continue;
                if (!(core.compat().platform().getState(neighbor, false) instanceof Container container)) continue;
                // Skip chests whose double-chest partner is not loaded.
                if (container instanceof Chest chest && !ChestAccess.partnerLoaded(chest)) continue;
                Inventory inventory = container.getInventory();
                Location key = inventory instanceof DoubleChestInventory pair
                    ? pair.getLeftSide().getLocation() : neighbor.getLocation();
                if (seen.add(key)) outputs.add(inventory);
            }
        }
        return outputs;
    }
}
