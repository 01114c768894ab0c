import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Assigned only at the end of load, so it remains null if parsing throws before that point.
     */
    private TileRenderer renderer;
    /**
     * Vertical step used both to move a top anchor down to the glyph bottom and as part of the
     * line pitch; setScaled doubles or halves it.
     */
    public int lineHeight = 14;
    /**
     * Extra space between lines, so the line pitch is lineHeight + lineGap (14 + 5 = 19 unscaled).
     */
    public int lineGap = 5;
    public int letterSpacing = 0;
    /**
     * Read and written back by MenuScreen.drawTicker.
     */
    public int color;
    /**
     * Advance for ' ', which is never looked up as a glyph.
     */
    private int spaceWidth = 12;
    /**
     * Static, so each load replaces the glyphs for every font instance; row i is always the bitmap
     * of glyphChars[i].
     */
    private static byte[][] glyphData;
    public static char[] glyphChars;
    /**
     * Changed only through setScaled, which also rescales the spacing fields so they stay in step
     * with the doubled glyph advances.
     */
    private boolean scaled = false;

    public final void setColorScheme(int scheme) {
        this.renderer.setColorScheme(scheme);
    }

    /**
     * Any exception, such as truncated data, is printed and the partly built font is still
     * returned.
     */
    public static BitmapFont load(byte[] data, boolean doubleSize, int cacheTilesSize) {
        BitmapFont font = new BitmapFont();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The first five bytes are read past without being kept; the glyph count follows them.
            in.readByte();
            in.skipBytes(4);
            int glyphCount = in.readInt();
            glyphChars = new char[glyphCount];
            // Each glyph has 24 bytes: 12 rows of two bytes, which decodeTile expands as 8 + 4
            // pixel columns.
            glyphData = new byte[glyphCount][24];
            for (int i = 0; i < glyphCount; i++) {
                glyphChars[i] = in.readChar();
            }
            for (int i = 0; i < glyphCount; i++) {
                for (int j = 0; j < 24; j++) {
                    glyphData[i][j] = in.readByte();
                }
            }
            // Must run before any lookup, because findGlyph relies on glyphChars being in
            // ascending order.
            sortGlyphs(0, glyphChars.length - 1);
            // The renderer is built with 80 cache slots and caching off, so each tile is decoded
            // on every draw.
            font.renderer = new TileRenderer(glyphData, 80, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    // Quicksort of the glyph characters, keeping the glyph bitmaps in step.
    private static void sortGlyphs(int left, int right) {
        // Recurses on the left partition and loops on the right one, so only the left side deepens
        // the call stack.
        do {
            int i = left;
            int j = right;
            // The pivot value is copied out because the swaps below can move the element at mid.
            int mid = (left + right) / 2;
            char midChar = glyphChars[mid];
            do {
                // The i < right and j > left tests keep the scans inside the range when the pivot
                // is an extreme value.
                while (glyphChars[i] < midChar && i < right)
                    i++;
                while (midChar < glyphChars[j] && j > left)
                    j--;
                if (i <= j) {
                    char swapChar = glyphChars[i];
                    glyphChars[i] = glyphChars[j];
                    glyphChars[j] = swapChar;
                    // Bitmaps are swapped with their characters so the pairing of glyphChars[i]
                    // and glyphData[i] survives the sort.
                    byte[] swapData = glyphData[i];
                    glyphData[i] = glyphData[j];
                    glyphData[j] = swapData;
                    i++;
                    j--;
                }
            } while (i <= j);
            if (left < j) sortGlyphs(left, j);
            if (i < right) {
                left = i;
            } else break;
        } while (true);
    }

    /**
     * Returns one record per line: {first char index, last char index inclusive, width in pixels}.
     */
    public final short[][] layoutText(Graphics g, String text, int startX, int startY, int maxWidth, int lineH, int align) {
        char[] chars = text.toCharArray();
        int wrapWidth = maxWidth;
        // The wrap width must exceed one wide advance plus spacing; with scaling off and spacing
        // 0, a maxWidth of 10 becomes 15.
        if (wrapWidth <= 14 * (this.scaled ? 2 : 1) + this.letterSpacing) {
            wrapWidth = 14 * (this.scaled ? 2 : 1) + this.letterSpacing + 1;
        }
        short[] lineInfo;
        Vector lineList = new Vector();
        int charIndex = 0;
        lineInfo = new short[3];
        lineInfo[0] = 0;
        lineInfo[1] = 0;
        lineInfo[2] = 0;
        while (charIndex < chars.length) {
            int lineWidth = 0;
            // Characters are added while the width is below wrapWidth minus one wide advance, so a
            // line can reach wrapWidth but does not overflow it. Lines break anywhere, not at word
            // boundaries. Example: wrapWidth 100 gives a limit of 86; twelve 7-pixel characters
            // give 84, the thirteenth brings it to 91 and ends the line.
            while (lineWidth < wrapWidth - (14 * (this.scaled ? 2 : 1)) - this.letterSpacing && charIndex < chars.length) {
                // A newline ends the line and adds no width; its index still falls inside the
                // record's range.
                if (chars[charIndex] == '\n') {
                    charIndex++;
                    break;
                }
                lineWidth += (charAdvance(chars[charIndex])) + this.letterSpacing;
                charIndex++;
            }
            // A line holding only a newline keeps width 0, which drawLines uses to skip drawing
            // it.
            lineInfo[1] = (short) (charIndex - 1);
            lineInfo[2] = (short) lineWidth;
            lineList.addElement(lineInfo);
            lineInfo = new short[3];
            lineInfo[0] = (short) charIndex;
            lineInfo[1] = (short) charIndex;
            lineInfo[2] = 0;
        }
        short[][] lineInfos = new short[lineList.size()][];
        for (int i = 0; i < lineList.size(); i++) {
            lineInfo = (short[]) lineList.elementAt(i);
            lineInfos[i] = new short[3];
            lineInfos[i][0] = lineInfo[0];
            lineInfos[i][1] = lineInfo[1];
            lineInfos[i][2] = lineInfo[2];
        }
        // The available height is fixed at 320, so only 320 / lineHeight lines are drawn, but the
        // returned array holds every line.
        return drawLines(g, chars, startX, startY, maxWidth, 320, align, lineInfos);
    }

    /**
     * TOP moves y down one line height, BOTTOM moves it up by lineGap, and VCENTER moves it down
     * half a line. RIGHT right-aligns and HCENTER centres. y ends up at the glyph bottom, because tiles are
     * drawn above y.
     */
    public final int drawString(Graphics g, String s, int x, int y, int anchor) {
        char[] text = s.toCharArray();
        if ((anchor & Graphics.TOP) != 0) {
            y += this.lineHeight;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineGap;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += (this.lineHeight / 2);
        }
        // Zero here means the text is left-anchored: the loop below then adds up the drawn
        // advances, including a trailing letterSpacing. For RIGHT and HCENTER the stringWidth
        // value is returned instead, which has no trailing spacing.
        int widthDrawn = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            widthDrawn = stringWidth(text);
            x -= widthDrawn;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            widthDrawn = stringWidth(text);
            x -= (widthDrawn / 2);
        }
        if (widthDrawn == 0) {
            for (int i = 0; i < text.length; i++) {
                widthDrawn = widthDrawn + drawChar(g, text[i], x + widthDrawn, y) + this.letterSpacing;
            }
        } else {
            for (int i = 0; i < text.length; i++) {
                x = x + drawChar(g, text[i], x, y) + this.letterSpacing;
            }
        }
        return widthDrawn;
    }

    /**
     * Draws at most availHeight / lineHeight lines, positioning the block by align and each line
     * by its stored width.
     */
    private short[][] drawLines(Graphics g, char[] text, int startX, int startY, int maxWidth, int availHeight, int align, short[][] lineInfos) {
        int maxLines = availHeight / this.lineHeight;
        if (lineInfos.length < maxLines)
            maxLines = lineInfos.length;
        // A single line takes just lineHeight; otherwise every line takes lineHeight + lineGap.
        // For example, 3 lines give 3 * 19 = 57.
        int totalH = (maxLines == 1) ? maxLines * this.lineHeight : maxLines * (this.lineGap + this.lineHeight);
        int lineY;
        if ((align & Graphics.BOTTOM) != 0) {
            lineY = startY - totalH;
        } else if ((align & Graphics.VCENTER) != 0) {
            // Centres the block in availHeight and then moves to the first glyph bottom: with 320
            // and 57 this gives startY + 14 + 131.
            lineY = startY + this.lineHeight + ((availHeight - totalH) >> 1);
        } else {
            lineY = startY + this.lineHeight;
        }
        if ((align & Graphics.RIGHT) != 0) {
            // startX becomes the right edge or the centre, and each line subtracts all or half of
            // its own width below.
            startX += maxWidth;
        } else if ((align & Graphics.HCENTER) != 0) {
            startX += maxWidth / 2;
        }

        for (int i = 0; i < maxLines; i++) {
            // Zero-width lines are not drawn but still move lineY down by one pitch.
            if (lineInfos[i][2] != 0) {
                short[] lineInfo = lineInfos[i];
                int lineX = startX;
                if ((align & Graphics.RIGHT) != 0) {
                    lineX -= lineInfo[2];
                } else if ((align & Graphics.HCENTER) != 0) {
                    lineX -= lineInfo[2] / 2;
                }
                for (int charIndex = lineInfo[0]; charIndex < lineInfo[1] + 1; charIndex++) {
                    lineX = lineX + drawChar(g, text[charIndex], lineX, lineY) + this.letterSpacing;
                }
            }
            lineY += this.lineGap + this.lineHeight;
        }
        return lineInfos;
    }

    /**
     * Returns the advance, which must match charAdvance so that measured widths agree with drawn
     * positions.
     */
    private int drawChar(Graphics g, char c, int x, int y) {
        if (c == ' ')
            return this.spaceWidth;
        int idx = findGlyph(c, 0, glyphChars.length - 1);
        if (idx == -1)
            return 0;
        this.renderer.draw(idx, g, x, y, this.scaled);
        // The renderer has already drawn the tile with its bottom at y; this only reports how far
        // to move right.
        return (c >= '\u4e00') ? (14 * (this.scaled ? 2 : 1)) : (7 * (this.scaled ? 2 : 1));
    }

    /**
     * Adds letterSpacing only between characters; for "ab" with spacing 2 this gives 7 + 2 + 7 =
     * 16.
     */
    private int stringWidth(char[] text) {
        if (text.length <= 0)
            return 0;
        int width = 0;
        width += charAdvance(text[0]);
        for (int i = 1; i < text.length; i++) {
            width += charAdvance(text[i]) + this.letterSpacing;
        }
        return width;
    }

    /**
     * Same width rule as drawChar, but without drawing.
     */
    private int charAdvance(char c) {
        if (c == ' ')
            return this.spaceWidth;
        int idx = findGlyph(c, 0, glyphChars.length - 1);
        if (idx < 0)
            return 0;
        return (c >= '\u4e00') ? (14 * (this.scaled ? 2 : 1)) : (7 * (this.scaled ? 2 : 1));
    }

    /**
     * Binary search over the sorted glyphChars between left and right inclusive; returns -1 when c
     * has no glyph.
     */
    public static int findGlyph(char c, int left, int right) {
        int mid;
        while (right >= left) {
            mid = (left + right) / 2;
            if (glyphChars[mid] == c)
                return mid;
            if (c < glyphChars[mid]) {
                right = mid - 1;
                continue;
            }
            left = mid + 1;
        }
        return -1;
    }

    /**
     * Acts only on a change, so repeated calls never compound. Halving uses integer division, so
     * an odd value set while scaled loses one: a letterSpacing of 3 becomes 1.
     */
    public final void setScaled(boolean flag) {
        if (this.scaled != flag) {
            this.scaled = flag;
            if (this.scaled) {
                this.lineHeight <<= 1;
                this.lineGap <<= 1;
                this.letterSpacing <<= 1;
                this.spaceWidth <<= 1;
            } else {
                this.lineHeight /= 2;
                this.lineGap /= 2;
                this.letterSpacing /= 2;
                this.spaceWidth /= 2;
            }
        }
    }
}
