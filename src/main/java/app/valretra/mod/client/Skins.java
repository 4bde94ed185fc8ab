package app.valretra.mod.client;

import app.valretra.mod.common.ClientCore;
import app.valretra.mod.vanilla.VanillaPlatform;

import java.util.UUID;

import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The skin source.
 *
 * <p>The {@code AbstractClientPlayer} and {@code PlayerInfo} mixins inject at
 * {@code RETURN} of their {@code getSkin} getters and ask {@link #apply} for
 * the replacement.
 */
public final class Skins {
    private Skins() {}

    private static ClientCore.View view(UUID player) {
        ClientCore core = ClientCore.get();
        return core == null ? null : core.view(player);
    }

    /** The replacement skin, or {@code base} untouched when there is nothing to apply. */
    public static PlayerSkin apply(UUID player, PlayerSkin base) {
        ClientCore.View view = view(player);
        // A null base comes back unchanged as null, and so does the case where the core or the
        // view is missing.
        if (view == null || base == null) return base;

        // The slim flag only matters when a custom skin is present; otherwise the base model
        // stays, so a cape alone never changes the arm width.
        PlayerModelType model = view.skin() != null
            ? (view.slim() ? PlayerModelType.SLIM : PlayerModelType.WIDE)
            : base.model();

        return new PlayerSkin(
            view.skin() != null ? ((VanillaPlatform.Tex) view.skin()).asset() : base.body(),
            view.cape() != null ? ((VanillaPlatform.Tex) view.cape()).asset() : base.cape(),
            view.cape() != null ? ((VanillaPlatform.Tex) view.cape()).asset() : base.elytra(),
            model,
            base.secure()
        );
    }
}
