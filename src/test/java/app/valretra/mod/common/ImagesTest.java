/*
 * Checks the pixel work on Images.Img, which holds a width, a height and a row-major ARGB array.
 * It covers widening an old 64×32 skin to 64×64, telling slim arms by a transparent strip, and
 * cropping a picture onto a 512×256 cape.
 */
package app.valretra.mod.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ImagesTest {
    private static Images.Img img(int w, int h, int colour) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, colour);
        return new Images.Img(w, h, px);
    }

    @Test
    void anOldSkinGetsMirroredLeftLegAndArm() {
        Images.Img old = img(64, 32, 0);
        old.argb()[16 * 64 + 4] = 0xFF0000FF;  // right leg top, first column
        old.argb()[16 * 64 + 7] = 0xFF00FF00;  // right leg top, last column
        old.argb()[16 * 64 + 44] = 0xFFFF0000; // right arm top
        old.argb()[5 * 64 + 9] = 0xFF123456;   // head
        Images.Img skin = Images.fromLegacySkin(old);
        assertEquals(64, skin.w());
        assertEquals(64, skin.h());
        // The right leg's top row at x 4–7, y 16 appears mirrored at x 23 down to 20 on row 48,
        // and the arm pixel at x 44 appears at x 39.
        assertEquals(0xFF0000FF, skin.argb()[48 * 64 + 23]);
        assertEquals(0xFF00FF00, skin.argb()[48 * 64 + 20]);
        assertEquals(0xFFFF0000, skin.argb()[48 * 64 + 39]);
        // Pixels in the old top half stay where they were.
        assertEquals(0xFF123456, skin.argb()[5 * 64 + 9]);
    }

    @Test
    void slimArmsAreToldByTheEmptyStripAtAnyScale() {
        Images.Img wide = img(128, 128, 0xFF808080);
        assertFalse(Images.looksSlim(wide));
        // x 108–111, y 40–63 is the strip x 54–55, y 20–31 of a 64×64 skin at twice the scale.
        for (int y = 40; y < 64; y++) for (int x = 108; x < 112; x++) wide.argb()[y * 128 + x] = 0;
        assertTrue(Images.looksSlim(wide));
    }

    @Test
    void aPictureIsCroppedOntoBothFacesOfTheCapeWithItsAverageOnTheEdges() {
        Images.Img pic = img(100, 50, 0xFFFF0000);
        for (int y = 0; y < 50; y++) for (int x = 50; x < 100; x++) pic.argb()[y * 100 + x] = 0xFF0000FF;
        Images.Img cape = Images.pictureToCape(pic);
        assertEquals(512, cape.w());
        assertEquals(256, cape.h());
        assertEquals(0xFFFF0000, cape.argb()[8 * 512 + 8]);    // front, left column
        assertEquals(0xFF0000FF, cape.argb()[8 * 512 + 87]);   // front, right column
        assertEquals(0xFFFF0000, cape.argb()[8 * 512 + 175]);  // back, mirrored
        // Red and blue average to 0x7F in each of those two channels.
        assertEquals(0xFF7F007F, cape.argb()[0 * 512 + 8]);    // top edge: the average
        // An all-black picture gives 0xFF202020 rather than black on the left edge at row 8.
        assertEquals(0xFF202020, Images.pictureToCape(img(10, 10, 0)).argb()[8 * 512]);
        // 1024×512, twice the 512×256 cape size, counts as a cape layout; 2048×1024 does not.
        assertTrue(Images.isCapeLayout(1024, 512));
        assertFalse(Images.isCapeLayout(2048, 1024));
    }
}
