// Stand-in for Minecraft's default skins: every player without a look is drawn as Steve.
package net.minecraft.client.resources;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final Identifier STEVE = Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve");

    private DefaultPlayerSkin() {}

    /**
     * Always Steve here, while Minecraft chooses among several defaults by UUID.
     */
    public static PlayerSkin get() {
        return new PlayerSkin(new ClientAsset.ResourceTexture(STEVE, STEVE), null, null, PlayerModelType.WIDE, false);
    }
}
