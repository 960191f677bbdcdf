/*
 * Plans and shows a block model made of BlockDisplay entities in front of one player's eyes. plan
 * turns each cell's unit cube with rotation() and fits the result into a width by height window.
 * It then refines the scale and centre by using projected to measure the perspective bounds of
 * each layout that place builds. A Model shows one step of that plan per next() call, spawned at
 * the viewer's eye and meant for that viewer. It clears all its displays when it wraps back to the
 * first step.
 */
package local.blockintegrations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class GuideDisplays {
    private GuideDisplays() {
    }

    // The model is turned 45° around Y, then tilted 30° around X.
    static final float YAW = (float) Math.toRadians(45);
    static final float TILT = (float) Math.toRadians(30);

    static final double DISTANCE = 0.8;

    /**
     * step is the index in the list passed to plan, translation is an offset from the eye with the
     * model at negative z, and scale applies to all three axes.
     */
    record Placed(GuidePictures.Cell cell, int step, Vector3f translation, float scale) {
    }

    static Quaternionf rotation() {
        // JOML puts the Y turn on the right, so vectors are turned by YAW first and then tilted by
        // TILT; each call builds a new quaternion.
        return new Quaternionf().rotateX(TILT).rotateY(YAW);
    }

    // Every display of the model, placed for its cell and tagged with the step it appears at.
    static List<Placed> plan(List<List<GuidePictures.Cell>> steps, double cx, double cy, double width, double height) {
        List<GuidePictures.Cell> all = new ArrayList<>();
        steps.forEach(all::addAll);

        Quaternionf r = rotation();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (GuidePictures.Cell c : all) {
            for (int k = 0; k < 8; k++) {
                // The three low bits of k pick each corner of the cell's unit cube, so k = 5 gives
                // the offsets (1, 0, 1).
                Vector3f p = new Vector3f(c.x() + (k & 1), c.y() + ((k >> 1) & 1), c.z() + ((k >> 2) & 1));
                r.transform(p);
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }
        // First guess at the scale from the rotated model's bounds; refined on the projected box below.
        float b = (float) Math.min(width * 0.8 / (maxX - minX), height * 0.8 / (maxY - minY));
        float midX = (minX + maxX) / 2f, midY = (minY + maxY) / 2f;
        // Shrink and re-centre from the box each plan actually projects to, a few rounds.
        double atX = cx, atY = cy;
        List<Placed> out = place(steps, r, atX, atY, midX, midY, b);
        // Perspective makes nearer cells look larger than the flat rotated bounds suggest. So each
        // round measures the projected box and shrinks the scale if the box overflows 80% of the
        // window; the scale is never enlarged. It then shifts the centre so the box's midpoint
        // lands on cx, cy.
        for (int round = 0; round < 4; round++) {
            double[] box = projected(out, r);
            double k = Math.min(width * 0.8 / (box[2] - box[0]), height * 0.8 / (box[3] - box[1]));
            b *= (float) Math.min(1.0, k);
            out = place(steps, r, atX, atY, midX, midY, b);
            box = projected(out, r);
            atX += cx - (box[0] + box[2]) / 2.0;
            atY += cy - (box[1] + box[3]) / 2.0;
            out = place(steps, r, atX, atY, midX, midY, b);
        }
        return out;
    }

    private static List<Placed> place(List<List<GuidePictures.Cell>> steps, Quaternionf r, double cx, double cy, float midX, float midY, float b) {
        // Distance of the model in front of the eye; positions and scale are multiplied by it.
        float d = 0.8f;
        List<Placed> out = new ArrayList<>();
        for (int step = 0; step < steps.size(); step++) {
            for (GuidePictures.Cell cell : steps.get(step)) {
                Vector3f corner = r.transform(new Vector3f(cell.x(), cell.y(), cell.z()));
                // X to the reader's right, Y up.
                Vector3f t = new Vector3f((float) ((cx + (corner.x - midX) * b) * d), (float) ((cy + (corner.y - midY) * b) * d), -d + corner.z * b * d);
                out.add(new Placed(cell, step, t, b * d));
            }
        }
        return out;
    }

    // Screen bounds of the plan: min x, min y, max x, max y, each corner projected by dividing by -z.
    static double[] projected(List<Placed> plan, Quaternionf r) {
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Placed placed : plan) {
            for (int k = 0; k < 8; k++) {
                Vector3f p = new Vector3f(k & 1, (k >> 1) & 1, (k >> 2) & 1).mul(placed.scale());
                r.transform(p).add(placed.translation());
                double sx = p.x / -p.z, sy = p.y / -p.z;
                box[0] = Math.min(box[0], sx);
                box[1] = Math.min(box[1], sy);
                box[2] = Math.max(box[2], sx);
                box[3] = Math.max(box[3], sy);
            }
        }
        return box;
    }

    static BlockData data(Material material) {
        // Buttons are created lying on the floor, so STONE_BUTTON becomes
        // minecraft:stone_button[face=floor]; other materials use their default block data.
        if (material.name().endsWith("_BUTTON"))
            return Bukkit.createBlockData("minecraft:" + material.name().toLowerCase(Locale.ROOT) + "[face=floor]");
        return material.createBlockData();
    }

    static final class Model {
        private final Plugin plugin;
        private final Player viewer;
        private final List<Placed> plan;
        private final List<BlockDisplay> spawned = new ArrayList<>();
        private int step = -1;

        Model(Plugin plugin, Player viewer, List<Placed> plan) {
            this.plugin = plugin;
            this.viewer = viewer;
            this.plan = plan;
        }

        int steps() {
            // Highest step plus one; an empty plan gives 0.
            return plan.stream().mapToInt(Placed::step).max().orElse(-1) + 1;
        }

        // What this model spawned.
        List<BlockDisplay> spawned() {
            return List.copyOf(spawned);
        }

        // Show the next step; after the last, clear everything and start over.
        void next() {
            // If the viewer has left, their displays are removed and the step does not advance.
            if (!viewer.isOnline()) {
                remove();
                return;
            }
            // With three steps the sequence runs -1, 0, 1, 2, 0, and reaching 0 again removes the
            // earlier displays before new ones are spawned.
            step = step + 1 >= steps() ? 0 : step + 1;
            if (step == 0)
                remove();
            Location eye = viewer.getEyeLocation();
            for (Placed placed : plan) {
                if (placed.step() != step)
                    continue;
                BlockDisplay display = eye.getWorld().spawn(eye, BlockDisplay.class, d -> {
                    // The display is not saved with the world and starts hidden until showEntity
                    // reveals it to this viewer. The centre billboard keeps it turned to the
                    // viewer's camera, so translations act as offsets in view space.
                    d.setPersistent(false);
                    d.setVisibleByDefault(false);
                    d.setBillboard(Display.Billboard.CENTER);
                    d.setBrightness(new Display.Brightness(15, 15));
                    d.setBlock(data(placed.cell().material()));
                    d.setTransformation(new Transformation(placed.translation(), rotation(), new Vector3f(placed.scale(), placed.scale(), placed.scale()), new Quaternionf()));
                });
                viewer.showEntity(plugin, display);
                spawned.add(display);
            }
        }

        boolean finished() {
            return step == steps() - 1;
        }

        void remove() {
            for (BlockDisplay display : spawned) {
                // Displays that are already removed or otherwise invalid are skipped, and the list
                // is cleared either way.
                if (display.isValid())
                    display.remove();
            }
            spawned.clear();
        }
    }
}
