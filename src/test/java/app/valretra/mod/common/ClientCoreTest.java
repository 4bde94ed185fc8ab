/*
 * Drives ClientCore directly, with no game process, through a Platform that records what the core
 * asks for. It records texture ids created and released, chat lines tagged red or green, and
 * game-thread tasks held in a queue. Each test places files in the mc-engine folder with chosen
 * modification times, reloads, and runs the queued game-thread task by hand. It then checks the
 * status text, the chat and the view the core gives a player. Remote looks are fed as Protocol
 * messages cut into pieces, the way they would come off the network.
 */
package app.valretra.mod.common;

import static org.junit.jupiter.api.Assertions.*;

import app.valretra.mod.Pictures;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCoreTest {
    /**
     * The same slim skin as in ClientJobsTest, with a transparent strip at x 54–55, y 20–31.
     */
    private static final byte[] SLIM_SKIN = Pictures.png(64, 64, (x, y) -> x >= 54 && x < 56 && y >= 20 && y < 32 ? 0 : 0xFF445566);
    /**
     * A 2×2 GIF of two frames, red then green, 5 centiseconds each.
     */
    private static final byte[] GIF = Pictures.gif(2, 2, new int[] {5, 5}, new int[] {0, 0}, new byte[] {1, 1, 1, 1}, new byte[] {2, 2, 2, 2});

    @TempDir Path gameDir;
    private Path folder;
    private final UUID me = UUID.randomUUID(), other = UUID.randomUUID();
    /**
     * The profile id is read each time the platform is asked, so a test may set it to null before
     * reloading.
     */
    private UUID profile = me;
    private final BlockingQueue<Runnable> gameThread = new LinkedBlockingQueue<>();
    private final List<String> chat = new ArrayList<>();
    private final Set<String> textures = new HashSet<>();
    private ClientCore core;
    private int ids;

    @BeforeEach
    void start() throws IOException {
        folder = gameDir.resolve("mc-engine");
        core = ClientCore.start(new ClientCore.Platform() {
            @Override public Path gameDir() { return gameDir; }
            @Override public UUID profileId() { return profile; }
            @Override public UUID playerId() { return me; }
            @Override public Images.Img decodePng(byte[] bytes) throws IOException {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                return new Images.Img(img.getWidth(), img.getHeight(), img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()));
            }
            // The id is returned as the texture object, so releaseTexture removes that same id and
            // textures lists those created and not yet released.
            @Override public Object makeTexture(String id, Images.Img img) { textures.add(id); return id; }
            @Override public void releaseTexture(Object tex) { textures.remove(tex); }
            // Tasks are only queued here; nothing runs on the game thread until runGameThread
            // takes one.
            @Override public void runOnGameThread(Runnable r) { gameThread.add(r); }
            @Override public void chat(String text, boolean error) { chat.add((error ? "red " : "green ") + text); }
            @Override public boolean canSend() { return true; }
            @Override public void send(byte[] packet) { }
            @Override public void openFolder(Path dir) { }
            @Override public void log(String line) { }
        });
        core.tick(); // makes the folder
        // The first tick queues one game-thread task, which is run here before the test begins.
        runGameThread();
    }

    private void runGameThread() {
        try {
            // Waits up to 10 seconds for the next queued task and runs exactly one.
            gameThread.poll(10, TimeUnit.SECONDS).run();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void reload() {
        // A reload queues one game-thread task, which is run here before the status is checked.
        core.reload(true);
        runGameThread();
    }

    private void put(String name, byte[] bytes, long minutesAgo) throws IOException {
        Path f = folder.resolve(name);
        Files.write(f, bytes);
        // Backdates the file so the test controls which file is the newest.
        Files.setLastModifiedTime(f, FileTime.fromMillis(System.currentTimeMillis() - minutesAgo * 60_000));
    }

    private void receive(byte[] message) {
        // Each message gets a fresh id, so pieces of different messages are never taken for one
        // message.
        for (byte[] piece : Protocol.split(++ids, message)) core.onPiece(piece);
    }

    @Test
    void exactNamesWinThenTheNewestFilesThenTheNewestGif() throws IOException {
        byte[] png = Pictures.png(64, 64, (x, y) -> 0xFF000000);
        put("old.png", png, 5);
        put("new.png", png, 1);
        put("any.gif", GIF, 3);
        put("old-cape.png", Pictures.png(64, 32, (x, y) -> 0xFF00FF00), 9);
        // new.png, the newest PNG at 1 minute, wins the skin, and the 64×32 old-cape.png wins the
        // cape, although any.gif is newer.
        reload();
        assertEquals("Loaded new.png + old-cape.png.", core.status());
        Files.delete(folder.resolve("old-cape.png"));
        // With old-cape.png gone, the GIF becomes the cape and its two frames are counted in the
        // status.
        reload();
        assertEquals("Loaded new.png + any.gif (2 frames).", core.status());
        // Exact names win although these files are the oldest, and of cape.png and cape.gif the
        // GIF is taken.
        put("skin.png", png, 20);
        put("cape.png", png, 20);
        put("cape.gif", GIF, 30);
        reload();
        assertEquals("Loaded skin.png + cape.gif (2 frames).", core.status());
        assertEquals("green [MC-ENGINE] " + core.status(), chat.get(chat.size() - 1));
    }

    @Test
    void sizeAndFormatErrorsShowInTheStatus() throws IOException {
        put("skin.png", SLIM_SKIN, 1);
        put("cape.gif", "GIF? no, text".getBytes(), 1);
        reload();
        assertEquals("Could not load: cape must be a PNG or GIF file", core.status());
        assertEquals("red [MC-ENGINE] " + core.status(), chat.get(chat.size() - 1));
        // (4 << 20) + 1 is 4,194,305 bytes, one over 4 MiB, and the size alone is enough for the
        // error.
        put("cape.gif", new byte[(4 << 20) + 1], 1);
        core.reload(false);
        assertTrue(core.status().startsWith("Could not load: cape.gif is too big"), core.status());
        // After the failed loads nothing is shown for the local player.
        assertNull(core.view(me));
    }

    @Test
    void offlineTheLocalPlayerKeepsTheVanillaLook() throws IOException {
        // With no profile id the file still loads, but the local player keeps the vanilla look.
        profile = null;
        put("skin.png", SLIM_SKIN, 1);
        reload();
        assertEquals("Loaded skin.png + no cape.", core.status());
        assertNull(core.view(me));
    }

    @Test
    void aLookIsDroppedWhenANewerPacketForThatPlayerCameFirst() {
        receive(Protocol.look(other, Protocol.MODEL_WIDE, SLIM_SKIN, new byte[0]));
        // Both messages arrive before the game thread runs, and only one task runs; the clear,
        // being newer, leaves no view and no textures.
        receive(Protocol.clear(other));
        runGameThread();
        assertNull(core.view(other));
        assertTrue(textures.isEmpty());

        receive(Protocol.look(other, Protocol.MODEL_WIDE, SLIM_SKIN, new byte[0]));
        receive(Protocol.look(other, Protocol.MODEL_SLIM, SLIM_SKIN, GIF));
        runGameThread();
        // Two looks queue two tasks; after both have run, the later, slim look is shown.
        runGameThread();
        assertTrue(core.view(other).slim());
        assertEquals(3, textures.size()); // the newer look only: skin and two cape frames
    }
}
