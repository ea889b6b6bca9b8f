/*
 * Encodes RGB int frames into an animated GIF89a stream written to the given OutputStream. The
 * palette method fills an RGB555 histogram from sampled pixels and median-cuts it into one global
 * palette shared by every frame. Each frame call writes the header once, dithers the pixels
 * against that palette through a lazily filled nearest-colour cache, then writes a graphic control
 * extension, an image descriptor and LZW-compressed indices. The header embeds the palette, so the
 * palette must exist before the first frame. If it does not, the first frame's own pixels build
 * it. The finish method writes the trailer.
 */
package net.fenmeno.clipnotes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A small, dependency-free GIF encoder.
 * <p>
 * Build the adaptive 256-colour palette once with {@link #palette} (median-cut at 5
 * bits per channel), then feed RGB frames with {@link #frame} and close with
 * {@link #finish}. Dithering is Floyd-Steinberg with two rolling error rows.
 */
public final class Gif {
    private final OutputStream out;
    private final int w, h, delayCs;
    private int[] palette;                       // 0xRRGGBB entries
    /**
     * One slot per RGB555 key holding the chosen palette index, or -1 while not yet computed;
     * filled by nearest and kept for this encoder's lifetime.
     */
    private final short[] lookup = new short[1 << 15];
    /**
     * started records that the header has been written, so it is emitted exactly once, before the
     * first frame or by finish when no frame was added.
     */
    private boolean lookupReady, started;

    public Gif(OutputStream out, int w, int h, int fps) {
        this.out = out;
        this.w = w;
        this.h = h;
        // Frame delay in hundredths of a second, at least 2.
        this.delayCs = Math.max(2, Math.round(100f / Math.max(1, fps)));
    }

    /** Build the palette from the given RGB frames. Must be called before {@link #frame}. */
    public void palette(int[][] rgbFrames) {
        final int[] hist = new int[1 << 15];
        for (int[] f : rgbFrames) {
            for (int i = 0; i < f.length; i += 3) { // sample every 3rd pixel
                int p = f[i];
                // Keeps the top 5 bits of each channel; 0xFF8040 gives r=31, g=16, b=8 and key
                // (31<<10)|(16<<5)|8 = 32264.
                int r = (p >> 19) & 31, g = (p >> 11) & 31, b = (p >> 3) & 31;
                hist[(r << 10) | (g << 5) | b]++;
            }
        }
        palette = medianCut(hist, 256);
    }

    /** Add a frame using the default delay. */
    public void frame(int[] argb) throws IOException {
        frame(argb, delayCs);
    }

    /** Add a frame with its own delay (hundredths of a second), e.g. from a source-timed plan. */
    public void frame(int[] argb, int frameDelayCs) throws IOException {
        // Without a prior palette call, only this first frame's colours seed the palette used by
        // all later frames.
        if (palette == null) palette(new int[][]{argb});
        if (!started) { header(); started = true; }
        byte[] indices = dither(argb);
        // Clamped to 2..65535 so it fits the 16-bit little-endian delay field written next.
        int delay = Math.max(2, Math.min(65535, frameDelayCs));
        // Graphic control extension: no disposal, no transparency, this frame's delay.
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) delay, (byte) (delay >> 8), 0, 0});
        out.write(',');                          // image separator
        writeShortLe(0); writeShortLe(0);        // left, top
        writeShortLe(w); writeShortLe(h);
        out.write(0);                            // no local palette, no interlace
        // A minimum code size of 8 matches palette indices 0..255.
        lzw(indices, 8);
    }

    public void finish() throws IOException {
        // Even with no frames the output begins with a header and palette before the trailer.
        if (!started) header();
        out.write(';');
        out.flush();
    }

    private void header() throws IOException {
        out.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
        writeShortLe(w);
        writeShortLe(h);
        out.write(0xF7);                         // GCT present, 8 bits/colour, 256 entries
        out.write(0);                            // background colour index
        out.write(0);                            // pixel aspect ratio
        for (int i = 0; i < 256; i++) {
            // medianCut can return fewer than 256 colours, so the table is padded with black to
            // the declared 256 entries.
            int c = palette != null && i < palette.length ? palette[i] : 0;
            out.write((c >> 16) & 0xFF);
            out.write((c >> 8) & 0xFF);
            out.write(c & 0xFF);
        }
        // Application extension: loop forever (count 0).
        out.write(new byte[]{0x21, (byte) 0xFF, 11});
        out.write("NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII));
        // Sub-block of length 3: id 1, a little-endian 16-bit loop count, then a zero terminator.
        out.write(new byte[]{3, 1, 0, 0, 0});
    }

    private void writeShortLe(int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    // ---- palette -------------------------------------------------------------

    /** Median-cut over a 32768-bin RGB555 histogram, returning 0xRRGGBB entries. */
    static int[] medianCut(int[] hist, int maxColors) {
        List<int[]> boxes = new ArrayList<>();
        List<Integer> seed = new ArrayList<>();
        // Only non-empty bins enter the first box; an empty histogram yields a one-entry black
        // palette.
        for (int i = 0; i < hist.length; i++) if (hist[i] > 0) seed.add(i);
        if (seed.isEmpty()) return new int[]{0};
        int[] all = new int[seed.size()];
        for (int i = 0; i < all.length; i++) all[i] = seed.get(i);
        boxes.add(all);
        while (boxes.size() < maxColors) {
            int bestBox = -1, bestAxis = 0, bestRange = 0;
            for (int bi = 0; bi < boxes.size(); bi++) {
                int[] box = boxes.get(bi);
                // A single-bin box cannot be split any further.
                if (box.length < 2) continue;
                for (int axis = 0; axis < 3; axis++) {
                    // Shifts 10, 5 and 0 select the red, green and blue fields of a key.
                    int lo = 31, hi = 0, sh = 10 - axis * 5;
                    for (int id : box) {
                        int v = (id >> sh) & 31;
                        lo = Math.min(lo, v);
                        hi = Math.max(hi, v);
                    }
                    // Strict comparison keeps the earliest box and axis on ties. A box whose range
                    // is zero on every axis is never picked, so the loop stops at 124 once all
                    // boxes are flat.
                    if (hi - lo > bestRange) { bestRange = hi - lo; bestBox = bi; bestAxis = axis; }
                }
            }
            if (bestBox < 0) break;
            int[] box = boxes.remove(bestBox);
            int sh = 10 - bestAxis * 5;
            Integer[] sorted = new Integer[box.length];
            for (int i = 0; i < sorted.length; i++) sorted[i] = box[i];
            Arrays.sort(sorted, (a, b) ->
                    Integer.compare((a >> sh) & 31, (b >> sh) & 31));
            long total = 0;
            for (int id : box) total += hist[id];
            long acc = 0;
            // The cut is the first index where the cumulative count reaches half the box total.
            // Counts 6,1,1 give cut 1, and counts 1,1,6 leave cut at 2, so both halves are always
            // non-empty.
            int cut = sorted.length - 1;
            for (int i = 0; i < sorted.length - 1; i++) {
                acc += hist[sorted[i]];
                if (acc * 2 >= total) { cut = i + 1; break; }
            }
            int[] a = new int[cut], b = new int[sorted.length - cut];
            for (int i = 0; i < sorted.length; i++) (i < cut ? a : b)[i < cut ? i : i - cut] = sorted[i];
            boxes.add(a);
            boxes.add(b);
        }
        int[] colors = new int[boxes.size()];
        for (int bi = 0; bi < boxes.size(); bi++) {
            long r = 0, g = 0, b = 0, n = 0;
            for (int id : boxes.get(bi)) {
                long c = hist[id];
                // The mean uses each bin's centre (value*8+4), weighted by count. n is positive
                // because every box holds only non-empty bins.
                r += c * ((((id >> 10) & 31) * 8) + 4);
                g += c * ((((id >> 5) & 31) * 8) + 4);
                b += c * (((id & 31) * 8) + 4);
                n += c;
            }
            colors[bi] = ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
        }
        return colors;
    }

    /**
     * Dithered components can fall outside 0..255, so they are clamped before being quantised to
     * the RGB555 cache key.
     */
    private int nearest(int r, int g, int b) {
        if (!lookupReady) {
            Arrays.fill(lookup, (short) -1);
            lookupReady = true;
        }
        int key = ((Math.min(255, Math.max(0, r)) >> 3) << 10)
                | ((Math.min(255, Math.max(0, g)) >> 3) << 5)
                | (Math.min(255, Math.max(0, b)) >> 3);
        short cached = lookup[key];
        if (cached >= 0) return cached;
        // Bin centre so neighbouring source colours share an answer.
        int cr = ((key >> 10) & 31) * 8 + 4, cg = ((key >> 5) & 31) * 8 + 4, cb = (key & 31) * 8 + 4;
        int best = 0, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int c = palette[i];
            int dr = ((c >> 16) & 255) - cr, dg = ((c >> 8) & 255) - cg, db = (c & 255) - cb;
            // Distances are measured from the bin centre, not the exact colour, so every colour in
            // one bin gets the same index.
            int d = 2 * dr * dr + 4 * dg * dg + 3 * db * db;   // weight green hardest
            if (d < bestDist) { bestDist = d; best = i; }
        }
        lookup[key] = (short) best;
        return best;
    }

    // ---- dithering -----------------------------------------------------------

    private byte[] dither(int[] argb) {
        final int[] pal = palette;
        byte[] out = new byte[w * h];
        // Two rolling error rows, with one pixel of padding each side.
        int[] errR = new int[(w + 2) * 2], errG = new int[(w + 2) * 2], errB = new int[(w + 2) * 2];
        for (int y = 0; y < h; y++) {
            // The two halves of each error array alternate by row parity. cur holds error pushed
            // into this row; nxt is cleared before this row adds to it.
            int cur = (y & 1) * (w + 2), nxt = ((y + 1) & 1) * (w + 2);
            Arrays.fill(errR, nxt, nxt + w + 2, 0);
            Arrays.fill(errG, nxt, nxt + w + 2, 0);
            Arrays.fill(errB, nxt, nxt + w + 2, 0);
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                // Errors are stored multiplied by the Floyd-Steinberg numerators and divided by 16
                // here, truncating toward zero. Pixel x lives at slot x+1, so padding slots catch
                // spill past either edge.
                int r = ((p >> 16) & 255) + errR[cur + x + 1] / 16;
                int g = ((p >> 8) & 255) + errG[cur + x + 1] / 16;
                int b = (p & 255) + errB[cur + x + 1] / 16;
                int i = nearest(r, g, b);
                out[y * w + x] = (byte) i;
                int c = pal[i];
                // Error is taken from the clamped value, so overshoot beyond 0..255 is not pushed
                // onto neighbours.
                int er = clamp(r) - ((c >> 16) & 255);
                int eg = clamp(g) - ((c >> 8) & 255);
                int eb = clamp(b) - (c & 255);
                // Floyd-Steinberg spread: right 7, below-left 3, below 5, below-right 1.
                errR[cur + x + 2] += er * 7; errG[cur + x + 2] += eg * 7; errB[cur + x + 2] += eb * 7;
                errR[nxt + x] += er * 3;     errG[nxt + x] += eg * 3;     errB[nxt + x] += eb * 3;
                errR[nxt + x + 1] += er * 5; errG[nxt + x + 1] += eg * 5; errB[nxt + x + 1] += eb * 5;
                errR[nxt + x + 2] += er;     errG[nxt + x + 2] += eg;     errB[nxt + x + 2] += eb;
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    // ---- LZW inside GIF's sub-block framing -----------------------------------

    private void lzw(byte[] px, int minCodeSize) throws IOException {
        out.write(minCodeSize);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // With code size 8: clear is 256, end is 257, new codes start at 258, and codes begin 9
        // bits wide.
        final int clear = 1 << minCodeSize, end = clear + 1;
        int nextCode = clear + 2, codeSize = minCodeSize + 1;
        HashMap<Integer, Integer> table = new HashMap<>(8192);
        Writer bits = new Writer(buf);
        bits.put(clear, codeSize);
        int prefix = px[0] & 255;
        for (int i = 1; i < px.length; i++) {
            int ch = px[i] & 255;
            // ch is below 256, so shifting the prefix code by 8 makes each (prefix, byte) pair a
            // distinct key.
            int key = (prefix << 8) | ch;
            Integer got = table.get(key);
            if (got != null) {
                prefix = got;
            } else {
                bits.put(prefix, codeSize);
                if (nextCode < 4096) {
                    table.put(key, nextCode++);
                    // The width grows once nextCode exceeds 2^codeSize; adding code 512 makes
                    // nextCode 513, so codes widen to 10 bits.
                    if (nextCode > (1 << codeSize) && codeSize < 12) codeSize++;
                } else {
                    // When 4096 codes are used, a clear code resets the table and width without
                    // adding an entry.
                    bits.put(clear, codeSize);
                    table.clear();
                    nextCode = clear + 2;
                    codeSize = minCodeSize + 1;
                }
                prefix = ch;
            }
        }
        // The pending prefix still has to be emitted before the end code.
        bits.put(prefix, codeSize);
        bits.put(end, codeSize);
        bits.flush();
        byte[] all = buf.toByteArray();
        // Data goes out in sub-blocks of at most 255 bytes, each preceded by its length. The zero
        // byte at 259 terminates the image data.
        for (int i = 0; i < all.length; i += 255) {
            int len = Math.min(255, all.length - i);
            out.write(len);
            out.write(all, i, len);
        }
        out.write(0);
    }

    /** LSB-first bit packer as required by GIF. */
    private static final class Writer {
        final ByteArrayOutputStream o;
        int acc, bits;

        Writer(ByteArrayOutputStream o) {
            this.o = o;
        }

        void put(int code, int n) {
            // Codes are packed from the least significant bit; full bytes leave via the unsigned
            // shift.
            acc |= code << bits;
            bits += n;
            while (bits >= 8) {
                o.write(acc & 255);
                acc >>>= 8;
                bits -= 8;
            }
        }

        void flush() {
            // A partial final byte is written with its unused high bits as zero.
            if (bits > 0) o.write(acc & 255);
            acc = bits = 0;
        }
    }
}
