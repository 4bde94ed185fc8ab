/*
 * Starts a client in its own process with a temporary game directory and checks what a player sees
 * and is told. It covers the files made on the first tick, how skin and cape files in mc-engine
 * are picked, fitted and reloaded when they change, how settings.txt alters the look, and what the
 * /valretra commands do. Each test writes files with Game.put. It then polls the player list with
 * Game.player, or reads output with Game.expect, until the wanted line comes or 20 seconds pass.
 */
package app.valretra.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a player does with the client alone, through the stand-in start. */
class ClientJobsTest {
    /**
     * A 64×64 skin with a fully transparent strip at x 54–55, y 20–31, which the tests expect to
     * be read as the slim arm model; ImagesTest clears the same strip at twice the scale.
     */
    static final byte[] SLIM_SKIN = Pictures.png(64, 64, (x, y) -> x >= 54 && x < 56 && y >= 20 && y < 32 ? 0 : 0xFF445566);
    static final byte[] CAPE = Pictures.png(64, 32, (x, y) -> 0xFFAA0000);

    @TempDir Path dir;

    @Test
    void theFirstTickMakesTheFolderWithItsReadmeAndDefaultSettings() throws Exception {
        try (Game client = Game.client("Alex", dir, 0)) {
            client.expect("No skin or cape found in");
            assertTrue(Files.readString(dir.resolve("mc-engine/README.txt")).contains("/valretra reload"));
            String settings = Files.readString(dir.resolve("mc-engine/settings.txt"));
            assertTrue(settings.contains("model=auto") && settings.contains("show_others=true"), settings);
        }
    }

    @Test
    void theOwnSkinAndAnimatedCapeShowWithTheCapeMoving() throws Exception {
        Game.put(dir, "skin.png", SLIM_SKIN);
        byte[] red = Pictures.frame(64, 32, (x, y) -> 1), blue = Pictures.frame(64, 32, (x, y) -> 3);
        // Two 64×32 frames of 20 centiseconds each, red then blue from the palette, with disposal
        // 0; the textures cape0 and cape1 expected below are these frames in turn.
        Game.put(dir, "cape.gif", Pictures.gif(64, 32, new int[] {20, 20}, new int[2], red, blue));
        try (Game client = Game.client("Alex", dir, 0)) {
            client.player("Alex", "entity body=valretra:\\S+/skin\\(64x64\\) cape=valretra:\\S+/cape0\\(64x32\\) model=SLIM "
                    + "\\| tab body=valretra:\\S+/skin\\(64x64\\) cape=valretra:\\S+/cape0\\(64x32\\) model=SLIM");
            // A second poll, repeated until the cape has moved on to the next frame's texture.
            client.player("Alex", "entity \\S+ cape=valretra:\\S+/cape1");
        }
    }

    @Test
    void anOldSkinAndAnyPictureUnderOtherNamesAreFitted() throws Exception {
        Game.put(dir, "steve-1.png", Pictures.png(64, 32, (x, y) -> 0xFF00AA00));
        Game.put(dir, "my cape photo.png", Pictures.png(100, 100, (x, y) -> 0xFF0000AA));
        try (Game client = Game.client("Alex", dir, 0)) {
            // The 64×32 skin comes out as 64×64 with the wide model, and the 100×100 picture is
            // fitted to a 512×256 cape, although neither file is named skin or cape.
            client.player("Alex", "entity body=valretra:\\S+/skin\\(64x64\\) cape=valretra:\\S+/cape0\\(512x256\\) model=WIDE");
            client.type("/valretra");
            client.expect("Loaded steve-1.png \\+ my cape photo.png");
        }
    }

    @Test
    void aChangedFileIsPickedUpAndABadOneIsReported() throws Exception {
        Game.put(dir, "skin.png", SLIM_SKIN);
        try (Game client = Game.client("Alex", dir, 0)) {
            client.player("Alex", "skin\\(64x64\\)");
            Game.put(dir, "skin.png", Pictures.png(100, 100, (x, y) -> -1));
            // The time is taken right after the write, so the red report must follow the change
            // within 4 seconds without any command being typed.
            long changed = System.currentTimeMillis();
            client.expect("\\[chat\\] \\[RED\\] \\[MC-ENGINE\\] Could not load: skin must be");
            assertTrue(System.currentTimeMillis() - changed < 4000);
            // Typing the bare command repeats the same status, this time without the red tag.
            client.type("/valretra");
            client.expect("\\[chat\\] \\[MC-ENGINE\\] Could not load: skin must be");
            // 128×128 is accepted where 100×100 was refused, and without the transparent strip the
            // model falls back to wide.
            Game.put(dir, "skin.png", Pictures.png(128, 128, (x, y) -> -1));
            client.expect("\\[chat\\] \\[GREEN\\] \\[MC-ENGINE\\] Loaded skin.png \\+ no cape.");
            client.player("Alex", "skin\\(128x128\\) cape=none model=WIDE");
        }
    }

    @Test
    void theSettingsChangeWhatIsShown() throws Exception {
        Game.put(dir, "skin.png", SLIM_SKIN);
        Game.put(dir, "cape.png", CAPE);
        try (Game client = Game.client("Alex", dir, 0)) {
            client.player("Alex", "skin\\(64x64\\) cape=valretra:\\S+ model=SLIM");
            Game.put(dir, "settings.txt", "model=wide\ncape=false\n".getBytes());
            client.player("Alex", "skin\\(64x64\\) cape=none model=WIDE");
            // settings.txt is replaced whole, so cape and model return to their defaults while
            // skin=false brings back the vanilla wide body.
            Game.put(dir, "settings.txt", "skin=false\n".getBytes());
            client.player("Alex", "body=minecraft:entity/player/wide/steve cape=valretra:\\S+ model=WIDE");
        }
    }

    @Test
    void theCommandsTellReloadAndOpenTheFolder() throws Exception {
        Path bin = Files.createDirectories(dir.resolve("bin"));
        Path opener = bin.resolve("xdg-open");
        // The script writes its first argument into a file named opened beside itself, so the test
        // can see which path the mod asked the system to open.
        Files.writeString(opener, "#!/bin/sh\necho \"$1\" > \"$(dirname \"$0\")/opened\"\n");
        assertTrue(opener.toFile().setExecutable(true));
        // The script's folder goes first on PATH so it is found before any xdg-open already
        // installed.
        Map<String, String> env = Map.of("PATH", bin + ":" + System.getenv("PATH"));
        try (Game client = Game.client("Alex", dir, 0, List.of(), env)) {
            client.expect("Joined the world");
            client.type("/valretra");
            client.expect("^\\[chat\\] \\[MC-ENGINE\\] No skin or cape found in");
            Game.put(dir, "skin.png", SLIM_SKIN);
            client.type("/valretra reload");
            client.expect("^\\[chat\\] \\[GREEN\\] \\[MC-ENGINE\\] Loaded skin.png");
            client.type("/valretra folder");
            client.type("/valretra nope");
            client.expect("^\\[chat\\] \\[RED\\] Unknown or incomplete command: valretra nope");
            // Opening the folder happens apart from the chat replies, so the file is awaited for
            // up to 50 × 100 ms = 5 seconds before it is read.
            for (int i = 0; i < 50 && !Files.exists(bin.resolve("opened")); i++) Thread.sleep(100);
            assertEquals(dir.resolve("mc-engine").toString(), Files.readString(bin.resolve("opened")).trim());
        }
    }
}
