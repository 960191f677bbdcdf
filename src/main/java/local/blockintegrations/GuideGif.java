/*
 * Decodes a GIF into frames of map colours for the guide. Palette entries become their nearest map
 * colour as they are read. Each image block is LZW-decoded and painted onto one canvas that
 * persists between images, and a copy of that canvas becomes a frame with its delay in
 * milliseconds. A graphic control extension sets the delay and transparent index for the images
 * that follow. Reader is a bounds-checked cursor that throws IOException when the bytes run out.
 */
package local.blockintegrations;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class GuideGif {
    private GuideGif() {
    }

    static final int MAX_FRAMES = 400;

    static List<GuidePictures.Frame> read(InputStream in) throws IOException {
        return read(in.readAllBytes());
    }

    static List<GuidePictures.Frame> read(byte[] data) throws IOException {
        Reader r = new Reader(data);
        String signature = r.ascii(6);
        if (!signature.equals("GIF89a") && !signature.equals("GIF87a"))
            throw new IOException("not a GIF");
        int width = r.u16();
        int height = r.u16();
        int flags = r.u8();
        r.u8();
        r.u8();
        if (width <= 0 || height <= 0 || width > 4096 || height > 4096)
            throw new IOException("bad GIF size " + width + "x" + height);
        // Bit 0x80 marks a global colour table of 2 << (flags & 7) entries: 2 entries when the low
        // bits are 0, up to 256 when they are 7.
        byte[] global = (flags & 0x80) != 0 ? palette(r, 2 << (flags & 7)) : null;

        byte[] canvas = new byte[width * height];
        // The canvas is never cleared between images, so pixels that a later image leaves
        // uncovered or transparent keep the earlier frame's colour.
        Arrays.fill(canvas, (byte) GuideColors.BACKGROUND);
        List<GuidePictures.Frame> frames = new ArrayList<>();
        // GIF delays are in hundredths of a second, so a stored 5 becomes 50 ms. The delay carries
        // over to later images that have no control block of their own, while the transparent
        // index is reset after each image.
        int delay = 100;
        int transparent = -1;
        while (r.more()) {
            int block = r.u8();
            if (block == 0x3B)
                break;
            if (block == 0x21) {
                int label = r.u8();
                // 0xF9 is a graphic control extension: a size byte, packed flags whose low bit
                // enables transparency, the delay and the transparent index. skip(size - 4) passes
                // any extra bytes, and every other extension is skipped whole.
                if (label == 0xF9) {
                    int size = r.u8();
                    int packed = r.u8();
                    delay = r.u16() * 10;
                    int index = r.u8();
                    transparent = (packed & 1) != 0 ? index : -1;
                    r.skip(size - 4);
                    r.subBlocks();
                } else {
                    r.subBlocks();
                }
                continue;
            }
            if (block != 0x2C)
                throw new IOException("bad GIF block " + block);
            int x0 = r.u16();
            int y0 = r.u16();
            int w = r.u16();
            int h = r.u16();
            int local = r.u8();
            if (w > 4096 || h > 4096)
                throw new IOException("bad GIF frame size " + w + "x" + h);
            byte[] table = (local & 0x80) != 0 ? palette(r, 2 << (local & 7)) : global;
            if (table == null)
                throw new IOException("GIF frame without colour table");
            boolean interlaced = (local & 0x40) != 0;
            int minCode = r.u8();
            byte[] indices = lzw(r.subBlocksData(), minCode, w * h);
            for (int i = 0; i < w * h; i++) {
                int row = interlaced ? interlacedRow(i / w, h) : (i / w);
                int col = i % w;
                int index = indices[i] & 0xFF;
                if (index == transparent)
                    continue;
                int x = x0 + col;
                int y = y0 + row;
                // Pixels past the screen's right or bottom edge, or with an index beyond the
                // table, are dropped instead of causing a failure.
                if (x >= width || y >= height || index >= table.length)
                    continue;
                canvas[y * width + x] = table[index];
            }
            // The canvas is cloned so later images cannot change frames already added, and delays
            // under 20 ms, such as 0, are raised to 20.
            frames.add(new GuidePictures.Frame(canvas.clone(), Math.max(20, delay)));
            if (frames.size() >= MAX_FRAMES)
                break;
            transparent = -1;
        }
        if (frames.isEmpty())
            throw new IOException("no frames");
        return List.copyOf(frames);
    }

    private static byte[] palette(Reader r, int size) throws IOException {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++)
            out[i] = (byte) mapColour(r.u8() << 16 | r.u8() << 8 | r.u8());
        return out;
    }

    // Nearest map colour by weighted RGB distance; an exact match wins at once.
    static int mapColour(int rgb) {
        int best = GuideColors.BACKGROUND;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < BY_RGB_KEYS.length; i++) {
            int c = BY_RGB_KEYS[i];
            if (c == rgb)
                return BY_RGB_VALUES[i];
            long dr = ((c >> 16) & 255) - ((rgb >> 16) & 255);
            long dg = ((c >> 8) & 255) - ((rgb >> 8) & 255);
            long db = (c & 255) - (rgb & 255);
            // Green counts most and blue least, so a difference of 10 in red alone scores 300.
            // Ties keep the earlier colour, because only a strictly smaller distance replaces it.
            long d = dr * dr * 3 + dg * dg * 4 + db * db * 2;
            if (d < bestDistance) {
                bestDistance = d;
                best = BY_RGB_VALUES[i];
            }
        }
        return best;
    }

    private static int interlacedRow(int pass, int height) {
        int[] starts = {0, 4, 2, 1};
        int[] steps = {8, 8, 4, 2};
        int n = pass;
        // The passes take rows 0, 8…, then 4, 12…, then 2, 6…, then 1, 3…. With height 10 they
        // hold 2, 1, 2 and 5 rows, so stored row 3 lands at row 2.
        for (int p = 0; p < 4; p++) {
            int rows = (height - starts[p] + steps[p] - 1) / steps[p];
            if (n < rows)
                return starts[p] + n * steps[p];
            n -= rows;
        }
        return height - 1;
    }

    // RGB of every map colour from id 4 on, next to its map colour.
    private static final int[] BY_RGB_KEYS;
    private static final int[] BY_RGB_VALUES;

    static {
        int count = GuideColors.BASE_RGB.length * 4 - 4;
        int[] keys = new int[count];
        int[] values = new int[count];
        int n = 0;
        for (int colour = 4; colour < GuideColors.BASE_RGB.length * 4; colour++) {
            keys[n] = GuideColors.rgb(colour);
            values[n++] = colour;
        }
        BY_RGB_KEYS = keys;
        BY_RGB_VALUES = values;
    }

    static byte[] lzw(byte[] data, int minCode, int count) throws IOException {
        if (minCode < 1 || minCode > 11)
            throw new IOException("bad LZW code size " + minCode);
        byte[] out = new byte[count];
        // Example with minCode 2: clear is 4, end is 5, the first free table code is 6, and codes
        // start 3 bits wide.
        int clear = 1 << minCode;
        int end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int codeSize = minCode + 1;
        int next = end + 1;
        int old = -1;
        int first = 0;
        int written = 0;
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte) i;

        long bits = 0;
        int bitCount = 0;
        int pos = 0;
        while (written < count) {
            while (bitCount < codeSize) {
                if (pos >= data.length)
                    return out;
                // Codes are packed least significant bit first, so each new byte goes above the
                // bits already held.
                bits |= (long) (data[pos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            int code = (int) (bits & ((1 << codeSize) - 1));
            bits >>>= codeSize;
            bitCount -= codeSize;
            if (code == clear) {
                codeSize = minCode + 1;
                next = end + 1;
                old = -1;
                continue;
            }
            if (code == end)
                break;
            // The first code after a clear must be a literal; it is written out directly and
            // starts the chain of strings.
            if (old == -1) {
                if (code >= clear)
                    throw new IOException("bad first LZW code");
                out[written++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code;
            int top = 0;
            // A code equal to next names the entry about to be made, which is the previous string
            // plus its own first byte, so that byte is pushed first and decoding goes on from old.
            if (code >= next) {
                if (code > next)
                    throw new IOException("bad LZW code " + code);
                stack[top++] = (byte) first;
                code = old;
            }
            // The chain is walked from the last byte back to the first, so stack holds the string
            // reversed and is popped into order below.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            // Each code adds one entry. When next reaches 1 << codeSize the code width grows, for
            // example from 3 to 4 bits at next 8, up to 12 bits. At 4096 entries the table stops
            // growing until a clear code arrives.
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12)
                    codeSize++;
            }
            while (top > 0 && written < count)
                out[written++] = stack[--top];
            old = in;
        }
        return out;
    }

    private static final class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        boolean more() {
            return pos < data.length;
        }

        int u8() throws IOException {
            if (pos >= data.length)
                throw new IOException("GIF ends early");
            return data[pos++] & 0xFF;
        }

        int u16() throws IOException {
            // Little-endian: the bytes 0x10 then 0x01 give 0x0110, which is 272.
            return u8() | (u8() << 8);
        }

        String ascii(int n) throws IOException {
            if (pos + n > data.length)
                throw new IOException("GIF ends early");
            String s = new String(data, pos, n, StandardCharsets.US_ASCII);
            pos += n;
            return s;
        }

        void skip(int n) throws IOException {
            if (n < 0 || pos + n > data.length)
                throw new IOException("GIF ends early");
            pos += n;
        }

        void subBlocks() throws IOException {
            for (int size = u8(); size != 0; size = u8())
                skip(size);
        }

        byte[] subBlocksData() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int size = u8(); size != 0; size = u8()) {
                if (pos + size > data.length)
                    throw new IOException("GIF ends early");
                out.write(data, pos, size);
                pos += size;
            }
            return out.toByteArray();
        }
    }
}
