import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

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
}
