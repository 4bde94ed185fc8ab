// Stand-in for Minecraft's player skin: the textures and model the renderer draws.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset body, ClientAsset cape, ClientAsset elytra, PlayerModelType model, boolean secure) {}
