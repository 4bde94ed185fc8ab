/*
 * Builds image bytes for tests: PNGs of any size from a colour function, and GIF89a files. Each
 * GIF has a four-colour global palette, one graphic control block per frame giving its delay,
 * disposal and transparent index 0, and image data in a simple LZW form. frame turns an index
 * function into the row-major byte array that gif expects for each frame.
 */
package app.valretra.mod;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/** Test pictures: PNGs through javax.imageio, GIFs written by hand. */
public final class Pictures {
    /** The GIF colours: index 0 is transparent, 1 red, 2 green, 3 blue. */
    public static final int[] PALETTE = {0x000000, 0xFF0000, 0x00FF00, 0x0000FF};

    private Pictures() {}

    public static byte[] png(int w, int h, IntBinaryOperator argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb.applyAsInt(x, y));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A frame of palette indices. */
    public static byte[] frame(int w, int h, IntBinaryOperator index) {
        byte[] f = new byte[w * h];
        // Row-major at y * w + x; callers keep the indices within 0–3 so they stay inside the
        // palette.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) f[y * w + x] = (byte) index.applyAsInt(x, y);
        return f;
    }

    /** A GIF with one delay (centiseconds) and one disposal method a frame. */
    public static byte[] gif(int w, int h, int[] delays, int[] disposals, byte[]... frames) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("GIF89a".getBytes());
        short16(o, w);
        short16(o, h);
        // Bit 7 marks a global table and the low bits, 1, give 2^(1+1) = 4 entries; the next two
        // bytes are the background index and the aspect ratio.
        o.write(0x81); // global colour table of 4 entries
        o.write(0);
        o.write(0);
        for (int c : PALETTE) { o.write(c >> 16); o.write(c >> 8); o.write(c); }
        for (int i = 0; i < frames.length; i++) {
            // Extension introducer, graphic control label and block size 4, then the disposal
            // method in bits 2–4 with bit 0 set so that index 0 is transparent.
            o.writeBytes(new byte[] {0x21, (byte) 0xF9, 4, (byte) (disposals[i] << 2 | 1)});
            short16(o, delays[i]);
            // The transparent index 0 and the block terminator, then the image separator and a
            // left and top of 0, so every frame covers the whole canvas.
            o.writeBytes(new byte[] {0, 0, 0x2C, 0, 0, 0, 0});
            short16(o, w);
            short16(o, h);
            // No local colour table and no interlace.
            o.write(0);
            o.write(2); // minimum code size
            lzw(o, frames[i]);
        }
        o.write(0x3B);
        return o.toByteArray();
    }

    private static void short16(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); }

    /** Plain 3-bit codes: a clear code before every two indices keeps the code size fixed. */
    private static void lzw(ByteArrayOutputStream o, byte[] indices) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        // One code per index, a clear code for each started pair and one end code, so 4 indices
        // make 4 + 2 + 1 = 7 codes.
        int[] codes = new int[indices.length + (indices.length + 1) / 2 + 1];
        int n = 0;
        for (int i = 0; i < indices.length; i++) {
            // 4 is the clear code and 5 the end code for a minimum code size of 2.
            if (i % 2 == 0) codes[n++] = 4;
            codes[n++] = indices[i];
        }
        codes[n++] = 5;
        for (int i = 0; i < n; i++) {
            // Codes are packed from the least significant bit up; 7 codes of 3 bits are 21 bits,
            // written as three bytes, the last holding the leftover 5 bits.
            buf |= codes[i] << bits;
            bits += 3;
            while (bits >= 8) { data.write(buf); buf >>>= 8; bits -= 8; }
        }
        if (bits > 0) data.write(buf);
        byte[] d = data.toByteArray();
        // Data goes out in sub-blocks of at most 255 bytes, each preceded by its length, and a
        // zero length ends the image.
        for (int at = 0; at < d.length; at += 255) {
            int len = Math.min(255, d.length - at);
            o.write(len);
            o.write(d, at, len);
        }
        o.write(0);
    }
}
