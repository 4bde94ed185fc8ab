/*
 * Decodes GIFs built by Pictures and checks the frames as ARGB arrays, the delays in milliseconds
 * and the effect of each disposal method. It also checks how frames past a pixel budget, given as
 * the last argument, are merged, and that bad input is refused. Palette index 1 is red, 2 green
 * and 0 transparent, so HALF_GREEN drawn over RED leaves red in its transparent pixels.
 */
package app.valretra.mod.common;

import static org.junit.jupiter.api.Assertions.*;

import app.valretra.mod.Pictures;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GifDecoderTest {
    private static final byte[] RED = {1, 1, 1, 1}, HALF_GREEN = {2, 0, 2, 0}, CLEAR = {0, 0, 0, 0};

    @Test
    void framesAndDelays() throws IOException {
        GifDecoder.Result r = GifDecoder.decode(Pictures.gif(2, 2, new int[] {5, 1, 2000}, new int[3], RED, HALF_GREEN, CLEAR),
                64, 64, 300, 1_000_000);
        assertEquals(2, r.width());
        assertEquals(3, r.frames().size());
        // 5 centiseconds become 50 ms, while 1 is raised to 100 ms and 2000 is held to 10,000 ms.
        assertArrayEquals(new int[] {50, 100, 10000}, r.delaysMs());
        assertEquals(0xFFFF0000, r.frames().get(0)[0]);
        // HALF_GREEN's transparent pixels show the red of the frame before.
        assertArrayEquals(new int[] {0xFF00FF00, 0xFFFF0000, 0xFF00FF00, 0xFFFF0000}, r.frames().get(1));
    }

    @Test
    void disposalClearsOrRestoresTheCanvas() throws IOException {
        // The middle frame's disposal decides what the all-transparent last frame shows: 1 keeps
        // the green over red, 2 clears to transparent, and 3 restores the earlier red.
        int[] kept = last(new int[] {1, 1, 1}), cleared = last(new int[] {1, 2, 1}), restored = last(new int[] {1, 3, 1});
        assertArrayEquals(new int[] {0xFF00FF00, 0xFFFF0000, 0xFF00FF00, 0xFFFF0000}, kept);
        assertArrayEquals(new int[4], cleared);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000}, restored);
        // Offset 34 is the low byte of the first image's left position, coming after 13 header
        // bytes, 12 palette bytes, 8 control-block bytes and the separator.
        byte[] offCanvas = Pictures.gif(2, 2, new int[2], new int[] {2, 0}, RED, HALF_GREEN);
        offCanvas[34] = 5; // the first frame's left edge lies past the canvas
        // None of the red frame lands on the canvas, so the second frame's transparent pixels stay
        // 0.
        assertArrayEquals(new int[] {0xFF00FF00, 0, 0xFF00FF00, 0}, GifDecoder.decode(offCanvas, 64, 64, 300, 1_000_000).frames().get(1));
    }

    private static int[] last(int[] disposals) throws IOException {
        GifDecoder.Result r = GifDecoder.decode(Pictures.gif(2, 2, new int[3], disposals, RED, HALF_GREEN, CLEAR), 64, 64, 300, 1_000_000);
        return r.frames().get(2);
    }

    @Test
    void framesPastThePixelBudgetAreMergedWithTheirDelaysAdded() throws IOException {
        GifDecoder.Result r = GifDecoder.decode(Pictures.gif(2, 2, new int[] {10, 20, 30, 40, 50}, new int[5],
                RED, HALF_GREEN, RED, HALF_GREEN, RED), 64, 64, 300, 8);
        assertEquals(2, r.frames().size()); // 20 pixels over a budget of 8: every third frame
        // Each group of three adds its delays: 10+20+30 = 60 cs = 600 ms, then 40+50 = 90 cs = 900
        // ms.
        assertArrayEquals(new int[] {600, 900}, r.delaysMs());
    }

    @Test
    void aBrokenOrOversizedGifIsRefused() {
        byte[] gif = Pictures.gif(2, 2, new int[] {5}, new int[1], RED);
        // Lowering the second argument from 64 to 1 makes the decoder refuse the 2×2 image.
        assertThrows(IOException.class, () -> GifDecoder.decode(gif, 1, 64, 300, 1_000_000));
        // For one 2×2 frame, the last six bytes are the data sub-block's length byte, its 3 data
        // bytes, the zero terminator and the trailer, so none of the image data is left.
        assertThrows(IOException.class, () -> GifDecoder.decode(Arrays.copyOf(gif, gif.length - 6), 64, 64, 300, 1_000_000));
        byte[] png = Pictures.png(2, 2, (x, y) -> 0);
        assertThrows(IOException.class, () -> GifDecoder.decode(png, 64, 64, 300, 1_000_000));
    }
}
