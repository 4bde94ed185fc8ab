package app.valretra.mod.common;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The player's settings, kept in a plain properties file. A player can open it, change a value
 * and save; {@link #load(Path)} reads it again.
 */
public final class Settings {

    /** Player model: "auto" (guess from the skin), "wide" (Steve) or "slim" (Alex). */
    public String model = "auto";
    /** Show your skin texture. */
    public boolean skin = true;
    /** Show a cape (animated cape.gif or static cape.png). */
    public boolean cape = true;
    /** Let other players with the mod see this look on your avatar. */
    public boolean share = true;
    /** See the looks of other players with the mod. */
    public boolean showOthers = true;

    private static Settings current = new Settings();

    public static Settings get() { return current; }

    /**
     * Read the settings file, creating it with defaults on first run. Missing keys and
     * unrecognised values fall back to their defaults.
     */
    public static void load(Path file) {
        Settings s = new Settings();
        if (Files.isRegularFile(file)) {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException ignored) {
                // unreadable file: keep whatever was read, defaults for the rest
            }
            // Properties.load keeps any keys read before a failure, so a partly readable file
            // still applies them. The value is trimmed and lowercased, so " Slim " counts as slim.
            String m = p.getProperty("model", "auto").trim().toLowerCase();
            // Any value besides slim or wide, a typo included, becomes auto. The file is never
            // rewritten, so the typo stays on disk.
            s.model = m.equals("slim") || m.equals("wide") ? m : "auto";
            s.skin = bool(p, "skin", true);
            s.cape = bool(p, "cape", true);
            s.share = bool(p, "share", true);
            s.showOthers = bool(p, "show_others", true);
        } else {
            // Defaults are saved only when the file is missing. A file that exists but can't be
            // read is left alone.
            save(file, s); // first run: write the documented defaults so the file is discoverable
        }
        // The new object replaces current in a single step, so get() sees either the old settings
        // or the new ones, never a half-filled mix.
        current = s;
    }

    private static boolean bool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        // Only the word false, in any case and with spaces trimmed, turns a setting off. "no", "0"
        // or "off" all read as true; a missing key gives the default.
        return v == null ? def : !v.trim().equalsIgnoreCase("false");
    }

    private static void save(Path file, Settings s) {
        Properties p = new Properties();
        p.setProperty("model", s.model);
        p.setProperty("skin", String.valueOf(s.skin));
        p.setProperty("cape", String.valueOf(s.cape));
        p.setProperty("share", String.valueOf(s.share));
        p.setProperty("show_others", String.valueOf(s.showOthers));
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // store writes each HEADER line as a comment, prefixing # to it.
            p.store(w, HEADER);
        } catch (IOException ignored) {
            // if the file can't be written, the defaults just stay in memory this run
        }
    }

    private static final String HEADER =
            "MC-ENGINE Skins settings. Change a value, save, and the game picks it up in a few seconds.\n" +
            " model       = auto / wide / slim   (auto = guessed from your skin)\n" +
            " skin        = true / false         (show your skin.png)\n" +
            " cape        = true / false         (show your cape.gif / cape.png)\n" +
            " share       = true / false         (players with this mod see your look)\n" +
            " show_others = true / false         (see the looks of other players with this mod)";
}
