package local.blockintegrations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;

/** Draws the guide's build pictures: blocks in isometric view, placed step by
 * step, in flat colours or, when textures are given, in the blocks' own
 * textures dithered onto the map palette. */
final class GuidePictures {

    /** Frame size in pixels. */
    static final int WIDTH = 384, HEIGHT = 254;

    /** Default gap between layers while a picture's blocks are held apart, in
     * sixteenths of a block. */
    static final int GAP = 8;

    /** How long each build step holds. */
    static final int STEP_MILLIS = 900;

    /** How long the finished build hangs apart, how long the half-closed frame
     * shows, and how long the closed build holds. */
    static final int HOLD_APART_MILLIS = 2000, MOVE_MILLIS = 120,
            HOLD_TOGETHER_MILLIS = 2600;

    /** Border kept free around the picture; also where the item number sits. */
    static final int MARGIN = 12;

    /** The largest scale tried, and the subpixels per pixel. */
    private static final int MAX_HALF_WIDTH = 48, SUB = 32;

    /** The core block of each trap type. */
    static final Map<TrapStructure.Type, Material> TRAP_CORES = new EnumMap<>(Map.of(
            TrapStructure.Type.THROW, Material.PISTON,
            TrapStructure.Type.SLING, Material.SLIME_BLOCK,
            TrapStructure.Type.SPIKES, Material.IRON_BLOCK,
            TrapStructure.Type.TAR, Material.HONEY_BLOCK));

    /** The ring of blocks around every trap core. */
    static final Material TRAP_FRAME = Material.OBSIDIAN;

    /** The button placed on a trap's corner. */
    static final Material TRAP_BUTTON = Material.STONE_BUTTON;

    /** Brightness of textured faces, out of 256. */
    static final int LIGHT_TOP = 256, LIGHT_LEFT = 220, LIGHT_RIGHT = 180;

    /** Brightness of a textured face's outline pixels, out of 256. */
    static final int RIM = 190;

    private GuidePictures() {}

    /** A block's footprint and height within its 16-unit cell. */
    enum Shape {

        CUBE(0, 16, 0, 16, 16),

        PLATE(1, 15, 1, 15, 1),

        HEAD(4, 12, 4, 12, 8),

        BUTTON(4, 12, 5, 11, 3),

        TABLE(0, 16, 0, 16, 12),

        GRINDSTONE(2, 14, 4, 12, 12),

        CHAIN(6, 10, 6, 10, 16),

        ROD(6, 10, 6, 10, 16);

        /**
         * Footprint bounds and height are in sixteenths of the cell, with x1 and z1 exclusive
         * ends.
         */
        final int x0, x1, z0, z1, height;

        Shape(int x0, int x1, int z0, int z1, int height) {
            this.x0 = x0;
            this.x1 = x1;
            this.z0 = z0;
            this.z1 = z1;
            this.height = height;
        }

        /**
         * Anything not matched here draws as a full cube.
         */
        static Shape of(Material material) {
            String name = material.name();
            if (name.endsWith("_PRESSURE_PLATE")) return PLATE;
            if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) return HEAD;
            if (name.endsWith("_BUTTON")) return BUTTON;
            if (material == Material.ENCHANTING_TABLE) return TABLE;
            if (material == Material.GRINDSTONE) return GRINDSTONE;
            if (Chains.is(material)) return CHAIN;
            if (material == Material.LIGHTNING_ROD) return ROD;
            return CUBE;
        }
    }

    /** A block at a cell position. */
    record Cell(int x, int y, int z, Material material) {}

    /** A numbered build whose steps each add cells; a step shows every cell
     * placed up to and including it. */
    record Item(int number, List<List<Cell>> steps) {

        /**
         * This includes step lastStep itself; it must be below steps().size(). An item with no
         * steps gives an empty list from all().
         */
        List<Cell> cells(int lastStep) {
            List<Cell> cells = new ArrayList<>();
            for (int i = 0; i <= lastStep; i++) cells.addAll(steps.get(i));
            return cells;
        }

        List<Cell> all() {
            return cells(steps.size() - 1);
        }
    }

    /**
     * gap is in sixteenths of a block; 0 keeps the layers together and skips the closing frames.
     */
    record Picture(String file, List<Item> items, int gap) {
        Picture(String file, List<Item> items) { this(file, items, GAP); }
    }

    /** One rendered frame and how long it shows. */
    record Frame(byte[] pixels, int delayMillis) {}

    /** Every guide picture. */
    static List<Picture> all() {
        // Each single build gets item number 0, so no number is drawn on it.
        return List.of(
                single("tutorial/sorter.gif", comboSteps(ComboType.SORTER, 0, 0)),
                single("tutorial/vacuum.gif", comboSteps(ComboType.VACUUM, 0, 0)),
                single("tutorial/launcher.gif", launcherSteps()),
                single("tutorial/booster.gif", comboSteps(ComboType.BOOSTER, 0, 0)),
                single("tutorial/float-lift-heal.gif",
                        join(comboSteps(ComboType.FLOAT_LAUNCHER, 0, 0),
                                comboSteps(ComboType.HEAL, 2, -2))),
                single("tutorial/harvester.gif", comboSteps(ComboType.HARVESTER, 0, 0)),
                single("tutorial/warp-pad.gif", comboSteps(ComboType.WARP_PAD, 0, 0)),
                single("tutorial/xp-collector.gif", comboSteps(ComboType.XP_COLLECTOR, 0, 0)),
                single("tutorial/chunk-loader.gif", comboSteps(ComboType.CHUNK_LOADER, 0, 0)),
                single("tutorial/xp-burner.gif", comboSteps(ComboType.XP_BURNER, 0, 0)),
                single("tutorial/mega-torch.gif", comboSteps(ComboType.MEGA_TORCH, 0, 0)),
                single("tutorial/item-lift.gif", itemLiftSteps()),
                single("tutorial/mob-gripper.gif", comboSteps(ComboType.MOB_GRIPPER, 0, 0)),
                single("tutorial/tower-parts.gif", towerSteps(TowerType.ARCHER)),
                towers("tutorial/towers-starter.gif",
                        TowerType.ZOMBIE_STARTER, TowerType.PLAYER_STARTER),
                towers("tutorial/towers-archer-cannon.gif",
                        TowerType.ARCHER, TowerType.CANNON),
                towers("tutorial/towers-flame-piglin-dragon.gif",
                        TowerType.FLAME, TowerType.PIGLIN, TowerType.DRAGON),
                // Traps are drawn without a gap, so their blocks never come apart.
                new Picture("tutorial/traps.gif", List.of(
                        new Item(0, trapSteps(TrapStructure.Type.THROW)),
                        new Item(0, trapSteps(TrapStructure.Type.SPIKES)),
                        new Item(0, trapSteps(TrapStructure.Type.TAR))), 0),
                new Picture("tutorial/sling-trap.gif", List.of(
                        new Item(0, trapSteps(TrapStructure.Type.SLING))), 0));
    }

    private static Picture single(String file, List<List<Cell>> steps) {
        return new Picture(file, List.of(new Item(0, steps)));
    }

    /** Several towers in one picture, numbered from 1. */
    private static Picture towers(String file, TowerType... types) {
        List<Item> items = new ArrayList<>();
        // Numbers start at 1, because 0 means no number is drawn.
        for (int i = 0; i < types.length; i++) items.add(new Item(i + 1, towerSteps(types[i])));
        return new Picture(file, List.copyOf(items));
    }

    @SafeVarargs
    private static List<List<Cell>> join(List<List<Cell>>... parts) {
        List<List<Cell>> steps = new ArrayList<>();
        for (List<List<Cell>> part : parts) steps.addAll(part);
        return List.copyOf(steps);
    }

    /** A combo stacked one block per step. The layout runs top to bottom, so
     * the build starts from its last entry at the ground. */
    static List<List<Cell>> comboSteps(ComboType type, int x, int z) {
        Material[] layout = type.layout();
        List<List<Cell>> steps = new ArrayList<>();
        for (int i = layout.length - 1; i >= 0; i--) {
            // With a three-entry layout, layout[2] goes to y 0 and layout[0] to y 2.
            steps.add(List.of(new Cell(x, layout.length - 1 - i, z, layout[i])));
        }
        return List.copyOf(steps);
    }

    /** An item lift: a barrel, three chains above it and a chest on top. */
    static List<List<Cell>> itemLiftSteps() {
        return List.of(
                List.of(new Cell(0, 0, 0, Material.BARREL)),
                List.of(new Cell(0, 1, 0, Chains.IRON)),
                List.of(new Cell(0, 2, 0, Chains.IRON)),
                List.of(new Cell(0, 3, 0, Chains.IRON)),
                List.of(new Cell(0, 4, 0, Material.CHEST)));
    }

    /** The launcher stack in the middle, then a ring of its first layout block
     * around it at height 1. */
    static List<List<Cell>> launcherSteps() {
        List<List<Cell>> steps = new ArrayList<>(comboSteps(ComboType.LAUNCHER, 1, 1));
        // Entry 0 is the top of the layout.
        Material slime = ComboType.LAUNCHER.layout()[0];
        List<Cell> field = new ArrayList<>();
        // All eight cells around the stack's column at (1, 1), at height 1, are placed in one
        // step.
        for (int x = 0; x <= 2; x++)
            for (int z = 0; z <= 2; z++)
                if (x != 1 || z != 1) field.add(new Cell(x, 1, z, slime));
        steps.add(List.copyOf(field));
        return List.copyOf(steps);
    }

    /** A tower: the foundation with its ring, then the pedestal, then the core. */
    static List<List<Cell>> towerSteps(TowerType type) {
        return List.of(
                List.of(
                        new Cell(1, 0, 0, type.ring),
                        new Cell(0, 0, 1, type.ring),
                        new Cell(1, 0, 1, type.foundation),
                        new Cell(2, 0, 1, type.ring),
                        new Cell(1, 0, 2, type.ring)),
                List.of(new Cell(1, 1, 1, type.pedestal)),
                List.of(new Cell(1, 2, 1, type.core)));
    }

    /** A trap: the frame ring at once, then the core, then the button on a
     * corner of the frame. */
    static List<List<Cell>> trapSteps(TrapStructure.Type type) {
        List<Cell> frame = new ArrayList<>();
        for (int x = 0; x <= 2; x++)
            for (int z = 0; z <= 2; z++)
                if (x != 1 || z != 1) frame.add(new Cell(x, 0, z, TRAP_FRAME));
        // The button sits at (2, 1, 2), on top of the frame corner with the largest x + z, the one
        // nearest the front.
        return List.of(
                List.copyOf(frame),
                List.of(new Cell(1, 0, 1, TRAP_CORES.get(type))),
                List.of(new Cell(2, 1, 2, TRAP_BUTTON)));
    }

    /** Frames in flat colours. */
    static List<Frame> frames(Picture picture) {
        return frames(picture, null);
    }

    /** Frames, textured where {@code textures} is given: every build step of
     * every item, then, if the picture has a gap, the layers closing in two
     * frames. */
    static List<Frame> frames(Picture picture, GuideTextures textures) {
        View view = fit(picture);
        int gap = picture.gap();
        List<Frame> frames = new ArrayList<>();
        for (Item item : picture.items()) {
            for (int step = 0; step < item.steps().size(); step++) {
                // Example: a three-step tower with gap 8 gives five frames of 900, 900, 2000, 120
                // and 2600 milliseconds.
                boolean last = step == item.steps().size() - 1;
                // Without a gap there is nothing to close, so the last step
                // holds for both pauses.
                int delay = !last ? STEP_MILLIS
                        : gap > 0 ? HOLD_APART_MILLIS : HOLD_APART_MILLIS + HOLD_TOGETHER_MILLIS;
                frames.add(new Frame(render(item.cells(step), view, gap, item.number(), MARGIN, textures), delay));
            }
            if (gap == 0) continue;
            // The half-gap frame is the in-between position as the layers close.
            frames.add(new Frame(render(item.all(), view, gap / 2, item.number(), MARGIN, textures), MOVE_MILLIS));
            frames.add(new Frame(render(item.all(), view, 0, item.number(), MARGIN, textures), HOLD_TOGETHER_MILLIS));
        }
        return List.copyOf(frames);
    }

    /** Projection scale, and the screen position in subpixels of world point
     * (0,0,0). */
    record View(int halfWidth, int height, long originX, long originY) {}

    /** Maps a point on a face to texture coordinates. */
    interface Uv {
        double[] at(double p, double q);
    }

    /** One pixel inside a filled polygon, with its centre in subpixels. */
    interface PixelAction {
        void at(int x, int y, long cx, long cy);
    }

    /** Fits a picture to the whole frame. */
    static View fit(Picture picture) {
        return fit(picture, 0);
    }

    /** Picks the largest scale at which every item fits inside the margins of
     * the frame right of {@code left}, and centres the picture there. */
    static View fit(Picture picture, int left) {
        // Only even half widths are tried, so the half-block vertical step (halfWidth / 2 pixels)
        // stays a whole pixel. One block along x moves halfWidth pixels sideways and halfWidth / 2
        // down; one block of height is height pixels. Every item is measured at the full gap and
        // shares one view, so all items draw at the same scale, and the half-closed and closed
        // frames, being shorter, fit too.
        for (int halfWidth = MAX_HALF_WIDTH; halfWidth >= 4; halfWidth -= 2) {
            int height = blockHeight(halfWidth);
            long minX = Long.MAX_VALUE, maxX = Long.MIN_VALUE, minY = Long.MAX_VALUE, maxY = Long.MIN_VALUE;
            View probe = new View(halfWidth, height, 0, 0);
            for (Item item : picture.items())
                for (Cell cell : item.all())
                    for (long[] corner : corners(cell, picture.gap(), probe)) {
                        minX = Math.min(minX, corner[0]);
                        maxX = Math.max(maxX, corner[0]);
                        minY = Math.min(minY, corner[1]);
                        maxY = Math.max(maxY, corner[1]);
                    }
            long w = maxX - minX, h = maxY - minY;
            // Width and height are in subpixels, so the free area is scaled by SUB before
            // comparing.
            if (w > (WIDTH - left - 2 * MARGIN) * (long) SUB || h > (HEIGHT - 2 * MARGIN) * (long) SUB) continue;
            // Centre in whole pixels, so every block lands on the grid.
            long ox = (left + Math.floorDiv((WIDTH - left) * SUB - w, 2 * SUB)) * SUB - minX;
            long oy = Math.floorDiv((HEIGHT * SUB) - h, 2 * SUB) * SUB - minY;
            return new View(halfWidth, height, ox, oy);
        }
        // Reached when even a half width of 4 overflows the margins.
        throw new IllegalStateException("Picture too large: " + picture.file());
    }

    /**
     * Example: 48 gives 54, 20 gives 22 and 4 gives 4.
     */
    static int blockHeight(int a) {
        return (a * 9 / 8) & ~1; // rounded down to even
    }

    /** Renders cells in flat colours with the number at the margin. */
    static byte[] render(List<Cell> cells, View view, int gap, int number) {
        return render(cells, view, gap, number, MARGIN);
    }

    static byte[] render(List<Cell> cells, View view, int gap, int number, int numberLeft) {
        return render(cells, view, gap, number, numberLeft, null);
    }

    /** Renders cells back to front over the background, textured where
     * {@code textures} has faces (chains and rods always stay flat), dithers
     * the textured pixels onto the palette and stamps the number, if any. */
    static byte[] render(List<Cell> cells, View view, int gap, int number, int numberLeft,
                         GuideTextures textures) {
        byte[] out = new byte[WIDTH * HEIGHT];
        int[] rgb = textures == null ? null : new int[WIDTH * HEIGHT];
        Arrays.fill(out, (byte) 0x9F); // background
        // This sorts a copy so the caller's list keeps its order.
        List<Cell> sorted = new ArrayList<>(cells);
        // Back to front, so nearer blocks paint over farther ones.
        sorted.sort(Comparator.comparingLong((Cell c) -> depth(c, gap, view))
                .thenComparingInt(Cell::y).thenComparingInt(Cell::x).thenComparingInt(Cell::z));
        // Ties in depth fall back to y, x and z, so equal depths sort the same way whatever the
        // input order.
        for (Cell cell : sorted) drawBlock(out, rgb, cell, view, gap, textures);
        // Dithering runs after all blocks are drawn and before the number, so the number stays in
        // its palette colour.
        if (rgb != null) GuideMapColours.dither(rgb, out, WIDTH, HEIGHT);
        // Only numbers above zero are drawn; single builds use 0 and show none.
        if (number > 0) drawNumber(out, number, numberLeft);
        return out;
    }

    /** Back to front: larger x+z is nearer the front-bottom. */
    private static long depth(Cell cell, int gap, View view) {
        Shape s = Shape.of(cell.material());
        long x2 = cell.x() * 32L + s.x0 + s.x1;
        long z2 = cell.z() * 32L + s.z0 + s.z1;
        long y2 = 2L * bottom(cell, gap) + s.height;
        // This is computed from each box's centre, doubled so half units stay whole. Example: a
        // cube at (0,0,0) has x2 = z2 = y2 = 16; with halfWidth 48 and height 54 its depth is 32 *
        // 54 + 16 * 48 = 2496.
        return (x2 + z2) * view.height() + y2 * view.halfWidth();
    }

    /** Where a cell's bottom sits: each layer a block plus the gap above the
     * one below. */
    private static int bottom(Cell cell, int gap) {
        // Example: with gap 8, layer 2 starts at 48 sixteenths, three blocks up instead of two.
        return cell.y() * (16 + gap);
    }

    /** Projects a world point, in sixteenths of a block, to screen subpixels. */
    static long[] project(long x, long y, long z, View view) {
        // Both axes are in subpixels: 16 world units along x move 32 * halfWidth subpixels
        // (halfWidth pixels) right, and 16 units up move 32 * height subpixels (height pixels) up.
        return new long[]{
                view.originX() + (x - z) * view.halfWidth() * 2L,
                view.originY() + (x + z) * view.halfWidth() - y * view.height() * 2L};
    }

    /** The projected corners of a cell's box. */
    private static List<long[]> corners(Cell cell, int gap, View view) {
        Shape s = Shape.of(cell.material());
        long x0 = cell.x() * 16L + s.x0, x1 = cell.x() * 16L + s.x1;
        long z0 = cell.z() * 16L + s.z0, z1 = cell.z() * 16L + s.z1;
        long y0 = bottom(cell, gap), y1 = y0 + s.height;
        List<long[]> out = new ArrayList<>();
        for (long x : new long[]{x0, x1})
            for (long y : new long[]{y0, y1})
                for (long z : new long[]{z0, z1})
                    out.add(project(x, y, z, view));
        return out;
    }

    private static void drawBlock(byte[] out, int[] rgb, Cell cell, View view, int gap,
                                  GuideTextures textures) {
        // For flat colours the faces are filled left, right, then top, and the edges are drawn
        // last so they lie over all three.
        Shape s = Shape.of(cell.material());
        // A cell is 16 units on each side.
        long x0 = cell.x() * 16L + s.x0, x1 = cell.x() * 16L + s.x1;
        long z0 = cell.z() * 16L + s.z0, z1 = cell.z() * 16L + s.z1;
        long y0 = bottom(cell, gap), y1 = y0 + s.height;
        long[][] top = {project(x0, y1, z0, view), project(x1, y1, z0, view),
                project(x1, y1, z1, view), project(x0, y1, z1, view)};
        // The left face is the +z side, the right face the +x side.
        long[][] left = {project(x0, y1, z1, view), project(x1, y1, z1, view),
                project(x1, y0, z1, view), project(x0, y0, z1, view)};
        long[][] right = {project(x1, y1, z0, view), project(x1, y1, z1, view),
                project(x1, y0, z1, view), project(x1, y0, z0, view)};
        Material m = cell.material();
        // Chains and rods are always drawn in flat colours.
        GuideTextures.Faces faces = textures == null || s == Shape.CHAIN || s == Shape.ROD
                ? null : textures.of(m);
        if (faces != null) {
            // The texture origin is the cell's corner, not the shape's, so a smaller shape shows
            // the part of the texture it covers instead of the whole texture squeezed onto it.
            long cx = cell.x() * 16L, cz = cell.z() * 16L;
            // p and q run along the face's own axes, one unit per texel.
            texture(rgb, left, view, faces.left(), LIGHT_LEFT,
                    new long[]{cx, y0, z1}, new long[]{1, 0, 0}, new long[]{0, 1, 0},
                    (p, q) -> new double[]{p, 16 - q});
            // On the right face z runs leftward on screen, so p is flipped to keep the texture
            // reading left to right. Texture rows run down while q runs up, hence 16 - q on both
            // side faces.
            texture(rgb, right, view, faces.right(), LIGHT_RIGHT,
                    new long[]{x1, y0, cz}, new long[]{0, 0, 1}, new long[]{0, 1, 0},
                    (p, q) -> new double[]{16 - p, 16 - q});
            texture(rgb, top, view, faces.top(), LIGHT_TOP,
                    new long[]{cx, y1, cz}, new long[]{1, 0, 0}, new long[]{0, 0, 1},
                    (p, q) -> new double[]{p, q});
            // Run after all three faces are painted, so the darkened rim is not painted over by a
            // neighbouring face of the same block.
            for (long[][] face : new long[][][]{left, right, top}) shadeOutline(rgb, face);
            return;
        }
        fill(out, rgb, left, GuideColors.shade(m, 1));
        fill(out, rgb, right, GuideColors.shade(m, 0));
        fill(out, rgb, top, GuideColors.shade(m, 2));
        // These edges are drawn only for flat blocks; textured faces get a darkened rim instead.
        drawEdges(out, rgb, cell, view, gap, GuideColors.edge(m));
    }

    /** Paints one face from its texture by inverting the projection: each
     * screen point is expressed in the face's two axes, which give the texel.
     * Mostly transparent texels leave the pixel as it was. */
    private static void texture(int[] rgb, long[][] poly, View view, GuideTextures.Texture texture,
                                int light, long[] origin, long[] axisP, long[] axisQ, Uv uv) {
        long[] base = project(origin[0], origin[1], origin[2], view);
        long[] pEnd = project(origin[0] + axisP[0], origin[1] + axisP[1], origin[2] + axisP[2], view);
        long[] qEnd = project(origin[0] + axisQ[0], origin[1] + axisQ[1], origin[2] + axisQ[2], view);
        double ax = pEnd[0] - base[0], ay = pEnd[1] - base[1];
        double bx = qEnd[0] - base[0], by = qEnd[1] - base[1];
        double det = ax * by - ay * bx;
        // An edge-on face gives a zero determinant; skipping it avoids dividing by zero.
        if (det == 0) return;
        forEachPixel(poly, (px, py, cx, cy) -> {
            double dx = cx - base[0], dy = cy - base[1];
            // Cramer's rule solves dx = p*ax + q*bx, dy = p*ay + q*by. p and q come out in
            // sixteenths from the origin, so 0..16 spans one block.
            double p = (dx * by - dy * bx) / det, q = (ax * dy - ay * dx) / det;
            double[] t = uv.at(p, q);
            int texel = texture.at(t[0], t[1]);
            // Texels with alpha below 64 leave whatever is already drawn underneath visible.
            if (texel >>> 24 < 64) return; // cut out
            // light is out of 256, so 256 keeps the channel as is. Example: 200 * 180 / 256 = 140.
            // The min keeps a value above 256 within a byte.
            int r = Math.min(255, (texel >> 16 & 0xFF) * light / 256);
            int g = Math.min(255, (texel >> 8 & 0xFF) * light / 256);
            int bl = Math.min(255, (texel & 0xFF) * light / 256);
            // Bit 24 marks the pixel as textured. Flat drawing clears it, and shadeOutline only
            // touches pixels that carry it.
            rgb[py * WIDTH + px] = 0x01000000 | (r << 16) | (g << 8) | bl;
        });
    }

    /** Outlines a cell's three visible faces. */
    private static void drawEdges(byte[] out, int[] rgb, Cell cell, View view, int gap, int edge) {
        Shape s = Shape.of(cell.material());
        long x0 = cell.x() * 16L + s.x0, x1 = cell.x() * 16L + s.x1;
        long z0 = cell.z() * 16L + s.z0, z1 = cell.z() * 16L + s.z1;
        long y0 = bottom(cell, gap), y1 = y0 + s.height;
        outline(out, rgb, new long[][]{project(x0, y1, z0, view), project(x1, y1, z0, view),
                project(x1, y1, z1, view), project(x0, y1, z1, view)}, edge);
        outline(out, rgb, new long[][]{project(x0, y1, z1, view), project(x1, y1, z1, view),
                project(x1, y0, z1, view), project(x0, y0, z1, view)}, edge);
        outline(out, rgb, new long[][]{project(x1, y1, z0, view), project(x1, y1, z1, view),
                project(x1, y0, z1, view), project(x1, y0, z0, view)}, edge);
    }

    /** Fills a convex polygon under the pixel-centre rule, so neighbouring
     * faces neither crack open nor overlap. */
    private static void fill(byte[] out, int[] rgb, long[][] poly, int colour) {
        forEachPixel(poly, (px, py, cx, cy) -> {
            out[py * WIDTH + px] = (byte) colour;
            // Clearing the rgb entry drops the textured mark, so a flat pixel drawn over a
            // textured one is not darkened as a textured rim.
            if (rgb != null) rgb[py * WIDTH + px] = 0;
        });
    }

    /** Visits the pixels whose centres fall inside a convex polygon, whichever
     * way it winds. */
    private static void forEachPixel(long[][] poly, PixelAction action) {
        long minX = Long.MAX_VALUE, maxX = Long.MIN_VALUE, minY = Long.MAX_VALUE, maxY = Long.MIN_VALUE;
        for (long[] p : poly) {
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        // Twice the signed area (shoelace formula); its sign gives the winding, so the same inside
        // test works for either order of corners.
        long area = 0;
        for (int i = 0; i < poly.length; i++) {
            long[] a = poly[i], b = poly[(i + 1) % poly.length];
            area += a[0] * b[1] - b[0] * a[1];
        }
        if (area == 0) return; // an edge-on face owns no pixel
        // The pixel range is clamped to the frame, so parts outside it are skipped and the indices
        // never leave the arrays.
        int px0 = (int) Math.max(0, Math.floorDiv(minX, SUB));
        int px1 = (int) Math.min(WIDTH - 1, Math.floorDiv(maxX, SUB));
        int py0 = (int) Math.max(0, Math.floorDiv(minY, SUB));
        int py1 = (int) Math.min(HEIGHT - 1, Math.floorDiv(maxY, SUB));
        for (int py = py0; py <= py1; py++) {
            // Pixel centres sit half a pixel (16 subpixels) into each pixel.
            long cy = py * (long) SUB + SUB / 2;
            for (int px = px0; px <= px1; px++) {
                long cx = px * (long) SUB + SUB / 2;
                boolean inside = true;
                for (int i = 0; i < poly.length && inside; i++) {
                    long[] a = poly[i], b = poly[(i + 1) % poly.length];
                    long side = (b[0] - a[0]) * (cy - a[1]) - (b[1] - a[1]) * (cx - a[0]);
                    // A centre lying exactly on an edge counts as inside.
                    inside = area > 0 ? side >= 0 : side <= 0;
                }
                if (inside) action.at(px, py, cx, cy);
            }
        }
    }

    /** Draws a polygon's outline on the pixels just inside its edges. */
    private static void outline(byte[] out, int[] rgb, long[][] poly, int colour) {
        long cx = 0, cy = 0;
        for (long[] p : poly) {
            cx += p[0];
            cy += p[1];
        }
        int[][] pixels = new int[poly.length][];
        for (int i = 0; i < poly.length; i++) {
            // Move each corner half a pixel toward the centre.
            long x = poly[i][0], y = poly[i][1];
            // Same half-pixel inset as shadeOutline, so the outline sits on pixels inside the face
            // rather than spilling onto its neighbours.
            x += Long.signum(cx - x * poly.length) * 16;
            y += Long.signum(cy - y * poly.length) * 16;
            pixels[i] = new int[]{(int) Math.floorDiv(x, SUB), (int) Math.floorDiv(y, SUB)};
        }
        for (int i = 0; i < pixels.length; i++)
            line(out, rgb, pixels[i], pixels[(i + 1) % pixels.length], colour);
    }

    /** Darkens the textured pixels along a face's outline, each only once. */
    private static void shadeOutline(int[] rgb, long[][] poly) {
        long cx = 0, cy = 0;
        for (long[] p : poly) {
            cx += p[0];
            cy += p[1];
        }
        int[][] pixels = new int[poly.length][];
        for (int i = 0; i < poly.length; i++) {
            // Each corner moves 16 subpixels (half a pixel) toward the centre on each axis.
            // Comparing with x * n avoids dividing the corner sum by the corner count n.
            long x = poly[i][0] + Long.signum(cx - poly[i][0] * poly.length) * 16;
            long y = poly[i][1] + Long.signum(cy - poly[i][1] * poly.length) * 16;
            pixels[i] = new int[]{(int) Math.floorDiv(x, SUB), (int) Math.floorDiv(y, SUB)};
        }
        // Each RIM pass darkens again, so a corner pixel shared by two edges is only darkened the
        // first time it is reached.
        Set<Integer> done = new HashSet<>();
        for (int i = 0; i < pixels.length; i++) {
            int[] from = pixels[i], to = pixels[(i + 1) % pixels.length];
            int x = from[0], y = from[1];
            // This is Bresenham's line for all octants: dy is kept negative and err tracks both
            // axes; line below uses the same loop.
            int dx = Math.abs(to[0] - x), dy = -Math.abs(to[1] - y);
            int sx = x < to[0] ? 1 : -1, sy = y < to[1] ? 1 : -1, err = dx + dy;
            while (true) {
                int at = y * WIDTH + x;
                // The line can run off the frame, so a pixel is only shaded when it is in bounds.
                if (x >= 0 && x < WIDTH && y >= 0 && y < HEIGHT
                        && (rgb[at] & 0x01000000) != 0 && done.add(at)) {
                    int c = rgb[at];
                    rgb[at] = 0x01000000
                            | (((c >> 16 & 0xFF) * RIM / 256) << 16)
                            | (((c >> 8 & 0xFF) * RIM / 256) << 8)
                            | ((c & 0xFF) * RIM / 256);
                }
                if (x == to[0] && y == to[1]) break;
                int e2 = 2 * err;
                if (e2 >= dy) {
                    err += dy;
                    x += sx;
                }
                if (e2 <= dx) {
                    err += dx;
                    y += sy;
                }
            }
        }
    }

    private static void line(byte[] out, int[] rgb, int[] from, int[] to, int colour) {
        int x = from[0], y = from[1];
        int dx = Math.abs(to[0] - x), dy = -Math.abs(to[1] - y);
        int sx = x < to[0] ? 1 : -1, sy = y < to[1] ? 1 : -1;
        int err = dx + dy;
        while (true) {
            if (x >= 0 && x < WIDTH && y >= 0 && y < HEIGHT) {
                out[y * WIDTH + x] = (byte) colour;
                // Clears the textured mark, as fill does.
                if (rgb != null) rgb[y * WIDTH + x] = 0;
            }
            if (x == to[0] && y == to[1]) break;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /** Digit glyphs 0-9, three columns by five rows, row by row. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    /** Stamps the item number at the top margin, starting at {@code numberLeft}. */
    private static void drawNumber(byte[] out, int number, int numberLeft) {
        String text = Integer.toString(number);
        int scale = 4; // pixels per glyph dot
        int left = numberLeft;
        for (char c : text.toCharArray()) {
            // Only digit characters reach here, since render only passes numbers above zero.
            String glyph = DIGITS[c - '0'];
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 3; col++)
                    if (glyph.charAt(row * 3 + col) == '1')
                        for (int y = 0; y < scale; y++)
                            for (int x = 0; x < scale; x++)
                                out[(MARGIN + row * scale + y) * WIDTH + left
                                        + col * scale + x] = 0x22;
            // Each glyph is 3 dots of 4 pixels (12 pixels) wide, so advancing 16 leaves a 4-pixel
            // gap.
            left += 4 * scale;
        }
    }
}
