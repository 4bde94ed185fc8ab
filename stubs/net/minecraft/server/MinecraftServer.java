// Stand-in for Minecraft's server, dedicated or integrated: accepts players on a loopback port
// and runs queued tasks on one server thread at 20 ticks a second.
package net.minecraft.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    /**
     * There is only one world here, while Minecraft's server also keeps the Nether and the End.
     */
    private final ServerLevel overworld = new ServerLevel(this);
    private final ServerSocket socket;

    public MinecraftServer(int port) throws IOException {
        // This binds to the loopback address only, unlike Minecraft's dedicated server, which by
        // default listens on every interface.
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "Server connections");
        accept.setDaemon(true);
        accept.start();
    }

    /** The dedicated server: {@code server --port N}. */
    public static void main(String[] args) throws IOException {
        int port = 25565;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        MinecraftServer server = new MinecraftServer(port);
        System.out.println("Server listening on 127.0.0.1:" + server.port());
        server.run();
    }

    /** The integrated server of a client, on a free loopback port and a thread of its own. */
    public static MinecraftServer startIntegrated() throws IOException {
        MinecraftServer server = new MinecraftServer(0);
        Thread thread = new Thread(server::run, "Server thread");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int port() { return socket.getLocalPort(); }

    private void acceptLoop() {
        while (true) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> ServerGamePacketListenerImpl.accept(this, client), "Server connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void run() {
        while (true) {
            long start = System.nanoTime();
            for (Runnable task; (task = tasks.poll()) != null; ) {
                try { task.run(); } catch (RuntimeException e) { e.printStackTrace(); }
            }
            long rest = 50 - (System.nanoTime() - start) / 1_000_000;
            try { if (rest > 0) Thread.sleep(rest); } catch (InterruptedException e) { return; }
        }
    }

    public void execute(Runnable task) { tasks.add(task); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return overworld; }

    /** A player has joined: everyone's tab list is told, then JOIN fires. Server thread. */
    public void join(ServerGamePacketListenerImpl handler) {
        handler.sendHello();
        playerList.getPlayers().add(handler.player);
        for (ServerPlayer p : playerList.getPlayers()) {
            handler.sendPlayer('A', p.getName());
            if (p != handler.player) p.connection.sendPlayer('A', handler.player.getName());
        }
        System.out.println(handler.player.getName() + " joined the game");
        for (var l : ServerPlayConnectionEvents.JOIN.listeners()) l.onPlayReady(handler, handler, this);
    }

    /** A player has left or its connection dropped. Server thread. */
    public void leave(ServerGamePacketListenerImpl handler) {
        if (!playerList.getPlayers().remove(handler.player)) return;
        for (ServerPlayer p : playerList.getPlayers()) p.connection.sendPlayer('R', handler.player.getName());
        System.out.println(handler.player.getName() + " left the game");
        for (var l : ServerPlayConnectionEvents.DISCONNECT.listeners()) l.onPlayDisconnect(handler, this);
    }
}
