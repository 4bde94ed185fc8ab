// Stand-in for the Minecraft client: one client thread at 20 ticks a second runs the queued
// tasks and END_CLIENT_TICK; after 20 ticks it joins a world (the --server given, or an
// integrated server of its own); lines typed on standard input are commands, "players", "join"
// (after a disconnect) or "quit".
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public LocalPlayer player;
    private final User user;
    private final String server;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private ClientPacketListener connection;
    private boolean running = true;

    private Minecraft(String name, File gameDirectory, String server) {
        this.user = new User(name);
        this.gameDirectory = gameDirectory;
        this.server = server;
    }

    /** {@code client --username NAME --gameDir DIR [--server HOST:PORT]}. */
    public static void main(String[] args) {
        String name = "Player", dir = ".", server = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--username" -> name = args[i + 1];
                case "--gameDir" -> dir = args[i + 1];
                case "--server" -> server = args[i + 1];
                // An unknown option throws here, unlike Minecraft's client entry point, which
                // accepts and ignores options it does not recognise.
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        instance = new Minecraft(name, new File(dir).getAbsoluteFile(), server);
        instance.run();
        System.exit(0);
    }

    public static Minecraft getInstance() { return instance; }

    public User getUser() { return user; }

    /** The connection to the server of the current world, or null outside a world. */
    public ClientPacketListener getConnection() { return connection; }

    public TextureManager getTextureManager() { return textureManager; }

    public void execute(Runnable task) { tasks.add(task); }

    private void run() {
        for (var l : ClientCommandRegistrationCallback.EVENT.listeners()) l.register(commands, new Object());
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line.trim();
                    execute(() -> type(typed));
                }
            } catch (IOException ignored) {
                // no console: the end of input
            }
            execute(() -> type("quit"));
        }, "Console");
        console.setDaemon(true);
        console.start();
        for (int ticks = 1; running; ticks++) {
            long start = System.nanoTime();
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            for (var l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(this);
            // The world is joined on its own after 20 ticks here, where Minecraft waits on the
            // title screen until the player picks a world or server.
            if (ticks == 20) join();
            long rest = 50 - (System.nanoTime() - start) / 1_000_000;
            try { if (rest > 0) Thread.sleep(rest); } catch (InterruptedException e) { return; }
        }
    }

    private void join() {
        try {
            String host = "127.0.0.1";
            int port;
            if (server == null) {
                // The integrated server here is reached over a loopback socket and announced as
                // open to LAN, while Minecraft joins it through an in-memory connection and opens
                // it to LAN only when the player asks.
                port = MinecraftServer.startIntegrated().port();
                System.out.println("Integrated server open to LAN on port " + port);
            } else {
                int colon = server.lastIndexOf(':');
                host = server.substring(0, colon);
                port = Integer.parseInt(server.substring(colon + 1));
            }
            ClientPacketListener.connect(this, host, port);
        } catch (IOException e) {
            System.out.println("Could not connect: " + e.getMessage());
        }
    }

    /** The server said hello: the world is joined. Client thread. */
    public void joined(ClientPacketListener listener) {
        connection = listener;
        player = new LocalPlayer(user.getProfileId());
        System.out.println("Joined the world as " + user.getName());
        for (var l : ClientPlayConnectionEvents.JOIN.listeners()) l.onPlayReady(listener, listener, this);
    }

    /** The connection ended: back to the title screen. Client thread. */
    public void disconnected(ClientPacketListener listener) {
        if (connection != listener) return;
        connection = null;
        player = null;
        System.out.println("Disconnected");
        for (var l : ClientPlayConnectionEvents.DISCONNECT.listeners()) l.onPlayDisconnect(listener, this);
    }

    /** One line typed on the console. Client thread. */
    private void type(String line) {
        if (line.startsWith("/")) {
            try {
                commands.execute(line.substring(1), message -> System.out.println("[chat] " + message));
            } catch (RuntimeException e) {
                System.out.println("[chat] " + Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            }
        } else if (line.equals("players")) {
            if (connection == null) System.out.println("Not in a world");
            else connection.describePlayers().forEach(System.out::println);
        } else if (line.equals("join")) {
            if (connection == null) join(); // again, after a disconnect
        } else if (line.equals("quit")) {
            if (connection != null) {
                connection.close();
                disconnected(connection);
            }
            running = false;
        } else if (!line.isEmpty()) {
            System.out.println("Unknown console line: " + line + " (try /valretra, players, join or quit)");
        }
    }
}
