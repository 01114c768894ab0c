import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas. While activeScreen is set, painting and presses go to that screen. Otherwise
 * they go to the game state, and key state is kept in static arrays.
 */
public final class GameCanvas extends Canvas
{
    public static GameCanvas instance = null;
    static Graphics graphics = null;
    public static SplashScreen activeScreen = null;
    public static Image hudImageD;
    public static Image hudImageE;
    public static Image[] images = new Image[6];
    static boolean enabled = true;
    static boolean[] keyStates = new boolean[5];
    public static Random random = new Random();
    private Graphics paintGraphics = null;
    /**
     * -1 means no frame has been painted yet, so the first paint never runs the hide/show cycle.
     */
    private static long lastPaintTime = -1L;
    /**
     * Key codes are stored by word (code >> 6), so these two words accept codes below 128. Code 57
     * goes to word 0, while code 130 (130 >> 6 = 2) is dropped.
     */
    private static long[] heldKeys = { 0L, 0L };
    private static long[] releasedKeys = { 0L, 0L, 0L, 0L };
    /**
     * Set to 5 while the pointer or the key mapped to index 5 is down, and -1 otherwise.
     */
    public static int touchState = -1;
    /**
     * The load count: Engine.setLoading(true) restarts it and each load step adds one.
     */
    public static int loadProgress;
    
    static {
        final byte[] keyCodes = { 0, 77, 78, 79, 80, 81, 82 };
    }
    
    public GameCanvas() {
        // The instance is assigned before Engine.init runs, so anything init reads through
        // GameCanvas.instance sees this canvas.
        GameCanvas.instance = this;
        ((Canvas)this).setFullScreenMode(true);
        System.gc();
        Engine.init();
        System.gc();
    }
    
    /**
     * More than 4000 ms since the last frame runs hideNotify then showNotify, which stops sounds
     * and pauses then resumes the game.
     */
    public final void paint(final Graphics paintGraphics) {
        long currentTimeMillis;
        // A long gap between frames is treated like the canvas having been hidden.
        if ((currentTimeMillis = System.currentTimeMillis() - lastPaintTime) > 4000L && lastPaintTime != -1L) {
            this.hideNotify();
            this.showNotify();
        }
        // The timestamp is taken after the pause cycle, so one long gap triggers it only once.
        lastPaintTime = System.currentTimeMillis();
        this.paintGraphics = paintGraphics;
        try {
            final Graphics paintGraphics2 = this.paintGraphics;
            // ActorData and Engine draw through their own static Graphics, so all three are set
            // before any screen paints.
            GameCanvas.graphics = paintGraphics2;
            ActorData.graphics = paintGraphics2;
            Engine.setGraphics(paintGraphics2);
            // An active splash screen replaces all other drawing, including the loading screen and
            // the black border.
            if (GameCanvas.activeScreen != null) {
                GameCanvas.activeScreen.paint(paintGraphics2);
                return;
            }
            try {
                if (Engine.isLoading()) {
                    MenuScreen.drawLoading(paintGraphics2);
                    return;
                }
                if (Main.getCurrentState() != null) {
                    // Clears the 240x320 play area with the current colour before the state draws.
                    paintGraphics2.fillRect(0, 0, 240, 320);
                    Main.getCurrentState().render(paintGraphics2);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // The clip is widened to 260x340 so the strips right of and below the play area can be
            // blacked out. It is then set back to 240x320 so later drawing stays inside.
            paintGraphics2.setClip(0, 0, 260, 340);
            paintGraphics2.setColor(0);
            paintGraphics2.fillRect(0, 320, 245, 20);
            paintGraphics2.fillRect(240, 0, 20, 325);
            paintGraphics2.setClip(0, 0, 240, 320);
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Both bounds are inclusive: randomInRange(3, 5) is 3 + randomBelow(3), giving 3, 4 or 5.
     */
    static int randomInRange(final int n, final int n2) {
        return n + randomBelow(n2 + 1 - n);
    }
    
    /**
     * Returns 0 for n == 0 without touching the generator. For negative n the remainder keeps
     * nextInt's sign, so the result lies between n + 1 and -n - 1.
     */
    static int randomBelow(final int n) {
        if (n == 0) {
            return 0;
        }
        if (n < 0) {
            return GameCanvas.random.nextInt() % -n;
        }
        return Math.abs(GameCanvas.random.nextInt()) % n;
    }
    
    public final void keyPressed(int n) {
        if (GameCanvas.activeScreen != null) {
            GameCanvas.activeScreen.handleKey(n);
            return;
        }
        super.keyPressed(n);
        // The raw code is recorded for checkReleasedKey: Main.checkCheats and the digits of
        // Main.isActionDown.
        if (n >= 0 && n >> 6 < GameCanvas.releasedKeys.length) {
            GameCanvas.releasedKeys[n >> 6] |= 1 << n % 64;
        }
        boolean b = false;
        // Every press clears all keyStates, so consumeKey only ever reports the most recent
        // soft-key press.
        for (int i = 0; i < GameCanvas.keyStates.length; ++i) {
            GameCanvas.keyStates[i] = false;
        }
        final int index;
        // Digit 5 also sets touchState, the same as a pointer press.
        if ((index = keyToIndex(n)) == 5) {
            GameCanvas.touchState = 5;
        }
        if (index != -1) {
            n = index;
        }
        else {
            // '\u0309' marks a key code without a mapping
            final char c;
            // Negative device codes become letters 'd' to 'j' (100 to 106), which the switch below
            // reads as plain numbers.
            if ((c = keyToChar(n)) != '\u0309') {
                n = c;
            }
            if (c == '\u0309') {
                return;
            }
        }
        if (n == -1) {
            return;
        }
        // Digit and navigation keys are mapped onto game action bits
        switch (n) {
            // Digits 2, 4, 5, 6 and 8 and the navigation letters become the Canvas game action
            // values UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8. Digits 1, 3, 7 and 9 return to
            // their own key codes 49, 51, 55 and 57. Digit 0, '*' and '#' keep indices 0, 10 and
            // 11.
            case 1: {
                n = 49;
                break;
            }
            case 2:
            case 105: {
                n = 1;
                break;
            }
            case 3: {
                n = 51;
                break;
            }
            case 4:
            case 103: {
                n = 2;
                break;
            }
            case 5:
            case 102: {
                n = 8;
                break;
            }
            case 6:
            case 104: {
                n = 5;
                break;
            }
            case 7: {
                n = 55;
                break;
            }
            case 8:
            case 106: {
                n = 6;
                break;
            }
            case 9: {
                n = 57;
                break;
            }
            // Soft keys ('d' and 'e') set keyStates and skip the held-key bitset.
            case 100: {
                GameCanvas.keyStates[0] = true;
                b = true;
                break;
            }
            case 101: {
                GameCanvas.keyStates[1] = true;
                b = true;
                break;
            }
        }
        if (!b) {
            final int key = n;
            // Codes whose word index is past the end of heldKeys are ignored.
            if (key >> 6 > GameCanvas.heldKeys.length - 1) {
                return;
            }
            final long[] heldKeys = GameCanvas.heldKeys;
            final int n2 = key >> 6;
            heldKeys[n2] |= 1 << key % 64;
        }
        // Cheat check and flag reload run after every mapped press.
        Main.checkCheats();
        try {
            if (Main.getCurrentState() != null) {
                GameState.setPressedFlags();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * While a splash screen is active, releases are dropped entirely, although presses are
     * forwarded to it.
     */
    public final void keyReleased(final int n) {
        if (GameCanvas.activeScreen != null) {
            return;
        }
        super.keyReleased(n);
        boolean b = false;
        final int n2 = n;
        int n3 = keyToIndex(n);
        // Any mapped release ends the touch state, not just the key that started it.
        if (GameCanvas.touchState != -1) {
            GameCanvas.touchState = -1;
        }
        if (n3 == -1) {
            final char c;
            if ((c = keyToChar(n)) != '\u0309') {
                n3 = c;
            }
            if (c == '\u0309') {
                return;
            }
        }
        if (n3 == -1) {
            return;
        }
        // Digits map back to key codes 49 to 57. Navigation letters revert to the raw negative
        // device code, which getGameAction below turns into an action.
        switch (n3) {
            case 1: {
                n3 = 49;
                break;
            }
            case 2: {
                n3 = 50;
                break;
            }
            case 3: {
                n3 = 51;
                break;
            }
            case 4: {
                n3 = 52;
                break;
            }
            case 5: {
                n3 = 53;
                break;
            }
            case 6: {
                n3 = 54;
                break;
            }
            case 7: {
                n3 = 55;
                break;
            }
            case 8: {
                n3 = 56;
                break;
            }
            case 9: {
                n3 = 57;
                break;
            }
            case 100: {
                GameCanvas.keyStates[0] = false;
                b = true;
                break;
            }
            case 101: {
                GameCanvas.keyStates[1] = false;
                b = true;
                break;
            }
            case 102: {
                n3 = n2;
                break;
            }
            case 103: {
                n3 = n2;
                break;
            }
            case 104: {
                n3 = n2;
                break;
            }
            case 105: {
                n3 = n2;
                break;
            }
            case 106: {
                n3 = n2;
                break;
            }
        }
        if (n3 >= 0) {
            if (n3 == -6) {
                GameCanvas.keyStates[0] = false;
            }
            else if (n3 == -7) {
                GameCanvas.keyStates[1] = false;
            }
            else if (n3 >> 6 <= GameCanvas.heldKeys.length - 1) {
                final long[] releasedKeys = GameCanvas.releasedKeys;
                final int n4 = n3 >> 6;
                releasedKeys[n4] &= -1L - (1 << n3 % 64);
            }
        }
        if (!b) {
            try {
                // The held bit is looked up through the game action of the released code.
                // getGameAction throws IllegalArgumentException for codes it does not know; that
                // is swallowed and no bit is cleared.
                final int gameAction = this.getGameAction(n3);
                final long[] heldKeys = GameCanvas.heldKeys;
                final int n5 = gameAction >> 6;
                heldKeys[n5] &= -1L - (1 << gameAction % 64);
            }
            catch (Exception ex) {}
        }
        try {
            if (Main.getCurrentState() != null) {
                // Releasing '1' while steerInput is -1 moves it to -2, and releasing '3' while it
                // is 1 moves it to 2. Any other value is left as it is.
                if (n3 == 49 && RacingCar.steerInput == -1) {
                    RacingCar.steerInput = -2;
                }
                if (n3 == 51 && RacingCar.steerInput == 1) {
                    RacingCar.steerInput = 2;
                }
                GameState.clearReleasedFlags();
            }
        }
        catch (Exception ex2) {}
    }
    
    static void clearKeys() {
        for (int i = 0; i < GameCanvas.heldKeys.length; ++i) {
            GameCanvas.heldKeys[i] = 0L;
        }
        for (int j = 0; j < GameCanvas.releasedKeys.length; ++j) {
            GameCanvas.releasedKeys[j] = 0L;
        }
    }
    
    /**
     * Read-and-clear. Index 0 is set by the 'd' soft key and index 1 by 'e'. n must be below 5.
     */
    public static final boolean consumeKey(final int n) {
        final boolean b = GameCanvas.keyStates[n];
        GameCanvas.keyStates[n] = false;
        return b;
    }
    
    /**
     * With b true the bit is cleared after reading, so a held key is reported once per press.
     */
    public static final boolean checkHeldKey(final int n, final boolean b) {
        final boolean b2 = (GameCanvas.heldKeys[n >> 6] & 1 << n % 64) != 0x0L;
        if (b) {
            final long[] heldKeys = GameCanvas.heldKeys;
            final int n2 = n >> 6;
            heldKeys[n2] &= -1L - (1 << n % 64);
        }
        return b2;
    }
    
    public static final boolean checkReleasedKey(final int n, final boolean b) {
        final boolean b2 = (GameCanvas.releasedKeys[n >> 6] & 1 << n % 64) != 0x0L;
        if (b) {
            final long[] releasedKeys = GameCanvas.releasedKeys;
            final int n2 = n >> 6;
            releasedKeys[n2] &= -1L - (1 << n % 64);
        }
        return b2;
    }
    
    /**
     * Also called from paint after a long frame gap, not only by the platform.
     */
    protected final void hideNotify() {
        SoundPlayer.getInstance().stopAll();
        Main.pauseGame();
    }
    
    protected final void showNotify() {
        // Sounds are stopped again before resuming, so no clip carries over from before the pause.
        SoundPlayer.getInstance().stopAll();
        Main.resumeGame();
    }
    
    public final void pointerPressed(final int n, final int n2) {
        if (GameCanvas.activeScreen != null) {
            GameCanvas.activeScreen.handlePointer(n, n2);
            return;
        }
        GameCanvas.touchState = 5;
    }
    
    public final void pointerReleased(final int n, final int n2) {
        if (GameCanvas.activeScreen != null) {
            return;
        }
        if (GameCanvas.touchState != -1) {
            GameCanvas.touchState = -1;
        }
    }
    
    public final void pointerDragged(final int n, final int n2) {
    }
    
    public static char keyToChar(final int n) {
        switch (n) {
            case -8: {
                return '\u0378';
            }
            case -7: {
                return 'e';
            }
            case -6: {
                return 'd';
            }
            case -5: {
                return 'f';
            }
            case -4: {
                return 'h';
            }
            case -3: {
                return 'g';
            }
            case -2: {
                return 'j';
            }
            case -1: {
                return 'i';
            }
            default: {
                return '\u0309';
            }
        }
    }
    
    /**
     * ASCII '0' to '9' map to 0 to 9, '*' to 10 and '#' to 11. Everything else maps to -1.
     */
    private static int keyToIndex(final int n) {
        switch (n) {
            case 48: {
                return 0;
            }
            case 49: {
                return 1;
            }
            case 50: {
                return 2;
            }
            case 51: {
                return 3;
            }
            case 52: {
                return 4;
            }
            case 53: {
                return 5;
            }
            case 54: {
                return 6;
            }
            case 55: {
                return 7;
            }
            case 56: {
                return 8;
            }
            case 57: {
                return 9;
            }
            case 42: {
                return 10;
            }
            case 35: {
                return 11;
            }
            default: {
                return -1;
            }
        }
    }
}
