/*
 * Implements client-side platform operations for the shared core through the vanilla Minecraft
 * client, and is declared abstract so a concrete subclass must extend it. Images cross the
 * boundary as a row-major int array, index y*w+x, which decodePng fills from a NativeImage and
 * makeTexture copies back. makeTexture returns a Tex as an untyped handle, and releaseTexture
 * casts it back, so it only accepts handles that makeTexture produced. Player-dependent calls
 * treat a missing local player as "not in a world".
 */
package app.valretra.mod.vanilla;

import app.valretra.mod.common.ClientCore;
import app.valretra.mod.common.Images;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parts of {@link ClientCore.Platform} that are built on vanilla Minecraft client calls:
 * game paths, player ids, image decoding, texture registration, chat and logging.
 */
public abstract class VanillaPlatform implements ClientCore.Platform {

    /**
     * Namespace for every texture id that makeTexture registers.
     */
    public static final String MOD_ID = "valretra";
    public static final Logger LOGGER = LoggerFactory.getLogger("MC-ENGINE Skins");

    /** A registered dynamic texture plus the {@link ClientAsset} wrapper vanilla's render pipeline understands. */
    public record Tex(Identifier id, ClientAsset.ResourceTexture asset) {}

    @Override
    public Path gameDir() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    @Override
    public UUID profileId() {
        return Minecraft.getInstance().getUser().getProfileId();
    }

    @Override
    public UUID playerId() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Null while no world is loaded, because Minecraft has no local player then.
        return player == null ? null : player.getUUID();
    }

    @Override
    public Images.Img decodePng(byte[] png) throws IOException {
        // try-with-resources closes the native image once its pixels have been copied into the
        // heap array.
        try (NativeImage img = NativeImage.read(new ByteArrayInputStream(png))) {
            int w = img.getWidth(), h = img.getHeight();
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    argb[y * w + x] = img.getPixel(x, y);
                }
            }
            return new Images.Img(w, h, argb);
        }
    }

    @Override
    public Object makeTexture(String path, Images.Img src) {
        // This image is handed to the DynamicTexture below rather than closed here.
        NativeImage img = new NativeImage(src.w(), src.h(), false);
        for (int y = 0; y < src.h(); y++) {
            for (int x = 0; x < src.w(); x++) {
                img.setPixel(x, y, src.argb()[y * src.w() + x]);
            }
        }
        DynamicTexture tex = new DynamicTexture(() -> "MC-ENGINE " + path, img);
        // The caller's path becomes the id path, so two textures get distinct ids only if their
        // paths differ.
        Identifier id = Identifier.fromNamespaceAndPath(MOD_ID, path);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        return new Tex(id, new ClientAsset.ResourceTexture(id, id));
    }

    /** Pure red and blue channel swap (A and G unchanged). */
    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    @Override
    public void releaseTexture(Object handle) {
        // Throws ClassCastException for any handle that is not a Tex.
        Minecraft.getInstance().getTextureManager().release(((Tex) handle).id());
    }

    @Override
    public void runOnGameThread(Runnable r) {
        Minecraft.getInstance().execute(r);
    }

    @Override
    public void chat(String text, boolean error) {
        var player = Minecraft.getInstance().player;
        // Without a player there is no chat to write to, so the message is dropped.
        if (player == null) {
            return;
        }
        MutableComponent msg = Component.literal(text).withStyle(error ? ChatFormatting.RED : ChatFormatting.GREEN);
        player.sendSystemMessage(msg);
    }

    @Override
    public void openFolder(Path folder) {
        // Matches substrings, so "Windows 11" selects explorer.exe, "Mac OS X" selects open, and
        // anything else falls back to xdg-open.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String[] cmd = os.contains("win") ? new String[]{"explorer.exe", folder.toString()}
                : os.contains("mac") ? new String[]{"open", folder.toString()}
                : new String[]{"xdg-open", folder.toString()};
        try {
            // The process is started but not waited on, and a launch failure is only logged.
            new ProcessBuilder(cmd).start();
        } catch (IOException e) {
            LOGGER.warn("Could not open {}", folder, e);
        }
    }

    @Override
    public void log(String text) {
        LOGGER.info(text);
    }
}
