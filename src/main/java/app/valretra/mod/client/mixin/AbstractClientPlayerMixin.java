/*
 * Routes in-world player skins through Skins.apply: the player's UUID and the value getSkin was
 * about to return are passed in, and the return value is replaced only when apply hands back a
 * different object.
 */
package app.valretra.mod.client.mixin;

import app.valretra.mod.client.Skins;

import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects at {@code RETURN} of {@code getSkin} and replaces the result with
 * {@link Skins#apply} when it differs.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {
    private UUID valretra$id() {
        return ((AbstractClientPlayer) (Object) this).getUUID();
    }

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void valretra$skin(CallbackInfoReturnable<PlayerSkin> info) {
        PlayerSkin base = info.getReturnValue();
        PlayerSkin out = Skins.apply(valretra$id(), base);
        // This is an identity comparison, which works because Skins.apply returns base itself when
        // there is no view or base is null, so the original result stays untouched.
        if (out != base) info.setReturnValue(out);
    }
}
