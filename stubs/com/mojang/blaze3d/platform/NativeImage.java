// Stand-in for Minecraft's NativeImage: ARGB pixels in memory, PNG read through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Bad PNG file");
        NativeImage img = new NativeImage(src.getWidth(), src.getHeight(), false);
        src.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return live()[y * width + x]; }

    public void setPixel(int x, int y, int argb) { live()[y * width + x] = argb; }

    private int[] live() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    @Override public void close() { pixels = null; }
}
