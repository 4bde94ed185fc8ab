package app.valretra.mod.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The messages exchanged between the mod and the server, and how large
 * messages are cut into smaller pieces. Messages are written and read with
 * DataOutputStream and DataInputStream.
 */
public final class Protocol {

    /** Sizes the receiver checks before it reads anything into memory. */
    public static final int MAX_SKIN_BYTES = 1024 * 1024;
    public static final int MAX_CAPE_BYTES = 4 * 1024 * 1024;
    /**
     * The 64 extra bytes leave room for kind, player id, model and the two lengths.
     */
    public static final int MAX_MESSAGE = MAX_SKIN_BYTES + MAX_CAPE_BYTES + 64;

    /** One message is cut into pieces no larger than this. */
    public static final int PIECE = 30_000;
    /**
     * The 16 extra bytes cover the 12-byte piece header, with room to spare.
     */
    public static final int MAX_PIECE_BYTES = PIECE + 16;

    public static final byte MODEL_WIDE = 0;
    public static final byte MODEL_SLIM = 1;

    /** One message, as it is handled after it is put together. */
    public record Message(byte kind, UUID player, byte model, byte[] skin, byte[] cape) {

        /** The sender wants their own look sent to the other mods on the server. */
        public boolean isUpload() { return kind == UPLOAD; }

        /** The look of another player. */
        public boolean isLook() { return kind == LOOK; }

        /** Another player's look is gone. */
        public boolean isClear() { return kind == CLEAR; }
    }

    private static final byte UPLOAD = 1;
    static final byte LOOK = 2;
    private static final byte CLEAR = 3;

    private Protocol() {}

    public static byte[] upload(byte model, byte[] skin, byte[] cape) {
        return write(UPLOAD, null, model, skin, cape);
    }

    public static byte[] look(UUID player, byte model, byte[] skin, byte[] cape) {
        return write(LOOK, player, model, skin, cape);
    }

    public static byte[] clear(UUID player) {
        return write(CLEAR, player, MODEL_WIDE, new byte[0], new byte[0]);
    }

    private static byte[] write(byte kind, UUID player, byte model, byte[] skin, byte[] cape) {
        try {
            // The 48 extra bytes cover the header, so the buffer never has to grow.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(skin.length + cape.length + 48);
            DataOutputStream out = new DataOutputStream(bos);
            out.writeByte(kind);
            // An upload is about its sender, so it carries no player id.
            if (kind != UPLOAD) {
                out.writeLong(player.getMostSignificantBits());
                out.writeLong(player.getLeastSignificantBits());
            }
            out.writeByte(model);
            out.writeInt(skin.length);
            out.write(skin);
            out.writeInt(cape.length);
            out.write(cape);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e); // in-memory streams do not fail
        }
    }

    /** Reads one message, or returns null when the data does not match the layout. */
    public static Message read(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte kind = in.readByte();
            if (kind != UPLOAD && kind != LOOK && kind != CLEAR) return null;
            UUID player = kind == UPLOAD ? null : new UUID(in.readLong(), in.readLong());
            // Any model byte except slim is read as wide.
            byte model = in.readByte() == MODEL_SLIM ? MODEL_SLIM : MODEL_WIDE;
            byte[] skin = bytes(in, MAX_SKIN_BYTES);
            byte[] cape = bytes(in, MAX_CAPE_BYTES);
            return new Message(kind, player, model, skin, cape);
        } catch (IOException e) {
            return null; // the data was cut off or broken
        }
    }

    private static byte[] bytes(DataInputStream in, int max) throws IOException {
        int n = in.readInt();
        // The length is checked before the array is made, so a false length cannot ask for a huge
        // buffer.
        if (n < 0 || n > max) throw new IOException("too big");
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    // Large messages are sent in pieces. Every piece carries the message id,
    // its own number and the number of pieces, so the pieces can be put
    // together again in the right order.

    /** Cuts a message into pieces to send. */
    public static List<byte[]> split(int id, byte[] message) {
        // An empty message still goes as one piece, so the receiver gets something to finish.
        int count = Math.max(1, (message.length + PIECE - 1) / PIECE);
        List<byte[]> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int from = i * PIECE;
            // Only the last piece can be shorter than PIECE.
            int len = Math.min(PIECE, message.length - from);
            byte[] p = new byte[12 + len];
            putInt(p, 0, id);
            putInt(p, 4, i);
            putInt(p, 8, count);
            System.arraycopy(message, from, p, 12, len);
            out.add(p);
        }
        return out;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static int getInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16)
            | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    /** Puts pieces back into messages. One per sender. */
    public static final class Joiner {
        /**
         * MIN_VALUE as the first id means the first piece always starts a new message.
         */
        private int id = Integer.MIN_VALUE, count, got, size;
        private byte[][] parts;

        /** Returns the finished message when this piece completes it, otherwise null. */
        public byte[] add(byte[] piece) {
            if (piece == null || piece.length < 12 || piece.length > MAX_PIECE_BYTES) return null;
            int pid = getInt(piece, 0);
            int index = getInt(piece, 4);
            int total = getInt(piece, 8);
            // A total over MAX_MESSAGE / PIECE + 1 is refused, which bounds the parts array.
            if (total < 1 || total > MAX_MESSAGE / PIECE + 1 || index < 0 || index >= total) return null;
            // A new id or count drops any partly joined message, so one sender can build one
            // message at a time.
            if (pid != id || parts == null || total != count) {
                id = pid;
                count = total;
                got = 0;
                size = 0;
                parts = new byte[total][];
            }
            if (parts[index] != null) return null; // the same piece arriving twice
            parts[index] = Arrays.copyOfRange(piece, 12, piece.length);
            got++;
            size += parts[index].length;
            if (got < count) return null;
            byte[] all = new byte[size];
            int at = 0;
            for (byte[] p : parts) { System.arraycopy(p, 0, all, at, p.length); at += p.length; }
            // Clearing parts means a later piece with the same id starts a new message.
            parts = null;
            return all;
        }
    }
}
