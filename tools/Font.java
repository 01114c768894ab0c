/*
 * Builds a bitmap font for the program's text: it collects every character the language files, the
 * code's own strings, printable ASCII and accented Latin-1 letters need, sorts them, and writes
 * each one as a packed 12x12 one-bit glyph. main first parses TABLE into the shared table map and
 * creates the two shared fonts, and glyph depends on both, so nothing may call glyph before that
 * setup. glyph tries the drawn table first, then builds base letter plus accent through Unicode
 * NFD decomposition, and falls back to rendering with a system font; encode packs the result. The
 * preview mode feeds given lines through the same glyph path into an outlined, three-times-scaled
 * PNG.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes src/main/resources/x/BitMap.bin (BitmapFont.load's layout: a byte, four skipped bytes, int n,
 * n chars, n x 24 bytes of 12x12 one-bit glyphs, two bytes a row, MSB first).
 * Run from the repository root: java tools/Font.java
 * The character set is every character of the six lang*.dat files (and their upper case), ASCII and the
 * characters the code draws itself. Latin glyphs come from the hand-drawn 5x7 table below (accented letters
 * are composed from a base letter and an accent); CJK glyphs are rendered from WenQuanYi Micro Hei.
 * java tools/Font.java preview "line one" "line two" writes /tmp/fontpreview.png through the same tiles.
 */
public class Font {
    /**
     * Relative path, so reads and writes only resolve when run from the repository root; both the
     * language files and the output live here.
     */
    static final String DIR = "src/main/resources/x/";
    /**
     * Each name becomes a file name lang<name>.dat under DIR.
     */
    static final String[] LANGS = {"cn", "en", "fr", "it", "de", "es"};
    /** Characters drawn by the code itself (MenuScreen state 9, SplashScreen) and the concatenated punctuation. */
    static final String EXTRA = "\u786e\u8ba4\u9000\u51fa\u662f\u5426\u5f00\u542f\u97f3\u4e50/:%$-+.";

    /**
     * One glyph a line: the character, then 7 rows (cap top to baseline) and up to 2 descender rows of 5 pixels.
     * Lower-case letters leave the first two rows for ascenders.
     */
    static final String TABLE = String.join("\n",
        "0 .###. #...# #..## #.#.# ##..# #...# .###.",
        "1 ..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
        "2 .###. #...# ....# ...#. ..#.. .#... #####",
        "3 ####. ....# ....# .###. ....# ....# ####.",
        "4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.",
        "5 ##### #.... ####. ....# ....# #...# .###.",
        "6 ..##. .#... #.... ####. #...# #...# .###.",
        "7 ##### ....# ...#. ..#.. .#... .#... .#...",
        "8 .###. #...# #...# .###. #...# #...# .###.",
        "9 .###. #...# #...# .#### ....# ...#. .##..",
        "A .###. #...# #...# ##### #...# #...# #...#",
        "B ####. #...# #...# ####. #...# #...# ####.",
        "C .###. #...# #.... #.... #.... #...# .###.",
        "D ####. #...# #...# #...# #...# #...# ####.",
        "E ##### #.... #.... ####. #.... #.... #####",
        "F ##### #.... #.... ####. #.... #.... #....",
        "G .###. #...# #.... #.### #...# #...# .####",
        "H #...# #...# #...# ##### #...# #...# #...#",
        "I .###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
        "J ..### ...#. ...#. ...#. ...#. #..#. .##..",
        "K #...# #..#. #.#.. ##... #.#.. #..#. #...#",
        "L #.... #.... #.... #.... #.... #.... #####",
        "M #...# ##.## #.#.# #.#.# #...# #...# #...#",
        "N #...# #...# ##..# #.#.# #..## #...# #...#",
        "O .###. #...# #...# #...# #...# #...# .###.",
        "P ####. #...# #...# ####. #.... #.... #....",
        "Q .###. #...# #...# #...# #.#.# #..#. .##.#",
        "R ####. #...# #...# ####. #.#.. #..#. #...#",
        "S .###. #...# #.... .###. ....# #...# .###.",
        "T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
        "U #...# #...# #...# #...# #...# #...# .###.",
        "V #...# #...# #...# #...# #...# .#.#. ..#..",
        "W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
        "X #...# #...# .#.#. ..#.. .#.#. #...# #...#",
        "Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
        "Z ##### ....# ...#. ..#.. .#... #.... #####",
        "a ..... ..... .###. ....# .#### #...# .####",
        "b #.... #.... ####. #...# #...# #...# ####.",
        "c ..... ..... .###. #.... #.... #...# .###.",
        "d ....# ....# .#### #...# #...# #...# .####",
        "e ..... ..... .###. #...# ##### #.... .###.",
        "f ..##. .#... ###.. .#... .#... .#... .#...",
        "g ..... ..... .#### #...# #...# #...# .#### ....# .###.",
        "h #.... #.... #.##. ##..# #...# #...# #...#",
        "i ..#.. ..... .##.. ..#.. ..#.. ..#.. .###.",
        "j ...#. ..... ..##. ...#. ...#. ...#. ...#. #..#. .##..",
        "k #.... #.... #..#. #.#.. ##... #.#.. #..#.",
        "l .##.. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
        "m ..... ..... ##.#. #.#.# #.#.# #.#.# #.#.#",
        "n ..... ..... #.##. ##..# #...# #...# #...#",
        "o ..... ..... .###. #...# #...# #...# .###.",
        "p ..... ..... ####. #...# #...# #...# ####. #.... #....",
        "q ..... ..... .#### #...# #...# #...# .#### ....# ....#",
        "r ..... ..... #.##. ##..# #.... #.... #....",
        "s ..... ..... .###. #.... .###. ....# ####.",
        "t .#... .#... ###.. .#... .#... .#..# ..##.",
        "u ..... ..... #...# #...# #...# #..## .##.#",
        "v ..... ..... #...# #...# #...# .#.#. ..#..",
        "w ..... ..... #...# #...# #.#.# #.#.# .#.#.",
        "x ..... ..... #...# .#.#. ..#.. .#.#. #...#",
        "y ..... ..... #...# #...# #...# #...# .#### ....# .###.",
        "z ..... ..... ##### ...#. ..#.. .#... #####",
        "\u0131 ..... ..... .##.. ..#.. ..#.. ..#.. .###.",
        "\u00df .##.. #..#. #..#. #.##. #...# #...# #.##.",
        "! ..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..",
        "\u00a1 ..#.. ..... ..#.. ..#.. ..#.. ..#.. ..#..",
        "? .###. #...# ....# ...#. ..#.. ..... ..#..",
        "\u00bf ..#.. ..... ..#.. .#... #.... #...# .###.",
        "\" .#.#. .#.#. ..... ..... ..... ..... .....",
        "# .#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.",
        "$ ..#.. .#### #.#.. .###. ..#.# ####. ..#..",
        "% ##... ##..# ...#. ..#.. .#... #..## ...##",
        "& .##.. #..#. #.#.. .#... #.#.# #..#. .##.#",
        "' ..#.. ..#.. .#... ..... ..... ..... .....",
        "( ...#. ..#.. .#... .#... .#... ..#.. ...#.",
        ") .#... ..#.. ...#. ...#. ...#. ..#.. .#...",
        "* ..... ..#.. #.#.# .###. #.#.# ..#.. .....",
        "+ ..... ..#.. ..#.. ##### ..#.. ..#.. .....",
        ", ..... ..... ..... ..... ..... ..... .##.. ..#.. .#...",
        "- ..... ..... ..... .###. ..... ..... .....",
        ". ..... ..... ..... ..... ..... .##.. .##..",
        "/ ....# ....# ...#. ..#.. .#... #.... #....",
        ": ..... .##.. .##.. ..... .##.. .##.. .....",
        "; ..... .##.. .##.. ..... .##.. .##.. ..#.. .#...",
        "< ...#. ..#.. .#... #.... .#... ..#.. ...#.",
        "= ..... ..... ##### ..... ##### ..... .....",
        "> .#... ..#.. ...#. ....# ...#. ..#.. .#...",
        "@ .###. #...# #.### #.#.# #.### #.... .####",
        "[ .###. .#... .#... .#... .#... .#... .###.",
        "\\ #.... #.... .#... ..#.. ...#. ....# ....#",
        "] .###. ...#. ...#. ...#. ...#. ...#. .###.",
        "^ ..#.. .#.#. #...# ..... ..... ..... .....",
        "_ ..... ..... ..... ..... ..... ..... ..... #####",
        "` .#... ..#.. ..... ..... ..... ..... .....",
        "{ ...#. ..#.. ..#.. .#... ..#.. ..#.. ...#.",
        "| ..#.. ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
        "} .#... ..#.. ..#.. ...#. ..#.. ..#.. .#...",
        "~ ..... ..... .#... #.#.# ...#. ..... .....");

    /** Accents as two rows above the letter (cedilla: two rows below the baseline). */
    static final Map<Character, String[]> ACCENTS = new TreeMap<>();
    static {
        // Keys are the combining marks NFD splits off (acute, grave, circumflex, diaeresis, tilde,
        // cedilla); each value is exactly two 5-pixel rows. main and glyph both test membership
        // here, so adding a mark also widens the Latin-1 letters main collects.
        ACCENTS.put('\u0301', new String[] {"...#.", "..#.."});
        ACCENTS.put('\u0300', new String[] {".#...", "..#.."});
        ACCENTS.put('\u0302', new String[] {"..#..", ".#.#."});
        ACCENTS.put('\u0308', new String[] {".....", ".#.#."});
        ACCENTS.put('\u0303', new String[] {".##.#", "#..#."});
        ACCENTS.put('\u0327', new String[] {"..#..", ".##.."});
    }
    /**
     * Seven rows from TOP end on row 8, two descender rows reach row 10, and a cedilla at TOP + 7
     * fills rows 9 and 10, all inside the 12-row cell.
     */
    static final int TOP = 2; // cell row of the cap top; the baseline is cell row 8

    /**
     * Filled only by main; glyph finds nothing drawn until then.
     */
    static Map<Character, String[]> table = new TreeMap<>();
    /**
     * The first font renders CJK at full cell size 12, the second renders other missing characters
     * at size 9.
     */
    static java.awt.Font cjkFont, fallbackFont;

    public static void main(String[] args) throws Exception {
        // Each line splits at single spaces: p[0] is the character (one char even for the
        // backslash line), and the rest are 7 or 9 rows.
        for (String line : TABLE.split("\n")) {
            String[] p = line.split(" ");
            table.put(p[0].charAt(0), java.util.Arrays.copyOfRange(p, 1, p.length));
        }
        cjkFont = new java.awt.Font("WenQuanYi Micro Hei", java.awt.Font.PLAIN, 12);
        fallbackFont = new java.awt.Font("DejaVu Sans", java.awt.Font.PLAIN, 9);
        // Preview returns before any language file is read, so it needs only the table and fonts.
        if (args.length > 0 && args[0].equals("preview")) {
            preview(java.util.Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        // The TreeSet sorts by char code and drops duplicates, and both output loops walk it, so
        // the i-th char written matches the i-th glyph.
        TreeSet<Character> chars = new TreeSet<>();
        StringBuilder all = new StringBuilder(EXTRA);
        for (String lang : LANGS) {
            String text = new String(Files.readAllBytes(Paths.get(DIR + "lang" + lang + ".dat")), StandardCharsets.UTF_8);
            // Locale.ROOT keeps 'i' mapping to plain 'I' whatever the default locale is; a
            // character such as ß upper-cases to "SS", adding nothing new.
            all.append(text).append(text.toUpperCase(Locale.ROOT));
        }
        // Printable ASCII from '!' to '~'; space is never stored since the renderer advances it
        // without a glyph.
        for (char c = 33; c < 127; c++) {
            all.append(c);
        }
        // Latin-1 letters with an accent of the table, so small text edits need no new font
        for (char c = 0xc0; c <= 0xff; c++) {
            // For example 'é' decomposes to "e" plus U+0301, length 2 with a known mark, so it is
            // added; 'Æ' or '×' stays one char and is skipped.
            String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            if (d.length() == 2 && ACCENTS.containsKey(d.charAt(1))) {
                all.append(c);
            }
        }
        for (char c : all.toString().toCharArray()) {
            // Space, control characters and '^' never get an entry, even though TABLE draws '^'.
            if (c > ' ' && c != '^') {
                chars.add(c);
            }
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(DIR + "BitMap.bin"))) {
            out.writeByte(0);
            // An int of zero supplies the four skipped bytes; writeChar then stores each char as
            // two big-endian bytes.
            out.writeInt(0);
            out.writeInt(chars.size());
            for (char c : chars) {
                out.writeChar(c);
            }
            for (char c : chars) {
                // Each glyph is exactly 24 bytes, so the reader can index glyph i at offset 24 * i
                // after the char list.
                out.write(encode(glyph(c)));
            }
        }
        System.out.println("BitMap.bin: " + chars.size() + " characters");
    }

    /** 12x12 pixels of a character. */
    static boolean[][] glyph(char c) {
        // Lookup order is drawn table, then composed accent, then font rendering; the first hit
        // wins.
        boolean[][] g = new boolean[12][12];
        String[] rows = table.get(c);
        if (rows != null) {
            put(g, rows, TOP);
            return g;
        }
        // For example 'É' gives "E" plus U+0301, and 'ç' gives "c" plus U+0327.
        String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        if (d.length() == 2 && ACCENTS.containsKey(d.charAt(1))) {
            // The dotless i (drawn in TABLE) replaces 'i' so the accent takes the place of the
            // dot, as in 'í' or 'ï'.
            char base = d.charAt(0) == 'i' ? '\u0131' : d.charAt(0);
            String[] b = table.get(base);
            String[] a = ACCENTS.get(d.charAt(1));
            if (b != null) {
                // Cedilla: base rows 2 to 8, mark rows 9 and 10 below the baseline, e.g. 'ç'.
                if (d.charAt(1) == '\u0327') {
                    put(g, b, TOP);
                    put(g, a, TOP + 7);
                } else if (Character.isUpperCase(base)) {
                    // capitals lose one repeated row so the accent gets a free row above them
                    java.util.List<String> r = new java.util.ArrayList<>(java.util.Arrays.asList(b).subList(0, 7));
                    // Scans pairs from the bottom (rows 5/4 up to 1/0) and removes the lower of
                    // the first equal pair, else row 3; for 'E' rows 5 and 4 are both "#....", so
                    // row 5 goes. The six rows left start at TOP + 1, keeping the baseline on row
                    // 8, the accent takes rows 0 and 1, and row 2 stays blank.
                    int drop = 3;
                    for (int i = 5; i >= 1; i--) {
                        if (r.get(i).equals(r.get(i - 1))) {
                            drop = i;
                            break;
                        }
                    }
                    r.remove(drop);
                    put(g, a, 0);
                    put(g, r.toArray(new String[0]), TOP + 1);
                } else {
                    // Lower case (and any non-capital base): the accent lands on rows 1 and 2, and
                    // row 2 is the empty first row of a lower-case glyph, so row 3 stays free
                    // above the x-height.
                    put(g, b, TOP);
                    put(g, a, TOP - 1);
                }
                return g;
            }
        }
        // Everything from U+2E80 up counts as CJK and gets a 12-pixel-wide cell; anything else
        // missing from the table is warned about and gets width 6.
        boolean cjk = c >= 0x2e80;
        if (!cjk) {
            System.out.println("warning: no drawn glyph for U+" + Integer.toHexString(c) + ", rendered from DejaVu Sans");
        }
        return render(c, cjk ? cjkFont : fallbackFont, cjk ? 12 : 6);
    }

    /**
     * ORs '#' pixels in from column 0 and never clears any, so an accent and its base merge as a
     * union; top plus the row count must stay within 12 or the array index fails.
     */
    static void put(boolean[][] g, String[] rows, int top) {
        for (int r = 0; r < rows.length; r++) {
            for (int x = 0; x < rows[r].length(); x++) {
                if (rows[r].charAt(x) == '#') {
                    g[top + r][x] = true;
                }
            }
        }
    }

    /** Renders with java.awt, without anti-aliasing, into the cell (width w, baseline at the font's ascent). */
    static boolean[][] render(char c, java.awt.Font font, int w) {
        // The image starts black, so only drawn text pixels turn white.
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setFont(font);
        java.awt.FontMetrics fm = g2.getFontMetrics();
        g2.setColor(Color.WHITE);
        // Centres the advance width within w; a char wider than w would give a negative x, which
        // the draw clamps to 0.
        int x = (w - fm.charWidth(c)) / 2;
        // At full width the ascent-to-descent band is centred vertically, e.g. ascent 11 and
        // descent 3 give (12 + 11 - 3) / 2 = 10; otherwise the baseline is TOP + 6 = 8, the drawn
        // table's baseline. Clamping to 11 keeps it in the cell.
        int base = w == 12 ? (12 + fm.getAscent() - fm.getDescent()) / 2 : TOP + 6;
        g2.drawString(String.valueOf(c), Math.max(0, x), Math.min(11, base));
        g2.dispose();
        boolean[][] g = new boolean[12][12];
        for (int y = 0; y < 12; y++) {
            for (int xx = 0; xx < 12; xx++) {
                // With anti-aliasing off pixels are pure white or black, so the blue channel above
                // 127 marks ink.
                g[y][xx] = (img.getRGB(xx, y) & 0xff) > 127;
            }
        }
        return g;
    }

    /**
     * Row y uses bytes 2y and 2y + 1: columns 0-7 set bits of the first from 0x80 down, columns
     * 8-11 the top four bits of the second, whose low four bits stay 0. For example x = 9, y = 1
     * sets 0x40 in byte 3.
     */
    static byte[] encode(boolean[][] g) {
        byte[] b = new byte[24];
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                if (g[y][x]) {
                    b[y * 2 + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return b;
    }

    /** Draws lines as TileRenderer would (14x14 tiles, one-pixel black outline, 7/14 px advance, 12 px space), 3x. */
    static void preview(String[] lines) throws Exception {
        // Every coordinate below is in unscaled pixels and multiplied by s when filled; each line
        // takes 19 pixels, plus a 10-pixel margin.
        int s = 3, h = 19 * lines.length + 10;
        BufferedImage img = new BufferedImage(240 * s, h * s, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        g2.setColor(new Color(40, 50, 90));
        g2.fillRect(0, 0, 240 * s, h * s);
        for (int l = 0; l < lines.length; l++) {
            // y is the tile's bottom edge; the tile's top row is y - 14.
            int x = 2, y = 19 * l + 16;
            for (char c : lines[l].toCharArray()) {
                if (c == ' ') {
                    x += 12;
                    continue;
                }
                boolean[][] g = glyph(c);
                // The glyph sits one pixel in from each side of the 14x14 tile so the outline fits
                // around it: 0 empty, 1 ink, 2 outline.
                int[] tile = new int[196];
                for (int r = 0; r < 12; r++) {
                    for (int q = 0; q < 12; q++) {
                        if (g[r][q]) {
                            tile[(r + 1) * 14 + q + 1] = 1;
                        }
                    }
                }
                for (int i = 0; i < 196; i++) {
                    if (tile[i] == 1) {
                        // Each ink pixel marks its four neighbours that are still empty as
                        // outline, so outline never covers ink.
                        for (int n : new int[] {i - 14, i + 14, i - 1, i + 1}) {
                            if (n >= 0 && n < 196 && tile[n] == 0) {
                                tile[n] = 2;
                            }
                        }
                    }
                }
                for (int i = 0; i < 196; i++) {
                    if (tile[i] != 0) {
                        // Ink uses this fixed ARGB colour and outline plain black; empty pixels
                        // keep the background.
                        g2.setColor(tile[i] == 1 ? new Color(-6816645, true) : Color.BLACK);
                        g2.fillRect((x + i % 14) * s, (y - 14 + i / 14) * s, s, s);
                    }
                }
                // Advance is 14 from U+4E00 up and 7 below it, a narrower CJK range than glyph's
                // U+2E80 test; space was handled above with 12.
                x += c >= '\u4e00' ? 14 : 7;
            }
        }
        // Writes a fixed path and prints it so the caller can find the image.
        ImageIO.write(img, "png", new File("/tmp/fontpreview.png"));
        System.out.println("/tmp/fontpreview.png");
    }
}
