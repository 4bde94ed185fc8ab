package app.valretra.mod.common;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server side logic. It reads an upload, checks it, remembers it as
 * the current look of that player and sends it to all other mods, both
 * when it arrives and when someone with the mod joins later.
 */
public final class ServerCore {

    /** How messages are sent and which players have the mod. */
    public interface Net {
        Collection<UUID> players();
        boolean hasMod(UUID player);
        /** Sends one piece of a message. */
        void send(UUID to, byte[] piece);
    }

    private final Net net;
    private final Map<UUID, Protocol.Message> looks = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastUpload = new ConcurrentHashMap<>();
    private final Map<UUID, Protocol.Joiner> joiners = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private static final long UPLOAD_COOLDOWN_MS = 3000;

    public ServerCore(Net net) {
        this.net = net;
    }

    public void onPiece(UUID from, byte[] payload) {
        // Each sender has a joiner of its own, so pieces from different players never mix.
        byte[] whole = joiners.computeIfAbsent(from, k -> new Protocol.Joiner()).add(payload);
        if (whole == null) return;
        Protocol.Message m = Protocol.read(whole);
        if (m == null || !m.isUpload()) return;

        long now = System.currentTimeMillis();
        Long last = lastUpload.get(from);
        // Uploads within three seconds of the last one accepted are dropped, including empty ones
        // that would clear the look.
        if (last != null && now - last < UPLOAD_COOLDOWN_MS) return;

        // A skin must be a PNG file.
        boolean hasSkin = m.skin().length > 0;
        boolean hasCape = m.cape().length > 0;
        if (hasSkin && !Images.isPng(m.skin())) return;
        // A cape can also be an animated GIF.
        if (hasCape && !Images.isPng(m.cape()) && !Images.isGif(m.cape())) return;
        lastUpload.put(from, now);

        if (!hasSkin && !hasCape) {
            // Sending nothing clears the old look.
            if (looks.remove(from) != null) broadcast(from, Protocol.clear(from));
            return;
        }

        // The copy kept for later joiners is a look about this player.
        Protocol.Message look = new Protocol.Message(Protocol.LOOK, from,
                m.model(), m.skin(), m.cape());
        looks.put(from, look);
        broadcast(from, Protocol.look(from, m.model(), m.skin(), m.cape()));
    }

    /** Sends the current looks to someone who just joined the server. */
    public void onJoin(UUID player) {
        if (!net.hasMod(player)) return; // players without the mod get nothing
        // A joiner is not sent their own look.
        looks.forEach((id, look) -> {
            if (!id.equals(player)) {
                sendAll(player, Protocol.look(id, look.model(), look.skin(), look.cape()));
            }
        });
    }

    /** Removes the look of one who went away and tells the other mods. */
    public void onLeave(UUID player) {
        lastUpload.remove(player);
        joiners.remove(player);
        if (looks.remove(player) != null) broadcast(player, Protocol.clear(player));
    }

    private void broadcast(UUID about, byte[] message) {
        for (UUID other : net.players()) {
            if (!other.equals(about) && net.hasMod(other)) sendAll(other, message);
        }
    }

    private void sendAll(UUID to, byte[] message) {
        // Each message gets a new id, so a joiner starts afresh instead of mixing pieces of two
        // messages.
        for (byte[] piece : Protocol.split(ids.incrementAndGet(), message)) {
            net.send(to, piece);
        }
    }
}
