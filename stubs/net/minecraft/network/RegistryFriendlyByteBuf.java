// Stand-in for Minecraft's packet buffer: a growable byte array with a read position.
package net.minecraft.network;

import java.util.Arrays;

public class RegistryFriendlyByteBuf {
    private byte[] bytes;
    private int size, readAt;

    public RegistryFriendlyByteBuf() { this(new byte[0]); }

    public RegistryFriendlyByteBuf(byte[] data) {
        bytes = data;
        size = data.length;
    }

    /** An int length, then the bytes; fails when the length is over max. */
    public byte[] readByteArray(int max) {
        if (size - readAt < 4) throw new IllegalStateException("buffer ends too early");
        // The length is four big-endian bytes here, unlike Minecraft's buffer, which prefixes byte
        // arrays with a VarInt.
        int n = (bytes[readAt] & 0xFF) << 24 | (bytes[readAt + 1] & 0xFF) << 16
                | (bytes[readAt + 2] & 0xFF) << 8 | bytes[readAt + 3] & 0xFF;
        readAt += 4;
        if (n < 0 || n > max) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + max);
        if (size - readAt < n) throw new IllegalStateException("buffer ends too early");
        byte[] out = Arrays.copyOfRange(bytes, readAt, readAt + n);
        readAt += n;
        return out;
    }

    public RegistryFriendlyByteBuf writeByteArray(byte[] data) {
        if (bytes.length < size + 4 + data.length) bytes = Arrays.copyOf(bytes, Math.max(64, 2 * (size + 4 + data.length)));
        int n = data.length;
        bytes[size++] = (byte) (n >>> 24);
        bytes[size++] = (byte) (n >>> 16);
        bytes[size++] = (byte) (n >>> 8);
        bytes[size++] = (byte) n;
        System.arraycopy(data, 0, bytes, size, n);
        size += n;
        return this;
    }

    public byte[] toByteArray() { return Arrays.copyOf(bytes, size); }
}
