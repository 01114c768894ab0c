/*
 * Checks AnimSprite's timing by building a sprite from bytes in its load layout and asking which
 * step shows at chosen times. The frames are empty, so draw runs with null Graphics and only its
 * returned step is compared.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AnimSpriteTest {
    /**
     * No picture, no modules, three empty frames (so drawing touches no Graphics); animation 0
     * steps through frames 0, 1, 2 for 100, 200 and 50 ms, animation 1 shows frame 2 for 100 ms.
     */
    private static AnimSprite sprite() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(3);
        for (int f = 0; f < 3; f++) {
            out.writeShort(0);
        }
        // Two animations follow. Each step is a frame byte and a duration short in tens of
        // milliseconds, so 10, 20 and 5 make animation 0's steps end at 100, 300 and 350 ms.
        out.writeShort(2);
        out.writeShort(3);
        int[][] steps = {{0, 10}, {1, 20}, {2, 5}};
        for (int[] s : steps) {
            out.writeByte(s[0]);
            out.writeShort(s[1]);
        }
        out.writeShort(1);
        out.writeByte(2);
        out.writeShort(10);
        return new AnimSprite(bytes.toByteArray(), 0, false);
    }

    @Test
    public void stepsOverTime() throws IOException {
        AnimSprite s = sprite();
        // Each entry is the sum of an animation's step durations, for example 10 + 20 + 5 = 35.
        assertArrayEquals(new int[] {35, 10}, s.animDurations);
        long[] times = {0, 99, 100, 299, 300, 349};
        int[] steps = {0, 0, 1, 1, 2, 2};
        for (int i = 0; i < times.length; i++) {
            assertEquals("at " + times[i], steps[i], s.getStepIndex(0, times[i], true));
            assertEquals("at " + times[i], steps[i], s.draw(null, 0, times[i], 0, 0, 0, false));
        }
        assertEquals("animation 1 starts after animation 0's steps", 3, s.getStepIndex(1, 50, false));
        // draw counts steps within the animation, so this step is 0 here while getStepIndex gives
        // 3.
        assertEquals(0, s.draw(null, 1, 50, 0, 0, 0, false));
        assertEquals(s.frameStart[1], s.frameAt(0, 150, true));
    }

    @Test
    public void loopingStartsOverAndTheRestEnd() throws IOException {
        AnimSprite s = sprite();
        assertEquals(0, s.getStepIndex(0, 350, true));
        // Looping wraps time by 350 ms: 500 becomes 150, which falls in step 1.
        assertEquals(1, s.getStepIndex(0, 350 + 150, true));
        assertEquals(1, s.draw(null, 0, 3 * 350 + 150, 0, 0, 0, true));
        assertEquals("stays on its last step", 2, s.getStepIndex(0, 5000, false));
        // Without looping, draw returns -1 once time reaches the end, while getStepIndex keeps the
        // last step.
        assertEquals(-1, s.draw(null, 0, 350, 0, 0, 0, false));
        assertEquals(-1, s.drawSolid(null, 0, 5000, 0, 0, 0, false, -1));
        assertEquals(-1, s.draw(null, 1, 100, 0, 0, 0, false));
        assertEquals(0, s.draw(null, 1, 100, 0, 0, 0, true));
    }
}
