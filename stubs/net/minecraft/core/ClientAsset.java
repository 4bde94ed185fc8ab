// Stand-in for Minecraft's client asset: a texture the renderer looks up by id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    record ResourceTexture(Identifier id, Identifier texturePath) implements ClientAsset {}
}
