import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images, frames, text and the loading state. A frame id names a rectangle of one image:
 * spriteTable[id] = {image id, x, y, w, h}, read by init from /x/frames.bin (a short table size,
 * a short entry count, then per entry the six shorts id, image id, x, y, w, h). Image id N is
 * the file "N.png"; images[N][0] holds it while it is loaded.
 * Fonts: 0 and 1 are Main.largeFont, 2 is Main.smallFont, all at their natural size.
 */
public final class Engine {
    public static Graphics graphics;
    public static int[][] spriteTable = new int[511][];
    public static Image[][] images = new Image[128][];
    /**
     * Line height per font, in pixels: the 14-pixel glyph tile and a 3-pixel gap.
     */
    public static byte[] lineHeights = { 17, 17, 17 };
    /**
     * Number of lines of the last drawWrapped.
     */
    public static int lineCount;
    public static int loadingDots;
    private static boolean loading;
    // Image ids wanted by the next flush.
    private static boolean[] wanted = new boolean[128];
    // One 32 x 32 tile of the last translucent colour fillTranslucent used.
    private static Image barTile;
    private static int barColor;

    /**
     * Reads the frame table. Runs from GameCanvas() before any state class is touched.
     */
    static void init() {
        try {
            DataInputStream in = ResourceReader.openResource("frames.bin");
            spriteTable = new int[Math.max(511, in.readShort())][];
            for (int n = in.readShort(); n > 0; n--) {
                int id = in.readShort();
                int[] f = new int[5];
                for (int i = 0; i < 5; i++) {
                    f[i] = in.readShort();
                }
                spriteTable[id] = f;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * true restarts GameCanvas.loadProgress. The state ends with setLoading(false) or the next
     * flush.
     */
    static void setLoading(boolean on) {
        loading = on;
        if (on) {
            GameCanvas.loadProgress = 0;
        }
    }

    static boolean isLoading() {
        return loading;
    }

    /**
     * One more resource is loaded.
     */
    static void loadStep() {
        GameCanvas.loadProgress++;
    }

    /**
     * The next flush keeps exactly these images.
     */
    static void setWantedImages(short[] ids) {
        for (int i = 0; i < wanted.length; i++) {
            wanted[i] = false;
        }
        addWantedImages(ids);
    }

    /**
     * The next flush also keeps these images.
     */
    static void addWantedImages(short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            wanted[ids[i]] = true;
        }
    }

    /**
     * Loads the wanted images that are missing and drops the others; counts one load step and
     * ends the loading state. A missing file leaves its slot empty.
     */
    static void flush() {
        for (int i = 0; i < wanted.length; i++) {
            if (!wanted[i]) {
                images[i] = null;
            } else if (images[i] == null) {
                try {
                    images[i] = new Image[] { AssetLoader.loadImage(i + ".png") };
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        System.gc();
        loadStep();
        loading = false;
    }

    /**
     * Draws frame id at x, y with a MIDP anchor (0 is TOP | LEFT) and a Sprite.TRANS_* value.
     * Nothing is drawn while the frame's image is not loaded.
     */
    static void drawSprite(int id, int x, int y, int anchor, int transform) {
        int[] f = spriteTable[id];
        if (f == null || images[f[0]] == null) {
            return;
        }
        graphics.drawRegion(images[f[0]][0], f[1], f[2], f[3], f[4], transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    private static BitmapFont font(int id) {
        return id == 2 ? Main.smallFont : Main.largeFont;
    }

    // A missing vertical part means TOP, a missing horizontal part LEFT.
    private static int fullAnchor(int anchor) {
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        return anchor;
    }

    /**
     * Draws one line with a MIDP anchor and returns its width. Before the bitmap fonts are loaded
     * the device font is used.
     */
    static int drawText(Graphics g, int font, String text, int x, int y, int anchor) {
        anchor = fullAnchor(anchor);
        BitmapFont f = font(font);
        if (f != null) {
            return f.drawString(g, text, x, y, anchor);
        }
        Font device = g.getFont();
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= device.getHeight() / 2;
        }
        g.drawString(text, x, y, anchor);
        return device.stringWidth(text);
    }

    /**
     * drawText kept inside the screen. While fade is not 0 the text lies under a black veil of
     * alpha |fade| (up to 255), so sliding texts brighten as they settle.
     */
    static void drawTextClipped(Graphics g, int font, String text, int x, int y, int anchor, int fade) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(0, 0, 240, 320);
        anchor = fullAnchor(anchor);
        int w = drawText(g, font, text, x, y, anchor);
        if (fade != 0) {
            int h = lineHeights[font];
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= w;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= h / 2;
            } else if ((anchor & Graphics.TOP) == 0) {
                y -= h;
            }
            fillTranslucent(g, x, y, w, h, Math.min(255, Math.abs(fade)) << 24);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Wraps the first chars characters of text into lines width wide, lineHeight apart, and
     * returns the line count (also kept in lineCount). Mode bits: 1 centres each line in the
     * width, 2 centres the block on the screen's middle plus y, 4 puts y at the middle of the
     * first line; with none of them y is the top, lines start at x.
     */
    static int drawWrapped(Graphics g, String text, int x, int y, int width, int font, int lineHeight, int mode, int chars) {
        text = text.substring(0, Math.max(0, Math.min(chars, text.length())));
        BitmapFont f = font(font);
        if (f == null) {
            lineCount = 0;
            for (int start = 0, end; start <= text.length(); start = end + 1, y += lineHeight) {
                end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                g.drawString(text.substring(start, end), x, y, Graphics.TOP | Graphics.LEFT);
                lineCount++;
            }
            return lineCount;
        }
        int gap = f.lineGap;
        f.lineGap = lineHeight - f.lineHeight;
        if ((mode & 4) != 0) {
            y -= f.lineHeight / 2;
        }
        lineCount = f.layoutText(g, text, x, y, width, lineHeight, mode & 3).length;
        f.lineGap = gap;
        return lineCount;
    }

    /**
     * Blends an ARGB colour over the rectangle, clipped to the current clip.
     */
    static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (barTile == null || argb != barColor) {
            int[] rgb = new int[32 * 32];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = argb;
            }
            barTile = Image.createRGBImage(rgb, 32, 32, true);
            barColor = argb;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int x2 = Math.min(x + w, cx + cw);
        int y2 = Math.min(y + h, cy + ch);
        for (int ty = Math.max(y, cy); ty < y2; ty += 32) {
            for (int tx = Math.max(x, cx); tx < x2; tx += 32) {
                g.drawImage(barTile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Darkens the panel area behind a menu panel image.
     */
    static void drawPanel(int x, int y, int w, int h) {
        fillTranslucent(graphics, x, y, w, h, 0xA0000010);
    }

    /**
     * drawText at double size with the bitmap font's colour scheme (0 green, 1 black outline).
     */
    static void drawOutlinedText(Graphics g, int font, String text, int x, int y, int anchor, int scheme) {
        BitmapFont f = font(font);
        if (f != null) {
            f.setScaled(true);
            f.setColorScheme(scheme);
        }
        drawText(g, font, text, x, y, anchor);
        if (f != null) {
            f.setColorScheme(1);
            f.setScaled(false);
        }
    }

    static void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, 240, 320);
    }
}
