/**
 * Fixed-point maths in 16.16. Angles run 512 units to a turn, growing from +x toward +y (down the
 * screen); integer angles are plain units and fixed angles are units in 16.16. Vectors are int[2]
 * and the vector operations write into out and return it, so out may be one of the inputs.
 */
public final class MathUtil {
    public static final int ONE = 1 << 16;
    public static final int FULL_ANGLE = 512 << 16;
    public static final int QUARTER_TURN = 128 << 16;
    private static final int HALF_TURN = 256 << 16;
    /** Half a turn: the velocity angle of a car rolling backwards. */
    public static final int REVERSE_HEADING = HALF_TURN;
    /** Heading drawn by car sprite frame 0: facing up the screen. */
    public static final int SPRITE_ANGLE_BASE = -QUARTER_TURN;
    /** Half of a sprite frame's 16 units, so each frame is centred on its own heading. */
    public static final int HEADING_OFFSET = 8 << 16;
    /** Smallest speed of a steering car, also the "not set yet" marker of the hazard camera x. */
    public static final int MIN_STEP = 2 << 16;
    /** Extra fraction a wall contact pushes a car out by, beyond the overlap. */
    public static final int MARGIN = ONE >> 4;
    /** Restitution of a collision: the impulse is scaled by ONE + RESTITUTION. */
    public static final int RESTITUTION = ONE >> 1;
    /** Broad-phase margins (fractions of ONE) across the track (x) and along it (y). */
    public static final int BROAD_MARGIN_ACROSS = ONE >> 2;
    public static final int BROAD_MARGIN_ALONG = ONE >> 1;
    /**
     * Damage per health section, against health of about toFixed(100). HIT_MEDIUM is also the half
     * width of the trail weapon's box and HIT_HEAVY the half length of the ring weapon's box.
     */
    public static final int HIT_LIGHT = 5 << 16;
    public static final int HIT_MEDIUM = 10 << 16;
    public static final int HIT_HEAVY = 20 << 16;
    public static final int HIT_STRONG = 30 << 16;
    /** Per-update damage of the front weapon (item 3) at weapon level 0. */
    public static final int HIT_SWEEP = 4 << 16;
    /** Per-update damage of the ring weapon (item 2) above weapon level 0. */
    public static final int HIT_BEAM = 2 << 16;
    /** Shared zero vector; never write into it. */
    public static final int[] ZERO_VECTOR = new int[2];
    /** Camera scroll per frame while the race intro pans onto the player's car. */
    public static final int CAMERA_STEP = 16 << 16;

    /** sin(k / 512 of a turn) in 16.16 for k = 0..128, a quarter wave. */
    private static final int[] SINE = {
        0, 804, 1608, 2412, 3216, 4019, 4821, 5623, 6424, 7224,
        8022, 8820, 9616, 10411, 11204, 11996, 12785, 13573, 14359, 15143,
        15924, 16703, 17479, 18253, 19024, 19792, 20557, 21320, 22078, 22834,
        23586, 24335, 25080, 25821, 26558, 27291, 28020, 28745, 29466, 30182,
        30893, 31600, 32303, 33000, 33692, 34380, 35062, 35738, 36410, 37076,
        37736, 38391, 39040, 39683, 40320, 40951, 41576, 42194, 42806, 43412,
        44011, 44604, 45190, 45769, 46341, 46906, 47464, 48015, 48559, 49095,
        49624, 50146, 50660, 51166, 51665, 52156, 52639, 53114, 53581, 54040,
        54491, 54934, 55368, 55794, 56212, 56621, 57022, 57414, 57798, 58172,
        58538, 58896, 59244, 59583, 59914, 60235, 60547, 60851, 61145, 61429,
        61705, 61971, 62228, 62476, 62714, 62943, 63162, 63372, 63572, 63763,
        63944, 64115, 64277, 64429, 64571, 64704, 64827, 64940, 65043, 65137,
        65220, 65294, 65358, 65413, 65457, 65492, 65516, 65531, 65536
    };
    /** pi * 2^24 and 256 / pi * 2^24, for the radian conversions. */
    private static final long PI_24 = 52707179L;
    private static final long UNITS_PER_RADIAN_24 = 1367130551L;

    private MathUtil() {}

    public static int toFixed(long i) {
        return (int)(i << 16);
    }

    public static int fromFixed(int f) {
        return f >> 16;
    }

    /** Drops the 16 fraction bits of a product, rounding toward zero. */
    private static long unscale(long product) {
        return shiftDown(product, 16);
    }

    private static long shiftDown(long v, int bits) {
        return v >= 0L ? v >> bits : -(-v >> bits);
    }

    /** a * b in fixed point, kept wide. */
    public static long mul(int a, int b) {
        return unscale((long)a * b);
    }

    public static long mulWide(int a, int b) {
        return mul(a, b);
    }

    public static long multiply(int a, int b) {
        return mul(a, b);
    }

    /** a / b in fixed point; the operands may be wide fixed values. */
    public static int div(long a, long b) {
        return (int)((a << 16) / b);
    }

    public static int divide(long a, long b) {
        return div(a, b);
    }

    public static int[] add(int[] a, int[] b, int[] out) {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
        return out;
    }

    public static int[] sub(int[] a, int[] b, int[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        return out;
    }

    public static int[] subtract(int[] a, int[] b, int[] out) {
        return sub(a, b, out);
    }

    public static int[] copy(int[] src, int[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        return dst;
    }

    public static int[] set(int x, int y, int[] out) {
        out[0] = x;
        out[1] = y;
        return out;
    }

    public static void clear(int[] v) {
        v[0] = 0;
        v[1] = 0;
    }

    public static int[] negate(int[] v, int[] out) {
        out[0] = -v[0];
        out[1] = -v[1];
        return out;
    }

    /** v scaled by the fixed factor s. */
    public static int[] multiply(int[] v, int s, int[] out) {
        out[0] = (int)mul(v[0], s);
        out[1] = (int)mul(v[1], s);
        return out;
    }

    public static int[] scale(int[] v, int s, int[] out) {
        return multiply(v, s, out);
    }

    public static int[] divide(int[] v, int s, int[] out) {
        out[0] = div(v[0], s);
        out[1] = div(v[1], s);
        return out;
    }

    public static long dotWide(int[] a, int[] b) {
        return unscale((long)a[0] * b[0] + (long)a[1] * b[1]);
    }

    public static int dot(int[] a, int[] b) {
        return (int)dotWide(a, b);
    }

    /** a.x * b.y - a.y * b.x: positive when b lies a positive (clockwise on screen) turn from a. */
    public static long cross(int[] a, int[] b) {
        return unscale((long)a[0] * b[1] - (long)a[1] * b[0]);
    }

    /** perp(a) . b, which is the same as cross(a, b). */
    public static long perpDot(int[] a, int[] b) {
        return cross(a, b);
    }

    /** v turned a quarter turn: (-y, x). */
    public static int[] perp(int[] v, int[] out) {
        int x = v[0];
        out[0] = -v[1];
        out[1] = x;
        return out;
    }

    public static int length(int[] v) {
        return (int)sqrt((long)v[0] * v[0] + (long)v[1] * v[1]);
    }

    /** Integer square root, rounded down. */
    private static long sqrt(long n) {
        long root = 0L;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0L) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /** Sine of a fixed angle, interpolated between the table's whole units. */
    private static int sin(int angle) {
        int unit = angle >> 16;
        int s0 = sinUnit(unit);
        return s0 + (int)(((long)(sinUnit(unit + 1) - s0) * (angle & 0xFFFF)) >> 16);
    }

    private static int cos(int angle) {
        return sin(angle + QUARTER_TURN);
    }

    private static int sinUnit(int unit) {
        unit &= 511;
        if (unit < 128) {
            return SINE[unit];
        }
        if (unit < 256) {
            return SINE[256 - unit];
        }
        if (unit < 384) {
            return -SINE[unit - 256];
        }
        return -SINE[512 - unit];
    }

    /** Fixed angle of v in 0..FULL_ANGLE; 0 for the zero vector. */
    public static int angleOf(int[] v) {
        long x = Math.abs((long)v[0]);
        long y = Math.abs((long)v[1]);
        // Binary search of the first quadrant for the angle whose direction matches (x, y).
        int lo = 0;
        int hi = QUARTER_TURN;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (y * cos(mid) - x * sin(mid) > 0L) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        int angle = lo;
        if (v[0] < 0) {
            angle = HALF_TURN - angle;
        }
        if (v[1] < 0) {
            angle = -angle;
        }
        return normalizeAngle(angle);
    }

    /** len along the integer angle (0..511). */
    public static int[] fromPolar(int len, int angle, int[] out) {
        return fromPolarFixed(len, angle << 16, out);
    }

    /** len along the fixed angle. */
    public static int[] fromPolarFixed(int len, int angle, int[] out) {
        out[0] = (int)mul(len, cos(angle));
        out[1] = (int)mul(len, sin(angle));
        return out;
    }

    /** v turned by the fixed angle. */
    public static int[] rotate(int[] v, int angle, int[] out) {
        int c = cos(angle);
        int s = sin(angle);
        int x = v[0];
        int y = v[1];
        out[0] = (int)unscale((long)x * c - (long)y * s);
        out[1] = (int)unscale((long)x * s + (long)y * c);
        return out;
    }

    /** The fixed angle brought into 0..FULL_ANGLE. */
    public static int normalizeAngle(int angle) {
        return angle & (FULL_ANGLE - 1);
    }

    /** a - b as the shortest turn, in -HALF_TURN..HALF_TURN. */
    public static int angleDiff(int a, int b) {
        int d = (a - b) & (FULL_ANGLE - 1);
        return d >= HALF_TURN ? d - FULL_ANGLE : d;
    }

    /** Fixed angle units to fixed radians. */
    public static int toRadians(int angle) {
        return (int)shiftDown((long)angle * PI_24, 32);
    }

    /** Fixed radians to fixed angle units. */
    public static int fromRadians(int radians) {
        return (int)shiftDown((long)radians * UNITS_PER_RADIAN_24, 24);
    }

    public static int sign(int v) {
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }

    /** A random fixed offset of 0 to n - 1 whole pixels. */
    public static int randomOffset(int n) {
        return toFixed(GameCanvas.randomBelow(n));
    }

    /** The offset still to cover from current to target (target - current), in out. */
    public static int[] offsetTo(int[] target, int[] current, int[] out) {
        return sub(target, current, out);
    }

    /** Width and height in pixels. */
    public static void fillSmallSize(int w, int h, int[] out) {
        out[0] = w;
        out[1] = h;
    }

    /** Width and height in fixed point. */
    public static void fillLargeSize(int w, int h, int[] out) {
        out[0] = toFixed(w);
        out[1] = toFixed(h);
    }
}
