// Stand-in for Minecraft's server side of one player's connection: reads the client's hello,
// then its payloads, on a thread of its own, as the real network thread does.
package net.minecraft.server.network;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final Set<Identifier> clientChannels;

    private ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, Connection.Message hello) {
        this.server = server;
        this.connection = connection;
        this.clientChannels = Connection.channels(hello);
        // The id is always the offline one from the name. Minecraft in online mode uses the
        // profile that the session server authenticated.
        this.player = new ServerPlayer(UUIDUtil.createOfflinePlayerUUID(hello.text()), hello.text(), server.overworld(), this);
    }

    /** Runs one client's connection until it ends. */
    public static void accept(MinecraftServer server, Socket socket) {
        Connection connection;
        Connection.Message hello;
        try {
            connection = new Connection(socket);
            hello = connection.read();
        } catch (IOException e) {
            try { socket.close(); } catch (IOException ignored) { }
            return;
        }
        new ServerGamePacketListenerImpl(server, connection, hello).run();
    }

    private void run() {
        server.execute(() -> server.join(this));
        try {
            while (true) {
                Connection.Message m = connection.read();
                if (m.kind() != 'P') continue;
                CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(Identifier.parse(m.text()), m.data());
                if (payload != null) ServerPlayNetworking.receive(player, payload);
            }
        } catch (IOException | RuntimeException e) {
            // the client left, or sent a payload that does not decode: the connection ends
        } finally {
            connection.close();
            server.execute(() -> server.leave(this));
        }
    }

    public boolean canSend(Identifier type) { return clientChannels.contains(type); }

    public void send(CustomPacketPayload payload) {
        connection.send('P', payload.type().id().toString(), PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    /** Sends the server's hello: the payload types it has receivers for. */
    public void sendHello() { connection.sendHello("", ServerPlayNetworking.channels()); }

    /** Tells the client that a player joined ('A') or left ('R'). */
    public void sendPlayer(char kind, String name) { connection.send(kind, name, new byte[0]); }
}
