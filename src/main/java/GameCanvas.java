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
    public static Image exitImage;
    public static Image moreGamesImage;
    public static Image[] softkeyImages = new Image[6];
    static boolean enabled = true;
    static boolean[] softKeys = new boolean[5];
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
    private static long[] heldActions = { 0L, 0L };
    private static long[] heldKeyCodes = { 0L, 0L, 0L, 0L };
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
    static int randomInRange(final int min, final int max) {
        return min + randomBelow(max + 1 - min);
    }
    
    /**
     * Returns 0 for bound == 0 without touching the generator. For negative bound the remainder
     * keeps nextInt's sign, so the result lies between bound + 1 and -bound - 1.
     */
    static int randomBelow(final int bound) {
        if (bound == 0) {
            return 0;
        }
        if (bound < 0) {
            return GameCanvas.random.nextInt() % -bound;
        }
        return Math.abs(GameCanvas.random.nextInt()) % bound;
    }
    
    public final void keyPressed(int keyCode) {
        if (GameCanvas.activeScreen != null) {
            GameCanvas.activeScreen.handleKey(keyCode);
            return;
        }
        super.keyPressed(keyCode);
        // The raw code is recorded for checkHeldKeyCode: Main.checkCheats and the digits of
        // Main.isActionDown.
        if (keyCode >= 0 && keyCode >> 6 < GameCanvas.heldKeyCodes.length) {
            GameCanvas.heldKeyCodes[keyCode >> 6] |= 1 << keyCode % 64;
        }
        boolean softKeyHandled = false;
        // Every press clears all softKeys, so consumeSoftKey only ever reports the most recent
        // soft-key press.
        for (int i = 0; i < GameCanvas.softKeys.length; ++i) {
            GameCanvas.softKeys[i] = false;
        }
        final int index;
        // Digit 5 also sets touchState, the same as a pointer press.
        if ((index = keyToIndex(keyCode)) == 5) {
            GameCanvas.touchState = 5;
        }
        if (index != -1) {
            keyCode = index;
        }
        else {
            // '\u0309' marks a key code without a mapping
            final char keyChar;
            // Negative device codes become letters 'd' to 'j' (100 to 106), which the switch below
            // reads as plain numbers.
            if ((keyChar = keyToChar(keyCode)) != '\u0309') {
                keyCode = keyChar;
            }
            if (keyChar == '\u0309') {
                return;
            }
        }
        if (keyCode == -1) {
            return;
        }
        // Digit and navigation keys are mapped onto game action bits
        switch (keyCode) {
            // Digits 2, 4, 5, 6 and 8 and the navigation letters become the Canvas game action
            // values UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8. Digits 1, 3, 7 and 9 return to
            // their own key codes 49, 51, 55 and 57. Digit 0, '*' and '#' keep indices 0, 10 and
            // 11.
            case 1: {
                keyCode = 49;
                break;
            }
            case 2:
            case 105: {
                keyCode = 1;
                break;
            }
            case 3: {
                keyCode = 51;
                break;
            }
            case 4:
            case 103: {
                keyCode = 2;
                break;
            }
            case 5:
            case 102: {
                keyCode = 8;
                break;
            }
            case 6:
            case 104: {
                keyCode = 5;
                break;
            }
            case 7: {
                keyCode = 55;
                break;
            }
            case 8:
            case 106: {
                keyCode = 6;
                break;
            }
            case 9: {
                keyCode = 57;
                break;
            }
            // Soft keys ('d' and 'e') set softKeys and skip the held-key bitset.
            case 100: {
                GameCanvas.softKeys[0] = true;
                softKeyHandled = true;
                break;
            }
            case 101: {
                GameCanvas.softKeys[1] = true;
                softKeyHandled = true;
                break;
            }
        }
        if (!softKeyHandled) {
            final int key = keyCode;
            // Codes whose word index is past the end of heldActions are ignored.
            if (key >> 6 > GameCanvas.heldActions.length - 1) {
                return;
            }
            final long[] heldKeys = GameCanvas.heldActions;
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
    public final void keyReleased(final int keyCode) {
        if (GameCanvas.activeScreen != null) {
            return;
        }
        super.keyReleased(keyCode);
        boolean softKeyHandled = false;
        final int n2 = keyCode;
        int key = keyToIndex(keyCode);
        // Any mapped release ends the touch state, not just the key that started it.
        if (GameCanvas.touchState != -1) {
            GameCanvas.touchState = -1;
        }
        if (key == -1) {
            final char keyChar;
            if ((keyChar = keyToChar(keyCode)) != '\u0309') {
                key = keyChar;
            }
            if (keyChar == '\u0309') {
                return;
            }
        }
        if (key == -1) {
            return;
        }
        // Digits map back to key codes 49 to 57. Navigation letters revert to the raw negative
        // device code, which getGameAction below turns into an action.
        switch (key) {
            case 1: {
                key = 49;
                break;
            }
            case 2: {
                key = 50;
                break;
            }
            case 3: {
                key = 51;
                break;
            }
            case 4: {
                key = 52;
                break;
            }
            case 5: {
                key = 53;
                break;
            }
            case 6: {
                key = 54;
                break;
            }
            case 7: {
                key = 55;
                break;
            }
            case 8: {
                key = 56;
                break;
            }
            case 9: {
                key = 57;
                break;
            }
            case 100: {
                GameCanvas.softKeys[0] = false;
                softKeyHandled = true;
                break;
            }
            case 101: {
                GameCanvas.softKeys[1] = false;
                softKeyHandled = true;
                break;
            }
            case 102: {
                key = n2;
                break;
            }
            case 103: {
                key = n2;
                break;
            }
            case 104: {
                key = n2;
                break;
            }
            case 105: {
                key = n2;
                break;
            }
            case 106: {
                key = n2;
                break;
            }
        }
        if (key >= 0) {
            if (key == -6) {
                GameCanvas.softKeys[0] = false;
            }
            else if (key == -7) {
                GameCanvas.softKeys[1] = false;
            }
            else if (key >> 6 <= GameCanvas.heldActions.length - 1) {
                final long[] releasedKeys = GameCanvas.heldKeyCodes;
                final int n4 = key >> 6;
                releasedKeys[n4] &= -1L - (1 << key % 64);
            }
        }
        if (!softKeyHandled) {
            try {
                // The held bit is looked up through the game action of the released code.
                // getGameAction throws IllegalArgumentException for codes it does not know; that
                // is swallowed and no bit is cleared.
                final int gameAction = this.getGameAction(key);
                final long[] heldKeys = GameCanvas.heldActions;
                final int n5 = gameAction >> 6;
                heldKeys[n5] &= -1L - (1 << gameAction % 64);
            }
            catch (Exception ex) {}
        }
        try {
            if (Main.getCurrentState() != null) {
                // Releasing '1' while steerInput is -1 moves it to -2, and releasing '3' while it
                // is 1 moves it to 2. Any other value is left as it is.
                if (key == 49 && RacingCar.steerInput == -1) {
                    RacingCar.steerInput = -2;
                }
                if (key == 51 && RacingCar.steerInput == 1) {
                    RacingCar.steerInput = 2;
                }
                GameState.clearReleasedFlags();
            }
        }
        catch (Exception ex2) {}
    }
    
    static void clearKeys() {
        for (int i = 0; i < GameCanvas.heldActions.length; ++i) {
            GameCanvas.heldActions[i] = 0L;
        }
        for (int j = 0; j < GameCanvas.heldKeyCodes.length; ++j) {
            GameCanvas.heldKeyCodes[j] = 0L;
        }
    }
    
    /**
     * Read-and-clear. Index 0 is set by the 'd' soft key and index 1 by 'e'. index must be below 5.
     */
    public static final boolean consumeSoftKey(final int index) {
        final boolean pressed = GameCanvas.softKeys[index];
        GameCanvas.softKeys[index] = false;
        return pressed;
    }
    
    /**
     * With consume true the bit is cleared after reading, so a held key is reported once per press.
     */
    public static final boolean checkHeldAction(final int action, final boolean consume) {
        final boolean held = (GameCanvas.heldActions[action >> 6] & 1 << action % 64) != 0x0L;
        if (consume) {
            final long[] heldKeys = GameCanvas.heldActions;
            final int n2 = action >> 6;
            heldKeys[n2] &= -1L - (1 << action % 64);
        }
        return held;
    }
    
    public static final boolean checkHeldKeyCode(final int keyCode, final boolean consume) {
        final boolean held = (GameCanvas.heldKeyCodes[keyCode >> 6] & 1 << keyCode % 64) != 0x0L;
        if (consume) {
            final long[] releasedKeys = GameCanvas.heldKeyCodes;
            final int n2 = keyCode >> 6;
            releasedKeys[n2] &= -1L - (1 << keyCode % 64);
        }
        return held;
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
    
    public final void pointerPressed(final int x, final int y) {
        if (GameCanvas.activeScreen != null) {
            GameCanvas.activeScreen.handlePointer(x, y);
            return;
        }
        GameCanvas.touchState = 5;
    }
    
    public final void pointerReleased(final int x, final int y) {
        if (GameCanvas.activeScreen != null) {
            return;
        }
        if (GameCanvas.touchState != -1) {
            GameCanvas.touchState = -1;
        }
    }
    
    public final void pointerDragged(final int x, final int y) {
    }
    
    public static char keyToChar(final int keyCode) {
        switch (keyCode) {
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
    private static int keyToIndex(final int keyCode) {
        switch (keyCode) {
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
