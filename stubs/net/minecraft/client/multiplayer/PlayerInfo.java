// Stand-in for Minecraft's tab-list entry: a player's profile and the skin the tab list draws.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }

    /**
     * Always Steve here, while Minecraft picks a default by the player's UUID.
     */
    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(); }
}
