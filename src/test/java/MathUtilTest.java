/*
 * Checks MathUtil's fixed-point arithmetic: signs and rounding in mul and div, mul's wide result,
 * and polar conversion with 512-unit angles and back. It also checks that angleDiff takes the
 * short way across the wrap and that length works on negative and large vectors. The expected
 * 90000L << 16 puts ONE at 2^16.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest {
    private static final int ONE = MathUtil.ONE;

    private static int fx(int i) {
        return MathUtil.toFixed(i);
    }

    @Test
    public void mulAndDivKeepSignsAndWideValues() {
        assertEquals(fx(-6), MathUtil.mul(fx(3), fx(-2)));
        assertEquals(fx(6), MathUtil.mul(fx(-3), fx(-2)));
        assertEquals(-3 * ONE / 2, MathUtil.mul(fx(-3), ONE / 2));
        // -0.5 and +0.5 both truncate to 0, so the sum is 0. Rounding toward minus infinity would
        // give -1 instead.
        assertEquals("toward zero both ways", 0, MathUtil.mul(-1, ONE / 2) + MathUtil.mul(1, ONE / 2));
        // 90000 units is 90000 × 65536, about 5.9 billion, which is past int's range. mul
        // therefore returns a long.
        assertEquals(90000L << 16, MathUtil.mul(fx(300), fx(300))); // past int: kept wide
        assertEquals(-3 * ONE / 2, MathUtil.div(fx(-6), fx(4)));
        assertEquals(3 * ONE / 2, MathUtil.div(fx(-6), fx(-4)));
        // One third truncates to 65536 / 3 = 21845.
        assertEquals(ONE / 3, MathUtil.div(fx(1), fx(3)));
        // div accepts the wide product and brings it back into int range: 90000 / 600 = 150.
        assertEquals(fx(150), MathUtil.div(MathUtil.mul(fx(300), fx(300)), fx(600)));
    }

    @Test
    public void polarAndAngleRoundTrip() {
        int[] v = new int[2];
        assertArrayEquals(new int[] {fx(10), 0}, MathUtil.fromPolar(fx(10), 0, v));
        assertArrayEquals("a quarter turn points down the screen", new int[] {0, fx(10)}, MathUtil.fromPolar(fx(10), 128, v));
        // 384 units is three quarters of a turn, so the vector points up the screen.
        assertArrayEquals(new int[] {0, fx(-10)}, MathUtil.fromPolar(fx(10), 384, v));
        for (int a = 0; a < 512; a += 7) {
            MathUtil.fromPolar(fx(100), a, v);
            assertEquals("length at " + a, 100.0, MathUtil.length(v) / (double) ONE, 0.01);
            // angleOf returns a fixed-point angle (compared with fx(a)), while fromPolar takes
            // whole angle units and fromPolarFixed takes fixed-point ones.
            int back = MathUtil.angleOf(v);
            assertEquals("angle " + a, 0.0, MathUtil.angleDiff(back, fx(a)) / (double) ONE, 0.05);
            MathUtil.fromPolarFixed(fx(100), back, v);
            assertEquals(0.0, MathUtil.angleDiff(MathUtil.angleOf(v), back) / (double) ONE, 0.05);
        }
    }

    @Test
    public void angleDiffTakesTheShortWayAcrossTheWrap() {
        // 5 and 510 are 7 units apart across the wrap at 512.
        assertEquals(fx(7), MathUtil.angleDiff(fx(5), fx(510)));
        assertEquals(fx(-7), MathUtil.angleDiff(fx(510), fx(5)));
        // 300 is closer going backward: 300 - 512 = -212.
        assertEquals(fx(-212), MathUtil.angleDiff(fx(300), 0));
        assertEquals(fx(100), MathUtil.angleDiff(fx(100) - MathUtil.FULL_ANGLE, 0));
        // A half turn is equally far both ways, so either sign is accepted.
        assertEquals(fx(256), Math.abs(MathUtil.angleDiff(fx(256), 0)));
    }

    @Test
    public void lengthOfLongAndNegativeVectors() {
        assertEquals(fx(5), MathUtil.length(new int[] {fx(-3), fx(4)}));
        // A 3-4-5 triangle scaled up, where the squares of the fixed-point components are far past
        // int's range.
        assertEquals(fx(25000), MathUtil.length(new int[] {fx(15000), fx(-20000)}));
        assertEquals(0, MathUtil.length(new int[2]));
    }
}
