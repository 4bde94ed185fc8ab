package app.valretra.mod.client.mixin;

import app.valretra.mod.client.Skins;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects at {@code RETURN} of the tab-list {@code getSkin()}. Same
 * {@link Skins#apply} as the in-world path, so the two can never drift.
 */
@Mixin(PlayerInfo.class)
public abstract class PlayerInfoMixin {
    @Shadow
    public abstract GameProfile getProfile();

    private UUID valretra$id() {
        // The tab list entry has no entity, so the player's UUID comes from its game profile.
        return this.getProfile().id();
    }

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void valretra$skin(CallbackInfoReturnable<PlayerSkin> info) {
        PlayerSkin base = info.getReturnValue();
        PlayerSkin out = Skins.apply(valretra$id(), base);
        // As with the in-world path, the result is only replaced when apply built a new skin, so
        // the original object stays when there is nothing to change.
        if (out != base) info.setReturnValue(out);
    }
}
