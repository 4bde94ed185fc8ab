// Stand-in for Minecraft's network connection: framed messages over a plain loopback socket.
// A message is a kind ('H' hello, 'A' player added, 'R' player removed, 'P' payload), a text
// (player name or payload type) and bytes (the channels a side listens on, or the payload).
package net.minecraft.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;

public final class Connection {
    public record Message(char kind, String text, byte[] data) {}

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /**
     * A plain blocking socket here, while Minecraft's connection is a Netty channel.
     */
    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public synchronized void send(char kind, String text, byte[] data) {
        try {
            out.writeByte(kind);
            out.writeUTF(text);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close(); // the reading side sees the end and disconnects
        }
    }

    /** Tells the other side who this is and which payload types this side has a receiver for. */
    public void sendHello(String name, Set<Identifier> channels) {
        String list = channels.stream().map(Identifier::toString).collect(Collectors.joining("\n"));
        send('H', name, list.getBytes(StandardCharsets.UTF_8));
    }

    /** The payload types named in the other side's hello. */
    public static Set<Identifier> channels(Message hello) {
        String list = new String(hello.data(), StandardCharsets.UTF_8);
        return list.isEmpty() ? Set.of() : Arrays.stream(list.split("\n")).map(Identifier::parse).collect(Collectors.toSet());
    }

    /** The next message; fails at the end of the connection. */
    public Message read() throws IOException {
        char kind = (char) in.readByte();
        String text = in.readUTF();
        int n = in.readInt();
        if (n < 0 || n > 8 << 20) throw new IOException("message too big");
        byte[] data = new byte[n];
        in.readFully(data);
        return new Message(kind, text, data);
    }

    public void close() {
        try { socket.close(); } catch (IOException ignored) { }
    }
}
