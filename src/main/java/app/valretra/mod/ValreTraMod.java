/*
 * Wires server-side relaying: the payload is registered, and each incoming piece, player join and
 * player disconnect is forwarded to a ServerCore. Network callbacks never call the core directly;
 * they queue a task with srv.execute, so every onPiece, onJoin and onLeave call, and every call to
 * core(srv), runs on the server thread. The core reaches players only through the ServerCore.Net
 * adapter built in core(srv).
 */
package app.valretra.mod;

import app.valretra.mod.common.ServerCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MC-ENGINE Skins — Fabric mod entry (main environment).
 *
 * <p>Registers the payload and the server hooks; pieces received from one
 * player are handed to the {@link ServerCore}, which relays them to the others.
 */
public class ValreTraMod implements ModInitializer {

    public static final String MOD_ID = "valretra";
    public static final Logger LOGGER = LoggerFactory.getLogger("MC-ENGINE Skins");

    private static MinecraftServer server;
    private static ServerCore core;

    @Override
    public void onInitialize() {
        Net.register();

        ServerPlayNetworking.registerGlobalReceiver(Net.Piece.TYPE, (pkt, ctx) -> {
            // The server, sender UUID and byte array are read out on the receiving thread so the
            // queued task holds only those three values.
            var srv = ctx.player().level().getServer();
            var from = ctx.player().getUUID();
            byte[] bytes = pkt.data();
            srv.execute(() -> core(srv).onPiece(from, bytes));
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, srv) -> {
            var id = handler.player.getUUID();
            srv.execute(() -> core(srv).onJoin(id));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, srv) -> {
            var id = handler.player.getUUID();
            srv.execute(() -> core(srv).onLeave(id));
        });
    }

    /** The core for this server, rebuilt when the server instance changes. */
    private static ServerCore core(MinecraftServer srv) {
        // Rebuilt either on first use (core is null) or when a different MinecraftServer instance
        // is passed; the old core and its state are dropped.
        if (core == null || server != srv) {
            server = srv;
            core = new ServerCore(new ServerCore.Net() {
                @Override
                public Collection<UUID> players() {
                    // A fresh list on each call, so the core gets a snapshot that later joins and
                    // leaves do not change.
                    var out = new ArrayList<UUID>();
                    for (var p : srv.getPlayerList().getPlayers()) out.add(p.getUUID());
                    return out;
                }
                @Override
                public boolean hasMod(UUID id) {
                    var p = srv.getPlayerList().getPlayer(id);
                    // False both for a player no longer online and for one whose client cannot
                    // receive the piece payload.
                    return p != null && ServerPlayNetworking.canSend(p, Net.Piece.TYPE);
                }
                @Override
                public void send(UUID id, byte[] bytes) {
                    var p = srv.getPlayerList().getPlayer(id);
                    // A send to a player who has already left is silently skipped.
                    if (p != null) ServerPlayNetworking.send(p, new Net.Piece(bytes));
                }
            });
        }
        return core;
    }
}
