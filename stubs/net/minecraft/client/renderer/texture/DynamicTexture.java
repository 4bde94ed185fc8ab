// Stand-in for Minecraft's dynamic texture: the pixels the renderer would upload to the GPU.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() { return pixels; }

    /**
     * This frees only the pixels, since there is no GPU texture here.
     */
    @Override public void close() { pixels.close(); }

    @Override public String toString() { return label.get(); }
}
