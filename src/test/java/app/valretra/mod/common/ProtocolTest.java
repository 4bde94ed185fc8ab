/*
 * Round-trips Protocol messages: a look split into pieces and rejoined by a Joiner in any order,
 * pieces of two messages arriving interleaved, and reads of bad data, which return null rather
 * than throw.
 */
package app.valretra.mod.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProtocolTest {
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // A byte pattern that differs by seed, so pieces from different messages would not compare
        // equal.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    @Test
    void aMessageSplitIntoPiecesIsJoinedInAnyOrder() {
        UUID id = UUID.randomUUID();
        byte[] cape = bytes(70_000, 1);
        List<byte[]> pieces = Protocol.split(7, Protocol.look(id, Protocol.MODEL_SLIM, bytes(500, 2), cape));
        // A 500-byte skin and a 70,000-byte cape, together with the header, make three pieces.
        assertEquals(3, pieces.size());
        Protocol.Joiner joiner = new Protocol.Joiner();
        // A Joiner returns null until the last missing piece arrives, and then returns the whole
        // message.
        assertNull(joiner.add(pieces.get(2)));
        assertNull(joiner.add(pieces.get(0)));
        Protocol.Message m = Protocol.read(joiner.add(pieces.get(1)));
        assertTrue(m.isLook());
        assertEquals(id, m.player());
        assertEquals(Protocol.MODEL_SLIM, m.model());
        assertArrayEquals(bytes(500, 2), m.skin());
        assertArrayEquals(cape, m.cape());
    }

    @Test
    void piecesOfTwoMessagesAreNotMixedAndADuplicateIsIgnored() {
        byte[] first = bytes(40_000, 3), second = bytes(40_000, 4);
        List<byte[]> a = Protocol.split(1, first), b = Protocol.split(2, second);
        Protocol.Joiner joiner = new Protocol.Joiner();
        assertNull(joiner.add(a.get(0)));
        assertNull(joiner.add(b.get(0)));   // a new message drops the unfinished one
        assertNull(joiner.add(b.get(0)));   // the same piece twice
        assertArrayEquals(second, joiner.add(b.get(1)));
        // The old message was dropped when b began, so its second piece completes nothing.
        assertNull(joiner.add(a.get(1)));
    }

    @Test
    void aLengthOverTheCapOrBrokenDataReadsAsNull() {
        byte[] upload = Protocol.upload(Protocol.MODEL_WIDE, new byte[0], new byte[0]);
        assertTrue(Protocol.read(upload).isUpload());
        byte[] tooLong = upload.clone();
        int n = Protocol.MAX_SKIN_BYTES + 1;
        // Bytes 2 to 5 hold, most significant first, the length the reader checks against
        // MAX_SKIN_BYTES, and one over the cap makes the read fail.
        tooLong[2] = (byte) (n >>> 24);
        tooLong[3] = (byte) (n >>> 16);
        tooLong[4] = (byte) (n >>> 8);
        tooLong[5] = (byte) n;
        assertNull(Protocol.read(tooLong));
        // Five bytes cut the length field itself short.
        assertNull(Protocol.read(Arrays.copyOf(upload, 5)));
        byte[] unknownKind = upload.clone();
        // An unknown first byte, the message kind, also reads as null.
        unknownKind[0] = 9;
        assertNull(Protocol.read(unknownKind));
    }
}
