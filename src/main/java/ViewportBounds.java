/**
 * The small sizes are in pixels and the large ones in MathUtil's fixed point. The half getters
 * shift the full sizes; they do not read the half arrays.
 */
public final class ViewportBounds {
    private static int[] smallSize = new int[]{0, 0};
    private static int[] largeSize = new int[]{0, 0};
    private static int[] smallHalfSize = new int[]{0, 0};
    private static int[] largeHalfSize = new int[]{0, 0};

    public static int getSmallWidth() {
        return smallSize[0];
    }

    public static int getSmallHeight() {
        return smallSize[1];
    }

    public static int getSmallHalfWidth() {
        return smallSize[0] >> 1;
    }

    public static int getSmallHalfHeight() {
        return smallSize[1] >> 1;
    }

    public static int getLargeWidth() {
        return largeSize[0];
    }

    public static int getLargeHeight() {
        return largeSize[1];
    }

    public static int getLargeHalfWidth() {
        return largeSize[0] >> 1;
    }

    public static int getLargeHalfHeight() {
        return largeSize[1] >> 1;
    }

    /**
     * Returns the internal array itself, so writes by the caller change it for every user.
     */
    public static int[] getCenterArray() {
        return smallHalfSize;
    }

    /**
     * w and h are not read. Sizes always come from 240 by 320, and the halves from 120 by 160.
     */
    public static void init(int w, int h) {
        MathUtil.fillSmallSize(240, 320, smallSize);
        MathUtil.fillSmallSize(240 >> 1, 320 >> 1, smallHalfSize);
        MathUtil.fillLargeSize(240, 320, largeSize);
        MathUtil.fillLargeSize(240 >> 1, 320 >> 1, largeHalfSize);
    }
}
