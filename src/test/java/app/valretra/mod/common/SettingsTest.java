package app.valretra.mod.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @TempDir Path dir;

    @Test
    void aMissingFileIsWrittenWithTheDefaults() throws IOException {
        Path file = dir.resolve("settings.txt");
        Settings.load(file);
        String text = Files.readString(file);
        for (String line : new String[] {"model=auto", "skin=true", "cape=true", "share=true", "show_others=true"}) {
            assertTrue(text.contains(line), text);
        }
        assertEquals("auto", Settings.get().model);
    }

    @Test
    void valuesAreReadAsTheCommentsSay() throws IOException {
        Path file = dir.resolve("settings.txt");
        Files.writeString(file, "model = Slim \nskin=FALSE\ncape=no\nshow_others= false\n");
        Settings.load(file);
        Settings s = Settings.get();
        assertEquals("slim", s.model);
        assertFalse(s.skin);
        assertTrue(s.cape);
        assertTrue(s.share);
        assertFalse(s.showOthers);
        Files.writeString(file, "model=tall\n");
        Settings.load(file);
        assertEquals("auto", Settings.get().model);
        assertTrue(Settings.get().skin);
    }
}
