// Stand-in for Minecraft's local player: system chat goes to standard output, with its colour.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(UUID id) { super(id); }

    /**
     * This prints to standard output rather than the chat overlay.
     */
    public void sendSystemMessage(Component message) { System.out.println("[chat] " + message); }
}
