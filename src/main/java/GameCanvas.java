/*
 * Full-screen canvas that sends painting and input either to an active SplashScreen or to the
 * game. paint passes the frame's Graphics to ActorData and Engine, then draws either the loading
 * screen or the current state, and finally paints black bands outside the 240x320 area. Key
 * handlers record raw codes in heldKeyCodes and mapped actions in heldActions, and set or clear
 * soft-key flags. Game code polls these with checkHeldAction, checkHeldKeyCode and consumeSoftKey,
 * and GameState is told after each press and release. Visibility changes stop sound and pause or
 * resume the game, and the class also offers shared random-number helpers.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
    /**
     * The constructor sets this before Engine.init runs.
     */
    public static GameCanvas instance = null;
    static Graphics graphics = null;
    public static SplashScreen activeScreen = null;
    public static Image exitImage;
    public static Image moreGamesImage;
    public static Image[] softkeyImages = new Image[6];
    static boolean enabled = true;
    /**
     * Only indices 0 and 1 are ever set here, although a key press clears all five.
     */
    static boolean[] softKeys = new boolean[5];
    public static Random random = new Random();
    private Graphics paintGraphics = null;
    /**
     * -1 means no frame has been painted yet, so the first paint never counts as a long gap.
     */
    private static long lastPaintTime = -1L;
    /**
     * This holds two 64-bit words, so 128 action codes: code n lives in word n >> 6, at bit n %
     * 64.
     */
    private static long[] heldActions = { 0L, 0L };
    /**
     * Raw key codes use the same word and bit layout, with four words giving room for codes 0 to
     * 255.
     */
    private static long[] heldKeyCodes = { 0L, 0L, 0L, 0L };
    /**
     * The value 5 means the pointer or the 5 key is down, and -1 means released.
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
        GameCanvas.instance = this;
        this.setFullScreenMode(true);
        System.gc();
        Engine.init();
        System.gc();
    }
    
    public final void paint(final Graphics paintGraphics) {
        // A long gap between frames is treated like the canvas having been hidden.
        if (System.currentTimeMillis() - lastPaintTime > 4000L && lastPaintTime != -1L) {
            this.hideNotify();
            this.showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        this.paintGraphics = paintGraphics;
        try {
            // The same Graphics goes to ActorData and Engine before anything is drawn, so actors
            // draw into this frame.
            GameCanvas.graphics = paintGraphics;
            ActorData.graphics = paintGraphics;
            Engine.setGraphics(paintGraphics);
            // An active screen paints the whole frame itself, and the border bands below are
            // skipped.
            if (GameCanvas.activeScreen != null) {
                GameCanvas.activeScreen.paint(paintGraphics);
                return;
            }
            try {
                // The loading screen also returns early, so no border is painted while loading.
                if (Engine.isLoading()) {
                    MenuScreen.drawLoading(paintGraphics);
                    return;
                }
                if (Main.getCurrentState() != null) {
                    // The 240x320 play area is filled with the Graphics' current color before the
                    // state renders.
                    paintGraphics.fillRect(0, 0, 240, 320);
                    Main.getCurrentState().render(paintGraphics);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // The clip is widened to 260x340 to blacken the strips right of and below the play
            // area, then restored so later drawing stays inside 240x320.
            paintGraphics.setClip(0, 0, 260, 340);
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 320, 245, 20);
            paintGraphics.fillRect(240, 0, 20, 325);
            paintGraphics.setClip(0, 0, 240, 320);
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Both ends are included. For example, min 3 and max 5 call randomBelow(3), which yields 0 to
     * 2, giving 3 to 5.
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
        // For example, a draw of -7 with bound 3 gives 7 % 3 = 1.
        return Math.abs(GameCanvas.random.nextInt()) % bound;
    }
    
    public final void keyPressed(int keyCode) {
        // While a screen is active it receives every key, and neither bitset changes.
        if (GameCanvas.activeScreen != null) {
            GameCanvas.activeScreen.handleKey(keyCode);
            return;
        }
        super.keyPressed(keyCode);
        // The raw code is recorded for checkHeldKeyCode: Main.checkCheats and the digits of
        // Main.isActionDown.
        if (keyCode >= 0 && keyCode >> 6 < GameCanvas.heldKeyCodes.length) {
            // The unmapped code is recorded here, so for instance a code of 130 sets word 2, bit
            // 2.
            GameCanvas.heldKeyCodes[keyCode >> 6] |= 1 << keyCode % 64;
        }
        boolean softKeyHandled = false;
        // Every press clears all softKeys, so consumeSoftKey only ever reports the most recent
        // soft-key press.
        for (int i = 0; i < GameCanvas.softKeys.length; ++i) {
            GameCanvas.softKeys[i] = false;
        }
        final int index;
        // The 5 key sets the same touch state as a pointer press.
        if ((index = keyToIndex(keyCode)) == 5) {
            GameCanvas.touchState = 5;
        }
        // Keypad codes become indices 0 to 11. Negative device codes become letters through
        // keyToChar, for example -6 becomes 'd' (100) and -1 becomes 'i' (105). Any other code
        // returns here.
        if (index != -1) {
            keyCode = index;
        }
        else {
            // '\u0309' marks a key code without a mapping
            final char keyChar;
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
            // Indices 0, 10 and 11 have no case and pass through unchanged, so they set action
            // bits 0, 10 and 11. For -8, keyToChar returns 888, whose word index of 13 is then
            // dropped by the bound check.
            case 1: {
                keyCode = KEY_NUM1;
                break;
            }
            case 2:
            case 105: {
                keyCode = UP;
                break;
            }
            case 3: {
                keyCode = KEY_NUM3;
                break;
            }
            case 4:
            case 103: {
                keyCode = LEFT;
                break;
            }
            case 5:
            case 102: {
                keyCode = FIRE;
                break;
            }
            case 6:
            case 104: {
                keyCode = RIGHT;
                break;
            }
            case 7: {
                keyCode = KEY_NUM7;
                break;
            }
            case 8:
            case 106: {
                keyCode = DOWN;
                break;
            }
            case 9: {
                keyCode = KEY_NUM9;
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
            // Codes whose word index is past the end of heldActions are ignored.
            if (keyCode >> 6 > GameCanvas.heldActions.length - 1) {
                return;
            }
            // For example, LEFT, which is 2, sets word 0, bit 2.
            GameCanvas.heldActions[keyCode >> 6] |= 1 << keyCode % 64;
        }
        // Codes dropped by the bound check return before this point, so checkCheats and GameState
        // only see presses that were recorded.
        Main.checkCheats();
        try {
            if (Main.getCurrentState() != null) {
                GameState.setPressedFlags();
            }
        }
        catch (Exception ex) {}
    }
    
    public final void keyReleased(final int keyCode) {
        // Releases are ignored while a screen is active, so bits set earlier are not cleared here.
        if (GameCanvas.activeScreen != null) {
            return;
        }
        super.keyReleased(keyCode);
        boolean softKeyHandled = false;
        int key = keyToIndex(keyCode);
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
        // Unlike keyPressed, digits map back to their KEY_NUM codes, and the letters 102 to 106
        // revert to the raw device code so that getGameAction can read it.
        switch (key) {
            case 1: {
                key = KEY_NUM1;
                break;
            }
            case 2: {
                key = KEY_NUM2;
                break;
            }
            case 3: {
                key = KEY_NUM3;
                break;
            }
            case 4: {
                key = KEY_NUM4;
                break;
            }
            case 5: {
                key = KEY_NUM5;
                break;
            }
            case 6: {
                key = KEY_NUM6;
                break;
            }
            case 7: {
                key = KEY_NUM7;
                break;
            }
            case 8: {
                key = KEY_NUM8;
                break;
            }
            case 9: {
                key = KEY_NUM9;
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
                key = keyCode;
                break;
            }
            case 103: {
                key = keyCode;
                break;
            }
            case 104: {
                key = keyCode;
                break;
            }
            case 105: {
                key = keyCode;
                break;
            }
            case 106: {
                key = keyCode;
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
                // For a non-negative key, the raw-code bit recorded by keyPressed is cleared.
                GameCanvas.heldKeyCodes[key >> 6] &= -1L - (1 << key % 64);
            }
        }
        if (!softKeyHandled) {
            try {
                // getGameAction turns the KEY_NUM or device code into a game action, and that
                // action's bit is cleared. A code the device cannot map throws, and the exception
                // is ignored.
                final int gameAction = this.getGameAction(key);
                GameCanvas.heldActions[gameAction >> 6] &= -1L - (1 << gameAction % 64);
            }
            catch (Exception ex) {}
        }
        try {
            if (Main.getCurrentState() != null) {
                // Releasing 1 while steerInput is -1 turns it into -2, and releasing 3 while it is
                // 1 turns it into 2. Any other value is left alone.
                if (key == KEY_NUM1 && RacingCar.steerInput == -1) {
                    RacingCar.steerInput = -2;
                }
                if (key == KEY_NUM3 && RacingCar.steerInput == 1) {
                    RacingCar.steerInput = 2;
                }
                GameState.clearReleasedFlags();
            }
        }
        catch (Exception ex2) {}
    }
    
    static void clearKeys() {
        // Both bitsets are cleared, but the softKeys flags and touchState are left untouched.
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
        // The word is action >> 6 and the bit is action % 64, the same layout keyPressed writes.
        final boolean held = (GameCanvas.heldActions[action >> 6] & 1 << action % 64) != 0x0L;
        if (consume) {
            GameCanvas.heldActions[action >> 6] &= -1L - (1 << action % 64);
        }
        return held;
    }
    
    /**
     * Same read-and-optional-clear as checkHeldAction, applied to the raw-code bitset that
     * keyPressed fills.
     */
    public static final boolean checkHeldKeyCode(final int keyCode, final boolean consume) {
        final boolean held = (GameCanvas.heldKeyCodes[keyCode >> 6] & 1 << keyCode % 64) != 0x0L;
        if (consume) {
            GameCanvas.heldKeyCodes[keyCode >> 6] &= -1L - (1 << keyCode % 64);
        }
        return held;
    }
    
    protected final void hideNotify() {
        // Sound is stopped before pausing. showNotify also stops it before resuming, and paint
        // triggers both after a long gap.
        SoundPlayer.getInstance().stopAll();
        Main.pauseGame();
    }
    
    protected final void showNotify() {
        SoundPlayer.getInstance().stopAll();
        Main.resumeGame();
    }
    
    public final void pointerPressed(final int x, final int y) {
        if (GameCanvas.activeScreen != null) {
            GameCanvas.activeScreen.handlePointer(x, y);
            return;
        }
        // Pointer coordinates are ignored, and any press just sets the same touch state as the 5
        // key.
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
    
    private static int keyToIndex(final int keyCode) {
        // Keypad digits give 0 to 9, star gives 10, pound gives 11, and anything else gives -1.
        switch (keyCode) {
            case KEY_NUM0: {
                return 0;
            }
            case KEY_NUM1: {
                return 1;
            }
            case KEY_NUM2: {
                return 2;
            }
            case KEY_NUM3: {
                return 3;
            }
            case KEY_NUM4: {
                return 4;
            }
            case KEY_NUM5: {
                return 5;
            }
            case KEY_NUM6: {
                return 6;
            }
            case KEY_NUM7: {
                return 7;
            }
            case KEY_NUM8: {
                return 8;
            }
            case KEY_NUM9: {
                return 9;
            }
            case KEY_STAR: {
                return 10;
            }
            case KEY_POUND: {
                return 11;
            }
            default: {
                return -1;
            }
        }
    }
}
