package app.valretra.mod;

import app.valretra.mod.common.Protocol;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The {@code valretra:piece} payload.
 *
 * <p>One payload type carries every piece as an opaque byte array; what the
 * bytes mean is decided elsewhere, not here.
 */
public final class Net {
    private Net() {}

    /** {@code valretra:piece}. */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("valretra", "piece");

    /** One encoded piece. Travels in both directions: client->server and server->client. */
    public record Piece(byte[] data) implements CustomPacketPayload {
        /**
         * Shared by both directions, so the server can relay a client's bytes without re-encoding
         * them.
         */
        public static final Type<Piece> TYPE = new Type<>(ID);

        public static final StreamCodec<RegistryFriendlyByteBuf, Piece> CODEC = CustomPacketPayload.codec(
            (p, buf) -> p.write(buf),
            buf -> read(buf)
        );

        /**
         * A payload whose array length is over 30016 fails decoding instead of being allocated,
         * which bounds memory per packet.
         */
        private static Piece read(RegistryFriendlyByteBuf buf) {
            // Length-capped read
            return new Piece(buf.readByteArray(Protocol.MAX_PIECE_BYTES));
        }

        private void write(RegistryFriendlyByteBuf buf) {
            // Writes a length prefix followed by the bytes, matching readByteArray on the other
            // side.
            buf.writeByteArray(data);
        }

        @Override public Type<Piece> type() { return TYPE; }
    }

    /**
     * Register the payload in <b>both</b> directions. Runs from the common
     * entrypoint, before either side registers a receiver.
     */
    public static void register() {
        // Must run before any registerGlobalReceiver or send for Piece.TYPE, in both the server
        // and client entry points.
        PayloadTypeRegistry.serverboundPlay().register(Piece.TYPE, Piece.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Piece.TYPE, Piece.CODEC);
    }
}
