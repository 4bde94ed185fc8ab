// Stand-in for Minecraft's server-side player: its id, name, world and connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;
    private final UUID id;
    private final String name;
    private final ServerLevel level;

    public ServerPlayer(UUID id, String name, ServerLevel level, ServerGamePacketListenerImpl connection) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.connection = connection;
    }

    public UUID getUUID() { return id; }

    /**
     * A plain String here, unlike Minecraft, whose getName returns a Component.
     */
    public String getName() { return name; }

    public ServerLevel level() { return level; }
}
