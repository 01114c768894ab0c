import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** layoutText's lines: {first index, last index, width}. */
public class BitmapFontTest {
    private static BitmapFont font;

    @BeforeClass
    public static void load() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = BitmapFontTest.class.getResourceAsStream("/x/BitMap.bin")) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                bytes.write(chunk, 0, n);
            }
        }
        font = BitmapFont.load(bytes.toByteArray(), false, 80);
        // Lines are drawn only while they fit 320 px; taller than that, none is drawn (no Graphics needed).
        font.lineHeight = 1000;
    }

    private static short[][] layout(String text, int maxWidth) {
        return font.layoutText(null, text, 0, 0, maxWidth, 14, 0);
    }

    @Test
    public void widthsOfLatinCjkAndSpace() {
        assertArrayEquals(new short[][] {{0, 2, 21}}, layout("ABC", 200));
        assertArrayEquals(new short[][] {{0, 2, 26}}, layout("A A", 200));
        assertArrayEquals(new short[][] {{0, 3, 56}}, layout("\u786e\u8ba4\u9000\u51fa", 200));
    }

    @Test
    public void wrapsAtTheWidthLessOneWideGlyphAndAtNewlines() {
        // Characters are taken while the line is under 100 - 14 px: 13 of them, 91 px.
        assertArrayEquals(new short[][] {{0, 12, 91}, {13, 19, 49}}, layout("AAAAAAAAAAAAAAAAAAAA", 100));
        // The newline ends its line and is counted in it.
        assertArrayEquals(new short[][] {{0, 2, 14}, {3, 4, 14}}, layout("AB\nCD", 200));
        // Narrower than one wide glyph: one character a line, never an endless loop.
        assertArrayEquals(new short[][] {{0, 0, 7}, {1, 1, 7}}, layout("AB", 0));
    }

    /** A double-size glyph (the exit question's text) partly inside the clip draws that part. */
    @Test
    public void doubleSizeGlyphPartlyInTheClipIsDrawn() {
        Game.start(false); // images need the host
        TileRenderer renderer = new TileRenderer((byte[][]) Game.get(BitmapFont.class, "glyphData"), 80, false);
        int glyph = BitmapFont.findGlyph('\u786e', 0, BitmapFont.glyphChars.length - 1);
        Image whole = Image.createImage(40, 40), clipped = Image.createImage(40, 40);
        renderer.draw(glyph, whole.getGraphics(), 0, 30, true);
        Graphics g = clipped.getGraphics();
        g.setClip(16, 0, 24, 40); // the glyph spans x 0..27: its left 16 px lie outside
        renderer.draw(glyph, g, 0, 30, true);
        int[] expected = new int[12 * 28], actual = new int[12 * 28];
        whole.getRGB(expected, 0, 12, 16, 2, 12, 28);
        clipped.getRGB(actual, 0, 12, 16, 2, 12, 28);
        int white = 0;
        for (int p : expected) {
            white += p == 0xFFFFFFFF ? 1 : 0;
        }
        assertTrue("the glyph has pixels there", white < expected.length);
        assertArrayEquals(expected, actual);
    }
}
