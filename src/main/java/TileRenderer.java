/*
 * Turns the 24-byte glyph bitmaps into 14x14 ARGB images and draws each one with its bottom edge
 * at y. The tile data and the caching flag are static, so the most recently constructed renderer
 * sets them for every instance. With caching on, a ring of cacheSize images is filled from tile 0
 * upward, and a miss decodes the tile into the next slot, overwriting the oldest entry. With
 * caching off, each draw decodes the tile again and can double it to 28x28. decodeTile paints set
 * pixels in fillColor and, when outlined, surrounds them with borderColor, which setColorScheme
 * selects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {
    private int[] palette;
    /**
     * Colour of pixels whose bit is set.
     */
    private int fillColor;
    /**
     * Colour used for outline pixels; decodeTile also treats this colour as "already outline"
     * while scanning.
     */
    private int borderColor;
    private boolean useBorder;
    private boolean outlined;
    private static int[] bitMasks;
    private static byte[][] tileData;
    /**
     * Static, so setCaching on any renderer changes the draw path of all of them.
     */
    private static boolean cached;
    private Image[] images;
    /**
     * The tile index held in each image slot, at the same position.
     */
    private short[] cacheKeys;
    /**
     * Next slot to overwrite; it wraps to 0 past the end, so the cache evicts the oldest entry
     * first.
     */
    private int nextSlot;
    private int cacheSize;
    /**
     * 784 = 28 * 28, one doubled tile.
     */
    private int[] buffer;

    TileRenderer(byte[][] tiles, int size, boolean caching) {
        this.palette = new int[]{-154, -154, -154, -1, -1, -739584, -739584, -1280, -1280, -131, -131, -131};
        this.fillColor = -6816645;
        this.borderColor = 0xFF000000;
        this.useBorder = false;
        this.outlined = true;
        this.nextSlot = 0;
        this.cacheSize = 80;
        this.buffer = new int[784];
        tileData = tiles;
        // Overwrites the default of 80 and sets the number of slots setCaching allocates.
        this.cacheSize = size;
        setCaching(caching);
    }

    private void setCaching(boolean enabled) {
        cached = enabled;
        if (!enabled) {
            this.cacheKeys = null;
            this.images = null;
            System.gc();
            return;
        }
        this.cacheKeys = null;
        this.images = null;
        this.nextSlot = 0;
        this.cacheKeys = new short[this.cacheSize];
        this.images = new Image[this.cacheSize];
        // Prefills slots with tiles 0 to cacheSize - 1; indices beyond tileData are skipped by
        // cacheTile.
        for (int i = 0; i < this.cacheSize; i++) {
            cacheTile(i);
        }
    }

    private void cacheTile(int index) {
        if (index < 0 | index >= tileData.length)
            return;
        // Example: with 80 slots, the 81st tile cached goes into slot 0.
        if (this.nextSlot > this.images.length - 1)
            this.nextSlot = 0;
        this.cacheKeys[this.nextSlot] = (short) index;
        this.images[this.nextSlot] = null;
        int[] rgb = decodeTile(tileData[index]);
        this.images[this.nextSlot] = Image.createRGBImage(rgb, 14, 14, true);
        this.nextSlot++;
    }

    /**
     * Linear search of the slot keys; returns false when the tile is not cached, so draw can cache
     * it and try again.
     */
    private boolean drawCached(int index, Graphics g, int x, int y) {
        if (index < 0 | index >= tileData.length)
            return false;
        for (int i = 0; i < this.images.length; i++) {
            if (index == this.cacheKeys[i]) {
                g.drawImage(this.images[i], x, y, Graphics.TOP | Graphics.LEFT);
                return true;
            }
        }
        return false;
    }

    public final void draw(int index, Graphics g, int x, int y, boolean doubleSize) {
        int size = doubleSize ? 28 : 14;
        // Skips tiles that lie wholly outside the clip, with a margin of one tile size to allow
        // for tiles drawn above and left of the edge.
        if (x < g.getClipX() - size || x > g.getClipX() + g.getClipWidth() ||
                y < g.getClipY() - size || y - size > g.getClipY() + g.getClipHeight())
            return;
        if (cached) {
            // The cached path always draws the 14-pixel image, whatever doubleSize is.
            y -= 14;
            if (!drawCached(index, g, x, y)) {
                cacheTile(index);
                drawCached(index, g, x, y);
                return;
            }
        } else {
            int[] rgb = decodeTile(tileData[index]);
            if (doubleSize) {
                for (int i = 0; i < 14; i++) {
                    for (int j = 0; j < 14; j++) {
                        // Source pixel (row i, column j) goes to row 2i, columns 2j and 2j + 1 of
                        // the 28-wide buffer, since (i << 2) * 14 equals 2i * 28. Example: i = 1,
                        // j = 3 gives indices 62 and 63.
                        this.buffer[(i << 2) * 14 + (j << 1)] = rgb[i * 14 + j];
                        this.buffer[(i << 2) * 14 + (j << 1) + 1] = rgb[i * 14 + j];
                    }
                    // duplicate the widened row into the row below it
                    System.arraycopy(this.buffer, (i << 1) * 14 << 1, this.buffer, ((i << 1) + 1) * 14 << 1, 28);
                }
                // Drawn at y - 28 so the doubled tile's bottom sits at y, like the 14-pixel path.
                g.drawImage(Image.createRGBImage(this.buffer, 28, 28, true), x, y - 28, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(Image.createRGBImage(rgb, 14, 14, true), x, y - 14, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Expands a 12x12 one-bit glyph into a 14x14 ARGB tile with a one-pixel margin.
    private int[] decodeTile(byte[] data) {
        int[] result = new int[14 * 14];
        // Starts at 14, skipping the top margin row.
        int dst = 14;
        for (int i = 0; i < 12; i++) {
            // Skips the left margin column; each row is 1 + 8 + 4 + 1 = 14 pixels.
            dst++;
            for (int b = 0; b < 8; b++) {
                // Byte 2i holds columns 0 to 7 of row i, most significant bit first.
                if ((data[i << 1] & bitMasks[b]) == bitMasks[b])
                    result[dst] = this.fillColor;
                else
                    result[dst] = 0;
                dst++;
            }
            for (int b = 0; b < 4; b++) {
                // Only the top four bits of byte 2i + 1 are read, giving columns 8 to 11.
                if ((data[(i << 1) + 1] & bitMasks[b]) == bitMasks[b])
                    result[dst] = this.fillColor;
                else
                    result[dst] = 0;
                dst++;
            }
            dst++;
        }
        if (!this.outlined)
            return result;
        // Each lit pixel marks its empty up, down, left and right neighbours. The margin keeps lit
        // pixels out of the edge columns, so i - 1 and i + 1 never land on another row.
        for (int i = 0; i < result.length; i++) {
            // Outline pixels written earlier in this scan are skipped, so the outline does not
            // spread beyond one pixel.
            if (result[i] == 0 || result[i] == this.borderColor)
                continue;
            if (i - 14 >= 0 && result[i - 14] == 0)
                result[i - 14] = this.borderColor;
            if (i - 1 >= 0 && result[i - 1] == 0)
                result[i - 1] = this.borderColor;
            if (i + 14 < result.length && result[i + 14] == 0)
                result[i + 14] = this.borderColor;
            if (i + 1 < result.length && result[i + 1] == 0)
                result[i + 1] = this.borderColor;
        }
        return result;
    }

    /**
     * Scheme numbers other than 0 and 1 keep the current border colour. Images already cached keep
     * the colour they were decoded with.
     */
    public final void setColorScheme(int scheme) {
        switch (scheme) {
            case 0:
                this.borderColor = -16553968;
                break;
            case 1:
                this.borderColor = 0xFF000000;
                break;
        }
    }

    static {
        // Bit masks in order from the leftmost pixel (most significant bit) to the rightmost.
        bitMasks = new int[]{0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
        tileData = null;
        cached = false;
    }
}
