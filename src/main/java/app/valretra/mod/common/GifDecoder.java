package app.valretra.mod.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF picture into full-canvas ARGB frames with their delays.
 *
 * Only a bounded number of frames and pixels is kept; when there are more,
 * neighbouring frames are merged and their delays added up.
 */
public final class GifDecoder {

    /** The decoded animation. */
    public record Result(int width, int height, List<int[]> frames, int[] delaysMs) {}

    private final byte[] data;
    private int pos;

    private GifDecoder(byte[] gif) { this.data = gif; }

    /**
     * Decodes the GIF. The canvas may be at most maxW by maxH, at most
     * maxFrames GIF frames are read, and roughly maxPixels pixels are kept
     * in total, so a kept frame may stand for several GIF frames. The GIF
     * is read twice: once to count the frames and once to build them.
     */
    public static Result decode(byte[] gif, int maxW, int maxH, int maxFrames,
                                long maxPixels) throws IOException {
        // The first pass only counts frames, so that the keep step below can be worked out before
        // any frame is drawn.
        GifDecoder counter = new GifDecoder(gif);
        int count = counter.countFrames();
        GifDecoder decoder = new GifDecoder(gif);
        return decoder.run(maxW, maxH, maxFrames, count, maxPixels);
    }

    /** Counts the picture frames without decoding pixels. */
    private int countFrames() throws IOException {
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF");
        }
        // Flags of the logical screen descriptor; the 13 bytes checked above cover the header and
        // this descriptor.
        pos = 10;
        int flags = u8();
        pos += 2; // background colour and aspect ratio
        // A colour table of 2 << n entries at 3 bytes each, so n = 7 gives 256 entries and 768
        // bytes.
        if ((flags & 0x80) != 0) pos += 3 * (2 << (flags & 7));

        int frames = 0;
        while (pos < data.length) {
            int block = u8();
            if (block == 0x3B) break;
            if (block == 0x21) { // extension: graphic control, comment, application
                u8();            // function code
                skipSubBlocks();
            } else if (block == 0x2C) { // image
                pos += 8;        // position and size
                int imgFlags = u8();
                // A local colour table sits between the image descriptor and the pixel data, so it
                // must be skipped before the code size.
                if ((imgFlags & 0x80) != 0) pos += 3 * (2 << (imgFlags & 7));
                u8();            // LZW minimum code size
                skipSubBlocks();
                frames++;
            } else throw new IOException("broken GIF block");
        }
        return frames;
    }

    private int u8() throws IOException {
        if (pos >= data.length) throw new IOException("GIF ends too early");
        return data[pos++] & 0xFF;
    }

    private int u16() throws IOException { return u8() | (u8() << 8); }

    private int[] colorTable(int entries) throws IOException {
        int[] table = new int[entries];
        for (int i = 0; i < entries; i++) {
            table[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return table;
    }

    private void skipSubBlocks() throws IOException {
        int size;
        // Jumping over a sub-block may pass the end without reading it, so the bound is checked
        // here rather than by u8.
        while ((size = u8()) != 0) { pos += size; if (pos > data.length) throw new IOException("GIF ends too early"); }
    }

    private Result run(int maxW, int maxH, int maxFrames, int srcFrames, long maxPixels) throws IOException {
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF");
        }
        pos = 6; // skip the signature
        int canvasW = u16();
        int canvasH = u16();
        if (canvasW <= 0 || canvasH <= 0 || canvasW > maxW || canvasH > maxH) {
            throw new IOException("GIF is " + canvasW + "x" + canvasH + ", too big");
        }
        int screenFlags = u8();
        u8();            // background colour
        u8();            // aspect ratio
        int[] global = (screenFlags & 0x80) != 0 ? colorTable(2 << (screenFlags & 7)) : null;

        // The image is drawn into a canvas the size of the whole GIF.
        int[] canvas = new int[canvasW * canvasH];
        List<int[]> frames = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        int pendingDelay = 0;
        int disposal = 0;
        int transparent = -1;

        // When the frames would hold more than maxPixels pixels, only every
        // step-th frame is kept and the delays of the skipped ones are added
        // to the frame kept before them.
        int wanted = Math.min(srcFrames, maxFrames);
        long framePixels = (long) canvasW * canvasH;
        // Ceiling of total pixels over maxPixels: a 100x100 canvas with 300 frames and maxPixels
        // 1,000,000 gives 3,000,000 / 1,000,000 = step 3, so every third frame is kept.
        int step = (int) Math.max(1L, (framePixels * wanted + maxPixels - 1L) / Math.max(1L, maxPixels));
        int seen = 0;

        while (pos < data.length) {
            int block = u8();
            if (block == 0x3B) break; // trailer
            if (block == 0x21) {      // extension
                int function = u8();
                if (function == 0xF9) { // graphic control
                    int size = u8();
                    // The block's own size byte decides where it ends, so fields beyond the four
                    // read here are stepped over.
                    int p = pos;
                    int gcFlags = u8();
                    pendingDelay = u16();
                    int index = u8();
                    disposal = (gcFlags >> 2) & 7;
                    transparent = (gcFlags & 1) != 0 ? index : -1;
                    pos = p + size;
                    skipSubBlocks(); // the block is fixed size, this is just the terminator
                } else {
                    skipSubBlocks();
                }
                continue;
            }
            if (block != 0x2C) throw new IOException("broken GIF block");

            // Image: where it goes and how it is stored.
            int left = u16();
            int top = u16();
            int frameW = u16();
            int frameH = u16();
            // Frame size is checked before lzw allocates frameW * frameH bytes, which bounds that
            // buffer at maxW * maxH.
            if (frameW > maxW || frameH > maxH) {
                throw new IOException("GIF frame is " + frameW + "x" + frameH + ", too big");
            }
            int imageFlags = u8();
            int[] local = (imageFlags & 0x80) != 0 ? colorTable(2 << (imageFlags & 7)) : global;
            boolean interlaced = (imageFlags & 0x40) != 0;
            // Without any colour table there is no way to turn indices into colours, so such a
            // frame is rejected.
            if (local == null) throw new IOException("GIF frame has no colours");

            byte[] pixels = lzw(u8(), frameW * frameH);

            // Note the canvas before drawing, so it can be put back afterwards.
            int[] backup = disposal == 3 ? canvas.clone() : null;

            // Draw the image onto the canvas.
            for (int row = 0; row < frameH; row++) {
                int y = top + (interlaced ? interlacedRow(row, frameH) : row);
                // Frames may lie partly outside the canvas; pixels off the canvas are skipped
                // rather than rejected.
                if (y < 0 || y >= canvasH) continue;
                for (int col = 0; col < frameW; col++) {
                    int x = left + col;
                    if (x < 0 || x >= canvasW) continue;
                    int index = pixels[row * frameW + col] & 0xFF;
                    // Indices past the table end are left undrawn instead of failing the picture.
                    if (index == transparent || index >= local.length) continue;
                    canvas[y * canvasW + x] = local[index];
                }
            }

            // Delays under 2 centiseconds become 100 ms, and long ones are capped at 10 s; 5 gives
            // 50 ms.
            int delay = pendingDelay < 2 ? 100 : Math.min(10000, pendingDelay * 10); // centiseconds to ms
            if (seen % step == 0) {
                frames.add(canvas.clone());
                delays.add(delay);
            } else {
                // The first frame (seen 0) is always kept, so there is always a previous delay to
                // add to.
                delays.set(delays.size() - 1, delays.get(delays.size() - 1) + delay);
            }
            seen++;
            // The break comes before disposal, so the last canvas is not cleared; frames past
            // wanted are never decoded.
            if (seen >= wanted) break; // enough read, skip the rest

            // Tidy up according to the disposal method.
            if (disposal == 2) { // restore to background
                for (int y = Math.max(0, top); y < Math.min(canvasH, top + frameH); y++) {
                    Arrays.fill(canvas, y * canvasW + Math.min(canvasW, Math.max(0, left)),
                        y * canvasW + Math.min(canvasW, left + frameW), 0);
                }
            } else if (disposal == 3 && backup != null) {
                // The backup is only made when disposal is 3, so the null check only guards that
                // pairing.
                canvas = backup; // restore to previous
            }

            // Graphic control settings apply to the next image only, so they are reset after each
            // one.
            pendingDelay = 0;
            disposal = 0;
            transparent = -1;
        }

        if (frames.isEmpty()) throw new IOException("GIF has no pictures");
        return new Result(canvasW, canvasH, frames,
            delays.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Maps a stored row to its canvas row for the four interlace passes; for height 10 the passes
     * hold 2, 1, 2 and 5 rows.
     */
    private static int interlacedRow(int pass, int height) {
        int p1 = (height + 7) / 8;
        int p2 = (height + 3) / 8;
        int p3 = (height + 1) / 4;
        if (pass < p1) return pass * 8;
        pass -= p1;
        if (pass < p2) return 4 + pass * 8;
        pass -= p2;
        if (pass < p3) return 2 + pass * 4;
        pass -= p3;
        return 1 + pass * 2;
    }

    /** Decodes the LZW compressed pixels of a frame into palette indices. */
    private byte[] lzw(int minCodeSize, int count) throws IOException {
        // With a minimum of 11 the first code size is 12, the largest the 4096-entry tables allow.
        if (minCodeSize < 1 || minCodeSize > 11) throw new IOException("broken GIF data");
        byte[] out = new byte[count];
        int outPos = 0;

        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // One more than the table size, for the extra leading byte pushed when a code is not yet
        // in the table.
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;

        int codeSize = minCodeSize + 1;
        int next = end + 1;
        int old = -1;
        byte first = 0;

        int bits = 0;
        int buf = 0;
        boolean eof = false;
        int blockLeft = 0;

        while (!eof) {
            // Fill the bit buffer from the data blocks.
            while (bits < codeSize) {
                if (blockLeft == 0) {
                    blockLeft = u8();
                    // A zero-length block ends the pixel data, so its terminator has already been
                    // read here.
                    if (blockLeft == 0) { eof = true; break; }
                }
                buf |= u8() << bits;
                bits += 8;
                blockLeft--;
            }
            if (eof) break;
            int code = buf & ((1 << codeSize) - 1);
            buf >>>= codeSize;
            bits -= codeSize;

            if (code == clear) { codeSize = minCodeSize + 1; next = end + 1; old = -1; continue; }
            if (code == end) break;

            int sp = 0;
            if (old == -1) {
                // The first code after a clear must be a plain colour index, since the table holds
                // no strings yet.
                if (code >= clear) throw new IOException("broken GIF data");
                first = suffix[code];
                if (outPos < count) out[outPos++] = first;
                old = code;
                continue;
            }
            int current = code;
            // A code equal to next is the one being defined now: the previous string plus its own
            // first byte.
            if (code >= next) {
                if (code > next) throw new IOException("broken GIF data");
                stack[sp++] = first;
                current = old;
            }
            while (current >= clear) {
                stack[sp++] = suffix[current];
                current = prefix[current];
            }
            first = suffix[current];
            stack[sp++] = first;
            while (sp > 0 && outPos < count) out[outPos++] = stack[--sp];

            // Once the table is full, codes keep their 12-bit size and no entries are added until
            // a clear code.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) codeSize++;
            }
            old = code;
        }

        // Step past any remaining data blocks of the frame.
        if (!eof) {
            // The end code may come before the block is used up, so the rest of this block and the
            // later ones are skipped.
            pos += blockLeft;
            if (pos > data.length) throw new IOException("GIF ends too early");
            skipSubBlocks();
        }
        return out;
    }
}
