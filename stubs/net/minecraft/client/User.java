// Stand-in for Minecraft's signed-in user: offline, with the name-based id a server gives it.
package net.minecraft.client;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public final class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String getName() { return name; }

    public UUID getProfileId() { return UUIDUtil.createOfflinePlayerUUID(name); }
}
