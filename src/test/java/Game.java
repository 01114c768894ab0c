import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the MIDlet once per JVM in MicroEmulator's headless mode (record stores in
 * memory) and drives it through GameCanvas' key handlers, as the host does.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    /** Starts the game and answers the splash's sound question (left soft key = music on). */
    static synchronized void start(boolean music) {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
        await("splash", () -> GameCanvas.activeScreen != null, 20000);
        // The splash ignores keys until its logo shows; keep answering until it ends.
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.activeScreen != null && System.currentTimeMillis() < end) {
            GameCanvas.instance.keyPressed(music ? SOFT_LEFT : SOFT_RIGHT);
            sleep(200);
        }
    }

    /** Holds a key for two frames, as a player's press does, then lets it go. */
    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        sleep(2 * Main.frameDelay + 20);
        GameCanvas.instance.keyReleased(key);
        sleep(Main.frameDelay + 20);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits until the condition holds; fails the test with what was awaited otherwise. */
    static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
