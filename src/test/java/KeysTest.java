import static org.junit.Assert.*;

import org.junit.Test;

/** The keys' game flags (GameCanvas key handlers + GameState.setPressedFlags/clearReleasedFlags) and the cheat keys. */
public class KeysTest {
    private static int flags() {
        return (Integer) Game.get(GameState.class, "flags");
    }

    @Test
    public void keysSetTheirFlagsUntilReleased() {
        Game.start(false);
        Game.awaitState(1);
        // Main's loop clears the flags every menu frame: hold its lock so it waits meanwhile.
        synchronized (Game.get(Main.class, "lock")) {
            Game.sleep(3 * Main.frameDelay);
            int[][] keyFlags = {{Game.LEFT, 1}, {Game.RIGHT, 2}, {Game.UP, 4}, {Game.DOWN, 8}, {Game.FIRE, 16},
                    {Game.SOFT_LEFT, 512}, {Game.SOFT_RIGHT, 1024}, {'1', 32}, {'3', 64}};
            for (int[] kf : keyFlags) {
                MenuScreen.clearInput();
                GameCanvas.instance.keyPressed(kf[0]);
                assertEquals("flags while " + kf[0] + " is held", kf[1], flags());
                GameCanvas.instance.keyReleased(kf[0]);
                assertEquals("flags after " + kf[0] + " is released", 0, flags());
            }
            // Digits 2, 4, 6, 8 act as the arrows; '5' as fire and the left soft key, and a touch.
            // (Their release is not checked: this host gives digits no game action, so
            // keyReleased cannot clear their held bit.)
            int[][] digitFlags = {{'2', 4}, {'4', 1}, {'6', 2}, {'8', 8}, {'5', 16 | 512}};
            for (int[] kf : digitFlags) {
                MenuScreen.clearInput();
                GameCanvas.instance.keyPressed(kf[0]);
                assertEquals("flags while " + (char) kf[0] + " is held", kf[1], flags());
                GameCanvas.instance.keyReleased(kf[0]);
            }
            assertEquals(-1, GameCanvas.touchState);
            // '5' held keeps fire and the left soft key while another key comes and goes.
            MenuScreen.clearInput();
            GameCanvas.instance.keyPressed('5');
            GameCanvas.instance.keyPressed(Game.LEFT);
            GameCanvas.instance.keyReleased(Game.LEFT);
            assertEquals(16 | 512, flags());
            GameCanvas.instance.keyReleased('5');
            // Releasing '1' / '3' during a soft turn makes it a hard turn.
            RacingCar.steerInput = -1;
            GameCanvas.instance.keyReleased('1');
            assertEquals(-2, RacingCar.steerInput);
            RacingCar.steerInput = 1;
            GameCanvas.instance.keyReleased('3');
            assertEquals(2, RacingCar.steerInput);
            RacingCar.steerInput = 0;
            MenuScreen.clearInput();
        }
    }

    private static int cheatAfter(char... keys) {
        for (char k : keys) {
            Game.press(k);
        }
        return (Integer) Game.get(Main.class, "cheatStage");
    }

    @Test
    public void cheatSequencesAreRecognised() {
        Game.start(false);
        Game.awaitState(1);
        assertEquals(4, cheatAfter('*', '#', '2', '2', '2', '2'));
        assertEquals(0, Game.get(Main.class, "cheatIndex"));
        assertEquals(4, cheatAfter('*', '#', '3', '3', '3', '3'));
        assertEquals(1, Game.get(Main.class, "cheatIndex"));
        assertEquals(0, cheatAfter('*', '#', '2', '0'));
        assertEquals(0, cheatAfter('#', '*', '2', '2', '2', '2'));
        assertEquals(1, MenuScreen.state);
    }
}
