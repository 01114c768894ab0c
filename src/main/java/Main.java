/*
 * Runs the MIDlet and its fixed-rate game loop. The constructor shows a blank canvas, creates
 * GameCanvas, sets the viewport size and takes the initial state; the first startApp switches the
 * display to GameCanvas.instance and starts run on a new thread, and later calls only resume. run
 * loads three sounds, shows the splash screen, then in each pass switches states under lock, ticks
 * the current state (whose return value is the next state), repaints, and waits to keep pace with
 * frameDelay. pauseGame and resumeGame set the paused flag the loop reads, and exitApp stores two
 * bytes in the "SYS" record store before exiting.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet implements Runnable {
    public static BitmapFont smallFont;
    public static BitmapFont largeFont;
    public static String[] texts;
    /**
     * Increased once per unpaused loop pass, even while no state is active.
     */
    public static int frameCounter;
    /**
     * Whole frame periods elapsed since lastTickTime, never less than 1.
     */
    private static int frameSteps;
    private static long frameTime;
    /**
     * Advanced by frameSteps * frameDelay rather than set to the clock, so time left over from one
     * frame carries into the next.
     */
    private static long lastTickTime;
    private static int targetFps = 12;
    /**
     * 1000 / 12 in integer division gives 83 ms per frame.
     */
    static int frameDelay = 1000 / targetFps;
    private static Display display;
    private static boolean initialized = false;
    private static boolean paused;
    private static boolean running;
    private static boolean appStarted;
    /**
     * Set once a state's tick returns null, which ends run.
     */
    private static boolean quit = false;
    static boolean cheatDisabled = false;
    /**
     * Written as the second byte of the "SYS" record.
     */
    private static int saveSlot = -1;
    private static int[] checksumParts = new int[]{115, 236, 178};
    /**
     * Sum of the three checksumParts, computed in the static block (115 + 236 + 178 = 529).
     */
    private static int checksum;
    /**
     * Each row is a key sequence: checkCheats matches its first key in stage 2 and the remaining
     * keys in stage 3.
     */
    private static int[][] cheatCodes;
    /**
     * 0 waits for '*', 1 waits for '#', 2 waits for the first key of a code, 3 matches the rest,
     * and 4 marks a completed code until the next call.
     */
    private static int cheatStage;
    private static int cheatIndex;
    private static int cheatSubIndex;
    static public Main instance;
    private BlankCanvas canvas;
    /**
     * Guards the switch from nextState to currentState in run.
     */
    private static Object lock;
    private static GameState currentState;
    private static GameState nextState;
    private static String[] resourceNames;
    static boolean hostPaused;
    /**
     * Byte 0 holds the GameCanvas.enabled flag and byte 1 holds saveSlot.
     */
    private static byte[] saveData;
    private static RecordStore recordStore;
    private static String dartSoundProp;

    public static AnimSprite loadSprite(String name) {
        return loadSprite(name, 0);
    }

    /**
     * Reads the whole resource in 100-byte chunks before building the sprite. On an IOException
     * the result is null, and Engine.loadStep is called in both cases.
     */
    public static AnimSprite loadSprite(String name, int format) {
        AnimSprite result = null;
        try {
            DataInputStream in = ResourceReader.openResource(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[100];
            // read may return fewer than 100 bytes, so only the first count bytes of each chunk are
            // copied. The loop stops at -1 (end of stream).
            for (int count = -1; (count = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, count);
            }
            in.close();
            result = new AnimSprite(out.toByteArray(), format, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Engine.loadStep();
        return result;
    }

    // Key sequence state machine: two lead-in keys, then one of the cheat code sequences.
    static void checkCheats() {
        switch (cheatStage) {
            case 0:
            // Stage 4 is handled like stage 0, so the call after a detected code starts looking
            // for '*' again.
            case 4:
                cheatStage = 0;
                if (GameCanvas.checkHeldKeyCode(Canvas.KEY_STAR, false)) {
                    cheatStage = 1;
                }
                break;
            case 1:
                cheatStage = 0;
                if (GameCanvas.checkHeldKeyCode(Canvas.KEY_POUND, false)) {
                    cheatStage = 2;
                    cheatSubIndex = 0;
                }
                break;
            case 2:
                cheatStage = 0;
                // The first row whose first key is held is chosen, and the rest of that row must
                // then follow.
                for (int i = 0; i < cheatCodes.length; i++) {
                    if (GameCanvas.checkHeldKeyCode(cheatCodes[i][0], false)) {
                        cheatStage = 3;
                        cheatIndex = i;
                        cheatSubIndex = 1;
                        String str = new StringBuffer().append("*** Cheat: CHEAT_ST_SPECIFIC #").append(String.valueOf(i)).append(", 0").toString();
                        return;
                    }
                }
                break;
            case 3:
                cheatStage = 0;
                if (GameCanvas.checkHeldKeyCode(cheatCodes[cheatIndex][cheatSubIndex], false)) {
                    cheatStage = 3;
                    String str2 = new StringBuffer().append("*** Cheat: CHEAT_ST_SPECIFIC #").append(String.valueOf(cheatIndex)).append(", ").append(String.valueOf(cheatSubIndex)).toString();
                    cheatSubIndex++;
                    if (cheatSubIndex >= cheatCodes[cheatIndex].length) {
                        cheatStage = 4;
                        String str3 = new StringBuffer().append("*** Cheat: CHEAT_ST_DETECTED #").append(String.valueOf(cheatIndex)).toString();
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Only the blank canvas is shown here; GameCanvas.instance is shown by the first startApp.
     */
    public Main() {
        this.canvas = new BlankCanvas();
        display = Display.getDisplay(this);
        display.setCurrent(this.canvas);
        System.gc();
        instance = this;
        paused = false;
        running = false;
        frameCounter = 0;
        appStarted = false;
        System.gc();
        // Reads the "Switch-DartSound" application property.
        dartSoundProp = instance.getAppProperty("Switch-DartSound");
        if (dartSoundProp != null) {
            dartSoundProp.equals("false");
        }
        cheatStage = 0;
        cheatIndex = -1;
        new GameCanvas();
        ViewportBounds.init(240, 320);
        // currentState is still null, so the first loop pass in run calls init() on this state
        // before its first tick.
        nextState = GameState.getInitialState();
    }

    /**
     * The first call starts the game thread, and any later call, such as after pauseApp, only
     * resumes.
     */
    public void startApp() {
        System.gc();
        if (!appStarted) {
            appStarted = true;
            display = Display.getDisplay(this);
            display.setCurrent(GameCanvas.instance);
            this.canvas = null;
            System.gc();
            new Thread(this).start();
            return;
        }
        resumeGame();
    }

    public void pauseApp() {
        pauseGame();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * saveSlot is cast to a byte, so -1 is stored as -1. Any exception during saving or shutdown
     * is silently dropped.
     */
    final void exitApp() {
        try {
            saveData[0] = (byte) (GameCanvas.enabled ? 1 : 0);
            saveData[1] = (byte) saveSlot;
            saveToStore("SYS", 2);
            SoundPlayer.getInstance().stopAll();
            destroyApp(true);
            notifyDestroyed();
            instance = null;
        } catch (Exception e) {
        }
    }

    public static GameState getCurrentState() {
        return currentState;
    }

    public void run() {
        try {
            instance.getAppProperty("MIDlet-Version");
        } catch (Exception appVersion1) {
        }
        // Both timing values are set before loading, so the first frames count from this moment.
        frameSteps = 1;
        lastTickTime = System.currentTimeMillis();
        SoundPlayer.getInstance().loadSound(resourceNames[0]);
        SoundPlayer.getInstance().loadSound(resourceNames[1]);
        SoundPlayer.getInstance().loadSound(resourceNames[2]);
        SplashScreen.start(GameCanvas.instance);
        GameState.loadConfig();
        try {
            while (!quit) {
                // The new state's init() runs while currentState still refers to the old state.
                // The switch happens under lock.
                synchronized (lock) {
                    if (currentState != nextState) {
                        nextState.init();
                        currentState = nextState;
                        // The timer is updated right after a switch so the new state's first tick
                        // starts from the current frame time.
                        GameState.updateTimer(lastTickTime);
                    }
                }
                if (!paused) {
                    if (currentState != null) {
                        GameState.updateTimer(lastTickTime);
                        try {
                            // If tick() throws, nextState keeps its previous value and the
                            // loop carries on with the same state.
                            nextState = currentState.tick();
                        } catch (ArithmeticException ex) {
                            // ignorowany
                        } catch (Exception error) {
                            // ignorowany
                        }
                    }
                    frameCounter++;
                    GameCanvas.instance.repaint();
                    GameCanvas.instance.serviceRepaints();
                }
                frameTime = System.currentTimeMillis();
                // Example: with frameDelay 83 and 200 ms elapsed, frameSteps is 2 and lastTickTime
                // moves on by 166, which leaves 34 ms for the next frame. Under 83 ms, the thread
                // yields until the full frameDelay has passed.
                frameSteps = (int) ((frameTime - lastTickTime) / frameDelay);
                if (frameSteps <= 0) {
                    frameSteps = 1;
                    while ((System.currentTimeMillis() - lastTickTime) < frameDelay) {
                        Thread.yield();
                    }
                }
                lastTickTime += frameSteps * frameDelay;
                // A null return from tick is the only way the loop ends.
                if (nextState == null) {
                    quit = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }

    /**
     * Holds the game loop (run skips state logic and repaint until resumeGame), stops all sound
     * and calls pause() on the current state.
     */
    static void pauseGame() {
        // A repeated pause does nothing, so the state's pause() runs once per pause.
        if (paused) {
            return;
        }
        paused = true;
        hostPaused = true;
        SoundPlayer.getInstance().stopAll();
        if (currentState != null) {
            currentState.pause();
        }
    }

    /**
     * There is no guard here, so the state's resume() runs even when the game was not paused.
     */
    static void resumeGame() {
        paused = false;
        hostPaused = false;
        if (currentState != null) {
            currentState.resume();
        }
    }

    /**
     * Opens the store (creating it if absent), closes it and deletes it, so the following save
     * starts from an empty store. A RecordStoreException still counts as success. Any other
     * exception returns false, and the save is skipped.
     */
    private static boolean resetStore(String storeName) {
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore != null) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                recordStore = null;
            }
            return true;
        } catch (RecordStoreException ex) {
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * resetStore runs first, so the store ends up holding only the record added here.
     */
    private static void saveToStore(String storeName, int size) {
        if (resetStore(storeName)) {
            recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                // Returns without writing if the store reports fewer than 2 free bytes.
                if (2 > recordStore.getSizeAvailable()) {
                    return;
                }
                recordStore.addRecord(saveData, 0, 2);
                recordStore.closeRecordStore();
            } catch (Exception error) {
                // After a failed write the store is deleted again, so no "SYS" record is left.
                resetStore(storeName);
            }
        }
    }

    /**
     * Maps action numbers to keys: 0 to 3 are up, down, left and right (keypad 2, 8, 4, 6 or the
     * matching game action), 4 is soft key 0 or '5', 5 is soft key 1, 6 is FIRE or '5', and 7 to
     * 10 are keys 7, 9, 1 and 3. Any other number returns false. Because || stops early, a second
     * key source is not checked once the first one is active.
     */
    static boolean isActionDown(int action, boolean consume) {
        boolean active = false;
        switch (action) {
            case 0:
                active = GameCanvas.checkHeldKeyCode('2', consume) ||
                        GameCanvas.checkHeldAction(Canvas.UP, consume);
                break;
            case 1:
                active = GameCanvas.checkHeldKeyCode('8', consume) ||
                        GameCanvas.checkHeldAction(Canvas.DOWN, consume);
                break;
            case 2:
                active = GameCanvas.checkHeldKeyCode('4', consume) ||
                        GameCanvas.checkHeldAction(Canvas.LEFT, consume);
                break;
            case 3:
                active = GameCanvas.checkHeldKeyCode('6', consume) ||
                        GameCanvas.checkHeldAction(Canvas.RIGHT, consume);
                break;
            case 4:
                active = GameCanvas.consumeSoftKey(0) ||
                        GameCanvas.checkHeldKeyCode('5', consume);
                break;
            case 5:
                active = GameCanvas.consumeSoftKey(1);
                break;
            case 6:
                active = GameCanvas.checkHeldAction(Canvas.FIRE, consume) ||
                        GameCanvas.checkHeldKeyCode('5', consume);
                break;
            case 7:
                active = GameCanvas.checkHeldKeyCode('7', consume);
                break;
            case 8:
                active = GameCanvas.checkHeldKeyCode('9', consume);
                break;
            case 9:
                active = GameCanvas.checkHeldKeyCode('1', consume);
                break;
            case 10:
                active = GameCanvas.checkHeldKeyCode('3', consume);
                break;
        }
        return active;
    }

    static {
        (new String[1])[0] = "/lng";
        // 115 + 236 + 178 = 529.
        checksum = checksumParts[0] + checksumParts[1] + checksumParts[2];
        int[] offsets = new int[]{0, 0x73, 0x15f};
        // Combined with the lead-in, the full sequences are '*', '#', then 2222 or 3333.
        cheatCodes = new int[][]{{Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2}, {Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3}};
        lock = new Object();
        currentState = null;
        nextState = null;
        // run loads these sounds in index order.
        resourceNames = new String[]{"ingame.mid", "ppal.mid", "explosion_1.mid"};
        int[] durations = new int[]{19000, 100000, 2000};
        saveData = new byte[2];
        recordStore = null;
    }
}
