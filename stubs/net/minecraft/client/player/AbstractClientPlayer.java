// Stand-in for Minecraft's player entity on the client: its id and the skin it is drawn with.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class AbstractClientPlayer {
    private final UUID id;

    public AbstractClientPlayer(UUID id) { this.id = id; }

    public UUID getUUID() { return id; }

    /**
     * Always Steve here, while Minecraft draws the skin from the player's tab entry.
     */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(); }
}
