/**
 * The half getters shift the full sizes; they do not read the half arrays.
 */
public final class ViewportBounds {
    private static int[] pixelSize = new int[]{0, 0};
    private static int[] fixedSize = new int[]{0, 0};
    private static int[] pixelHalfSize = new int[]{0, 0};
    private static int[] fixedHalfSize = new int[]{0, 0};

    public static int getPixelWidth() {
        return pixelSize[0];
    }

    public static int getPixelHeight() {
        return pixelSize[1];
    }

    public static int getPixelHalfWidth() {
        return pixelSize[0] >> 1;
    }

    public static int getPixelHalfHeight() {
        return pixelSize[1] >> 1;
    }

    public static int getFixedWidth() {
        return fixedSize[0];
    }

    public static int getFixedHeight() {
        return fixedSize[1];
    }

    public static int getFixedHalfWidth() {
        return fixedSize[0] >> 1;
    }

    public static int getFixedHalfHeight() {
        return fixedSize[1] >> 1;
    }

    /**
     * Returns the internal array itself, so writes by the caller change it for every user.
     */
    public static int[] getCenterArray() {
        return pixelHalfSize;
    }

    /**
     * w and h are not read. Sizes always come from 240 by 320, and the halves from 120 by 160.
     */
    public static void init(int w, int h) {
        MathUtil.fillPixelSize(240, 320, pixelSize);
        MathUtil.fillPixelSize(240 >> 1, 320 >> 1, pixelHalfSize);
        MathUtil.fillFixedSize(240, 320, fixedSize);
        MathUtil.fillFixedSize(240 >> 1, 320 >> 1, fixedHalfSize);
    }
}
