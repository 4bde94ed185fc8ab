package app.valretra.mod.common;

import java.io.IOException;

/** Image handling shared by client and server. */
public final class Images {

    /** Size limits for skins and capes. */
    public static final int MAX_SKIN_SIZE = 512;
    public static final int MAX_CAPE_W = 1024;
    /** Largest picture side handled. */
    public static final int MAX_PICTURE = 1024;
    /** Most frames kept from a GIF. */
    public static final int MAX_FRAMES = 300;

    private Images() {}

    /** An image as raw ARGB pixels. */
    public record Img(int w, int h, int[] argb) {}

    public static boolean isPng(byte[] png) {
        return png != null && png.length > 24
            && (png[0] & 0xFF) == 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G';
    }

    public static boolean isGif(byte[] gif) {
        return gif != null && gif.length > 13
            && gif[0] == 'G' && gif[1] == 'I' && gif[2] == 'F';
    }

    /** The size of a PNG, read from its header. */
    public static int[] pngSize(byte[] png) throws IOException {
        if (!isPng(png)) throw new IOException("not a PNG file");
        int w = (png[16] & 0xFF) << 24 | (png[17] & 0xFF) << 16 | (png[18] & 0xFF) << 8 | png[19] & 0xFF;
        int h = (png[20] & 0xFF) << 24 | (png[21] & 0xFF) << 16 | (png[22] & 0xFF) << 8 | png[23] & 0xFF;
        if (w <= 0 || h <= 0) throw new IOException("broken PNG file");
        return new int[] {w, h};
    }

    /** A cape texture is twice as wide as it is high. */
    public static boolean isCapeLayout(int w, int h) {
        // Widths from 64 to MAX_CAPE_W, for example 64x32 or 1024x512.
        return w == h * 2 && w >= 64 && w <= MAX_CAPE_W;
    }

    /**
     * Tells whether a skin uses the slim arms, which leave these pixels
     * empty.
     */
    public static boolean looksSlim(Img skin) {
        // s is the scale against a 64-wide skin; 128 gives 2.
        int s = skin.w() / 64;
        for (int y = 20 * s; y < 32 * s; y++) {
            for (int x = 54 * s; x < 56 * s; x++) {
                // Slim arms are 3 pixels wide, so this 2x12 strip next to the right arm stays
                // transparent.
                if ((skin.argb()[y * skin.w() + x] >>> 24) != 0) return false;
            }
        }
        return true;
    }

    /** The older 64x32 skin, drawn onto the newer 64x64 one. */
    public static Img fromLegacySkin(Img old) {
        int s = old.w() / 64;
        int w = 64 * s;
        int[] px = new int[w * w];
        // Only the top half holds pixels in a 64x32 skin; the lower half starts transparent.
        System.arraycopy(old.argb(), 0, px, 0, Math.min(old.argb().length, w * 32 * s));

        // {sourceX, sourceY, offsetX, offsetY, width, height} per copied part.
        int[][] copies = {
            // The right leg and arm are mirrored into the left ones.
            {4, 16, 16, 32, 4, 4},     {8, 16, 16, 32, 4, 4},
            {0, 20, 24, 32, 4, 12},    {4, 20, 16, 32, 4, 12},
            {8, 20, 8,  32, 4, 12},    {12, 20, 16, 32, 4, 12},
            {44, 16, -8, 32, 4, 4},    {48, 16, -8, 32, 4, 4},
            {40, 20, 0,  32, 4, 12},   {44, 20, -8, 32, 4, 12},
            {48, 20, -16, 32, 4, 12},  {52, 20, -8, 32, 4, 12},
        };
        for (int[] c : copies) {
            int sx = c[0] * s, sy = c[1] * s, ox = c[2] * s, oy = c[3] * s;
            int cw = c[4] * s, ch = c[5] * s;
            for (int j = 0; j < ch; j++) {
                for (int i = 0; i < cw; i++) {
                    // Each strip is written back to front, which mirrors it along x, and is moved
                    // by the given offset.
                    px[(sy + oy + j) * w + sx + ox + (cw - 1 - i)] = px[(sy + j) * w + sx + i];
                }
            }
        }
        return new Img(w, w, px);
    }

    /**
     * Turns a picture into a 512x256 cape: the picture, cropped to fill,
     * on the front and mirrored on the back, with the edges in its
     * average colour.
     */
    public static Img pictureToCape(Img src) {
        final int s = 8;
        final int ow = 512, oh = 256;
        int[] out = new int[ow * oh];

        // The average colour of the picture fills the edges.
        long r = 0, g = 0, b = 0, n = 0;
        for (int p : src.argb()) {
            // Pixels under half opacity are left out of the average.
            if ((p >>> 24) < 128) continue;
            r += (p >> 16) & 0xFF;
            g += (p >> 8) & 0xFF;
            b += p & 0xFF;
            n++;
        }
        // A picture with no opaque pixels gets a dark grey edge.
        int edge = n == 0 ? 0xFF202020 : 0xFF000000 | ((int) (r / n) << 16)
            | ((int) (g / n) << 8) | (int) (b / n);

        fill(out, ow, 1 * s, 0, 20 * s, 1 * s, edge);    // top edge
        fill(out, ow, 0, 1 * s, 1 * s, 16 * s, edge);    // left edge
        fill(out, ow, 11 * s, 1 * s, 1 * s, 16 * s, edge); // right edge

        // Scale the picture so it fills the cape without stretching.
        final int fw = 10 * s, fh = 16 * s;
        // Taking the larger scale covers the whole face and crops the overflow; a 100x100 picture
        // scales by 1.28, and a 78-pixel-wide window is cut from it.
        double scale = Math.max(fw / (double) src.w(), fh / (double) src.h());
        double x0 = (src.w() - fw / scale) / 2.0;
        double y0 = (src.h() - fh / scale) / 2.0;
        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                int c = boxSample(src, x0 + x / scale, y0 + y / scale, 1 / scale);
                // Transparent samples take the edge colour so that the face has no gaps.
                if ((c >>> 24) == 0) c = edge;
                out[(1 * s + y) * ow + 1 * s + x] = c;        // front face
                out[(1 * s + y) * ow + 12 * s + (fw - 1 - x)] = c; // back, mirrored
            }
        }
        return new Img(ow, oh, out);
    }

    private static void fill(int[] px, int w, int x, int y, int fw, int fh, int c) {
        for (int j = y; j < y + fh; j++)
            for (int i = x; i < x + fw; i++) px[j * w + i] = c;
    }

    /** Averages the source pixels under one target pixel, for smooth shrinking. */
    private static int boxSample(Img src, double fx, double fy, double size) {
        int xa = (int) fx, ya = (int) fy;
        int xb = Math.max(xa + 1, (int) Math.ceil(fx + size));
        int yb = Math.max(ya + 1, (int) Math.ceil(fy + size));
        long a = 0, r = 0, g = 0, b = 0, n = 0;
        for (int y = Math.max(0, ya); y < Math.min(src.h(), yb); y++) {
            for (int x = Math.max(0, xa); x < Math.min(src.w(), xb); x++) {
                int p = src.argb()[y * src.w() + x];
                int al = p >>> 24;
                a += al;
                // Colours are weighted by alpha so that transparent pixels do not darken the
                // result.
                r += ((p >> 16) & 0xFF) * al;
                g += ((p >> 8) & 0xFF) * al;
                b += (p & 0xFF) * al;
                n++;
            }
        }
        // A sample that is fully transparent stays fully transparent.
        if (n == 0 || a == 0) return 0;
        return (int) (a / n) << 24 | ((int) (r / a) << 16)
            | ((int) (g / a) << 8) | (int) (b / a);
    }
}
