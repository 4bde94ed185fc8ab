// Stand-in for Minecraft's StreamCodec: how a value is written to and read from a buffer.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
