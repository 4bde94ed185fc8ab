/*
 * Runs the game as a child Java process, using this JVM's own java binary and classpath with
 * net.fabricmc.loader.Launcher as the main class, and lets a test drive it like a console. A
 * daemon thread copies every output line, stderr included, into both a full transcript and a
 * queue. expect and player take lines off the queue, so each line can be matched only once, while
 * the transcript stays whole for failure messages. Tests type commands into the process's standard
 * input. They must close the Game, as try-with-resources does, to stop the process.
 */
package app.valretra.mod;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in client or server, started as the README says, in a process of its own. */
final class Game implements AutoCloseable {
    private final Process process;
    private final PrintWriter console;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread reads it for
     * failure messages.
     */
    private final StringBuffer output = new StringBuffer();

    private Game(List<String> args, Map<String, String> env) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        // These entries are added to, or override, the environment inherited from the test JVM.
        builder.environment().putAll(env);
        process = builder.start();
        // Auto-flush, so each typed command reaches the process at once.
        console = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    output.append(line).append('\n');
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon thread, so a reader blocked on a process that keeps its output open cannot keep
        // the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private static List<String> launch(List<String> jvmFlags, String... args) {
        List<String> out = new ArrayList<>(jvmFlags);
        out.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.Launcher"));
        out.addAll(List.of(args));
        return out;
    }

    static Game server(int port) throws IOException {
        return new Game(launch(List.of(), "server", "--port", String.valueOf(port)), Map.of());
    }

    /** A client; port 0 means singleplayer (its own integrated server). */
    static Game client(String name, Path gameDir, int port, List<String> jvmFlags, Map<String, String> env) throws IOException {
        List<String> args = new ArrayList<>(List.of("client", "--username", name, "--gameDir", gameDir.toString()));
        // Only a non-zero port adds --server, and the address is always the local machine.
        if (port != 0) args.addAll(List.of("--server", "127.0.0.1:" + port));
        return new Game(launch(jvmFlags, args.toArray(String[]::new)), env);
    }

    static Game client(String name, Path gameDir, int port) throws IOException {
        return client(name, gameDir, port, List.of(), Map.of());
    }

    /** The port a server listens on, or the integrated server of a client. */
    int port() {
        // All lines before the first one that names a listening port or an open LAN game are
        // consumed; for example, "open to LAN on port 41234" yields 41234.
        Matcher m = Pattern.compile("(?:listening on 127.0.0.1:|open to LAN on port )(\\d+)").matcher(expect("listening on|open to LAN"));
        m.find();
        return Integer.parseInt(m.group(1));
    }

    void type(String line) { console.println(line); }

    /** The next line that contains a match of regex, waiting up to 20 seconds. */
    String expect(String regex) {
        // The deadline is fixed once, so the 20 seconds cover all the lines read, not each one.
        String line = next(Pattern.compile(regex), System.currentTimeMillis() + 20_000);
        return line != null ? line : fail("no line matching " + regex + " in:\n" + output);
    }

    private String next(Pattern p, long deadline) {
        try {
            // Lines that do not match are dropped from the queue, so a later expect never sees
            // them.
            for (long left; (left = deadline - System.currentTimeMillis()) > 0; ) {
                String line = lines.poll(left, TimeUnit.MILLISECONDS);
                if (line != null && p.matcher(line).find()) return line;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** Types "players" until the line of that player matches regex, within 20 seconds. */
    String player(String name, String regex) {
        // The name is joined into the pattern as it is, so the line must begin with it, followed
        // by a colon and a space.
        Pattern p = Pattern.compile("^" + name + ": .*" + regex);
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            type("players");
            // Each round waits at most 500 ms for an answer, and never past the overall deadline,
            // before typing players again, so a look that arrives later is still caught.
            String line = next(p, Math.min(deadline, System.currentTimeMillis() + 500));
            if (line != null) return line;
        }
        return fail("no line for " + name + " matching " + regex + " in:\n" + output);
    }

    String output() { return output.toString(); }

    /** Writes a file into the mc-engine folder of a game directory. */
    static void put(Path gameDir, String name, byte[] bytes) throws IOException {
        Files.createDirectories(gameDir.resolve("mc-engine"));
        Files.write(gameDir.resolve("mc-engine").resolve(name), bytes);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waits at most 10 seconds for the process to end and does not force it.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
