package app.valretra.mod.common;

import static org.junit.jupiter.api.Assertions.*;

import app.valretra.mod.Pictures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ServerCoreTest {
    private static final byte[] PNG = Pictures.png(64, 64, (x, y) -> 0xFF112233);
    private static final byte[] GIF = Pictures.gif(2, 2, new int[] {5}, new int[] {0}, new byte[] {1, 2, 3, 1});

    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
    private final List<UUID> online = new ArrayList<>(List.of(a, b, c));
    private final Set<UUID> withMod = new HashSet<>(Set.of(a, b));
    private final Map<UUID, Protocol.Joiner> joiners = new HashMap<>();
    private final Map<UUID, List<Protocol.Message>> got = new HashMap<>();
    private final ServerCore core = new ServerCore(new ServerCore.Net() {
        @Override public List<UUID> players() { return List.copyOf(online); }
        @Override public boolean hasMod(UUID player) { return withMod.contains(player); }
        @Override public void send(UUID to, byte[] piece) {
            byte[] whole = joiners.computeIfAbsent(to, k -> new Protocol.Joiner()).add(piece);
            if (whole != null) got.computeIfAbsent(to, k -> new ArrayList<>()).add(Protocol.read(whole));
        }
    });
    private int ids;

    private void upload(UUID from, byte[] skin, byte[] cape) {
        for (byte[] piece : Protocol.split(++ids, Protocol.upload(Protocol.MODEL_SLIM, skin, cape))) core.onPiece(from, piece);
    }

    private List<Protocol.Message> got(UUID player) { return got.getOrDefault(player, List.of()); }

    @Test
    void anAcceptedUploadGoesToTheOtherPlayersWithTheModOnly() {
        upload(a, PNG, GIF);
        assertEquals(1, got(b).size());
        Protocol.Message look = got(b).get(0);
        assertTrue(look.isLook());
        assertEquals(a, look.player());
        assertEquals(Protocol.MODEL_SLIM, look.model());
        assertArrayEquals(PNG, look.skin());
        assertArrayEquals(GIF, look.cape());
        assertTrue(got(a).isEmpty());
        assertTrue(got(c).isEmpty());
    }

    @Test
    void uploadsWithinThreeSecondsAreDroppedThenAnEmptyOneClears() throws InterruptedException {
        upload(a, PNG, new byte[0]);
        upload(a, PNG, PNG);
        upload(a, new byte[0], new byte[0]);
        assertEquals(1, got(b).size());
        assertEquals(0, got(b).get(0).cape().length);
        Thread.sleep(3100);
        upload(a, new byte[0], new byte[0]);
        assertEquals(2, got(b).size());
        assertTrue(got(b).get(1).isClear());
        assertEquals(a, got(b).get(1).player());
    }

    @Test
    void aSkinThatIsNotAPngAndACapeThatIsNeitherPngNorGifAreDropped() {
        upload(a, GIF, new byte[0]);
        upload(b, PNG, "not a picture, just some text".getBytes());
        withMod.add(c);
        core.onJoin(c);
        assertTrue(got(b).isEmpty());
        assertTrue(got(a).isEmpty());
        assertTrue(got(c).isEmpty());
    }

    @Test
    void aJoinerGetsTheOthersLooksButNotItsOwnAndLeavingClears() {
        upload(a, PNG, new byte[0]);
        upload(b, new byte[0], GIF);
        core.onJoin(c);
        assertTrue(got(c).isEmpty(), "no mod, no looks");
        withMod.add(c);
        core.onJoin(c);
        assertEquals(Set.of(a, b), Set.of(got(c).get(0).player(), got(c).get(1).player()));
        got.clear();
        core.onJoin(a);
        assertEquals(List.of(b), got(a).stream().map(Protocol.Message::player).toList());

        core.onLeave(a);
        Protocol.Message last = got(c).get(got(c).size() - 1);
        assertTrue(last.isClear());
        assertEquals(a, last.player());
        got.clear();
        core.onJoin(c);
        assertEquals(List.of(b), got(c).stream().map(Protocol.Message::player).toList());
    }
}
