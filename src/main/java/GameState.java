import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base for screens. The static members hold the shared flag bits and the frame timer.
 */
public abstract class GameState {
    public static int FLAG_1 = 1;
    public static int FLAG_2 = 2;
    public static int FLAG_4 = 4;
    public static int FLAG_8 = 8;
    public static int FLAG_16 = 16;
    public static int FLAG_32 = 32;
    public static int FLAG_64 = 64;
    
    private static int FLAG_128 = 128;
    private static int FLAG_256 = 256;
    public static int FLAG_512 = 512;
    public static int FLAG_1024 = 1024;
    /**
     * Covers the low sixteen bits.
     */
    public static int FLAG_ALL = 65535;

    protected static GameState defaultState;
    protected static GameState currentState;

    private static int flags;
    
    static {
        // Static initializers run in textual order. defaultState and then activeState are built
        // before speed is set to 1 further down, so their constructors see speed 0.
        defaultState = new RaceScreen();
    }

    private static GameState activeState = currentState = new MenuScreen();
    
    public abstract void update();
    
    public abstract GameState nextState();
    
    public abstract void render(Graphics g);
    
    public abstract void enter();
    
    public abstract void exit();

    /**
     * True when any bit of flag is set, so a combined mask passes if any one of its bits is set.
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

    protected static final void requestReset() {
        resetPending = true;
    }

    protected static final int getElapsed() {
        return elapsedMs;
    }

    protected static final int getScaledElapsed() {
        return MathUtil.fromFixed(elapsedMs);
    }

    protected static final void setSpeed(int newSpeed) {
        speed = newSpeed;
    }

    protected static final int getSpeed() { return speed; }

    /**
     * Sets the period of Main's frame loop in ms.
     */
    protected static final void setFrameDelay(int ms) {
        Main.frameDelay = ms;
    }

    /**
     * Car stats and then the track header come from one stream in that order. setLoading(false)
     * sits outside the try, so it runs even when reading fails.
     */
    static final void loadConfig() {
        try {
            Engine.setLoading(true);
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

    private static int elapsedMs;
    private static long lastTime;
    private static int speed;
    private static boolean resetPending;

    static {
        speed = 1;
        resetPending = false;
    }

    /**
     * On the frame after requestReset, elapsedMs is zero. lastTime is still updated, so the next
     * delta is measured from now.
     */
    public static void updateTimer(long now) {
        long delta = now - lastTime;
        lastTime = now;

        if (resetPending) {
            resetPending = false;
            elapsedMs = 0;
            return;
        }

        // Caps a frame at 60 ms, so a pause or the first call (lastTime 0) yields one short step.
        if (delta > 60L) delta = 60L;
        // The delta is converted to fixed point, multiplied by speed, and divided by 1000 to give
        // seconds.
        elapsedMs = MathUtil.toFixed(delta) * speed / 1000;
    }

    public static final GameState getActiveState() {
        return activeState;
    }

    /**
     * Only sets bits; flags set by earlier calls stay set.
     */
    public static void loadFlags() {
        if (Main.isCheatActive(2, false)) {
            flags |= FLAG_1;
        }
    
        if (Main.isCheatActive(3, false)) {
            flags |= FLAG_2;
        }
    
        if (Main.isCheatActive(0, false)) {
            flags |= FLAG_4;
        }
    
        if (Main.isCheatActive(1, false)) {
            flags |= FLAG_8;
        }
    
        if (Main.isCheatActive(6, false)) {
            flags |= FLAG_16;
        }
    
        if (Main.isCheatActive(9, false)) {
            flags |= FLAG_32;
        }
    
        if (Main.isCheatActive(10, false)) {
            flags |= FLAG_64;
        }
        
        if (Main.isCheatActive(7, false)) {
            flags |= FLAG_128;
        }
        
        if (Main.isCheatActive(8, false)) {
            flags |= FLAG_256;
        }
        
        if (Main.isCheatActive(5, false)) {
            flags |= FLAG_1024;
        }
        
        if (Main.isCheatActive(4, false)) {
            flags |= FLAG_512;
        }
    }

    /**
     * Only clears bits, and only for cheats that are not active.
     */
    public static void storeFlags() {     
        if (!Main.isCheatActive(2, false)) {
            flags &= ~FLAG_1;
            Main.isCheatActive(2, true);
        }
    
        if (!Main.isCheatActive(3, false)) {
            flags &= ~FLAG_2;
            Main.isCheatActive(3, true);
        }
    
        if (!Main.isCheatActive(0, false)) {
            flags &= ~FLAG_4;
            Main.isCheatActive(0, true);
        }
    
        if (!Main.isCheatActive(1, false)) {
            flags &= ~FLAG_8;
            Main.isCheatActive(1, true);
        }
    
        if (!Main.isCheatActive(6, false)) {
            flags &= ~FLAG_16;
            Main.isCheatActive(6, true);
        }
    
        if (!Main.isCheatActive(9, false)) {
            flags &= ~FLAG_32;
            Main.isCheatActive(9, true);
        }
    
        if (!Main.isCheatActive(10, false)) {
            flags &= ~FLAG_64;
            Main.isCheatActive(10, true);
        }
    
        if (!Main.isCheatActive(7, false)) {
            flags &= ~FLAG_128;
            Main.isCheatActive(7, true);
        }
    
        if (!Main.isCheatActive(8, false)) {
            flags &= ~FLAG_256;
            Main.isCheatActive(8, true);
        }
        
        if (!Main.isCheatActive(4, false)) {
            flags &= ~FLAG_512;
            Main.isCheatActive(4, true);
        }
        
        if (!Main.isCheatActive(5, false)) {
            flags &= ~FLAG_1024;
            Main.isCheatActive(5, true);
        }
    }
}
