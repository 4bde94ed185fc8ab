package app.valretra.mod.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * The client feature: it watches the mc-engine folder in the game directory
 * and shows that skin and cape on the local player, and sends it to the
 * server so other players that have the mod see it too.
 *
 * Everything Minecraft-specific is reached through {@link Platform}; each
 * loader supplies its own.
 */
public final class ClientCore {

    /** Everything this class needs from the thing it runs inside. */
    public interface Platform {
        /** The game directory (where options.txt lives). */
        Path gameDir();
        /** Signed-in local account, or null offline. */
        UUID profileId();
        /** Id of the local player, or null. */
        UUID playerId();

        /** Decode PNG bytes to pixels. Runs off the game thread. */
        Images.Img decodePng(byte[] bytes) throws IOException;
        /** Upload pixels to the GPU for the game to render. Game thread only. */
        Object makeTexture(String id, Images.Img img);
        /** Free textures created by makeTexture. Game thread only. */
        void releaseTexture(Object tex);

        /** Run on the game thread. */
        void runOnGameThread(Runnable r);
        /** Show a chat line (game thread). */
        void chat(String text, boolean error);

        /** True when it is worth sending to the server (client channel exists). */
        boolean canSend();
        /** Send one packet (game thread). */
        void send(byte[] packet);

        void openFolder(Path dir);
        /** Write a line to the log. Any thread. */
        void log(String line);
    }

    /** What the render mixin asks for on every render. */
    public record View(Object skin, boolean slim, Object cape) {}

    private static ClientCore instance;
    public static ClientCore get() { return instance; }
    public static ClientCore start(Platform p) { instance = new ClientCore(p); return instance; }

    private final Platform p;
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MC-ENGINE look decoder"); t.setDaemon(true); return t;
    });

    private static final class Applied {
        final List<Object> handles = new ArrayList<>();
        Object skin;
        boolean slim;
        Object[] frames;   // null when there is no cape
        int[] frameEnds;   // elapsed-ms end of each frame within the loop
        int loopMs;
        Object capeNow() {
            if (frames == null || frames.length == 0) return null;
            if (frames.length == 1) return frames[0];
            // Wall-clock time modulo the loop length gives the position within the animation. For
            // example, delays 100, 100 and 300 give frameEnds 100, 200 and 500. At t=250 the third
            // frame is shown.
            int t = (int) (System.currentTimeMillis() % loopMs);
            for (int i = 0; i < frameEnds.length; i++) if (t < frameEnds[i]) return frames[i];
            // Only reached if t somehow lies past the last end. Since loopMs equals the last
            // frameEnd, this is a fallback.
            return frames[0];
        }
    }

    private final Map<UUID, Applied> looks = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> remoteGen = new ConcurrentHashMap<>();
    private final Protocol.Joiner joiner = new Protocol.Joiner();
    private int texGen;
    private int pieceIds;

    // What the local player has loaded, so it can be re-sent on request.
    private byte[] skinBytes = new byte[0], capeBytes = new byte[0];
    private byte modelByte = Protocol.MODEL_WIDE;
    private String status = "No skin or cape loaded yet.";

    private ClientCore(Platform platform) {
        this.p = platform;
    }

    // ---------------------------------------------------------------- render

    /** The look to show for a player, or null to use the vanilla one. */
    public View view(UUID player) {
        if (player == null) return null;
        UUID me = p.profileId();
        // The local player can show up under either the signed-in profile id or the in-world
        // player id. Both map to the look stored under the profile id, and offline there is none.
        boolean mine = player.equals(me) || player.equals(p.playerId());
        Applied a = mine && me == null ? null : looks.get(mine ? me : player);
        if (a == null) return null;
        Settings s = Settings.get();
        // When the settings hide other players' looks, this check returns null for them without
        // hiding the local player's own look.
        if (!mine && !s.showOthers) return null;
        // The local player's own skin and cape can each be turned off in the settings.
        Object skin = mine && !s.skin ? null : a.skin;
        Object cape = mine && !s.cape ? null : a.capeNow();
        // Null makes the render fall back to the vanilla look. This also happens when both parts
        // are disabled.
        if (skin == null && cape == null) return null;
        return new View(skin, a.slim, cape);
    }

    // ------------------------------------------------------------- actions

    public Path folder() { return p.gameDir().resolve("mc-engine"); }
    public String status() { return status; }
    public void openFolder() { p.openFolder(folder()); }
    public void chatStatus() { p.chat("[MC-ENGINE] " + status, status.startsWith("Could not")); }

    /** Write a line to the log. Loader glue calls this for its own breadcrumbs. */
    public void log(String line) { p.log(line); }

    // ----------------------------------------------------------------- watch

    private boolean started;
    private int tickCounter;
    private String signature = "";

    /** Call once per client tick. Cheap: full directory scan only every 40 ticks. */
    public void tick() {
        // The first tick creates the folder and rewrites README.txt every session, then loads the
        // files once. The change check starts on later ticks.
        if (!started) {
            started = true;
            try {
                Files.createDirectories(folder());
                Files.writeString(folder().resolve("README.txt"), README, StandardCharsets.UTF_8);
            } catch (IOException e) {
                p.log("Could not create " + folder() + ": " + e);
            }
            reload(false);
            return;
        }
        // At 20 ticks per second, a scan every 40 ticks is about every 2 seconds, which matches
        // the README.
        if (++tickCounter < 40) return;
        tickCounter = 0;
        // Any change in name, time or size of a relevant file triggers a full reload. reload also
        // stores the new signature so the same change does not fire twice.
        if (!currentSignature().equals(signature)) reload(true);
    }

    private int loadGen;

    /**
     * Read the folder and apply it to the local player. Safe to call any time.
     * PNG/GIF decoding happens off the game thread; GPU uploads hop back to it.
     * A late reply from a superseded reload is discarded via loadGen.
     */
    public void reload(boolean tellPlayer) {
        Settings.load(folder().resolve("settings.txt"));
        // The signature is taken before reading the files. A file that changes during the read
        // therefore differs next time and is picked up again.
        signature = currentSignature();

        final Path skinFile = pickSkin();
        final Path capeFile = pickCape();
        final byte[] skin;
        final byte[] cape;
        try {
            // Size limits are checked before reading: 1 MiB for the skin and 4 MiB for the cape. A
            // missing file reads as zero bytes.
            skin = read(skinFile, Protocol.MAX_SKIN_BYTES);
            cape = read(capeFile, Protocol.MAX_CAPE_BYTES);
        } catch (IOException e) {
            fail(e.getMessage(), tellPlayer);
            return;
        }

        String ms = Settings.get().model;
        // -1 means no model was set in the settings, and the decoder then guesses it from the
        // pixels.
        int want = ms.equals("slim") ? Protocol.MODEL_SLIM : ms.equals("wide") ? Protocol.MODEL_WIDE : -1;
        final int gen = ++loadGen;
        final String names = (skinFile != null ? skinFile.getFileName() : "no skin")
                + " + " + (capeFile != null ? capeFile.getFileName() : "no cape");

        decodeAsync(skin, cape, want, 16_000_000L, (dec, err) -> {
            if (gen != loadGen) return;           // superseded by a newer reload
            if (err != null) {
                fail(err, tellPlayer);
                return;
            }
            UUID me = p.profileId();
            // Offline, profileId is null, so nothing is applied locally. The bytes are still kept
            // and may still be sent.
            if (me != null) put(me, dec);
            skinBytes = skin;
            capeBytes = cape;
            // Slim is only reported when a skin was actually decoded. With no skin the byte is 0.
            modelByte = dec.skin() != null && dec.slim() ? Protocol.MODEL_SLIM : Protocol.MODEL_WIDE;
            int frames = dec.frames().size();
            status = skin.length == 0 && cape.length == 0
                    ? "No skin or cape found in " + folder()
                    : "Loaded " + names + (frames > 1 ? " (" + frames + " frames)" : "") + ".";
            p.log(status);
            if (tellPlayer) p.chat("[MC-ENGINE] " + status, false);
            sendMine();
        });
    }

    private void fail(String why, boolean tellPlayer) {
        status = "Could not load: " + why;
        p.log(status);
        if (tellPlayer) p.chat("[MC-ENGINE] " + status, true);
    }

    // ------------------------------------------------------------------ send

    /** Send the local look to the server, which relays it to everyone with the mod. */
    public void sendMine() {
        if (!p.canSend()) return;   // no server with the mod: nothing to send to
        Settings s = Settings.get();
        // An empty array is sent when sharing is off or that part is disabled, so the server is
        // told the part is absent.
        byte[] sk = s.share && s.skin ? skinBytes : new byte[0];
        byte[] ca = s.share && s.cape ? capeBytes : new byte[0];
        // Each upload gets a new piece id, so the joiner on the other side cannot mix pieces from
        // two uploads.
        List<byte[]> pieces = Protocol.split(++pieceIds, Protocol.upload(modelByte, sk, ca));
        for (byte[] piece : pieces) p.send(piece);
        p.log("Sent your look to the server (" + pieces.size() + " pieces).");
    }

    // --------------------------------------------------------------- receive

    /** A look piece arrived from the server. Game thread. */
    public void onPiece(byte[] packet) {
        byte[] bytes = joiner.add(packet);
        // Null until every piece of a message has arrived.
        if (bytes == null) return;
        Protocol.Message m = Protocol.read(bytes);
        if (m == null || m.player() == null) return;
        UUID id = m.player();
        // Our own look comes back from the relay. It is ignored because the local copy is already
        // applied from the files.
        if (id.equals(p.profileId())) return; // our own look is applied locally

        // Every packet for a player raises that player's generation, including clears and packets
        // of other kinds. An earlier decode still in flight then sees a different number and is
        // dropped. This keeps a stale look from reappearing after a clear.
        int gen = remoteGen.merge(id, 1, Integer::sum);
        if (m.isClear()) { remove(id); return; }
        if (!m.isLook()) return;

        // Decode off the game thread, then apply if no newer package for this player came in.
        decodeAsync(m.skin(), m.cape(), m.model(), 4_000_000L, (dec, err) -> {
            // Compared as Integer objects because remoteGen.get returns null after onDisconnect. A
            // decode that finishes after a disconnect is therefore never applied.
            if (!Integer.valueOf(gen).equals(remoteGen.get(id))) return;
            if (err != null) { p.log("Skipped look of " + id + ": " + err); remove(id); return; }
            put(id, dec);
        });
    }

    /** Forget all remote looks — the server is gone. Game thread. */
    public void onDisconnect() {
        remoteGen.clear();
        UUID me = p.profileId();
        // The keys are copied first because remove changes the map during the loop. The local
        // player's look is kept.
        for (UUID id : List.copyOf(looks.keySet())) if (!id.equals(me)) remove(id);
    }

    // ---------------------------------------------------------------- decode

    private record Decoded(Images.Img skin, boolean slim, List<Images.Img> frames, int[] delays) {}

    private void decodeAsync(byte[] skin, byte[] cape, int model, long capePixels,
                             BiConsumer<Decoded, String> done) {
        // A single thread decodes the jobs one at a time in submission order. The result is always
        // delivered on the game thread, where texture calls are allowed.
        decoder.execute(() -> {
            Decoded dec = null;
            String err = null;
            try { dec = decode(skin, cape, model, capePixels); }
            catch (Exception e) { err = e.getMessage() == null ? e.toString() : e.getMessage(); }
            final Decoded d = dec;
            final String e = err;
            p.runOnGameThread(() -> done.accept(d, e));
        });
    }

    /** Runs on the decoder thread; model is 1 for slim, 0 for wide, -1 to guess. */
    private Decoded decode(byte[] skinBytes, byte[] capeBytes, int model, long capePixels) throws IOException {
        Images.Img skin = null;
        boolean slim = false;
        if (skinBytes.length > 0) {
            int[] wh = Images.pngSize(skinBytes);
            int w = wh[0], h = wh[1];
            // Accepted: square 64 to 512 in steps of 64, or the old 64x32.
            boolean legacy = w == h * 2;
            // The size is read from the header before the full decode, so oversized pictures are
            // rejected cheaply.
            if ((w != h && !legacy) || w % 64 != 0 || w > Images.MAX_SKIN_SIZE)
                throw new IOException("skin must be 64×64, 128×128, 256×256, 512×512 or an old "
                        + "64×32 skin (this one is " + w + "×" + h + ")");
            skin = p.decodePng(skinBytes);
            if (legacy) skin = Images.fromLegacySkin(skin);
            // Without an explicit model, guess from the pixels; old skins are always wide.
            slim = model == Protocol.MODEL_SLIM
                    || (model == -1 && !legacy && Images.looksSlim(skin));
        }
        List<Images.Img> frames = new ArrayList<>();
        int[] delays = new int[0];
        if (capeBytes.length > 0) {
            if (Images.isGif(capeBytes)) {
                // A GIF is limited to 1024×1024 and 300 frames, and its total pixel count is
                // capped by capePixels. Local files get 16M pixels and remote ones 4M.
                GifDecoder.Result gif = GifDecoder.decode(capeBytes, Images.MAX_PICTURE, Images.MAX_PICTURE,
                        Images.MAX_FRAMES, capePixels);
                boolean layout = Images.isCapeLayout(gif.width(), gif.height());
                for (int[] argb : gif.frames()) {
                    Images.Img f = new Images.Img(gif.width(), gif.height(), argb);
                    // A frame that is not already laid out as a cape is fitted onto the back of
                    // the cape.
                    frames.add(layout ? f : Images.pictureToCape(f));
                }
                delays = gif.delaysMs();
            } else if (Images.isPng(capeBytes)) {
                int[] wh = Images.pngSize(capeBytes);
                if (wh[0] > Images.MAX_PICTURE || wh[1] > Images.MAX_PICTURE)
                    throw new IOException("cape picture is too big (" + wh[0] + "×" + wh[1] + ")");
                Images.Img img = p.decodePng(capeBytes);
                frames.add(Images.isCapeLayout(img.w(), img.h()) ? img : Images.pictureToCape(img));
                // A still cape counts as one frame lasting one second. With a single frame,
                // capeNow never uses the timing.
                delays = new int[] { 1000 };
            } else {
                throw new IOException("cape must be a PNG or GIF file");
            }
        }
        return new Decoded(skin, slim, frames, delays);
    }

    // -------------------------------------------------------------- textures

    /** GPU upload. Game thread. */
    private void put(UUID player, Decoded dec) {
        // The old textures are released before the new ones are built, so a failed upload leaves
        // the player with no look rather than the previous one.
        remove(player);
        if (dec.skin() == null && dec.frames().isEmpty()) return;
        String base = "look/" + player.toString().replace("-", "") + "/" + (++texGen);
        Applied a = new Applied();
        try {
            if (dec.skin() != null) {
                a.skin = p.makeTexture(base + "/skin", dec.skin());
                a.handles.add(a.skin);
                a.slim = dec.slim();
            }
            int n = dec.frames().size();
            if (n > 0) {
                a.frames = new Object[n];
                a.frameEnds = new int[n];
                int t = 0;
                for (int i = 0; i < n; i++) {
                    a.frames[i] = p.makeTexture(base + "/cape" + i, dec.frames().get(i));
                    a.handles.add(a.frames[i]);
                    // The ends are cumulative, so frameEnds is strictly increasing. This is the
                    // order capeNow's linear search relies on.
                    t += Math.max(20, dec.delays()[i]); // very short delays are raised to 20 ms
                    a.frameEnds[i] = t;
                }
                // At least 1 so capeNow never takes the modulo of zero. With each delay raised to
                // 20 ms, t is already at least 20 whenever there are frames.
                a.loopMs = Math.max(1, t);
            }
            looks.put(player, a);
        } catch (RuntimeException e) {
            p.log("Could not show look for " + player + ": " + e);
            for (Object tex : a.handles) p.releaseTexture(tex);
        }
    }

    private void remove(UUID player) {
        Applied old = looks.remove(player);
        if (old != null) for (Object tex : old.handles) p.releaseTexture(tex);
    }

    // ---------------------------------------------------------------- files

    /** Cheap change detector: names, times and sizes of the PNG, GIF and settings files in the folder. */
    private String currentSignature() {
        StringBuilder sb = new StringBuilder();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder())) {
            for (Path f : files) {
                String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
                // Only files that can change the result are included, so edits to unrelated files
                // do not cause reloads.
                if (!n.endsWith(".png") && !n.endsWith(".gif") && !n.equals("settings.txt")) continue;
                sb.append(n).append(':').append(Files.getLastModifiedTime(f).toMillis())
                        .append(':').append(Files.size(f)).append(';');
            }
        } catch (IOException ignored) {
            // Folder does not exist yet (tick() creates it on the first call).
        }
        return sb.toString();
    }

    private static byte[] read(Path file, int max) throws IOException {
        if (file == null) return new byte[0];
        long size = Files.size(file);
        if (size > max) throw new IOException(
                file.getFileName() + " is too big (" + (size / 1024) + " KB, max " + (max / 1024) + " KB)");
        return Files.readAllBytes(file);
    }

    /**
     * Which files to use for the skin and the cape.
     * <ul>
     *   <li>{@code skin.png} / {@code cape.gif} / {@code cape.png} (exact) always win;</li>
     *   <li>otherwise the newest PNG (not named "cape") is the skin and the
     *       newest GIF or PNG with "cape" in its name is the cape, so
     *       downloaded files can keep their original names;</li>
     *   <li>and otherwise the newest GIF is the cape.</li>
     * </ul>
     * Null when nothing suitable exists.
     */
    private Path pickSkin() {
        Path exact = folder().resolve("skin.png");
        if (Files.isRegularFile(exact)) return exact;
        // Names are compared in lower case, so "Cape.png" is never taken as a skin. If several
        // files have the same time, the first one listed wins.
        return newest(n -> n.endsWith(".png") && !n.contains("cape"));
    }

    private Path pickCape() {
        for (String n : new String[] { "cape.gif", "cape.png" }) {
            Path f = folder().resolve(n);
            if (Files.isRegularFile(f)) return f;
        }
        Path named = newest(n -> (n.endsWith(".gif") || n.endsWith(".png")) && n.contains("cape"));
        // A GIF without "cape" in its name is used only when no file named as a cape exists.
        return named != null ? named : newest(n -> n.endsWith(".gif"));
    }

    private Path newest(Predicate<String> ok) {
        Path best = null;
        long bestTime = Long.MIN_VALUE;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder())) {
            for (Path f : files) {
                String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!Files.isRegularFile(f) || !ok.test(n)) continue;
                long t = Files.getLastModifiedTime(f).toMillis();
                if (t > bestTime) { best = f; bestTime = t; }
            }
        } catch (IOException ignored) {
            // Unreadable folder: the caller reports that no files were found.
        }
        return best;
    }

    // ----------------------------------------------------------------- text

    private static final String README = """
            MC-ENGINE Skins
            ===============
            Put your files in this folder:

              skin.png   your skin: 64x64, 128x128, 256x256 or 512x512 (HD),
                         old 64x32 skins work too
              cape.gif   a moving cape (GIF from the MC-ENGINE cape editor)
              cape.png   or a still cape: 64x32 up to 1024x512 (2:1)

            Any other GIF or picture (up to 1024x1024) is fitted onto the back of
            the cape for you.

            Files downloaded from skins.example work as they are. If the names are
            different, the newest .png is used as the skin, and the newest file with
            "cape" in its name (or else the newest .gif) as the cape.

            The game picks up changes in about 2 seconds. In game you can also type
              /valretra         to see what is loaded
              /valretra reload  to load the files again
              /valretra folder  to open this folder

            Who sees it: you always do. Players who also have this mod see it when the
            server has the mod too (singleplayer and Open to LAN always do). Turn that
            off with share=false in settings.txt. The files never leave your PC
            except to send them to those players.
            """;
}
