/*
 * Base for game screens, each driven through init, tick, render, pause and resume, with tick
 * returning the next screen. The class also holds state all screens share: a bit mask of held keys
 * that setPressedFlags sets and clearReleasedFlags clears from Main's action states, and a frame
 * timer whose updateTimer turns the gap between calls into scaled fixed-point elapsed time.
 * loadConfig reads car stats and the track header from one resource. The race and menu screens are
 * created once in static initializers, and the menu screen is the first state.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public abstract class GameState {
    /**
     * Each key is its own bit, so several can sit in flags at once and be tested together;
     * ALL_KEYS, 65535, covers the low sixteen bits and so every key bit here.
     */
    public static int KEY_LEFT = 1;
    public static int KEY_RIGHT = 2;
    public static int KEY_UP = 4;
    public static int KEY_DOWN = 8;
    public static int KEY_FIRE = 16;
    public static int KEY_DIGIT_1 = 32;
    public static int KEY_DIGIT_3 = 64;
    
    private static int KEY_DIGIT_7 = 128;
    private static int KEY_DIGIT_9 = 256;
    public static int KEY_SOFT_LEFT = 512;
    public static int KEY_SOFT_RIGHT = 1024;
    public static int ALL_KEYS = 65535;

    protected static GameState raceScreen;
    protected static GameState menuScreen;

    private static int flags;
    
    static {
        // Static initializers run in textual order. raceScreen and then initialState are built
        // before timeScale is set to 1 further down, so their constructors see timeScale 0.
        raceScreen = new RaceScreen();
    }

    /**
     * menuScreen and initialState are the same MenuScreen object, so getInitialState hands out
     * menuScreen.
     */
    private static GameState initialState = menuScreen = new MenuScreen();
    
    public abstract void init();
    
    public abstract GameState tick();
    
    public abstract void render(Graphics g);
    
    public abstract void pause();
    
    public abstract void resume();

    /**
     * True when any bit of flag is set, so a mask such as KEY_LEFT | KEY_RIGHT is true if either
     * key is held.
     */
    protected static final boolean isFlagSet(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    protected static final void clearFlag(int flag) {
        flags = flags & ~flag;
    }

    protected static final void requestTimerReset() {
        timerResetPending = true;
    }

    protected static final int getElapsed() {
        return elapsed;
    }

    protected static final int getScaledElapsed() {
        return MathUtil.fromFixed(elapsed);
    }

    protected static final void setTimeScale(int scale) {
        timeScale = scale;
    }

    protected static final int getTimeScale() { return timeScale; }

    /**
     * Sets the period of Main's frame loop in ms.
     */
    protected static final void setFrameDelay(int ms) {
        Main.frameDelay = ms;
    }

    static final void loadConfig() {
        try {
            Engine.setLoading(true);
            // RacingCar.loadStats and RaceTrack.readTrackHeader read one after the other from the
            // same stream, so they must stay in this order.
            DataInputStream stream = ResourceReader.openResource("c.dd");
            RacingCar.loadStats(stream);
            RaceTrack.readTrackHeader(stream);
            stream.close();
        } catch (Exception e) {
            String msg = new StringBuffer().append("Error reading config file: ")
                    .append(e.getMessage()).append(" | ").append(e).toString();
    
        }
        Engine.setLoading(false);
    }

    private static int elapsed;
    private static long lastTime;
    private static int timeScale;
    private static boolean timerResetPending;

    static {
        // With timeScale 1, elapsed is the plain fixed-point seconds; setTimeScale multiplies it,
        // and 0 stops time.
        timeScale = 1;
        timerResetPending = false;
    }

    /**
     * On the frame after requestTimerReset, elapsed is zero. lastTime is still updated, so the next
     * delta is measured from now.
     */
    public static void updateTimer(long now) {
        // On the first call lastTime is still 0, so delta is the whole clock value; the 60 ms cap
        // below turns it into an ordinary frame.
        long delta = now - lastTime;
        lastTime = now;

        if (timerResetPending) {
            timerResetPending = false;
            elapsed = 0;
            return;
        }

        // Capping at 60 ms keeps a long stall from moving the game more than one 60 ms step: a 200
        // ms gap is treated as 60.
        if (delta > 60L) delta = 60L;
        // The delta is converted to fixed point, multiplied by timeScale, and divided by 1000 to
        // give seconds.
        elapsed = MathUtil.toFixed(delta) * timeScale / 1000;
    }

    public static final GameState getInitialState() {
        return initialState;
    }

    /**
     * Action numbers map as 0 up, 1 down, 2 left, 3 right, 4 KEY_SOFT_LEFT, 5 KEY_SOFT_RIGHT, 6
     * fire, 7 KEY_DIGIT_7, 8 KEY_DIGIT_9, 9 KEY_DIGIT_1 and 10 KEY_DIGIT_3. Only bits are set
     * here, so a bit stays until clearReleasedFlags sees the action up or clearFlag removes it.
     */
    public static void setPressedFlags() {
        if (Main.isActionDown(2, false)) {
            flags |= KEY_LEFT;
        }
    
        if (Main.isActionDown(3, false)) {
            flags |= KEY_RIGHT;
        }
    
        if (Main.isActionDown(0, false)) {
            flags |= KEY_UP;
        }
    
        if (Main.isActionDown(1, false)) {
            flags |= KEY_DOWN;
        }
    
        if (Main.isActionDown(6, false)) {
            flags |= KEY_FIRE;
        }
    
        if (Main.isActionDown(9, false)) {
            flags |= KEY_DIGIT_1;
        }
    
        if (Main.isActionDown(10, false)) {
            flags |= KEY_DIGIT_3;
        }
        
        if (Main.isActionDown(7, false)) {
            flags |= KEY_DIGIT_7;
        }
        
        if (Main.isActionDown(8, false)) {
            flags |= KEY_DIGIT_9;
        }
        
        if (Main.isActionDown(5, false)) {
            flags |= KEY_SOFT_RIGHT;
        }
        
        if (Main.isActionDown(4, false)) {
            flags |= KEY_SOFT_LEFT;
        }
    }

    /**
     * Only clears bits, and only for keys that are not down.
     */
    public static void clearReleasedFlags() {     
        if (!Main.isActionDown(2, false)) {
            flags &= ~KEY_LEFT;
            Main.isActionDown(2, true);
        }
    
        if (!Main.isActionDown(3, false)) {
            flags &= ~KEY_RIGHT;
            Main.isActionDown(3, true);
        }
    
        if (!Main.isActionDown(0, false)) {
            flags &= ~KEY_UP;
            Main.isActionDown(0, true);
        }
    
        if (!Main.isActionDown(1, false)) {
            flags &= ~KEY_DOWN;
            Main.isActionDown(1, true);
        }
    
        if (!Main.isActionDown(6, false)) {
            flags &= ~KEY_FIRE;
            Main.isActionDown(6, true);
        }
    
        if (!Main.isActionDown(9, false)) {
            flags &= ~KEY_DIGIT_1;
            Main.isActionDown(9, true);
        }
    
        if (!Main.isActionDown(10, false)) {
            flags &= ~KEY_DIGIT_3;
            Main.isActionDown(10, true);
        }
    
        if (!Main.isActionDown(7, false)) {
            flags &= ~KEY_DIGIT_7;
            Main.isActionDown(7, true);
        }
    
        if (!Main.isActionDown(8, false)) {
            flags &= ~KEY_DIGIT_9;
            Main.isActionDown(8, true);
        }
        
        if (!Main.isActionDown(4, false)) {
            flags &= ~KEY_SOFT_LEFT;
            Main.isActionDown(4, true);
        }
        
        if (!Main.isActionDown(5, false)) {
            flags &= ~KEY_SOFT_RIGHT;
            Main.isActionDown(5, true);
        }
    }
}
