import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the MIDlet once per JVM in MicroEmulator's headless mode (record stores in
 * memory unless hostArgs say otherwise) and drives it through GameCanvas' key handlers, as the
 * host does.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    /** Starts the game and answers the splash's sound question (left soft key = music on). */
    static void start(boolean music) {
        start(music, false);
    }

    /** As start(music), answering with a touch on a bottom corner when touch is set. */
    static synchronized void start(boolean music, boolean touch, String... hostArgs) {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[hostArgs.length + 3];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "Main"}, 0, args, hostArgs.length, 3);
        org.microemu.app.Headless.main(args);
        await("splash", () -> GameCanvas.activeScreen != null, 20000);
        // The splash ignores input until its logo shows; keep answering until it ends.
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.activeScreen != null && System.currentTimeMillis() < end) {
            if (touch) {
                GameCanvas.instance.pointerPressed(music ? 10 : 230, 310);
            } else {
                GameCanvas.instance.keyPressed(music ? SOFT_LEFT : SOFT_RIGHT);
            }
            sleep(200);
        }
    }

    /**
     * Holds a key for two frames, as a player's press does, then lets it go. The press lands just
     * after a frame's update: keys pressed during an update are cleared with its end (clearInput).
     */
    static void press(int key) {
        frames(1);
        GameCanvas.instance.keyPressed(key);
        frames(2);
        GameCanvas.instance.keyReleased(key);
    }

    /** Waits until Main's loop has run n more updates (slow frames included), 3 s at most. */
    static void frames(int n) {
        int end = Main.frameCounter + n;
        long timeout = System.currentTimeMillis() + 3000;
        while (Main.frameCounter - end < 0 && System.currentTimeMillis() < timeout) {
            sleep(2);
        }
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

    /** Waits until MenuScreen settles in the state (a fade passes through it for a moment). */
    static void awaitState(int state) {
        long end = System.currentTimeMillis() + 15000;
        int seen = 0;
        while (seen < 4) {
            seen = MenuScreen.state == state && !(Boolean) get(MenuScreen.class, "fading")
                    && !(Boolean) get(MenuScreen.class, "transitioning") ? seen + 1 : 0;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for state " + state + ", at " + MenuScreen.state);
            }
            sleep(Main.frameDelay / 2);
        }
    }

    /** Presses the key, then waits for the state it leads to. */
    static void go(int key, int state) {
        press(key);
        awaitState(state);
    }

    /** Presses the key until the condition holds (a press during a slide or fade is dropped). */
    static void pressUntil(int key, BooleanSupplier done) {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            press(key);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("key " + key + " did not get there");
        }
    }

    static int getInt(Class<?> owner, String name) {
        return ((Number) get(owner, name)).intValue();
    }

    /** From the main menu, moves to the item (0 Career, 1 Quick race, 2 More games, 3 Options, 4 Help, 5 About) and fires. */
    static void choose(int item) {
        awaitState(1);
        pressUntil(getInt(MenuScreen.class, "menuIndex") < item ? RIGHT : LEFT,
                () -> getInt(MenuScreen.class, "menuIndex") == item);
        press(FIRE);
    }

    /** Reads a static field, private ones too. */
    static Object get(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class<?> owner, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method without arguments, private ones too. */
    static Object call(Class<?> owner, String name) {
        try {
            Method m = owner.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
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
