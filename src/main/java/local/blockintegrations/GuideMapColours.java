package local.blockintegrations;

import java.util.Arrays;

/**
 * Map colour matching and dithering for the guide pictures. Matches use a
 * weighted RGB distance and are cached per bucket of 6 bits per channel.
 */
final class GuideMapColours {


    /**
     * The cap on the error a pixel takes over from its neighbours, per channel.
     */
    static final int MAX_ERROR = 48;

    /**
     * The cap on the error a pixel passes on to its neighbours, per channel.
     */
    static final int OWN_ERROR = 10;
    /**
     * One slot per 6-bit bucket per channel, 64³ = 262144 entries. A value of -1 marks a bucket
     * that has not been matched yet.
     */
    private static final short[] FINE = new short[64 * 64 * 64];

    static {
        Arrays.fill(FINE, (short) -1);
    }

    private GuideMapColours() {
    }


    /**
     * The nearest map colour byte for a colour, matched by its bucket centre.
     */
    static int match(int r, int g, int b) {
        r = clamp(r);
        g = clamp(g);
        b = clamp(b);
        // Packs the top 6 bits of each channel. For example, r=200, g=100, b=20 gives buckets 50,
        // 25, 5.
        int key = ((r >> 2) << 12) | ((g >> 2) << 6) | (b >> 2);
        short at = FINE[key];
        if (at < 0) {
            // Matches the bucket centre: bucket 50 gives (50 << 2) | 2 = 202. The result is the
            // same for every colour in the bucket, so one search fills the slot for good.
            at = (short) nearest(((key >> 12) << 2) | 2, (((key >> 6) & 63) << 2) | 2, ((key & 63) << 2) | 2);
            FINE[key] = at;
        }
        return at;
    }

    /**
     * Floyd–Steinberg dithering of rgb into map colour bytes, row by row from
     * left to right. Pixels without bit 24 set are left out and clear the
     * error they would have taken. The error is capped both where a pixel
     * takes it and where it passes it on.
     */
    static void dither(int[] rgb, byte[] out, int width, int height) {
        // Two padding pixels per row, so the neighbours at x-1 and x+1 stay in range. Pixel x sits
        // at offset (x + 1) * 3.
        float[] current = new float[(width + 2) * 3];
        float[] next = new float[current.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int at = (x + 1) * 3;
                // Pixels that are left out also zero any error already pushed onto them, so no
                // error carries across a gap.
                if ((rgb[i] & 0x1000000) == 0) {
                    current[at + 2] = current[at + 1] = current[at] = 0f;
                    continue;
                }
                int c = rgb[i];
                // The taken-over error is capped at ±48, the value of MAX_ERROR, before it is
                // added.
                float r = cap(current[at]) + ((c >> 16) & 255);
                float g = cap(current[at + 1]) + ((c >> 8) & 255);
                float b = cap(current[at + 2]) + (c & 255);
                int colour = match(Math.round(r), Math.round(g), Math.round(b));
                out[i] = (byte) colour;
                int shown = GuideColors.rgb(colour);
                // Capped at ±10, the value of OWN_ERROR, before it is spread.
                float er = own((r - ((shown >> 16) & 255)));
                float eg = own((g - ((shown >> 8) & 255)));
                float eb = own((b - (shown & 255)));
                float[] e = {er, eg, eb};
                for (int k = 0;
                     k < 3;
                     k++) {
                    // The weights are 7/16 to the right and 3/16, 5/16 and 1/16 to the row below,
                    // left to right: all of the error is passed on.
                    if (x + 1 < width)
                        current[(x + 2) * 3 + k] += e[k] * 7 / 16f;
                    if (x > 0) next[x * 3 + k] += e[k] * 3 / 16f;
                    next[(x + 1) * 3 + k] += e[k] * 5 / 16f;
                    if (x + 1 < width) next[(x + 2) * 3 + k] += e[k] / 16f;
                }
            }
            // Swaps the buffers and zeroes the new "next", so the row after this one starts with
            // no error.
            float[] done = current;
            current = next;
            next = done;
            Arrays.fill(next, 0f);
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * A pixel's own rounding error, capped before it is passed on.
     */
    private static float own(float e) {
        return Math.max(-10f, Math.min(10f, e));
    }

    /**
     * The error a pixel has taken over, capped.
     */
    private static float cap(float e) {
        return Math.max(-48f, Math.min(48f, e));
    }

    /**
     * Exact search over the map colours from index 4 up by a weighted RGB
     * distance; the lowest index wins ties.
     */
    static int nearest(int r, int g, int b) {
        // Indices below 4 are never returned.
        int best = 4;
        long bestDistance = Long.MAX_VALUE;
        // Searches BASE_RGB.length * 4 indices in all.
        for (int colour = 4; colour < GuideColors.BASE_RGB.length * 4; colour++) {
            int c = GuideColors.rgb(colour);
            int cr = (c >> 16) & 255;
            int cg = (c >> 8) & 255;
            int cb = c & 255;
            // The channel weights depend on the mean red. At a mean of 128 they are 640 : 1024 :
            // 639.
            int mean = (r + cr) / 2;
            int dr = r - cr;
            int dg = g - cg;
            int db = b - cb;
            long d = (long) (512 + mean) * dr * dr + 1024L * dg * dg + (long) (767 - mean) * db * db;
            // A strict less-than keeps the lower index on ties.
            if (d < bestDistance) {
                bestDistance = d;
                best = colour;
            }
        }
        return best;
    }
}
