/*
 * Client entry point and the client's send platform: it registers itself with ClientCore.start, so
 * the core sends through this class's canSend and send. Every tick, join, disconnect and incoming
 * piece is handed to the singleton ClientCore on the client thread, and the /valretra commands
 * call its status, reload and openFolder methods.
 */
package app.valretra.mod.client;

import app.valretra.mod.ValreTraMod;
import app.valretra.mod.Net;
import app.valretra.mod.common.ClientCore;
import app.valretra.mod.vanilla.VanillaPlatform;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.MixinEnvironment;

/** Client entry: the relay client-side wiring. */
public class ValreTraClient extends VanillaPlatform implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Every handler below calls ClientCore.get() without a null check, so start must run
        // before any of them can fire.
        ClientCore.start(this);

        ClientTickEvents.END_CLIENT_TICK.register(mc -> ClientCore.get().tick());

        // Mixin audit (`-Dvalretra.audit=true`): runs once on the first client tick and logs the result.
        if (Boolean.getBoolean("valretra.audit")) {
            // An anonymous class rather than a lambda, because it needs the done flag; after the
            // first tick the listener stays registered but returns immediately.
            ClientTickEvents.END_CLIENT_TICK.register(new ClientTickEvents.EndTick() {
                private boolean done;

                @Override public void onEndTick(Minecraft mc) {
                    if (done) return;
                    done = true;
                    try {
                        // Any Throwable from the audit is caught and logged, so a failed audit
                        // does not escape the tick.
                        MixinEnvironment.getCurrentEnvironment().audit();
                        ValreTraMod.LOGGER.info("VALRETRA-AUDIT OK");
                    } catch (Throwable t) {
                        ValreTraMod.LOGGER.error("VALRETRA-AUDIT FAILED", t);
                    }
                }
            });
        }

        // Offer our own skin on join (deferred off the net thread)...
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> mc.execute(() -> ClientCore.get().sendMine()));
        // Disconnect cleanup is queued onto the client thread, like the join send above it.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> mc.execute(() -> ClientCore.get().onDisconnect()));
        // ...and hand every incoming piece to the core on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(Net.Piece.TYPE, (pkt, ctx) -> {
            // Only the byte array is captured before handing off to the client thread.
            byte[] bytes = pkt.data();
            Minecraft.getInstance().execute(() -> ClientCore.get().onPiece(bytes));
        });

        // /valretra, /valretra reload, /valretra folder
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
            literal("valretra")
                .executes(c -> { c.getSource().sendFeedback(Component.literal("[MC-ENGINE] " + ClientCore.get().status())); return 1; })
                .then(literal("reload").executes(c -> { ClientCore.get().reload(true); return 1; }))
                .then(literal("folder").executes(c -> { ClientCore.get().openFolder(); return 1; }))
        ));
    }

    /**
     * Fixes the command source type to FabricClientCommandSource, so c.getSource().sendFeedback in
     * the chained builders resolves.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> literal(String s) {
        return ClientCommands.literal(s);
    }

    /**
     * Reports false rather than failing in two cases: there is no connection, or
     * ClientPlayNetworking.canSend throws a RuntimeException.
     */
    @Override
    public boolean canSend() {
        // Nothing can be sent without a connection
        if (Minecraft.getInstance().getConnection() == null) {
            return false;
        }
        try {
            return ClientPlayNetworking.canSend(Net.Piece.TYPE);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * One frame becomes one Net.Piece; a frame longer than Protocol.MAX_PIECE_BYTES will fail the
     * length-capped read on the receiving side.
     */
    @Override
    public void send(byte[] frame) {
        ClientPlayNetworking.send(new Net.Piece(frame));
    }
}
