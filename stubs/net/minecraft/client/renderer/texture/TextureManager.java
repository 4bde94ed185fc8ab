// Stand-in for Minecraft's texture manager: the registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** The texture under an id, or null when none is registered. */
    public DynamicTexture getTexture(Identifier id) { return textures.get(id); }
}
