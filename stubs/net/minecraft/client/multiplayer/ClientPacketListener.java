// Stand-in for Minecraft's client side of the connection to a server: it reads the server's
// messages on a thread of its own and keeps the tab list and the player entities of the world.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private volatile Set<Identifier> serverChannels = Set.of();
    // Both are only touched on the client thread.
    private final Map<UUID, PlayerInfo> tabList = new LinkedHashMap<>();
    private final Map<UUID, AbstractClientPlayer> entities = new LinkedHashMap<>();

    private ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Connects, says hello and starts reading the server's messages. */
    public static void connect(Minecraft minecraft, String host, int port) throws IOException {
        Connection connection = new Connection(new Socket(host, port));
        connection.sendHello(minecraft.getUser().getName(), ClientPlayNetworking.channels());
        ClientPacketListener listener = new ClientPacketListener(minecraft, connection);
        Thread reader = new Thread(listener::run, "Client connection");
        reader.setDaemon(true);
        reader.start();
    }

    private void run() {
        try {
            while (true) {
                Connection.Message m = connection.read();
                switch (m.kind()) {
                    case 'H' -> {
                        serverChannels = Connection.channels(m);
                        minecraft.execute(() -> minecraft.joined(this));
                    }
                    case 'A' -> minecraft.execute(() -> add(m.text()));
                    case 'R' -> minecraft.execute(() -> remove(m.text()));
                    case 'P' -> {
                        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(Identifier.parse(m.text()), m.data());
                        if (payload != null) ClientPlayNetworking.receive(payload);
                    }
                    default -> { }
                }
            }
        } catch (IOException | RuntimeException e) {
            // the server went away, or sent a payload that does not decode: the connection ends
        } finally {
            connection.close();
            minecraft.execute(() -> minecraft.disconnected(this));
        }
    }

    private void add(String name) {
        // Here the id comes from the name alone. Minecraft takes the profile, with its id and skin
        // properties, from the server's player info packet.
        UUID id = UUIDUtil.createOfflinePlayerUUID(name);
        tabList.put(id, new PlayerInfo(new GameProfile(id, name)));
        boolean self = minecraft.player != null && minecraft.player.getUUID().equals(id);
        entities.put(id, self ? minecraft.player : new AbstractClientPlayer(id));
    }

    private void remove(String name) {
        UUID id = UUIDUtil.createOfflinePlayerUUID(name);
        tabList.remove(id);
        entities.remove(id);
    }

    public boolean canSend(Identifier type) { return serverChannels.contains(type); }

    public void send(CustomPacketPayload payload) {
        connection.send('P', payload.type().id().toString(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    public void close() { connection.close(); }

    /** One line a player: what the renderer draws for its entity and what the tab list draws. */
    public List<String> describePlayers() {
        List<String> out = new ArrayList<>();
        for (var e : entities.entrySet()) {
            PlayerInfo info = tabList.get(e.getKey());
            out.add(info.getProfile().name() + ": entity " + describe(e.getValue().getSkin())
                    + " | tab " + describe(info.getSkin()));
        }
        return out;
    }

    private String describe(PlayerSkin skin) {
        return "body=" + describe(skin.body()) + " cape=" + describe(skin.cape()) + " model=" + skin.model();
    }

    /** The texture id, with the size of its pixels when it is a registered dynamic texture. */
    private String describe(ClientAsset asset) {
        if (asset == null) return "none";
        DynamicTexture tex = minecraft.getTextureManager().getTexture(asset.id());
        return tex == null ? asset.id().toString()
                : asset.id() + "(" + tex.getPixels().getWidth() + "x" + tex.getPixels().getHeight() + ")";
    }
}
