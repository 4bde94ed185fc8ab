/*
 * Checks which entrypoints the game calls in a client and in a server, by reading their log lines.
 * The client run adds the JVM flag -Dvalretra.audit=true and expects an audit success line. It
 * then expects the skin file to give the local player a valretra texture both in the world and in
 * the tab list.
 */
package app.valretra.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in loader starts the mod as Fabric Loader does, with the real Mixin. */
class LoaderTest {
    @TempDir Path dir;

    @Test
    void theClientCallsBothEntrypointsAndItsMixinsPassTheAudit() throws Exception {
        Game.put(dir, "skin.png", Pictures.png(64, 64, (x, y) -> 0xFF336699));
        try (Game client = Game.client("Alex", dir, 0, List.of("-Dvalretra.audit=true"), Map.of())) {
            client.expect("main entrypoint app.valretra.mod.ValreTraMod");
            client.expect("client entrypoint app.valretra.mod.client.ValreTraClient");
            client.expect("VALRETRA-AUDIT OK");
            client.player("Alex", "entity body=valretra:look/.* \\| tab body=valretra:look/");
        }
    }

    @Test
    void theServerCallsTheMainEntrypointOnly() throws Exception {
        try (Game server = Game.server(0)) {
            // Waiting for the port means start-up has reached the listening line, so the output
            // checked below already holds the entrypoint log lines.
            server.port();
            assertTrue(server.output().contains("main entrypoint app.valretra.mod.ValreTraMod"), server.output());
            assertFalse(server.output().contains("client entrypoint"), server.output());
        }
    }
}
