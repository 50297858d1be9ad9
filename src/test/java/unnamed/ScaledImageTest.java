/*
 * Tests image loading through ScaledImage and the PNG helpers of GameImage once Driver has started
 * the game. Palette images are enlarged with their see-through palette entries made transparent,
 * loads are cached unless the cache is turned off, images without a palette are refused, and the
 * chunk helpers find, size and check PNG chunks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScaledImageTest {
    @BeforeClass
    public static void start() throws Exception {
        Driver.start();
    }

    static int argb(ScaledImage image, int x, int y) {
        int[] pixel = new int[1];
        // getRGB into a one-element array reads a single ARGB pixel.
        image.image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    @Test
    public void aPaletteImageIsEnlargedWithItsSeeThroughEntriesTransparent() {
        ScaledImage image = ScaledImage.load("/palette10x7.png");
        // The 10 by 7 source is enlarged to 15 by 11, while scaledWidth and scaledHeight keep 10
        // and 7.
        assertEquals(15, image.image.getWidth());
        assertEquals(11, image.image.getHeight());
        assertEquals(10, image.scaledWidth);
        assertEquals(7, image.scaledHeight);
        // Source columns 0, 1 and 2 of row 0 land at 0, 1 and 3: the see-through magenta entry,
        // the opaque magenta one, kept visible as (254, 0, 254), and the half see-through red.
        assertEquals(0, argb(image, 0, 0) >>> 24);
        assertEquals(0xfffe00fe, argb(image, 1, 0));
        assertEquals(0, argb(image, 3, 0) >>> 24);
        // The last pixel, (14, 10), is fully opaque.
        assertEquals(0xff00c800, argb(image, 14, 10));
        // A second load returns the cached object.
        assertSame(image, ScaledImage.load("/palette10x7.png"));
    }

    @Test
    public void theCacheCanBeTurnedOff() {
        ScaledImage.setCacheEnabled(false);
        try {
            assertNotSame(ScaledImage.load("/gem0.png"), ScaledImage.load("/gem0.png"));
        } finally {
            // Turned back on in finally so later loads are cached again even if the assertion
            // fails.
            ScaledImage.setCacheEnabled(true);
        }
    }

    @Test
    public void anImageWithNoPaletteIsRefused() {
        try {
            ScaledImage.load("/truecolour.png");
            fail();
        } catch (RuntimeException ex) {
            assertEquals("Not Implemented yet. No palette!", ex.getMessage());
        }
    }

    @Test
    public void theChunkHelpersFollowPng() {
        byte[] data = GameImage.readResource("/palette10x7.png");
        // The search starts at 8, past the PNG signature; the first chunk takes 4 length + 4 type
        // + 13 data + 4 CRC = 25 bytes, so the next begins at 33.
        int palette = GameImage.findChunk(data, 8, 1347179589);
        assertEquals(8 + 25, palette);
        assertEquals(12, GameImage.readChunkSize(data, palette));
        // A type not present gives -1.
        assertEquals(-1, GameImage.findChunk(data, 8, 0x61626364));
        // end points at the CRC after the 8-byte header and 12 data bytes; chunkCrc over type and
        // data must equal it.
        int end = palette + 8 + 12;
        assertEquals(GameImage.readInt(data, end), GameImage.chunkCrc(data, palette + 4, end));
        assertEquals(false, GameImage.hasTransparency(GameImage.readResource("/truecolour.png"), 0));
    }
}
