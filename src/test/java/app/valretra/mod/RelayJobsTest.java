/*
 * Starts a server and several clients as separate processes, each client with its own game
 * directory under a temporary folder, and checks which look each client shows for the others. A
 * client given skin.png and cape.png through withLook should appear to others with the LOOK
 * pattern. One with no files, or one hidden or no longer shared, should appear with the vanilla
 * STEVE pattern. The tests cover late joiners, changed files, the show_others and share settings,
 * a server restart, a look too large for one piece and a singleplayer game that another client
 * joins.
 */
package app.valretra.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Looks that travel through the server between clients, through the stand-in starts. */
class RelayJobsTest {
    /**
     * What a client with withLook's files shows: its own 64×64 slim skin and its cape, both in the
     * world and in the tab list.
     */
    static final String LOOK = "entity body=valretra:\\S+/skin\\(64x64\\) cape=valretra:\\S+ model=SLIM \\| tab body=valretra:\\S+ cape=valretra:\\S+ model=SLIM";
    /**
     * The vanilla default: the wide Steve body and no cape.
     */
    static final String STEVE = "entity body=minecraft:entity/player/wide/steve cape=none model=WIDE \\| tab body=minecraft:";

    @TempDir Path dir;

    private Path withLook(String name) throws Exception {
        Path gameDir = dir.resolve(name);
        Game.put(gameDir, "skin.png", ClientJobsTest.SLIM_SKIN);
        Game.put(gameDir, "cape.png", ClientJobsTest.CAPE);
        return gameDir;
    }

    @Test
    void aLookReachesTheOthersAndALaterJoiner() throws Exception {
        try (Game server = Game.server(0)) {
            int port = server.port();
            // Bob has no files of his own, so any valretra look he shows for Alex came through the
            // server.
            try (Game alex = Game.client("Alex", withLook("alex"), port); Game bob = Game.client("Bob", dir.resolve("bob"), port)) {
                bob.player("Alex", LOOK);
                // Cleo joins after Alex's upload, so she can only get it from what the server
                // kept.
                try (Game cleo = Game.client("Cleo", dir.resolve("cleo"), port)) {
                    cleo.player("Alex", LOOK);
                    cleo.player("Bob", STEVE);
                }
            }
        }
    }

    @Test
    void aChangeOfFilesReachesTheOthers() throws Exception {
        try (Game server = Game.server(0)) {
            int port = server.port();
            Path alexDir = withLook("alex");
            try (Game alex = Game.client("Alex", alexDir, port); Game bob = Game.client("Bob", dir.resolve("bob"), port)) {
                bob.player("Alex", LOOK);
                Thread.sleep(3000); // the server drops an upload within 3 s of the last one
                Game.put(alexDir, "skin.png", Pictures.png(64, 64, (x, y) -> 0xFF00FF00));
                // The new skin has no transparent strip, so seeing Alex's model turn wide on Bob's
                // side shows that the new upload arrived.
                bob.player("Alex", "entity body=valretra:\\S+/skin\\(64x64\\) cape=valretra:\\S+ model=WIDE");
            }
        }
    }

    @Test
    void anEmptyLookIsClearedOnTheOthersAndOnlyShowOthersHidesThem() throws Exception {
        Path bobDir = withLook("bob");
        // Written before Bob starts, so his first load already hides other players.
        Game.put(bobDir, "settings.txt", "show_others=false\n".getBytes());
        try (Game server = Game.server(0)) {
            int port = server.port();
            Path alexDir = withLook("alex");
            try (Game alex = Game.client("Alex", alexDir, port); Game bob = Game.client("Bob", bobDir, port)) {
                alex.player("Bob", LOOK);
                // Hiding others does not hide Bob's own look from himself.
                bob.player("Bob", LOOK);
                // Gives Alex's look time to reach Bob, so the Steve seen below comes from the
                // setting and not from a look still on its way.
                Thread.sleep(3000);
                bob.player("Alex", STEVE);
                // Alex stops sharing; Cleo joins afterwards and must see Alex as Steve, while Alex
                // still sees his own look.
                Game.put(alexDir, "settings.txt", "share=false\n".getBytes());
                try (Game cleo = Game.client("Cleo", dir.resolve("cleo"), port)) {
                    cleo.player("Bob", LOOK);
                    cleo.player("Alex", STEVE);
                    alex.player("Alex", LOOK);
                }
            }
        }
    }

    @Test
    void aDisconnectForgetsTheRemoteLooksAndKeepsTheOwn() throws Exception {
        Path alexDir = withLook("alex");
        try (Game first = Game.server(0)) {
            int port = first.port();
            try (Game alex = Game.client("Alex", alexDir, port); Game bob = Game.client("Bob", withLook("bob"), port)) {
                bob.player("Alex", LOOK);
                // Closing the server cuts both clients off while their processes keep running.
                first.close();
                bob.expect("Disconnected");
                alex.expect("Disconnected");
                // Written while the clients are offline; the Loaded line shows the reload happened
                // before the new server starts.
                Game.put(alexDir, "settings.txt", "share=false\n".getBytes());
                alex.expect("Loaded skin.png");
                // The new server takes the same port, so the join command can reconnect both
                // clients to it.
                try (Game second = Game.server(port)) {
                    second.port();
                    alex.type("join");
                    bob.type("join");
                    bob.player("Alex", STEVE); // Alex shares nothing now: an old look would be a stale one
                    bob.player("Bob", LOOK);
                }
            }
        }
    }

    @Test
    void aLookLargerThanOnePieceArrivesWhole() throws Exception {
        Path alexDir = withLook("alex");
        byte[][] frames = new byte[4][];
        for (int i = 0; i < 4; i++) frames[i] = Pictures.frame(512, 256, (x, y) -> 1 + (x + y) % 3);
        // Each 512×256 frame is 131,072 indices, packed as 196,609 codes of 3 bits or about 73,729
        // bytes, so four frames go well past the 200,000-byte check.
        byte[] gif = Pictures.gif(512, 256, new int[] {10, 10, 10, 10}, new int[4], frames);
        assertTrue(gif.length > 200_000);
        Game.put(alexDir, "cape.gif", gif);
        try (Game server = Game.server(0)) {
            int port = server.port();
            try (Game alex = Game.client("Alex", alexDir, port); Game bob = Game.client("Bob", dir.resolve("bob"), port)) {
                // The client logs how many pieces it sent, and more than one proves the message
                // was split.
                Matcher sent = Pattern.compile("\\((\\d+) pieces\\)").matcher(alex.expect("Sent your look to the server \\(\\d+ pieces"));
                assertTrue(sent.find() && Integer.parseInt(sent.group(1)) > 1);
                bob.player("Alex", "entity body=valretra:\\S+ cape=valretra:\\S+/cape\\d\\(512x256\\) model=SLIM");
            }
        }
    }

    @Test
    void singleplayerUploadsToTheIntegratedServerThatAnotherClientJoins() throws Exception {
        try (Game alex = Game.client("Alex", withLook("alex"), 0)) {
            // The singleplayer client reports the port its integrated server is open on, and Bob
            // connects to that port.
            int port = alex.port();
            alex.player("Alex", LOOK);
            try (Game bob = Game.client("Bob", dir.resolve("bob"), port)) {
                bob.player("Alex", LOOK);
                // Bob has no files, so Alex sees him as Steve.
                alex.player("Bob", STEVE);
            }
        }
    }
}
