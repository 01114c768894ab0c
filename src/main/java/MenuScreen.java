/*
 * Runs the game's front end: the splash sequence, main menu, career and quick-race menus, track
 * and event selection, car upgrades, garage, options, help, about, confirmation prompts and
 * post-race unlock notices, plus the career save. A static state number picks the branch that tick
 * updates and render draws, and setState does the one-time setup on entering a state. fadeTo goes
 * through state 15 to its target, and the shutter in state 14 enters pendingState when it
 * finishes, so callers set pendingState before starting a shutter. Career progress lives in static
 * fields shared with RaceScreen and RaceTrack; saveGame writes it to the "Dderby" record store and
 * loadGame reads it back. After a race, submitScore raises unlock flags that post-race states 13
 * and 18 read and then clear, and every tick ends by clearing all input flags.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Only init, tick, render, pause, resume and drawTransition are instance methods. Every field is
 * static, so menu data lasts between visits to this screen, and other classes read the public
 * fields directly.
 */
public final class MenuScreen extends GameState {

    // Score an event needs to count as cleared, three events per track
    private static final int[] TARGET_SCORES = {3000, 3000, 10000, 3000, 3000, 10000, 6000, 6000, 18000, 6000, 6000,
            18000, 10000, 10000, 24000, 10000, 10000, 24000};
    /**
     * Text indices of the help pages, one per page. helpPage indexes this array, and its length of
     * 23 is the page count shown as "n/23".
     */
    public static final int[] HELP_TEXT_IDS = {49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66,
            67, 68, 69, 70, 71};
    /**
     * Text indices of the six track names, indexed by track. The unlock screen reads the entry
     * after the current event's track, currentEvent / 3 + 1.
     */
    private static final int[] TRACK_NAME_IDS = {112, 117, 118, 114, 116, 119};
    /**
     * Text indices of the three event names. Every track uses the same three, and the unlock
     * screen picks the next event's name with (currentEvent + 1) % 3.
     */
    private static final int[] EVENT_NAME_IDS = {130, 131, 132};
    /**
     * One row of events per track. The array length of 6 bounds trackIndex, and a row length of 3
     * becomes eventCount. An event's overall number is trackIndex * 3 + eventIndex, which indexes
     * TARGET_SCORES, bestScores and the unlock bits.
     */
    private static final int[][] TRACK_EVENTS = {EVENT_NAME_IDS, EVENT_NAME_IDS, EVENT_NAME_IDS, EVENT_NAME_IDS,
            EVENT_NAME_IDS, EVENT_NAME_IDS};
    /**
     * The progress panel in state 4 joins these four texts around two numbers: tracks done and
     * events left on the current track.
     */
    private static final int[] PROGRESS_TEXT_IDS = {136, 137, 138, 139};
    /**
     * On a 240-pixel-wide screen (240 >> 5) * 3 = 21, so this anchor is at 219 and the left one at
     * 21. drawSoftkey pushes each label 21 pixels further out, to the screen edge.
     */
    public static final int RIGHT_SOFTKEY_X = ViewportBounds.getSmallWidth() - (ViewportBounds.getSmallWidth() >> 5) * 3;
    public static final int LEFT_SOFTKEY_X = (ViewportBounds.getSmallWidth() >> 5) * 3;
    /**
     * Titles are centred horizontally.
     */
    private static final int TITLE_X = ViewportBounds.getSmallHalfWidth();
    /**
     * On a 320-pixel-high screen this is 20 - 5 + 5 = 20 pixels from the top.
     */
    public static final int TITLE_Y = (ViewportBounds.getSmallHeight() >> 4) - (ViewportBounds.getSmallHeight() >> 6) + 5;
    /**
     * Only the first entry is drawn as a sprite, under the track icons. The array length of 6 sets
     * how many track icons state 4 loops over.
     */
    private static final short[] TRACK_ICON_IDS = {353, 359, 360, 354, 361, 379};
    /**
     * One row of five stats per car slot; update copies the first five rows into garageStats.
     */
    private static final byte[][] DEFAULT_CAR_STATS = {{1, 2, 1, 2, 1}, {2, 2, 1, 1, 1}, {1, 1, 1, 2, 2},
            {2, 2, 1, 3, 2}, {2, 3, 2, 3, 3}, {4, 3, 3, 4, 3}};
    /**
     * Six tracks times three events gives 18. This is the size of bestScores and the range of
     * playable event numbers.
     */
    public static final byte EVENT_COUNT = (byte) (TRACK_EVENTS.length * 3);
    /**
     * Item cool-down in seconds by [item type 0..6][weapon level 0..2]; RacingCar multiplies it by
     * 1000.
     */
    public static final int[][] ITEM_COOLDOWNS = {{5, 4, 3}, {6, 5, 4}, {5, 4, 3}, {5, 4, 3}, {6, 5, 4}, {6, 5, 4},
            {5, 4, 3}};
    /**
     * Current screen, 0 to 20, which tick and render switch on. render briefly swaps it to draw
     * another screen underneath, then puts it back.
     */
    public static byte state;
    /**
     * Re-entry guard for setState: while it is true, setState only plays the menu sound and
     * returns. It is set on entry and cleared when the setup switch ends. An exception during
     * setup returns through the catch with it still set.
     */
    private static boolean changingState;
    /**
     * Input gate: most states handle keys only once the current time is past this value. Handlers
     * usually set it to the current time, so the next update can accept keys again. The sound menu
     * sets it 200 ms ahead instead.
     */
    public static long keyTime;
    /**
     * Set by exitGame. While it is true the main menu draws nothing, and the splash asks Main to
     * exit once it runs past its last stage.
     */
    private static boolean exiting = false;
    public static boolean careerMode = true;
    /**
     * Career car slot set aside while a quick race is chosen, and restored when career is chosen
     * again. -1 means nothing is held.
     */
    private static byte savedCarSlot = -1;
    private static boolean initialized = false;
    /**
     * True once a career save was loaded or written this session. checkSaveExists clears it when
     * the store is missing. It decides which rows the career start screen shows.
     */
    private static boolean hasSave = false;
    /**
     * Set by unlock when an event below EVENT_COUNT becomes available for the first time. State 13
     * reads it, along with the next three flags, and state 18 clears them.
     */
    private static boolean eventUnlocked = false;
    /**
     * Set by submitScore when completing a track opens the next track.
     */
    private static boolean trackUnlocked = false;
    /**
     * Set by submitScore when clearing an event awards a new car.
     */
    private static boolean carUnlocked = false;
    /**
     * Set by submitScore when all three events of a track meet their targets.
     */
    private static boolean trackCompleted = false;
    private static byte unlockNotice = 0;
    /**
     * Read by toggleSound and setState, and packed into getCarData.
     */
    public static boolean soundOn = false;
    private static boolean unlockShown = false;
    /**
     * When set, init skips the post-race states and goes straight to the main menu.
     */
    public static boolean backToMenu = false;
    public static boolean raceHidden = false;
    /**
     * Time budget per splash stage, counted down by each tick's elapsed time. Stage 1 has 0, so it
     * ends on the first tick with any elapsed time. Stage 2 also ends early, going to the main
     * menu, once GameCanvas.loadProgress reaches 5.
     */
    private static final int[] SPLASH_DURATIONS = {300, 0, 3000000};
    private static final int[] SPLASH_COLORS = {0, 0, 0};
    private static final int[][] SPLASH_POSITIONS = {ViewportBounds.getCenterArray(), ViewportBounds.getCenterArray(), ViewportBounds.getCenterArray()};
    /**
     * Sprite ids per splash stage. render draws only the stage 2 entry.
     */
    private static final int[] SPLASH_FRAMES = {154, 155, 364};
    /**
     * Splash clock. It advances a fixed 50 per tick rather than by real time, so step lengths
     * count ticks: 1000 is 20 ticks.
     */
    private static long splashTime = 0L;
    private static Image splashImage;
    /**
     * Number of fadePixels entries that fillFade writes.
     */
    private static int fadeLength = 126;
    /**
     * Centre of the splash rings and glow, in pixels.
     */
    private static int ringX = 65;
    private static int ringY = 34;
    private static int fadeIndex = 0;
    /**
     * Per ring, this value is passed directly as the drawArc width and height. It starts at 4 and
     * grows during step 3.
     */
    private static int[] ringRadius = new int[2];
    /**
     * Second arc per ring. It stays 0, and is not drawn, until that ring is 150 clock units old.
     */
    private static int[] ringOuterRadius = new int[2];
    /**
     * Two 70 by 70 ARGB buffers, one per ring (4900 entries each). They are drawn centred on the
     * ring with drawRGB and alpha processing.
     */
    private static int[][] glowPixels = new int[2][];
    private static int[] fadePixels;
    /**
     * Base ring colour. drawRing darkens every channel more as the ring ages.
     */
    private static int ringColor = -6951677;
    /**
     * Base glow colour. buildGlow lightens it as the glow grows.
     */
    private static int glowColor = -16711936;
    /**
     * splashTime at the start of the current splash step; each step measures its age from here.
     */
    private static long stepStartTime;
    /**
     * Position in the splash step sequence. nextSplashStep advances it, and reaching 7 ends stage
     * 0.
     */
    private static int splashStep = 0;
    /**
     * render clears this before drawing stage 0 and sets it afterwards, so a splash step only
     * advances after a frame was drawn.
     */
    private static boolean splashDrawn = false;
    /**
     * Stage 0 is the animated step sequence, 1 is a zero-length stage, 2 waits for loading with a
     * blinking prompt, and 3 is the end. setState(0) starts at stage 1.
     */
    private static int splashStage;
    private static int splashRemaining;
    /**
     * Loaded in setState(0). Its frame number selects each screen's title or label image.
     */
    static AnimSprite titleSprite;
    /**
     * On a 320-pixel-high screen this is 160 + 80 + 20 = 260, the row of the main menu label and
     * arrows.
     */
    private static final int ARROW_Y = ViewportBounds.getSmallHalfHeight() + (ViewportBounds.getSmallHalfHeight() >> 1) + 20;
    private static final int MENU_LABEL_Y = ARROW_Y;
    private static final int SIDE_MARGIN = ViewportBounds.getSmallWidth() / 12;
    private static final int ARROW_CENTER_X = ViewportBounds.getSmallWidth() / 2;
    private static boolean menuLoaded = false;
    /**
     * Main menu slots. With moreGamesMode 0 the last slot is unreachable, because one entry is
     * hidden.
     */
    private static int menuItemCount = 6;
    private static int menuIndex = 0;
    /**
     * On a 240-pixel-wide screen this is 30 - 7 = 23 pixels between rows.
     */
    private static final byte ROW_HEIGHT = (byte) ((ViewportBounds.getSmallWidth() >> 3) - (ViewportBounds.getSmallWidth() >> 5));
    /**
     * On a 320-pixel-high screen this is 160 - 23 = 137, so the two career start rows sit at 137
     * and 160.
     */
    private static final int FIRST_ROW_Y = (ViewportBounds.getSmallHeight() >> 1) - ROW_HEIGHT;
    private static final int STAT_COLUMN_X = (ViewportBounds.getSmallWidth() >> 4) + (ViewportBounds.getSmallWidth() >> 6);
    /**
     * Row on the career start screen: 0 starts or continues the career, 1 deletes the save.
     */
    private static byte careerStartIndex = 0;
    /**
     * True when the "Dderby" record store is listed on the device, whether or not it has been
     * loaded.
     */
    private static boolean saveExists = false;
    private static byte completionPercent = 0;
    /**
     * While no save is loaded, state 2 checks for one again each time this passes, every 500 ms.
     */
    private static long saveCheckTime = 0L;
    /**
     * On a 240-pixel-wide screen this is (120 >> 3) * 7 / 8 = 13. Stat bars are 8 levels wide, 104
     * pixels, so each level fills 13 pixels.
     */
    private static final byte BAR_HEIGHT = (byte) ((ViewportBounds.getSmallHalfWidth() >> 3) * 7 / 8);
    /**
     * 80 on a 320-pixel-high screen: the top of the track map and list area.
     */
    private static final int TRACK_AREA_Y = ViewportBounds.getSmallHeight() >> 2;
    /**
     * 320 - 80 - 40 = 200.
     */
    private static final int TRACK_NAME_BASE_Y = ViewportBounds.getSmallHeight() - (ViewportBounds.getSmallHeight() >> 2) - (ViewportBounds.getSmallHeight() >> 3);
    /**
     * 80 + 10 + 5 = 95. Event rows are placed 20 pixels apart below this.
     */
    private static final int EVENT_LIST_Y = (ViewportBounds.getSmallHeight() >> 2) + (ViewportBounds.getSmallHeight() >> 5) + (ViewportBounds.getSmallHeight() >> 6);
    /**
     * 200 + 20 + 10 = 230: the row of the track name and side arrows.
     */
    private static final int TRACK_NAME_Y = TRACK_NAME_BASE_Y + (ViewportBounds.getSmallHeight() >> 4) + 10;
    /**
     * 7 on a 240-pixel-wide screen. It shifts the map and track name down.
     */
    private static final int TRACK_OFFSET_Y = ViewportBounds.getSmallWidth() >> 5;
    /**
     * Next time the track slide moves.
     */
    private static long slideTime = 0L;
    /**
     * Selected track, kept between 0 and 5 by the left and right handlers.
     */
    private static byte trackIndex = 0;
    /**
     * Selected event within the track, 0 to eventCount - 1.
     */
    private static byte eventIndex = 0;
    private static byte eventCount = 0;
    /**
     * Slide position in pixels. It rises by 40 every 50 ms until it reaches the screen width, six
     * steps on a 240-pixel screen.
     */
    private static int slideOffset = 0;
    private static boolean sliding = false;
    /**
     * False shows the track map; true shows the event list of trackIndex.
     */
    private static boolean eventListOpen = false;
    /**
     * Set 1024 ms ahead after fire or back in state 4, and reset to 0 once that time has passed.
     */
    private static long inputDelayTime = 0L;
    /**
     * Set when an event is chosen. The next update of state 4 starts the race, and render shows
     * the waiting text in the meantime.
     */
    private static boolean startRace = false;
    /**
     * In career mode, state 4 opens on this progress panel. It blocks track and event navigation
     * until fire dismisses it.
     */
    private static boolean showProgress = false;
    /**
     * Set by setState(13) after a race, so the next setup of state 4 skips the progress panel.
     */
    private static boolean afterRace = false;
    private static byte newEventIndex = 0;
    /**
     * X position of the scrolling description text. It is reset to the right edge whenever the
     * selection changes, so the text starts over.
     */
    private static int tickerX = ViewportBounds.getSmallWidth();
    // x and y of each track icon on a 176 pixel wide layout
    private static int[] trackIconPositions = {96, 55, 151, 69, 68, 64, 100, 36, 52, 23, 58, 56};
    /**
     * Working copy of the slot's five stats on the upgrade screen. It is copied to carStats and
     * garageStats only on confirm.
     */
    private static byte[] editStats = new byte[DEFAULT_CAR_STATS[0].length];
    private static byte statIndex = 0;
    /**
     * Points left while editing; committed to upgradePoints on confirm.
     */
    private static byte editPoints = 0;
    /**
     * Set by the left soft key in state 5. The following update commits the edit, saves and
     * leaves, so render shows the confirm text for one frame first.
     */
    private static boolean statsConfirmed = false;
    /**
     * 80 + 40 - 18 = 102 on a 320-pixel-high screen.
     */
    private static final int OPTIONS_Y = (ViewportBounds.getSmallHeight() >> 2) + (ViewportBounds.getSmallHeight() >> 3) - 18;
    private static byte optionsIndex = 0;
    /**
     * Chosen by language 0 to 4 in options. setState(0) loads "langcn.dat" at start, whatever
     * language holds.
     */
    private static String[] languageFiles = {"langen.dat", "langfr.dat", "langit.dat", "langde.dat", "langes.dat"};
    private static final int CAREER_ROW_HEIGHT = (ViewportBounds.getSmallWidth() >> 3) - (ViewportBounds.getSmallWidth() >> 5);
    /**
     * On a 320-pixel-high screen: 160 - 46 - 11 + 15 = 118.
     */
    private static final int CAREER_MENU_Y = (ViewportBounds.getSmallHeight() >> 1) - (CAREER_ROW_HEIGHT << 1)
            - (CAREER_ROW_HEIGHT >> 1) + 15;
    /**
     * Name copied from savedName whenever the career menu opens.
     */
    private static char[] playerName = {'P', 'L', 'A', 'Y', 'E', 'R'};
    private static byte nameCursor = 0;
    private static boolean nameEditing = false;
    /**
     * Career menu item 0, 2 or 3. Item 1 has no row and navigation steps over it, so item 2 is
     * drawn in row 1 and item 3 in row 2.
     */
    private static byte careerMenuItem = 0;
    /**
     * 24 header bytes (8 unlock bytes, 4 single bytes and 12 name bytes), 72 bytes for the 18 best
     * scores, 25 garage stats, then 19 bytes: money, equipped car and equipped variant at 4 each,
     * plus the 7 owned-variant bytes. One language byte ends it, 141 in all, exactly what saveGame
     * fills.
     */
    private static final int SAVE_SIZE = 24 + (EVENT_COUNT << 2) + 25 + 19 + 1;
    /**
     * Last record store handle opened. deleteStore only deletes while it is not null.
     */
    private static RecordStore store = null;
    private static byte[] saveBuffer;
    /**
     * Points for stat upgrades. Completing a track adds 10, capped at 20.
     */
    private static byte upgradePoints = 0;
    /**
     * Garage slot, 0 to 4, whose stats are raced. Its five stats start at garageStats[carSlot *
     * 5].
     */
    private static byte carSlot = 0;
    /**
     * Stats of the current slot. They are refreshed from garageStats when a save loads and when
     * the upgrade screen opens.
     */
    public static byte[] carStats = new byte[DEFAULT_CAR_STATS[0].length];
    // Five upgrade levels for each of the five car slots
    private static byte[] garageStats = new byte[25];
    /**
     * Event number, 0 to 17, last chosen for a race. submitScore and the unlock screen work from
     * it.
     */
    public static byte currentEvent = 0;
    private static int lastScore = 0;
    /**
     * Six name characters, saved as two bytes each. resetCareer nulls it, and the career start
     * screen restores the default when it finds it null.
     */
    private static char[] savedName = new char[6];
    // Bit n is set when event n is unlocked
    private static long unlockedEvents = 1L;
    /**
     * Next slot filled by a car award. A new career seeds slots 0 and 1, so awards fill slots 2, 3
     * and 4.
     */
    private static byte nextCarSlot = 2;
    /**
     * Best score per event. Only scores that reach the event's target are stored, so 0 means the
     * event was not cleared.
     */
    private static int[] bestScores = new int[EVENT_COUNT];
    /**
     * 0 hides the more-games entry and shifts later items up. 1 makes quitting go through prompt
     * state 9. 2 goes to exit screen 8 and loads its images. init sets 1.
     */
    private static int moreGamesMode;
    /**
     * Slots 0, 2 and 3 are filled from the loaded language texts.
     */
    private static String[] scoreNames = new String[5];
    /**
     * Keeps the exit-screen images from being requested more than once.
     */
    private static boolean exitImagesLoaded = false;
    public static final byte HELP_PAGE_COUNT = (byte) HELP_TEXT_IDS.length;
    /**
     * 20 - 5 = 15 pixels on a 320-pixel-high screen.
     */
    public static final int HELP_LINE_HEIGHT = (ViewportBounds.getSmallHeight() >> 4) - (ViewportBounds.getSmallHeight() >> 6);
    public static byte helpPage = 0;
    /**
     * 40 + 10 = 50. With 20-pixel rows, the sound row lands at 50 + 100 + 5 = 155.
     */
    private static final int SOUND_MENU_Y = (ViewportBounds.getSmallHeight() >> 3) + (ViewportBounds.getSmallHeight() >> 5);
    private static final int SOUND_MENU_X = ViewportBounds.getSmallHalfWidth();
    /**
     * 20 on a 320-pixel-high screen.
     */
    private static final int SOUND_ROW_HEIGHT = ViewportBounds.getSmallHeight() >> 4;
    private static byte soundMenuIndex = 0;
    /**
     * -1 until set. setState(0) makes it 0, and loadGame replaces it with the saved byte.
     */
    private static byte language = -1;
    /**
     * Highlighted answer. 0 is the first row (texts[207]) and gives confirmed false; 1 is the
     * second row (texts[206]) and gives true.
     */
    private static byte confirmIndex = 0;
    private static boolean confirmed = false;
    /**
     * Tells the return state's setup that it is being re-entered from a prompt; that setup reads
     * confirmed and then clears this.
     */
    private static boolean confirmAnswered = false;
    /**
     * State re-entered once the prompt is answered. render also draws it underneath the prompt.
     */
    private static byte confirmReturnState = -1;
    /**
     * Compared by reference with Main.texts[74], so the quit-career check only matches the same
     * String object that was passed to showConfirm.
     */
    private static String confirmText = "";
    /**
     * 240 / 9 + 1 = 27 on a 240-pixel-wide screen. drawTransition repeats its strip drawing 28
     * times, from -1 up to this.
     */
    private static final byte SHUTTER_STEPS = (byte) (ViewportBounds.getSmallWidth() / 9 + 1);
    /**
     * 160: the shutter band opens around the screen's vertical middle.
     */
    private static final int SHUTTER_Y = ViewportBounds.getSmallHalfHeight();
    /**
     * True from entering state 14 until the shutter finishes. Screens leave out their panels and
     * lists while it is set.
     */
    private static boolean transitioning = false;
    private static boolean shutterOpening = false;
    private static long blinkTime = 0L;
    /**
     * Cycles from 1 to 9, one step per 40 ms.
     */
    private static byte blinkFrame = 0;
    /**
     * Half the height of the open band, grown by the shutter.
     */
    private static int shutterOffset = 0;
    private static long shutterTime = 0L;
    /**
     * State that state 14 enters when its shutter finishes, and draws underneath meanwhile. fadeTo
     * also loads menu images when this is 10.
     */
    public static byte pendingState = -1;
    /**
     * Set by fadeTo and cleared by the setup of state 15. Several screens ignore keys while it is
     * set.
     */
    private static boolean fading = false;
    private static boolean fadeDone = false;
    /**
     * Starts at 0, and state 15 subtracts 10, so the fade completes on its first timed pass.
     */
    private static int fadeLevel = 0;
    /**
     * State entered when state 15 completes; set by fadeTo.
     */
    private static byte fadeTarget = -1;
    private static int creditsScroll = 0;
    private static String[] unlockLines = null;
    private static final int LINE_HEIGHT = ViewportBounds.getSmallHeight() >> 4;
    /**
     * Starts at -160 on a 320-pixel-high screen, because unary minus binds before the shift:
     * (-320) >> 1. Negative values push the text down, so it scrolls up into view.
     */
    private static int aboutScroll = 0;
    private static long aboutScrollTime = 0L;
    /**
     * Line count returned by drawWrapped in the last about frame. tick uses it to tell when all
     * lines have scrolled past.
     */
    private static int aboutLines = 0;
    private static final int STATS_Y = ViewportBounds.getSmallHeight() >> 2;
    /**
     * (320 - 80) / 8 = 30 pixels per stats row.
     */
    private static final int STATS_ROW_HEIGHT = (ViewportBounds.getSmallHeight() - (ViewportBounds.getSmallHeight() >> 2)) / 8;
    /**
     * Labels end at 120, and values start 7 pixels right of that, at 127.
     */
    private static final int STATS_LABEL_X = ViewportBounds.getSmallWidth() >> 1;
    private static final int STATS_VALUE_X = (ViewportBounds.getSmallWidth() >> 1) + (ViewportBounds.getSmallWidth() >> 5);
    private static int statsEvent = 0;
    /**
     * Sum of bestScores, computed when the stats screen opens.
     */
    private static int totalScore = 0;
    // Index of each car's first variant in carRatings
    private static byte[] variantOffsets = {0, 3, 6, 8, 10, 12, 13};
    /**
     * Three garage rating bars per car variant, in the order the variants are listed. Each value
     * is a bar length in levels.
     */
    private static byte[][] carRatings = {{1, 3, 1}, {2, 4, 1}, {3, 5, 1}, {2, 4, 4}, {4, 5, 3}, {8, 6, 6},
            {2, 1, 2}, {4, 1, 2}, {3, 2, 3}, {6, 2, 4}, {5, 3, 5}, {7, 3, 4}, {7, 7, 7}, {8, 8, 8}};
    /**
     * Variants per car. Only the row lengths are read here: 3, 3, 2, 2, 2, 1 and 1. They add up to
     * the 14 rows of carRatings, matching variantOffsets.
     */
    public static final byte[][] CAR_VARIANTS = {{1, 1, 1}, {5, 4, 7}, {1, 1}, {3, 5}, {6, 5}, {8}, {15}};
    /**
     * Price per car and variant, compared with and subtracted from RaceScreen.money.
     */
    private static short[][] carPrices = {{3500, 4500, 5500}, {7000, 9500, 13000}, {2500, 5500}, {1000, 8500},
            {3500, 6500}, {12500}, {15000}};
    /**
     * Car the career has equipped; it is saved and loaded with the career.
     */
    private static int equippedCar = 0;
    private static int equippedVariant = 0;
    /**
     * Car marked as selected in the garage. Pressing fire on it again confirms the choice and
     * leaves.
     */
    private static int selectedCar = 0;
    private static int selectedVariant = 0;
    // Bit v of entry c is set when variant v of car c is bought
    private static byte[] ownedVariants = new byte[7];
    /**
     * Garage sprite. Frame 1 is the cursor, 2 and 11 the side arrows, 12 and 13 the variant
     * arrows, and frames from 4 upward the cars.
     */
    private static AnimSprite menuSprite;
    private static AnimSprite arrowSprite;
    private static AnimSprite trackSprite;
    /**
     * Cursor column in the three-car strip: -1 is left, 0 middle, 1 right.
     */
    private static int carCursor = 0;
    /**
     * Pixel offset of the car strip while it slides. tick moves it 10 pixels per update back
     * toward 0.
     */
    private static int carScroll = 0;
    /**
     * Car drawn in the strip's first cell. The cells show cars from here onward.
     */
    private static int firstCarShown = 0;
    private static int carIndex;
    private static int variantIndex;
    /**
     * Width of menuSprite frame 1, taken when the garage opens. The strip is three cells wide.
     */
    private static int carCellWidth;
    /**
     * Time until the garage message disappears, 2 seconds after showMessage.
     */
    private static long messageTime = 0L;
    private static String message = "";
    /**
     * Cleared in state 4 when the list of the newly opened event is entered.
     */
    private static boolean newEventHint = false;
    /**
     * Cleared in state 4 or 18 when the track after the current event's track is opened.
     */
    private static boolean newTrackHint = false;
    /**
     * Pulses the upgrade row of the career menu until the upgrade screen is chosen.
     */
    private static boolean newUnlockHint = false;
    /**
     * Alpha of the selection highlight. It pulses between 32 and 200 in steps of 16 per update,
     * and flashHighlight sets it to 255.
     */
    private static int highlightAlpha = 128;
    private static boolean highlightFading = false;

    /**
     * Drops the references to the six soft-key images, the exit and more-games images, and the
     * menu, arrow and track sprites.
     */
    static void releaseMenuImages() {
        for (int i = 0; i < 6; i++) {
            GameCanvas.softkeyImages[i] = null;
        }
        GameCanvas.exitImage = null;
        GameCanvas.moreGamesImage = null;
        menuSprite = null;
        arrowSprite = null;
        trackSprite = null;
    }

    /**
     * Called each time the menu becomes current; there are three paths. After a race that asked to
     * return (backToMenu), it reloads resources and fades to the main menu. On the first call it
     * seeds defaults and starts the splash. Otherwise it runs the shutter into state 13, the
     * post-race flow.
     */
    public final void init() {
        RaceTrack.reset();
        // Starts with no key flags set, so a key from the previous screen is not handled again
        // here.
        GameState.clearFlag(GameState.ALL_KEYS);
        GameState.setFrameDelay(100);
        menuLoaded = false;
        if (backToMenu) {
            loadMenuResources();
            fadeTo((byte) 1);
            SoundPlayer.getInstance().playSound(1);
            return;
        }
        if (!initialized) {
            for (int i = 0; i < EVENT_COUNT; i++) {
                bestScores[i] = 0;
            }
            Main.instance.getAppProperty("CHEAT");
            // Mode 1: the more-games entry is shown, and quitting goes through prompt state 9.
            moreGamesMode = 1;
            for (int i = 0; i < scoreNames.length; i++) {
                scoreNames[i] = "AAA";
            }
            // Only rows 0 to 4 fit the 25-byte garage, one row of five per slot.
            System.arraycopy(DEFAULT_CAR_STATS[0], 0, garageStats, 0, 5);
            System.arraycopy(DEFAULT_CAR_STATS[1], 0, garageStats, 5, 5);
            System.arraycopy(DEFAULT_CAR_STATS[2], 0, garageStats, 10, 5);
            System.arraycopy(DEFAULT_CAR_STATS[3], 0, garageStats, 15, 5);
            System.arraycopy(DEFAULT_CAR_STATS[4], 0, garageStats, 20, 5);
            // Starts the splash setup; later calls of init take the other paths.
            setState((byte) 0);
            initialized = true;
            return;
        }
        // State 14 enters pendingState, here 13, which saves and then chooses between the unlock
        // screen and track select.
        pendingState = 13;
        setState((byte) 14);
    }

    /**
     * Per-frame update that switches on state and returns the GameState to run next. That is
     * menuScreen, except state 16 and a quick-race start, which return raceScreen. After the
     * switch it pulses the highlight alpha and clears all input.
     */
    public final GameState tick() {
        GameState next = this;
        switch (state) {
            case 0:
                {
                    // Real time since the last frame. Only the stage budget uses it; the step
                    // timings use splashTime.
                    int elapsed = GameState.getElapsed();
                    splashTime += 50L;
                    splashRemaining -= elapsed;
                    // Stage 0 animation. Each step waits for its time span, measured as splashTime
                    // - stepStartTime, and only after a frame has been drawn.
                    if (splashStage == 0) {
                        switch (splashStep) {
                            case -1:
                                if (splashDrawn && splashTime - stepStartTime > 3000L) {
                                    nextSplashStep(1);
                                }
                                break;
                            case 0:
                                // The fade buffer is sized from fadeLength; fillFade then writes
                                // fadeLength entries.
                                fadePixels = new int[0 * fadeLength];
                                fillFade(0);
                                // Glow buffers of 70 by 70, one per ring; both rings start 4
                                // pixels across.
                                glowPixels[0] = new int[4900];
                                glowPixels[1] = new int[4900];
                                ringRadius[0] = 4;
                                ringRadius[1] = 4;
                                nextSplashStep(1);
                                break;
                            case 1:
                                // Fade over 1000 units. alpha = 255 * age / 1000, so at age 500 it
                                // is 127 and the overlay alpha is 255 - 127 = 128, falling to 0 as
                                // the step ends.
                                if (splashDrawn && splashTime - stepStartTime < 1000L) {
                                    int alpha = (int) (255L * (splashTime - stepStartTime) / 1000L);
                                    if (alpha > 255) {
                                        alpha = 255;
                                    }
                                    fillFade((255 - alpha) << 24);
                                    break;
                                }
                                if (splashDrawn && splashTime - stepStartTime > 1000L) {
                                    nextSplashStep(1);
                                }
                                break;
                            case 2:
                                if (splashDrawn && splashTime - stepStartTime > 100L) {
                                    nextSplashStep(1);
                                }
                                break;
                            case 3:
                                // Step 3 runs for 550 units. Ring 0 grows for its first 400, and
                                // ring 1 follows the same schedule 150 units later. The step
                                // advances once the age reaches 550, where the first branch fails
                                // and the second passes.
                                if (splashDrawn && splashTime - stepStartTime < 550L) {
                                    if (splashDrawn && splashTime - stepStartTime < 400L) {
                                        // On a 240-pixel-wide screen, at age 200 the ring is 4 +
                                        // 230 * 200 / 400 = 119 pixels across.
                                        ringRadius[0] = 4
                                                + (int) ((ViewportBounds.getSmallWidth() - 10) * (splashTime - stepStartTime) / 400L);
                                        // Before age 150 the glow is rebuilt instead. After that
                                        // the outer arc grows from 4 to 4 + 240 over the next 250
                                        // units.
                                        if (splashTime - stepStartTime > 150L) {
                                            ringOuterRadius[0] = 4
                                                    + (int) (ViewportBounds.getSmallWidth() * (splashTime - stepStartTime - 150L) / 250L);
                                        } else {
                                            buildGlow(0, splashTime);
                                        }
                                    }
                                    if (splashDrawn && splashTime - stepStartTime > 150L) {
                                        ringRadius[1] = 4 + (int) ((ViewportBounds.getSmallWidth() - 10)
                                                * (splashTime - stepStartTime - 150L) / 400L);
                                        // The 150-unit glow window and outer arc repeat for ring
                                        // 1, with its age counted from 150.
                                        if (splashTime - 150L - stepStartTime > 150L) {
                                            ringOuterRadius[1] = 4 + (int) (ViewportBounds.getSmallWidth()
                                                    * (splashTime - stepStartTime - 150L - 150L) / 250L);
                                            break;
                                        }
                                        buildGlow(1, splashTime - 150L);
                                    }
                                    break;
                                }
                                if (splashDrawn && splashTime - stepStartTime > 400L) {
                                    nextSplashStep(1);
                                }
                                break;
                            case 4:
                                if (splashDrawn && splashTime - stepStartTime > 1000L) {
                                    nextSplashStep(1);
                                }
                                break;
                            case 5:
                                // Fade to opaque over 100 units; the alpha rises from 0 to 255.
                                if (splashDrawn && splashTime - stepStartTime < 100L) {
                                    int alpha = (int) (255L * (splashTime - stepStartTime) / 100L);
                                    if (alpha > 255) {
                                        alpha = 255;
                                    }
                                    fillFade(alpha << 24);
                                    break;
                                }
                                if (splashDrawn && splashTime - stepStartTime > 100L) {
                                    nextSplashStep(1);
                                }
                                break;
                            case 6:
                                // Lets the splash image be collected before the next step.
                                splashImage = null;
                                nextSplashStep(1);
                                break;
                            default:
                                break;
                        }
                        // Step 7 marks stage 0 over; the negative budget moves to the next stage
                        // below.
                        if (splashStep == 7) {
                            splashRemaining = -1;
                        }
                    }
                    if (splashRemaining < 0) {
                        // Entering stage 2 fills a full-size black fade buffer.
                        if (++splashStage == 2) {
                            fadePixels = new int[26400];
                            for (int i = 0; i < fadePixels.length; i++) {
                                fadePixels[i] = -16777216;
                            }
                        }
                        // Stages 1 and 2 take their budget from SPLASH_DURATIONS. Past stage 2,
                        // the app exits only if exiting was set.
                        if (splashStage < 3) {
                            splashRemaining = SPLASH_DURATIONS[splashStage];
                        } else if (exiting) {
                            Main.instance.exitApp();
                        }
                    } else if (splashStage == 2 && GameCanvas.loadProgress == 5) {
                        state = 1;
                        pendingState = 1;
                        fadeTo((byte) 1);
                    }
                    next = GameState.menuScreen;
                    break;
                }
            case 1:
                next = updateMainMenu();
                break;
            case 2:
                if (!transitioning && !fading) {
                    updateBlink();
                    // Without a loaded save, the store list is polled every 500 ms, so the rows
                    // update once a save appears.
                    if (!hasSave && System.currentTimeMillis() > saveCheckTime) {
                        checkSaveExists();
                        saveCheckTime += 500L;
                    }
                    if (System.currentTimeMillis() > keyTime) {
                        // Up and down only work when a save exists, since otherwise the screen
                        // shows a single row. The index is clamped to 0 and 1, with no wrap.
                        if (GameState.isFlagSet(GameState.KEY_DOWN) && hasSave) {
                            if (++careerStartIndex >= 2) {
                                careerStartIndex = 1;
                            }
                            keyTime = System.currentTimeMillis();
                            flashHighlight();
                        } else if (GameState.isFlagSet(GameState.KEY_UP) && hasSave) {
                            if (--careerStartIndex < 0) {
                                careerStartIndex = 0;
                            }
                            keyTime = System.currentTimeMillis();
                            flashHighlight();
                        }
                        if (GameState.isFlagSet(GameState.KEY_FIRE) || GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) {
                            if (careerStartIndex == 0) {
                                // New career with no save. Points, money, name and selection are
                                // reset, and slots 0 and 1 are seeded from rows 0 and 1. It then
                                // goes through the fade and shutter into the career menu, state
                                // 17.
                                if (!hasSave) {
                                    upgradePoints = 0;
                                    for (int car = 0; car < 2; car++) {
                                        for (int stat = 0; stat < 5; stat++) {
                                            System.arraycopy(DEFAULT_CAR_STATS[car], stat, garageStats, car * 5 + stat, 1);
                                        }
                                    }
                                    savedName = new char[]{'P', 'L', 'A', 'Y', 'E', 'R'};
                                    trackIndex = 0;
                                    eventIndex = 0;
                                    eventListOpen = false;
                                    newEventHint = false;
                                    newTrackHint = false;
                                    RaceScreen.money = 0;
                                    pendingState = 17;
                                    fadeTo((byte) 14);
                                } else {
                                    pendingState = 17;
                                    fadeTo((byte) 14);
                                }
                            } else if (careerStartIndex == 1 && saveExists) {
                                showConfirm((byte) 2, Main.texts[75]);
                            }
                            GameState.clearFlag(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT);
                            keyTime = System.currentTimeMillis();
                        }
                        // Back goes to the main menu.
                        if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                            keyTime = System.currentTimeMillis();
                            fadeTo((byte) 1);
                        }
                    }
                }
                next = GameState.menuScreen;
                break;
            case 4:
                {
                    updateBlink();
                    // The slide advances 40 pixels every 50 ms and stops once it reaches the
                    // screen width.
                    if (System.currentTimeMillis() > slideTime) {
                        if ((slideOffset += 40) >= ViewportBounds.getSmallWidth()) {
                            sliding = false;
                        }
                        slideTime = System.currentTimeMillis() + 50L;
                    }
                    if (inputDelayTime != 0L && System.currentTimeMillis() > inputDelayTime) {
                        inputDelayTime = 0L;
                    }
                    // A chosen event starts here on the next update. Quick race goes straight to
                    // the race screen without state 16's image setup. Career races only unlocked
                    // events, saves first, and enters state 16, whose next update returns
                    // raceScreen.
                    if (startRace) {
                        byte selected = getSelectedEvent();
                        if (!careerMode) {
                            currentEvent = selected;
                            eventListOpen = false;
                            RaceScreen.bonusActive = false;
                            next = GameState.raceScreen;
                            break;
                        }
                        if (isUnlocked(selected)) {
                            currentEvent = selected;
                            eventListOpen = false;
                            saveGame();
                            setState((byte) 16);
                        } else {
                            startRace = false;
                        }
                        RaceScreen.bonusActive = false;
                    }
                    if (System.currentTimeMillis() > keyTime) {
                        // While the progress panel shows, navigation is blocked; only fire (to
                        // dismiss) and back are handled.
                        if (!showProgress) {
                            if (eventListOpen) {
                                // The event list wraps: up from event 0 goes to eventCount - 1,
                                // which is 2 here.
                                if (GameState.isFlagSet(GameState.KEY_UP)) {
                                    if (--eventIndex < 0) {
                                        eventIndex = (byte) (eventCount - 1);
                                    }
                                    keyTime = System.currentTimeMillis();
                                    flashHighlight();
                                    tickerX = ViewportBounds.getSmallWidth();
                                } else if (GameState.isFlagSet(GameState.KEY_DOWN)) {
                                    if (++eventIndex >= eventCount) {
                                        eventIndex = 0;
                                    }
                                    keyTime = System.currentTimeMillis();
                                    flashHighlight();
                                    tickerX = ViewportBounds.getSmallWidth();
                                }
                            } else if (GameState.isFlagSet(GameState.KEY_LEFT) && !sliding) {
                                if (--trackIndex < 0) {
                                    trackIndex = 0;
                                } else {
                                    slideOffset = 0;
                                    sliding = true;
                                }
                                eventIndex = 0;
                                eventCount = (byte) TRACK_EVENTS[trackIndex].length;
                                keyTime = System.currentTimeMillis();
                            } else if (GameState.isFlagSet(GameState.KEY_RIGHT) && !sliding) {
                                if (++trackIndex > TRACK_EVENTS.length - 1) {
                                    trackIndex = (byte) (TRACK_EVENTS.length - 1);
                                } else {
                                    slideOffset = 0;
                                    sliding = true;
                                }
                                eventIndex = 0;
                                eventCount = (byte) TRACK_EVENTS[trackIndex].length;
                                keyTime = System.currentTimeMillis();
                            }
                        }
                        if (GameState.isFlagSet(GameState.KEY_FIRE) || GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) {
                            keyTime = System.currentTimeMillis();
                            // Fire either dismisses the progress panel, requests a race from the
                            // open list, or opens the track's list.
                            if (showProgress) {
                                showProgress = false;
                            } else if (eventListOpen) {
                                byte selected = getSelectedEvent();
                                // Quick race allows every event; career only allows unlocked ones.
                                if (!careerMode || isUnlocked(selected)) {
                                    startRace = true;
                                }
                                // Subtracting eventIndex from the selected event gives the track's
                                // first event, trackIndex * 3.
                                byte firstEvent = (byte) (getSelectedEvent() - eventIndex);
                                if (newEventHint && firstEvent == currentEvent + 1 && isUnlocked(selected)) {
                                    newEventHint = false;
                                }
                            } else {
                                // The list opens in career only if at least one of the track's
                                // three events is unlocked.
                                boolean firstOpen = isUnlocked((byte) (getSelectedEvent() - eventIndex));
                                boolean secondOpen = isUnlocked((byte) (getSelectedEvent() + 1 - eventIndex));
                                boolean thirdOpen = isUnlocked((byte) (getSelectedEvent() + 2 - eventIndex));
                                boolean canOpen = true;
                                if (!firstOpen && careerMode && !secondOpen && !thirdOpen) {
                                    canOpen = false;
                                }
                                if (canOpen) {
                                    eventListOpen = true;
                                    tickerX = ViewportBounds.getSmallWidth();
                                    if (newTrackHint && trackIndex == currentEvent / 3 + 1) {
                                        newTrackHint = false;
                                    }
                                    eventCount = (byte) TRACK_EVENTS[trackIndex].length;
                                }
                            }
                            // Any fire action pushes inputDelayTime 1024 ms ahead.
                            inputDelayTime = System.currentTimeMillis() + 1024L;
                            GameState.clearFlag(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT);
                        }
                        if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                            keyTime = System.currentTimeMillis();
                            // Back closes an open list and resets it to its first event; from the
                            // map it fades to the garage, state 20.
                            if (eventListOpen) {
                                eventListOpen = false;
                                eventIndex = 0;
                            } else {
                                fadeTo((byte) 20);
                            }
                            inputDelayTime = System.currentTimeMillis() + 1024L;
                            GameState.clearFlag(GameState.KEY_SOFT_RIGHT);
                        }
                    }
                    next = GameState.menuScreen;
                    break;
                }
            case 5:
                // Commit runs at the top of the update after the confirm key, so render showed the
                // confirm text in between. The edited stats become the slot's stats and the
                // remaining points are kept. The save is written and the screen returns through
                // fade and shutter to state 17.
                if (statsConfirmed) {
                    System.arraycopy(editStats, 0, carStats, 0, carStats.length);
                    upgradePoints = editPoints;
                    for (int stat = 0; stat < 5; stat++) {
                        System.arraycopy(carStats, stat, garageStats, carSlot * 5 + stat, 1);
                    }
                    saveGame();
                    pendingState = 17;
                    fadeTo((byte) 14);
                }
                updateBlink();
                // Raising costs RaceTrack.upgradeCosts at the current level, and lowering refunds the
                // cost of the level below, so points round-trip exactly. A stat cannot drop below
                // its saved level or rise above 8. Right and fire both raise.
                if (System.currentTimeMillis() > keyTime) {
                    // Works on a local copy, written back to statIndex after all keys are handled.
                    // Up and down wrap between the five stats.
                    int stat = statIndex;
                    if (GameState.isFlagSet(GameState.KEY_DOWN)) {
                        if (++stat >= 5) {
                            stat = 0;
                        }
                        keyTime = System.currentTimeMillis();
                    } else if (GameState.isFlagSet(GameState.KEY_UP)) {
                        if (--stat < 0) {
                            stat = 4;
                        }
                        keyTime = System.currentTimeMillis();
                    } else if (!GameState.isFlagSet(GameState.KEY_RIGHT) && !GameState.isFlagSet(GameState.KEY_FIRE)) {
                        if (GameState.isFlagSet(GameState.KEY_LEFT)) {
                            if (editStats[stat] > carStats[stat]) {
                                // Example: lowering a stat from 4 to 3 refunds upgradeCosts[3],
                                // the same amount that raising it from 3 to 4 cost.
                                byte cost = RaceTrack.upgradeCosts[editStats[stat] - 1];
                                editStats[stat]--;
                                editPoints += cost;
                            }
                            keyTime = System.currentTimeMillis();
                        }
                    } else {
                        if (editStats[stat] < 8) {
                            byte cost = RaceTrack.upgradeCosts[editStats[stat]];
                            if (editPoints >= cost) {
                                editStats[stat]++;
                                editPoints -= cost;
                            }
                        }
                        keyTime = System.currentTimeMillis();
                        // Raising clears fire and left soft, so a fire press cannot also count as
                        // the confirm below.
                        GameState.clearFlag(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT);
                    }
                    statIndex = (byte) stat;
                    // Left soft confirms, and the commit happens on the next update. Right soft
                    // leaves without copying editStats anywhere.
                    if (GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) {
                        keyTime = System.currentTimeMillis();
                        statsConfirmed = true;
                    } else if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                        keyTime = System.currentTimeMillis();
                        pendingState = 17;
                        fadeTo((byte) 14);
                    }
                }
                next = GameState.menuScreen;
                break;
            case 6:
                if (!transitioning && !fading) {
                    updateBlink();
                    if (System.currentTimeMillis() > keyTime) {
                        if (GameState.isFlagSet(GameState.KEY_DOWN)) {
                            // Two rows that wrap: 0 is sound, 1 is language.
                            if (++optionsIndex >= 2) {
                                optionsIndex = 0;
                            }
                            keyTime = System.currentTimeMillis();
                        } else if (GameState.isFlagSet(GameState.KEY_UP)) {
                            if (--optionsIndex < 0) {
                                optionsIndex = 1;
                            }
                            keyTime = System.currentTimeMillis();
                        }
                        if (GameState.isFlagSet(GameState.KEY_LEFT) || GameState.isFlagSet(GameState.KEY_RIGHT)) {
                            if (optionsIndex == 0) {
                                toggleSound();
                            } else {
                                // Left moves the language forward and right moves it back, both
                                // wrapping within 0 to 4. Main.texts is replaced at once, so the
                                // screen redraws in the new language.
                                if (GameState.isFlagSet(GameState.KEY_LEFT)) {
                                    if (++language >= 5) {
                                        language = 0;
                                    }
                                } else if (GameState.isFlagSet(GameState.KEY_RIGHT) && --language < 0) {
                                    language = 4;
                                }
                                Main.texts = loadTexts(languageFiles[language]);
                            }
                            keyTime = System.currentTimeMillis();
                        }
                        // Fire acts like left, but leaves keyTime unchanged.
                        if (GameState.isFlagSet(GameState.KEY_FIRE) || GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) {
                            if (optionsIndex == 0) {
                                toggleSound();
                            } else {
                                if (++language >= 5) {
                                    language = 0;
                                }
                                Main.texts = loadTexts(languageFiles[language]);
                            }
                        }
                        if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                            keyTime = System.currentTimeMillis();
                            fadeTo((byte) 1);
                        }
                    }
                }
                next = GameState.menuScreen;
                break;
            case 7:
                if (!transitioning && !fading) {
                    updateBlink();
                    if (System.currentTimeMillis() > keyTime) {
                        if (GameState.isFlagSet(GameState.KEY_LEFT)) {
                            // Pages clamp at the first and last page, with no wrap.
                            if (helpPage > 0) {
                                helpPage--;
                            }
                            keyTime = System.currentTimeMillis();
                        } else if (GameState.isFlagSet(GameState.KEY_RIGHT)) {
                            if (helpPage < HELP_PAGE_COUNT - 1) {
                                helpPage++;
                            }
                            keyTime = System.currentTimeMillis();
                        }
                        if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                            keyTime = System.currentTimeMillis();
                            fadeTo((byte) 1);
                        }
                    }
                }
                next = GameState.menuScreen;
                break;
            case 8:
                next = updateExitScreen();
                break;
            case 9:
                if (System.currentTimeMillis() > keyTime) {
                    // Quit prompt: left soft returns to the main menu, right soft goes to the exit
                    // screen.
                    if (GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) {
                        keyTime = System.currentTimeMillis();
                        fadeTo((byte) 1);
                        GameState.clearFlag(GameState.KEY_SOFT_LEFT);
                    }
                    if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                        keyTime = System.currentTimeMillis();
                        setState((byte) 8);
                        GameState.clearFlag(GameState.KEY_SOFT_RIGHT);
                    }
                }
                next = GameState.menuScreen;
                break;
            case 10:
                if (!transitioning && !fading) {
                    updateBlink();
                    if (System.currentTimeMillis() > keyTime) {
                        if (GameState.isFlagSet(GameState.KEY_DOWN)) {
                            if (++soundMenuIndex >= 2) {
                                soundMenuIndex = 0;
                            }
                            keyTime = System.currentTimeMillis() + 200L;
                            flashHighlight();
                        } else if (GameState.isFlagSet(GameState.KEY_UP)) {
                            if (--soundMenuIndex < 0) {
                                soundMenuIndex = 1;
                            }
                            keyTime = System.currentTimeMillis() + 200L;
                            flashHighlight();
                        }
                        // soundMenuIndex is set to 1 before left and right are checked, so they
                        // act on the sound row.
                        soundMenuIndex = 1;
                        if (GameState.isFlagSet(GameState.KEY_LEFT)) {
                            if (soundMenuIndex == 0) {
                                if (++language >= 5) {
                                    language = 0;
                                }
                                Main.texts = loadTexts(languageFiles[language]);
                            } else if (soundMenuIndex == 1) {
                                toggleSound();
                            }
                            keyTime = System.currentTimeMillis() + 200L;
                            flashHighlight();
                        } else if (GameState.isFlagSet(GameState.KEY_RIGHT)) {
                            if (soundMenuIndex == 0) {
                                if (--language < 0) {
                                    language = 4;
                                }
                                Main.texts = loadTexts(languageFiles[language]);
                            } else if (soundMenuIndex == 1) {
                                toggleSound();
                            }
                            keyTime = System.currentTimeMillis() + 200L;
                            flashHighlight();
                        }
                        if (GameState.isFlagSet(GameState.KEY_SOFT_LEFT) || GameState.isFlagSet(GameState.KEY_FIRE)) {
                            keyTime = System.currentTimeMillis() + 200L;
                            // Fire leaves this screen according to moreGamesMode: 1 goes to the
                            // quit prompt, 2 to the exit screen, 0 back to the main menu.
                            if (moreGamesMode != 0) {
                                if (moreGamesMode == 1) {
                                    setState((byte) 9);
                                } else {
                                    setState((byte) 8);
                                }
                            } else {
                                fadeTo((byte) 1);
                            }
                        }
                    }
                }
                next = GameState.menuScreen;
                break;
            case 11:
                updateBlink();
                if (System.currentTimeMillis() > keyTime) {
                    if (GameState.isFlagSet(GameState.KEY_UP)) {
                        if (--confirmIndex < 0) {
                            confirmIndex = 1;
                        }
                        keyTime = System.currentTimeMillis();
                    } else if (GameState.isFlagSet(GameState.KEY_DOWN)) {
                        if (++confirmIndex >= 2) {
                            confirmIndex = 0;
                        }
                        keyTime = System.currentTimeMillis();
                    }
                    // the quit-career prompt is answered at once
                    if (GameState.isFlagSet(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT)
                            || confirmText == Main.texts[74]) {
                        if (confirmText == Main.texts[74]) {
                            // confirmIndex 1 means yes, so the quit-career prompt always returns
                            // confirmed true to state 17.
                            confirmIndex = 1;
                        }
                        keyTime = System.currentTimeMillis();
                        GameState.clearFlag(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT);
                        // Setting the return state runs its setup, which reads confirmed and
                        // confirmAnswered.
                        confirmed = confirmIndex != 0;
                        confirmAnswered = true;
                        setState(confirmReturnState);
                    }
                }
                next = GameState.menuScreen;
                break;
            case 12:
                if (!transitioning && !fading) {
                    updateBlink();
                    if (System.currentTimeMillis() > aboutScrollTime) {
                        // Text scrolls up 3 pixels per update. When every line is above the top
                        // (lines times line height, minus scroll, below 0), the scroll restarts at
                        // half the screen height below the top.
                        aboutScroll += 3;
                        aboutScrollTime = System.currentTimeMillis();
                        if (aboutLines * (Main.smallFont.lineHeight + Main.smallFont.lineGap) - aboutScroll < 0) {
                            aboutScroll = -ViewportBounds.getSmallHeight() >> 1;
                        }
                    }
                    if (System.currentTimeMillis() > keyTime && GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                        keyTime = System.currentTimeMillis();
                        GameState.clearFlag(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT);
                        fadeTo((byte) 1);
                    }
                }
                next = GameState.menuScreen;
                break;
            case 13:
                // After a race with no unlock flags, it goes to track select. The flags are all
                // false there, so advanceEvent only opens the list. Any flag shows the unlock
                // screen first.
                if (!carUnlocked && !trackCompleted && !eventUnlocked && !trackUnlocked) {
                    setState((byte) 4);
                    advanceEvent();
                } else {
                    setState((byte) 18);
                }
                next = GameState.menuScreen;
                break;
            case 14:
                // shutterOpening is forced true on every update. The offset therefore grows 10 per
                // tick, and at a quarter of the width (60 on a 240-pixel screen) the shutter ends
                // and pendingState is entered. Callers set pendingState before fadeTo(14).
                shutterOpening = true;
                if (System.currentTimeMillis() > shutterTime) {
                    shutterOffset += 10;
                    if (!shutterOpening) {
                        if ((shutterOffset += 15) >= ViewportBounds.getSmallWidth()) {
                            shutterOffset = 0;
                            shutterOpening = true;
                        }
                    } else if (shutterOffset >= ViewportBounds.getSmallWidth() >> 2) {
                        shutterOffset = 0;
                        shutterOpening = false;
                        transitioning = false;
                        setState(pendingState);
                    }
                    shutterTime = System.currentTimeMillis() + 5L;
                }
                shutterOpening = true;
                next = GameState.menuScreen;
                break;
            case 15:
                if (System.currentTimeMillis() > shutterTime) {
                    // fadeLevel starts at 0, so the first pass through here clamps it and enters
                    // fadeTarget. state 15 therefore lasts until shutterTime passes, then one
                    // update.
                    if ((fadeLevel -= 10) <= 0) {
                        fadeLevel = 0;
                        if (!fadeDone) {
                            fadeDone = true;
                        }
                    }
                    if (fadeDone) {
                        setState(fadeTarget);
                    }
                }
                next = GameState.menuScreen;
                break;
            case 16:
                next = GameState.raceScreen;
                break;
            case 17:
                updateBlink();
                if (System.currentTimeMillis() > keyTime) {
                    // Up skips item 1. Career wraps below 0 to 3, while quick race clamps at 0.
                    if (GameState.isFlagSet(GameState.KEY_UP)) {
                        if (--careerMenuItem == 1) {
                            careerMenuItem--;
                        }
                        if (!careerMode && careerMenuItem < 0) {
                            careerMenuItem = 0;
                        }
                        if (!careerMode) {
                            if (careerMenuItem < 0) {
                                careerMenuItem = 0;
                            }
                        } else if (careerMenuItem < 0) {
                            careerMenuItem = 3;
                        }
                        keyTime = System.currentTimeMillis();
                        flashHighlight();
                    } else if (GameState.isFlagSet(GameState.KEY_DOWN)) {
                        // Down skips item 1 and wraps past 3 to 0. In quick race, item 2 and above
                        // also return to 0, so only item 0 is reachable there.
                        if (++careerMenuItem == 1) {
                            careerMenuItem++;
                        }
                        if (careerMenuItem >= 4) {
                            careerMenuItem = 0;
                        }
                        if (!careerMode && careerMenuItem >= 2) {
                            careerMenuItem = 0;
                        }
                        keyTime = System.currentTimeMillis();
                        flashHighlight();
                    } else if (GameState.isFlagSet(GameState.KEY_FIRE) || GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) {
                        // Item 0 fades to the garage. Item 2 opens the upgrade screen directly and
                        // clears the upgrade hint. Item 3 fades to the stats screen.
                        if (careerMenuItem == 0) {
                            fadeTo((byte) 20);
                        } else if (careerMenuItem == 2) {
                            newUnlockHint = false;
                            setState((byte) 5);
                        } else if (careerMenuItem == 3) {
                            fadeTo((byte) 19);
                        }
                        GameState.clearFlag(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT);
                    }
                    if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                        keyTime = System.currentTimeMillis();
                        // Back from career asks texts[74], which is answered at once with yes, so
                        // enterCareerMenu saves and goes to state 2. Quick race goes to the main
                        // menu.
                        if (careerMode) {
                            showConfirm((byte) 17, Main.texts[74]);
                        } else {
                            fadeTo((byte) 1);
                        }
                    }
                }
                next = GameState.menuScreen;
                break;
            case 18:
                updateBlink();
                if (GameState.isFlagSet(GameState.KEY_SOFT_LEFT) || GameState.isFlagSet(GameState.KEY_FIRE)) {
                    keyTime = System.currentTimeMillis();
                    // Clearing menuLoaded forces loadMenuResources to reload everything, since the
                    // race replaced the image set.
                    menuLoaded = false;
                    loadMenuResources();
                    // advanceEvent moves the selection to the new event or track. setState(4) then
                    // closes the list and reads the unlock flags, so the list is reopened after it
                    // and the flags are cleared last.
                    advanceEvent();
                    setState((byte) 4);
                    // A new event reopens the list on it; a new track stays on the map.
                    if (!trackUnlocked) {
                        boolean firstOpen = isUnlocked((byte) (getSelectedEvent() - eventIndex));
                        boolean secondOpen = isUnlocked((byte) (getSelectedEvent() + 1 - eventIndex));
                        boolean thirdOpen = isUnlocked((byte) (getSelectedEvent() + 2 - eventIndex));
                        boolean canOpen = true;
                        if (!firstOpen && careerMode && !secondOpen && !thirdOpen) {
                            canOpen = false;
                        }
                        if (canOpen) {
                            eventListOpen = true;
                            tickerX = ViewportBounds.getSmallWidth();
                            if (newTrackHint && trackIndex == currentEvent / 3 + 1) {
                                newTrackHint = false;
                            }
                            eventCount = (byte) TRACK_EVENTS[trackIndex].length;
                        }
                    }
                    eventUnlocked = false;
                    trackUnlocked = false;
                    carUnlocked = false;
                    trackCompleted = false;
                    GameState.clearFlag(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT);
                }
                next = GameState.menuScreen;
                break;
            case 19:
                if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                    // Back from stats returns to the career menu.
                    fadeTo((byte) 17);
                }
                next = GameState.menuScreen;
                break;
            case 20:
                if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                    fadeTo((byte) 17);
                } else if (!GameState.isFlagSet(GameState.KEY_SOFT_LEFT) && !GameState.isFlagSet(GameState.KEY_FIRE)) {
                    if (GameState.isFlagSet(GameState.KEY_LEFT)) {
                        tickerX = ViewportBounds.getSmallWidth();
                        // Moving left into car 1 to 4 starts the strip at -cellWidth and eases it
                        // to 0. The cursor stays in the middle cell except at the first car, where
                        // it goes to the left cell.
                        carIndex--;
                        variantIndex = 0;
                        if (carIndex < 0) {
                            carIndex = 0;
                        } else if (carIndex == 0) {
                            carCursor = -1;
                            firstCarShown = 0;
                            carScroll = 0;
                        } else if (carIndex == 5) {
                            carCursor = 0;
                            firstCarShown = carIndex - 1;
                            carScroll = 0;
                        } else {
                            carCursor = 0;
                            firstCarShown = carIndex - 1;
                            carScroll = -carCellWidth;
                        }
                        GameState.clearFlag(GameState.KEY_LEFT);
                    } else if (GameState.isFlagSet(GameState.KEY_RIGHT)) {
                        tickerX = ViewportBounds.getSmallWidth();
                        // Moving right to the last car moves the cursor to the right cell.
                        // Otherwise the strip starts one cell ahead, and firstCarShown is
                        // corrected once the scroll reaches 0.
                        carIndex++;
                        variantIndex = 0;
                        if (carIndex >= 7) {
                            carIndex = 6;
                        } else if (carIndex == 6) {
                            carCursor = 1;
                            firstCarShown = carIndex - 2;
                            carScroll = 0;
                        } else if (carIndex == 1) {
                            carCursor = 0;
                            firstCarShown = carIndex - 1;
                            carScroll = 0;
                        } else {
                            carCursor = 0;
                            firstCarShown = carIndex - 2;
                            carScroll = carCellWidth;
                        }
                        GameState.clearFlag(GameState.KEY_RIGHT);
                    } else if (GameState.isFlagSet(GameState.KEY_UP)) {
                        // Variants clamp within the car's variant count.
                        if (--variantIndex < 0) {
                            variantIndex = 0;
                        }
                        GameState.clearFlag(GameState.KEY_UP);
                    } else if (GameState.isFlagSet(GameState.KEY_DOWN)) {
                        if (++variantIndex >= CAR_VARIANTS[carIndex].length) {
                            variantIndex = CAR_VARIANTS[carIndex].length - 1;
                        }
                        GameState.clearFlag(GameState.KEY_DOWN);
                    }
                } else {
                    // Fire on the already selected car confirms it for racing and returns to track
                    // select.
                    if (carIndex == selectedCar && variantIndex == selectedVariant) {
                        RaceTrack.carType = carIndex;
                        RaceTrack.carVariant = variantIndex;
                        fadeTo((byte) 4);
                    } else if (isCarOwned(carIndex, variantIndex)) {
                        selectedCar = carIndex;
                        selectedVariant = variantIndex;
                        if (careerMode) {
                            equippedCar = carIndex;
                            equippedVariant = variantIndex;
                        }
                        showMessage(147);
                    } else {
                        // Buying example: car 1 variant 2 costs 13000. With 15000 money, bit 2 of
                        // ownedVariants[1] is set and 2000 money is left.
                        short price = carPrices[carIndex][variantIndex];
                        if (RaceScreen.money >= price) {
                            showMessage(144);
                            ownedVariants[carIndex] |= 1 << variantIndex;
                            RaceScreen.money -= price;
                            selectedCar = carIndex;
                            selectedVariant = variantIndex;
                            if (careerMode) {
                                equippedCar = carIndex;
                                equippedVariant = variantIndex;
                            }
                        } else {
                            showMessage(143);
                        }
                    }
                    GameState.clearFlag(GameState.KEY_SOFT_LEFT | GameState.KEY_FIRE);
                }
                // The strip moves 10 pixels per update toward 0. A cell 60 pixels wide takes six
                // updates.
                if (carScroll < 0) {
                    if ((carScroll += 10) > 0) {
                        carScroll = 0;
                    }
                } else if (carScroll > 0) {
                    if ((carScroll -= 10) < 0) {
                        carScroll = 0;
                    }
                    // At the end of a right slide, firstCarShown moves on by one so the settled
                    // strip matches the new car.
                    if (carScroll == 0) {
                        firstCarShown = carIndex - 1;
                    }
                }
                next = GameState.menuScreen;
                break;
            default:
                break;
        }
        // Highlight pulse example: from 128 it rises 144, 160, up to 200, then falls by 16 down to
        // 32 and rises again.
        if (highlightFading) {
            if ((highlightAlpha -= 16) < 32) {
                highlightAlpha = 32;
                highlightFading = false;
            }
        } else if ((highlightAlpha += 16) > 200) {
            highlightAlpha = 200;
            highlightFading = true;
        }
        // Clears every key after each update, so each press is handled by one update at most.
        clearInput();
        return next;
    }

    /**
     * Resets the canvas soft-key array, the canvas key state and all GameState key flags.
     */
    public static void clearInput() {
        for (int i = 0; i < GameCanvas.softKeys.length; i++) {
            GameCanvas.softKeys[i] = false;
        }
        GameCanvas.clearKeys();
        GameState.clearFlag(GameState.ALL_KEYS);
    }

    /**
     * Draws the current state. The prompt and shutter states first draw another state underneath
     * by switching state temporarily.
     */
    public final void render(Graphics graphics) {
        switch (state) {
            case 0:
                {
                    int stage = splashStage;
                    if (stage < 3) {
                        Engine.fillScreen(graphics, SPLASH_COLORS[stage]);
                        if (stage == 0) {
                            // Cleared here and set after drawing, which tells tick a frame of this
                            // step was shown.
                            splashDrawn = false;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
                            switch (splashStep) {
                                case -1:
                                    graphics.setColor(16777215);
                                    graphics.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
                                    break;
                                case 1:
                                case 5:
                                    graphics.drawImage(null, 0, 0, 20);
                                    break;
                                case 2:
                                    graphics.drawImage(null, 0, 0, 20);
                                    break;
                                case 3:
                                    graphics.drawImage(null, 0, 0, 20);
                                    // Ring 0 is drawn from step start. The glow is drawn only
                                    // while it is being built, during its first 150 units.
                                    drawRing(graphics, 0, splashTime, 0, stepStartTime, 0 + ringX, 0 + ringY);
                                    if (splashTime - stepStartTime < 150L) {
                                        // The 70 by 70 glow is offset by 35 so it is centred on
                                        // the ring, and drawn with alpha processing.
                                        graphics.drawRGB(glowPixels[0], 0, 70, 0 + ringX - 35, 0 + ringY - 35, 70, 70, true);
                                    }
                                    if (splashTime - stepStartTime > 150L) {
                                        // Ring 1 is 150 units younger and 10 levels lighter.
                                        drawRing(graphics, 1, splashTime - 150L, -10, stepStartTime, 0 + ringX, 0 + ringY);
                                        if (splashTime - 150L - stepStartTime < 100L) {
                                            graphics.drawRGB(glowPixels[1], 0, 70, 0 + ringX - 35, 0 + ringY - 35, 70, 70,
                                                    true);
                                        }
                                    }
                                    break;
                                case 4:
                                    graphics.drawImage(null, 0, 0, 20);
                                    break;
                                default:
                                    break;
                            }
                            splashDrawn = true;
                        } else if (stage == 2) {
                            Engine.drawSprite(SPLASH_FRAMES[stage], SPLASH_POSITIONS[stage][0], SPLASH_POSITIONS[stage][1], 0, 0);
                            // Anchor 3, horizontal and vertical centre, places the sprite's first
                            // image at the middle of the 240 by 320 screen.
                            graphics.drawImage(Engine.images[Engine.spriteTable[SPLASH_FRAMES[stage]][0]][0], 120, 160, 3);
                        }
                        // The loading prompt blinks, showing only in the second half of each
                        // second.
                        if (stage == 2 && System.currentTimeMillis() % 1000L > 500L) {
                            Engine.drawText(graphics, 2, Main.texts[244], ViewportBounds.getSmallHalfWidth(), 5 * ViewportBounds.getSmallHalfHeight() / 3, 1);
                        }
                    }
                    return;
                }
            case 1:
                {
                    if (!exiting) {
                        drawBackground(graphics);
                        Engine.drawSprite(328, ViewportBounds.getSmallWidth() - Engine.images[Engine.spriteTable[328][0]][0].getWidth() >> 1,
                                (ViewportBounds.getSmallHeight() >> 3) + (ViewportBounds.getSmallHeight() >> 4), 0, 0);
                        graphics.setColor(16777215);
                        int label = menuIndex;
                        // Maps the menu index to a titleSprite label frame. With moreGamesMode 0,
                        // indices 2, 3 and 4 show labels 4, 2 and 3. Otherwise index 2 shows the
                        // more-games image instead of a label, and 3, 4 and 5 show labels 4, 2 and
                        // 3.
                        if (moreGamesMode == 0 && label >= 2) {
                            label++;
                        }
                        if (moreGamesMode == 0) {
                            if (menuIndex == 2) {
                                label = 4;
                            } else if (menuIndex == 3) {
                                label = 2;
                            } else if (menuIndex == 4) {
                                label = 3;
                            }
                        } else if (menuIndex == 2) {
                            graphics.drawImage(GameCanvas.moreGamesImage, ViewportBounds.getSmallHalfWidth(), MENU_LABEL_Y - 15, 17);
                        } else if (menuIndex == 3) {
                            label = 4;
                        } else if (menuIndex == 4) {
                            label = 2;
                        } else if (menuIndex == 5) {
                            label = 3;
                        }
                        if (moreGamesMode != 1 || menuIndex != 2) {
                            titleSprite.draw(graphics, label, 0L, ViewportBounds.getSmallHalfWidth(), MENU_LABEL_Y - 13, 0, false);
                        }
                        // A left arrow appears except on the first item, and a right arrow except
                        // on the last reachable item.
                        if (menuIndex != 0) {
                            arrowSprite.draw(graphics, 0, System.currentTimeMillis(), ARROW_CENTER_X - 14, ARROW_Y, 0, true);
                        }
                        if (moreGamesMode != 0 && menuIndex < menuItemCount - 1
                                || moreGamesMode == 0 && menuIndex < menuItemCount - 2) {
                            arrowSprite.draw(graphics, 1, System.currentTimeMillis(), ARROW_CENTER_X + 14, ARROW_Y, 0, true);
                        }
                        // The first two soft-key images sit in the bottom corners of the 240 by
                        // 320 screen.
                        graphics.drawImage(GameCanvas.softkeyImages[0], 0, 320 - GameCanvas.softkeyImages[0].getHeight(), 0);
                        graphics.drawImage(GameCanvas.softkeyImages[1], 240 - GameCanvas.softkeyImages[1].getWidth(),
                                320 - GameCanvas.softkeyImages[1].getHeight(), 0);
                    }
                    return;
                }
            case 2:
                {
                    int width = ViewportBounds.getSmallWidth();
                    drawBackground(graphics);
                    titleSprite.draw(graphics, 0, 0L, TITLE_X, TITLE_Y, 0, false);
                    drawSoftkey(graphics, 0, RIGHT_SOFTKEY_X);
                    // The left soft label is hidden when the delete row is chosen and no save
                    // store exists, since fire does nothing then.
                    if (saveExists || careerStartIndex != 1) {
                        drawSoftkey(graphics, 2, LEFT_SOFTKEY_X);
                    }
                    if (!transitioning) {
                        Engine.drawPanel(0, ViewportBounds.getSmallHeight() >> 2, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight() / 4 * 3 - ViewportBounds.getSmallHeight() / 4);
                        Engine.drawSprite(392, 0, ViewportBounds.getSmallHeight() >> 2, 0, 0);
                        Engine.drawSprite(327, 0, ViewportBounds.getSmallHeight() >> 2, 0, 0);
                        Engine.drawSprite(327, 0, (ViewportBounds.getSmallHeight() >> 2) * 3, 0, 0);
                        // The highlight and the two arrow sprites follow the selected row, 23
                        // pixels apart.
                        drawHighlight(graphics, 0, FIRST_ROW_Y + ROW_HEIGHT * careerStartIndex - 2, ViewportBounds.getSmallWidth(),
                                Engine.lineHeights[2] - 2);
                        Engine.drawSprite(391, width >> 3, FIRST_ROW_Y + ROW_HEIGHT * careerStartIndex, 0, 0);
                        Engine.drawSprite(390, width - (width >> 3) - (width >> 6), FIRST_ROW_Y + ROW_HEIGHT * careerStartIndex,
                                0, 0);
                        // Without a save there is only the new-career row.
                        if (!hasSave) {
                            Engine.drawText(graphics, 2, Main.texts[32], width >> 1, FIRST_ROW_Y, 1);
                            break;
                        }
                        // resetCareer leaves savedName null, so the default name is restored
                        // before any save reads it.
                        if (savedName == null || savedName.length < 6) {
                            savedName = new char[]{'P', 'L', 'A', 'Y', 'E', 'R'};
                        }
                        Engine.drawText(graphics, 2, Main.texts[35], width >> 1, FIRST_ROW_Y, 1);
                        Engine.drawText(graphics, 2, Main.texts[34], width >> 1, FIRST_ROW_Y + ROW_HEIGHT, 1);
                        break;
                    }
                    // During the shutter, only the loading text is shown, and only when there is
                    // no save.
                    if (!hasSave) {
                        Engine.drawText(graphics, 2, Main.texts[72], ViewportBounds.getSmallHalfWidth(), ViewportBounds.getSmallHeight() - (ViewportBounds.getSmallHeight() >> 3), 1);
                    }
                    return;
                }
            case 4:
                {
                    drawBackground(graphics);
                    graphics.setColor(16777215);
                    int width = ViewportBounds.getSmallWidth();
                    int height = ViewportBounds.getSmallHeight();
                    // A chosen event shows the waiting text until the next update starts the race.
                    if (startRace) {
                        Engine.drawText(Engine.graphics, 2, Main.texts[73], width >> 1, height - (height >> 3) + 7, 1);
                    }
                    drawSoftkey(graphics, 0, RIGHT_SOFTKEY_X);
                    boolean canSelect = true;
                    // The left soft label shows only if fire would do something: the track has an
                    // open event and the selected event is unlocked.
                    if (!showProgress) {
                        boolean firstOpen = isUnlocked((byte) (getSelectedEvent() - eventIndex));
                        boolean secondOpen = isUnlocked((byte) (getSelectedEvent() + 1 - eventIndex));
                        boolean thirdOpen = isUnlocked((byte) (getSelectedEvent() + 2 - eventIndex));
                        if (!firstOpen && careerMode && !secondOpen && !thirdOpen) {
                            canSelect = false;
                        }
                    }
                    if (!isUnlocked(getSelectedEvent()) && careerMode) {
                        canSelect = false;
                    }
                    if (canSelect) {
                        drawSoftkey(graphics, 2, LEFT_SOFTKEY_X);
                    }
                    sliding = false;
                    if (!eventListOpen) {
                        Engine.drawSprite(TRACK_ICON_IDS[0], 0, TRACK_AREA_Y + 9 + TRACK_OFFSET_Y, 0, 0);
                        for (int track = 0; track < TRACK_ICON_IDS.length; track++) {
                            int frame;
                            // Track icon frame 0 shows a locked track, whose first event is locked
                            // in career; frame 1 shows an open one.
                            if (!isUnlocked((byte) (track * 3)) && careerMode) {
                                frame = 0;
                            } else {
                                frame = 1;
                            }
                            // Positions are given for a 176-pixel layout and scaled by width /
                            // 176. On a 240-pixel screen track 0 lands at x 96 * 240 / 176 = 130.
                            trackSprite.draw(graphics, frame, System.currentTimeMillis(),
                                    trackIconPositions[track << 1] * ViewportBounds.getSmallWidth() / 176,
                                    TRACK_AREA_Y + 9 + TRACK_OFFSET_Y
                                            + trackIconPositions[(track << 1) + 1] * ViewportBounds.getSmallWidth() / 176, 0, true);
                            if (careerMode) {
                                // Frame 2 marks the newest open track: the last track once it is
                                // open, or an open track whose next track is still locked.
                                if (track == TRACK_ICON_IDS.length - 1 && isUnlocked((byte) (track * 3))) {
                                    trackSprite.draw(graphics, 2, System.currentTimeMillis(),
                                            trackIconPositions[track << 1] * ViewportBounds.getSmallWidth() / 176,
                                            TRACK_AREA_Y + 9 + TRACK_OFFSET_Y
                                                    + trackIconPositions[(track << 1) + 1] * ViewportBounds.getSmallWidth() / 176, 0, true);
                                } else if (isUnlocked((byte) (track * 3)) && !isUnlocked((byte) ((track + 1) * 3))) {
                                    trackSprite.draw(graphics, 2, System.currentTimeMillis(),
                                            trackIconPositions[track << 1] * ViewportBounds.getSmallWidth() / 176,
                                            TRACK_AREA_Y + 9 + TRACK_OFFSET_Y
                                                    + trackIconPositions[(track << 1) + 1] * ViewportBounds.getSmallWidth() / 176, 0, true);
                                }
                            }
                            // Frame 3 marks the selected track.
                            if (track == trackIndex) {
                                trackSprite.draw(graphics, 3, System.currentTimeMillis(),
                                        trackIconPositions[track << 1] * ViewportBounds.getSmallWidth() / 176,
                                        TRACK_AREA_Y + 9 + TRACK_OFFSET_Y
                                                + trackIconPositions[(track << 1) + 1] * ViewportBounds.getSmallWidth() / 176, 0, true);
                            }
                        }
                    } else {
                        // The list view clips drawing to the list area.
                        graphics.setClip(0, TRACK_AREA_Y + 9, width, (height >> 2) + (height >> 3));
                        Engine.drawPanel(0, ViewportBounds.getSmallHeight() >> 2, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight() / 4 * 3 - ViewportBounds.getSmallHeight() / 4);
                        Engine.drawSprite(392, 0, ViewportBounds.getSmallHeight() >> 2, 0, 0);
                    }
                    if (!eventListOpen) {
                        titleSprite.draw(graphics, 33 + trackIndex, 0L, width >> 1, TRACK_NAME_Y + TRACK_OFFSET_Y - 8, 0,
                                false);
                    }
                    boolean locked = false;
                    if (!isUnlocked(getSelectedEvent()) && careerMode) {
                        locked = true;
                    }
                    if (!eventListOpen && locked) {
                        Engine.drawSprite(510, width >> 1, TRACK_NAME_Y + TRACK_OFFSET_Y + Engine.spriteTable[510][4] - 10, 0, 0);
                    }
                    if (showProgress) {
                        byte highest = getHighestUnlocked();
                        // Example: with event 7 the highest unlocked, this shows 7 / 3 = 2 tracks
                        // done and 3 - 7 % 3 = 2 events left.
                        int tracksDone = highest / 3;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(Main.texts[PROGRESS_TEXT_IDS[0]]);
                        buffer.append(tracksDone);
                        buffer.append(Main.texts[PROGRESS_TEXT_IDS[1]]);
                        buffer.append(Main.texts[PROGRESS_TEXT_IDS[2]]);
                        buffer.append(3 - highest % 3);
                        buffer.append(Main.texts[PROGRESS_TEXT_IDS[3]]);
                        // Bit 18 is set only by completing the last track, and then the finished
                        // text replaces the counts.
                        if (isUnlocked(EVENT_COUNT)) {
                            buffer.delete(0, buffer.length());
                            buffer.append(Main.texts[251]);
                        }
                        Engine.drawWrapped(graphics, buffer.toString(), 1, (height >> 2) + Engine.lineHeights[2] - 3,
                                width - 1, 2, Engine.lineHeights[2] - 3, 0, buffer.length());
                    } else if (!eventListOpen) {
                        if (trackIndex > 0) {
                            Engine.drawSprite(388, 2, TRACK_NAME_Y + TRACK_OFFSET_Y - 10, 0, 0);
                        }
                        if (trackIndex < TRACK_EVENTS.length - 1) {
                            Engine.drawSprite(389, ViewportBounds.getSmallWidth() - 20, TRACK_NAME_Y + TRACK_OFFSET_Y - 10, 0, 0);
                        }
                    }
                    Engine.drawSprite(327, 0, TRACK_AREA_Y + 1 + TRACK_OFFSET_Y + 4, 0, 0);
                    // In career the band above the list shows the best and target scores of the
                    // selected event. The clip is widened to the full screen for it, then
                    // restored.
                    if (careerMode && eventListOpen) {
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        graphics.setClip(0, 0, 240, 320);
                        Engine.fillTranslucent(graphics, 0, TRACK_AREA_Y - ((height >> 4) + (height >> 5)), width,
                                TRACK_AREA_Y + 1 + TRACK_OFFSET_Y - (TRACK_AREA_Y - ((height >> 4) + (height >> 5))) + 1,
                                -1157627904);
                        Engine.drawText(graphics, 2,
                                new StringBuffer().append(Main.texts[25])
                                        .append(Integer.toString(bestScores[trackIndex * 3 + eventIndex])).toString(), 2,
                                TRACK_AREA_Y - ((height >> 4) + (height >> 6)), 4);
                        Engine.drawText(graphics, 2,
                                new StringBuffer().append(Main.texts[19])
                                        .append(Integer.toString(TARGET_SCORES[trackIndex * 3 + eventIndex])).toString(),
                                width - 2, TRACK_AREA_Y - ((height >> 4) + (height >> 6)), 8);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    if (eventListOpen) {
                        // The highlight follows eventIndex on 19-pixel steps, while names sit on
                        // 20-pixel steps and lock icons on 18-pixel steps.
                        drawHighlight(graphics, 0, EVENT_LIST_Y + 19 * (eventIndex + 1) + 3 + 1, width,
                                Engine.lineHeights[2] - 2);
                        for (int row = 0; row < eventCount; row++) {
                            byte event = (byte) (getSelectedEvent() - eventIndex + row);
                            Engine.drawText(graphics, 1, Main.texts[TRACK_EVENTS[trackIndex][row]], width >> 1,
                                    EVENT_LIST_Y + 20 * (row + 1), 1);
                            if (!isUnlocked(event) && careerMode) {
                                Engine.drawSprite(510, width >> 1, EVENT_LIST_Y + (18 * (row + 1) + 12) + 4, 0, 0);
                            }
                        }
                        // Descriptions start at text 133, one per event position.
                        drawTicker(graphics, Main.texts[133 + eventIndex],
                                TRACK_NAME_Y + TRACK_OFFSET_Y + Main.smallFont.lineHeight + Main.smallFont.lineGap + 15);
                    }
                    if (eventListOpen) {
                        titleSprite.draw(graphics, 12, 0L, TITLE_X, TITLE_Y, 0, false);
                        break;
                    }
                    if (careerMode) {
                        titleSprite.draw(graphics, 11, 0L, TITLE_X, TITLE_Y, 0, false);
                        break;
                    }
                    titleSprite.draw(graphics, 11, 0L, TITLE_X, TITLE_Y, 0, false);
                    return;
                }
            case 5:
                drawUpgrade(graphics);
                return;
            case 6:
                {
                    drawBackground(graphics);
                    int centerX = ViewportBounds.getSmallHalfWidth();
                    titleSprite.draw(graphics, 4, 0L, TITLE_X, TITLE_Y, 0, false);
                    drawSoftkey(graphics, 24, LEFT_SOFTKEY_X);
                    drawSoftkey(graphics, 0, RIGHT_SOFTKEY_X);
                    if (!transitioning) {
                        drawMenuPanel();
                        // Highlight at OPTIONS_Y + 36 for row 0 and + 72 for row 1, less 2 pixels;
                        // that is 136 or 172 on a 320-pixel screen.
                        drawHighlight(graphics, 0, OPTIONS_Y + 18 * (2 * optionsIndex + 2) - 2, ViewportBounds.getSmallWidth(),
                                Engine.lineHeights[2] - 2);
                        // texts[16] is shown when sound is on and texts[17] when it is off.
                        int soundText = soundOn ? 4 : 5;
                        int y = OPTIONS_Y + 18;
                        Engine.drawText(graphics, 2, Main.texts[89], centerX, y - 10, 1);
                        y += 18;
                        Engine.drawText(graphics, 2, Main.texts[soundText + 12], centerX, y, 1);
                        // The language row, 36 below, shows the language's own name.
                        Engine.drawText(graphics, 2, Main.texts[90], centerX, y + 36, 1);
                        // The side arrows move down 36 pixels per row to the selected one.
                        y += 36 * optionsIndex;
                        Engine.drawSprite(390, ViewportBounds.getSmallWidth() >> 2, y, 0, 0);
                        Engine.drawSprite(391, ViewportBounds.getSmallWidth() - (ViewportBounds.getSmallWidth() >> 2), y, 0, 0);
                    }
                    return;
                }
            case 7:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
                    int width = ViewportBounds.getSmallWidth();
                    int height = ViewportBounds.getSmallHeight();
                    titleSprite.draw(graphics, 2, 0L, TITLE_X, TITLE_Y, 0, false);
                    drawSoftkey(graphics, 0, RIGHT_SOFTKEY_X);
                    if (!transitioning) {
                        Engine.drawWrapped(graphics, Main.texts[HELP_TEXT_IDS[helpPage]], 5, 0, width - 10, 2, HELP_LINE_HEIGHT,
                                2, Main.texts[HELP_TEXT_IDS[helpPage]].length());
                    }
                    // The page counter reads "page/23", with arrows only where another page
                    // exists.
                    Engine.drawText(graphics, 2,
                            new StringBuffer().append(helpPage + 1).append("/").append(HELP_PAGE_COUNT).toString(),
                            width - (width >> 2), height - (height >> 2) + (height >> 5), 1);
                    if (helpPage > 0) {
                        Engine.drawSprite(390, width - (width >> 2) - (width >> 3), height - (height >> 2) + (height >> 5), 0, 0);
                    }
                    if (helpPage < HELP_PAGE_COUNT - 1) {
                        Engine.drawSprite(391, width - (width >> 2) + (width >> 3), height - (height >> 2) + (height >> 5), 0, 0);
                    }
                    return;
                }
            case 8:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
                    // The exit image is drawn only once loaded, which setState(8) requests for
                    // moreGamesMode 2.
                    if (GameCanvas.exitImage != null) {
                        graphics.drawImage(GameCanvas.exitImage, 120, 160, 3);
                    }
                    graphics.drawImage(GameCanvas.softkeyImages[5], 0, 320 - GameCanvas.softkeyImages[5].getHeight(), 0);
                    graphics.drawImage(GameCanvas.softkeyImages[4], 240 - GameCanvas.softkeyImages[4].getWidth(),
                            320 - GameCanvas.softkeyImages[4].getHeight(), 0);
                    return;
                }
            case 9:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
                    graphics.drawImage(GameCanvas.softkeyImages[2], 0, 320 - GameCanvas.softkeyImages[2].getHeight(), 0);
                    graphics.drawImage(GameCanvas.softkeyImages[3], 240 - GameCanvas.softkeyImages[3].getWidth(),
                            320 - GameCanvas.softkeyImages[3].getHeight(), 0);
                    graphics.setColor(16777215);
                    // A fixed prompt text, centred, with both quit soft-key images.
                    Engine.drawOutlinedText(graphics, 2, "\u786e\u8ba4\u9000\u51fa", ViewportBounds.getSmallHalfWidth(), ViewportBounds.getSmallHalfHeight(), 3, 0);
                    return;
                }
            case 10:
                {
                    drawBackground(graphics);
                    titleSprite.draw(graphics, 4, 0L, TITLE_X, TITLE_Y, 0, false);
                    drawSoftkey(graphics, 8, LEFT_SOFTKEY_X);
                    if (!transitioning) {
                        drawMenuPanel();
                        Engine.drawText(graphics, 2, Main.texts[89], SOUND_MENU_X, SOUND_MENU_Y + (SOUND_ROW_HEIGHT << 2), 1);
                        int y = SOUND_MENU_Y + SOUND_ROW_HEIGHT * 5;
                        y += 5;
                        // Only the sound row is highlighted, since the index is held at 1.
                        if (soundMenuIndex == 1) {
                            drawHighlight(graphics, 0, y - 2, ViewportBounds.getSmallWidth(), Engine.lineHeights[2] - 2);
                            Engine.drawSprite(390, ViewportBounds.getSmallWidth() >> 2, y, 0, 0);
                            Engine.drawSprite(391, ViewportBounds.getSmallWidth() - (ViewportBounds.getSmallWidth() >> 2), y, 0, 0);
                        }
                        Engine.drawText(graphics, 2, !soundOn ? Main.texts[17] : Main.texts[16], SOUND_MENU_X, y, 1);
                    }
                    return;
                }
            case 11:
                {
                    // the screen that asked is drawn underneath
                    state = confirmReturnState;
                    drawBackground(graphics);
                    state = 11;
                    // The quit-career prompt draws nothing over the background, because tick
                    // answers it on its first update.
                    if (confirmText != Main.texts[74]) {
                        int width = ViewportBounds.getSmallWidth();
                        int height = ViewportBounds.getSmallHeight();
                        Engine.drawPanel(0, ViewportBounds.getSmallHeight() >> 2, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight() / 4 * 3 - ViewportBounds.getSmallHeight() / 4);
                        Engine.drawSprite(392, 0, ViewportBounds.getSmallHeight() >> 2, 0, 0);
                        Engine.drawSprite(327, 0, height >> 2, 0, 0);
                        Engine.drawSprite(327, 0, (height >> 2) * 3 + 1, 0, 0);
                        if (confirmIndex == 0) {
                            // The highlight and arrow sit on the first answer row for index 0, and
                            // 18 pixels lower for index 1.
                            drawHighlight(graphics, 0, height >> 1, width, Engine.lineHeights[2]);
                            Engine.drawSprite(391, width >> 2, (height >> 1) + 3, 0, 0);
                        } else {
                            drawHighlight(graphics, 0, (height >> 1) + 13 + 5, width, Engine.lineHeights[2]);
                            Engine.drawSprite(391, width >> 2, (height >> 1) + 13 + 3 + 5, 0, 0);
                        }
                        Engine.drawText(graphics, 1, confirmText, width >> 1, (height >> 2) + (height >> 3), 1);
                        Engine.drawText(graphics, 1, Main.texts[207], width >> 1, (height >> 1) - 4 + 3, 1);
                        Engine.drawText(graphics, 1, Main.texts[206], width >> 1, (height >> 1) + 13 - 4 + 8, 1);
                        drawSoftkey(graphics, 2, LEFT_SOFTKEY_X);
                    }
                    return;
                }
            case 12:
                {
                    int height = ViewportBounds.getSmallHeight();
                    drawBackground(graphics);
                    titleSprite.draw(graphics, 3, 0L, TITLE_X, TITLE_Y, 0, false);
                    drawSoftkey(graphics, 0, RIGHT_SOFTKEY_X);
                    if (!transitioning) {
                        Engine.drawPanel(0, ViewportBounds.getSmallHeight() >> 2, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight() / 4 * 3 - ViewportBounds.getSmallHeight() / 4);
                        Engine.drawSprite(392, 0, ViewportBounds.getSmallHeight() >> 2, 0, 0);
                        // The text starts at the panel top minus aboutScroll. Starting at -160
                        // therefore places it 160 pixels lower, and it moves up as the scroll
                        // grows.
                        int y = (height >> 2) + 0 - aboutScroll;
                        graphics.setClip(0, (height >> 2) + (height >> 5), ViewportBounds.getSmallWidth(),
                                (height >> 2) * 3 - (height >> 4) - (height >> 2) - 3);
                        aboutLines = Engine.drawWrapped(graphics, Main.texts[48], 2, y, ViewportBounds.getSmallWidth() - 4, 2,
                                Engine.lineHeights[2], 1, Main.texts[48].length());
                        Engine.drawSprite(327, 0, height >> 2, 0, 0);
                        Engine.drawSprite(327, 0, (height >> 2) * 3, 0, 0);
                    }
                    return;
                }
            case 13:
                drawCredits(graphics);
                return;
            case 14:
                drawTransition(graphics);
                return;
            case 15:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
                    // The background sprite is not drawn while heading to the garage, which draws
                    // its own background.
                    if (fadeTarget != 20) {
                        Engine.drawSprite(405, 0, 0, 0, 0);
                    }
                    return;
                }
            case 16:
                return;
            case 17:
                {
                    int width = ViewportBounds.getSmallWidth();
                    int height = ViewportBounds.getSmallHeight();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                    drawBackground(graphics);
                    if (!transitioning) {
                        drawMenuPanel();
                        if (careerMode) {
                            // Career items 2 and 3 use rows 1 and 2. Quick race has only item 0,
                            // drawn two rows down and 15 pixels up.
                            int row = careerMenuItem > 1 ? careerMenuItem - 1 : careerMenuItem;
                            drawHighlight(graphics, 0, CAREER_MENU_Y + CAREER_ROW_HEIGHT * row - 2, ViewportBounds.getSmallWidth(),
                                    Engine.lineHeights[2] - 2);
                            Engine.drawSprite(391, width >> 4, CAREER_MENU_Y + CAREER_ROW_HEIGHT * row, 0, 0);
                            Engine.drawSprite(390, width - (width >> 4) - (width >> 6), CAREER_MENU_Y + CAREER_ROW_HEIGHT * row,
                                    0, 0);
                        } else {
                            drawHighlight(graphics, 0,
                                    -15 + CAREER_MENU_Y + CAREER_ROW_HEIGHT * careerMenuItem + (CAREER_ROW_HEIGHT << 1) - 2,
                                    ViewportBounds.getSmallWidth(), Engine.lineHeights[2] - 2);
                            Engine.drawSprite(391, width >> 4,
                                    -15 + CAREER_MENU_Y + CAREER_ROW_HEIGHT * careerMenuItem + (CAREER_ROW_HEIGHT << 1), 0, 0);
                            Engine.drawSprite(390, width - (width >> 4),
                                    -15 + CAREER_MENU_Y + CAREER_ROW_HEIGHT * careerMenuItem + (CAREER_ROW_HEIGHT << 1), 0, 0);
                        }
                        if (careerMode) {
                            Engine.drawText(graphics, 2, Main.texts[38], width >> 1, CAREER_MENU_Y, 1);
                        } else {
                            Engine.drawText(graphics, 2, Main.texts[38], width >> 1,
                                    CAREER_MENU_Y + (CAREER_ROW_HEIGHT << 1) - 15, 1);
                        }
                        if (careerMode) {
                            // The pulsing hint marks the upgrade row while an unlock is pending
                            // and the row is not selected.
                            if (newUnlockHint && careerMenuItem != 2) {
                                int hintY = CAREER_MENU_Y + (CAREER_ROW_HEIGHT << 1) - 2 - CAREER_ROW_HEIGHT;
                                int hintHeight = Engine.lineHeights[2] - 2;
                                if (careerMode) {
                                    Engine.fillTranslucent(graphics, 0, hintY, width, hintHeight, 187 + (highlightAlpha << 24));
                                }
                            }
                            Engine.drawText(graphics, 2, Main.texts[39], width >> 1,
                                    CAREER_MENU_Y + (CAREER_ROW_HEIGHT << 1) - CAREER_ROW_HEIGHT, 1);
                            Engine.drawText(graphics, 2, Main.texts[40], width >> 1,
                                    CAREER_MENU_Y + CAREER_ROW_HEIGHT * 3 - CAREER_ROW_HEIGHT, 1);
                        }
                        if (careerMode) {
                            titleSprite.draw(graphics, 0, 0L, TITLE_X, TITLE_Y, 0, false);
                        } else {
                            titleSprite.draw(graphics, 1, 0L, TITLE_X, TITLE_Y, 0, false);
                        }
                        drawSoftkey(graphics, 0, RIGHT_SOFTKEY_X);
                        drawSoftkey(graphics, 2, LEFT_SOFTKEY_X);
                    }
                    return;
                }
            case 18:
                drawUnlockScreen(graphics);
                return;
            case 19:
                {
                    drawBackground(graphics);
                    titleSprite.draw(graphics, 7, 0L, TITLE_X, TITLE_Y, 0, false);
                    Engine.drawText(graphics, 2, Main.texts[41], STATS_LABEL_X, STATS_Y + STATS_ROW_HEIGHT, 8);
                    // Completion percent, total score, upgrade points and money, computed in
                    // setState(19) except the last two.
                    Engine.drawText(graphics, 2,
                            new StringBuffer().append(String.valueOf(completionPercent)).append(Main.texts[46]).toString(),
                            STATS_VALUE_X, STATS_Y + STATS_ROW_HEIGHT, 4);
                    Engine.drawText(graphics, 2, Main.texts[45], STATS_LABEL_X, STATS_Y + (STATS_ROW_HEIGHT << 1), 8);
                    Engine.drawText(graphics, 2, String.valueOf(totalScore), STATS_VALUE_X, STATS_Y + (STATS_ROW_HEIGHT << 1), 4);
                    Engine.drawText(graphics, 2, Main.texts[31], STATS_LABEL_X, STATS_Y + STATS_ROW_HEIGHT * 3, 8);
                    Engine.drawText(graphics, 2, String.valueOf(upgradePoints), STATS_VALUE_X, STATS_Y + STATS_ROW_HEIGHT * 3, 4);
                    Engine.drawText(graphics, 2, Main.texts[247], STATS_LABEL_X, STATS_Y + (STATS_ROW_HEIGHT << 2), 8);
                    Engine.drawWrapped(graphics, new StringBuffer().append("").append(RaceScreen.money).toString(),
                            STATS_VALUE_X, STATS_Y + (STATS_ROW_HEIGHT << 2), ViewportBounds.getSmallWidth() >> 1, 2, Engine.lineHeights[2], 0,
                            String.valueOf(RaceScreen.money).length());
                    drawSoftkey(graphics, 0, RIGHT_SOFTKEY_X);
                    return;
                }
            case 20:
                drawGarage(graphics);
                break;
            default:
                break;
        }
    }

    private static void setState(byte newState) {
        // Each state change restarts menu sound clip 1 when sound is on and another player is
        // current. This happens even while the guard below returns.
        if (soundOn && SoundPlayer.currentPlayer != 1) {
            SoundPlayer.getInstance().playSound(1);
        }
        if (changingState) {
            return;
        }
        changingState = true;
        state = newState;
        try {
            switch (newState) {
                case 0:
                    // The splash starts at stage 1, whose zero budget ends it on the next tick and
                    // leads to the loading stage.
                    splashStage = 1;
                    splashRemaining = SPLASH_DURATIONS[splashStage];
                    Engine.addWantedImages(new short[]{13, 14, 69});
                    Engine.setLoading(true);
                    Engine.loadStep();
                    try {
                        DataInputStream stream = ResourceReader.openResource("BitMap.bin");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] chunk = new byte[100];
                        // The font file is read in 100-byte chunks into memory before BitmapFont
                        // parses it.
                        for (int read = stream.read(chunk); read != -1; read = stream.read(chunk)) {
                            bytes.write(chunk, 0, read);
                        }
                        stream.close();
                        Main.largeFont = BitmapFont.load(bytes.toByteArray(), false, 80);
                        saveExists = false;
                        checkSaveExists();
                        // A save found on the device is loaded once, before the texts.
                        if (saveExists && !hasSave) {
                            loadGame();
                        }
                        // language is -1 only on a first start without a loaded save.
                        if (language == -1) {
                            language = 0;
                        }
                        Main.texts = loadTexts("langcn.dat");
                        Engine.loadStep();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The small font reuses the same file and is loaded only if it is missing.
                    if (Main.smallFont == null) {
                        try {
                            DataInputStream stream = ResourceReader.openResource("BitMap.bin");
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] chunk = new byte[100];
                            for (int read = stream.read(chunk); read != -1; read = stream.read(chunk)) {
                                bytes.write(chunk, 0, read);
                            }
                            stream.close();
                            Main.smallFont = BitmapFont.load(bytes.toByteArray(), false, 80);
                            Engine.loadStep();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Engine.flush();
                    titleSprite = Main.loadSprite("font.ajo");
                    Engine.setLoading(false);
                    menuLoaded = false;
                    break;
                case 1:
                    // Returning from the main menu's quit prompt with yes exits instead of showing
                    // the menu.
                    if (confirmAnswered) {
                        confirmAnswered = false;
                        if (confirmed) {
                            changingState = false;
                            exitGame();
                            GameState.clearFlag(GameState.KEY_SOFT_LEFT);
                            break;
                        }
                    }
                    menuIndex = 0;
                    // Without a save the raced slot is 0.
                    if (!hasSave) {
                        carSlot = 0;
                    }
                    keyTime = System.currentTimeMillis();
                    if (!careerMode) {
                        trackIndex = 0;
                    }
                    loadMenuResources();
                    break;
                case 2:
                    // Returning from the delete prompt with yes removes the store, resets the
                    // career in memory and updates saveExists. The index returns to the first row.
                    if (confirmAnswered) {
                        confirmAnswered = false;
                        if (confirmed) {
                            changingState = false;
                            deleteStore("Dderby");
                            resetCareer();
                            checkSaveExists();
                            careerStartIndex = 0;
                            break;
                        }
                    }
                    saveCheckTime = System.currentTimeMillis() + 500L;
                    careerStartIndex = 0;
                    keyTime = System.currentTimeMillis();
                    break;
                case 4:
                    slideOffset = 0;
                    sliding = false;
                    keyTime = System.currentTimeMillis();
                    if (eventIndex != 0) {
                        eventListOpen = true;
                    }
                    // The progress panel shows on entering career track select, but not right
                    // after a race.
                    if (careerMode && !afterRace) {
                        showProgress = true;
                    } else {
                        showProgress = false;
                    }
                    afterRace = false;
                    // The map is shown on entry; state 18 reopens the list afterwards when needed.
                    eventListOpen = false;
                    startRace = false;
                    highlightAlpha = 128;
                    highlightFading = false;
                    inputDelayTime = 0L;
                    if (trackUnlocked) {
                        newEventIndex = (byte) ((currentEvent + 3) / 3 * 3);
                    } else if (eventUnlocked) {
                        newEventIndex = (byte) (currentEvent + 1);
                    }
                    // In career the selection is pulled back to the highest unlocked event.
                    // Example: highest 7 gives track 7 / 3 = 2 and event 7 % 3 = 1.
                    if (trackIndex * 3 + eventIndex > getHighestUnlocked() && careerMode) {
                        eventIndex = (byte) (getHighestUnlocked() % 3);
                        trackIndex = (byte) (getHighestUnlocked() / 3);
                    }
                    break;
                case 5:
                    // The upgrade screen edits copies of the slot's stats. editStats starts equal
                    // to carStats, so lowering stops at the saved level.
                    System.arraycopy(garageStats, carSlot * 5, carStats, 0, carStats.length);
                    System.arraycopy(carStats, 0, editStats, 0, editStats.length);
                    keyTime = System.currentTimeMillis();
                    Engine.images[63][0].getWidth();
                    editPoints = upgradePoints;
                    statsConfirmed = false;
                    break;
                case 6:
                    keyTime = System.currentTimeMillis();
                    break;
                case 7:
                    keyTime = System.currentTimeMillis();
                    helpPage = 0;
                    break;
                case 8:
                    menuLoaded = false;
                    // Exit images load only for moreGamesMode 2, and only the first time.
                    if (moreGamesMode == 2 && !exitImagesLoaded) {
                        Engine.addWantedImages(new short[]{72, 73, 74, 75, 15, 80});
                        Engine.setLoading(true);
                        Engine.flush();
                        exitImagesLoaded = true;
                    }
                    break;
                case 9:
                    keyTime = System.currentTimeMillis();
                    break;
                case 10:
                    keyTime = System.currentTimeMillis();
                    loadMenuResources();
                    break;
                case 11:
                    keyTime = System.currentTimeMillis();
                    confirmed = false;
                    break;
                case 12:
                    keyTime = System.currentTimeMillis();
                    // Same start as aboutScroll: -160 on a 320-pixel screen.
                    aboutScroll = -ViewportBounds.getSmallHeight() >> 1;
                    aboutLines = 0;
                    break;
                case 13:
                    creditsScroll = 0;
                    // Progress from submitScore is saved as soon as the post-race flow starts.
                    saveGame();
                    keyTime = System.currentTimeMillis();
                    afterRace = true;
                    break;
                case 14:
                    keyTime = System.currentTimeMillis();
                    transitioning = true;
                    // The shutter draws pendingState underneath, so states 10 and 13 need the menu
                    // images before the first frame.
                    if (pendingState == 10 || pendingState == 13) {
                        loadMenuResources();
                    }
                    break;
                case 15:
                    fadeDone = false;
                    fading = false;
                    fadeLevel = 0;
                    keyTime = System.currentTimeMillis();
                    break;
                case 16:
                    // Selects the image set the race needs and releases the rest.
                    Engine.setWantedImages(new short[]{59, 15, 11, 56, 64, 65, 66, 67, 68, 62, 61});
                    Engine.flush();
                    break;
                case 17:
                    enterCareerMenu();
                    break;
                case 18:
                    {
                        // Line count: one for a completed track. A new track adds three (track
                        // name, first event name, closing text), plus one when that track is track
                        // 1. Otherwise a new event adds one.
                        int lineCount = 0;
                        if (trackCompleted) {
                            lineCount++;
                        }
                        if (trackUnlocked) {
                            lineCount += 3;
                            if (currentEvent / 3 + 1 == 1) {
                                lineCount++;
                            }
                        } else if (eventUnlocked) {
                            lineCount++;
                        }
                        // Nothing unlocked but a car shows texts[30] alone.
                        if (lineCount > 0) {
                            unlockLines = new String[lineCount];
                        } else {
                            unlockLines = new String[1];
                            unlockLines[0] = Main.texts[30];
                        }
                        int line = 0;
                        if (trackCompleted) {
                            // Example: clearing event 2 after events 0 and 1 completes track 0 and
                            // opens track 1. Five lines result: completed, track 1's name, the
                            // first event's name, texts[29] and texts[243].
                            line = 1;
                            unlockLines[0] = Main.texts[23];
                        }
                        if (trackUnlocked) {
                            unlockLines[line++] = new StringBuffer().append(Main.texts[28]).append(" : ")
                                    .append(Main.texts[TRACK_NAME_IDS[currentEvent / 3 + 1]]).toString();
                            unlockLines[line++] = new StringBuffer().append(Main.texts[20]).append(" : ")
                                    .append(Main.texts[EVENT_NAME_IDS[0]]).toString();
                            if (currentEvent / 3 + 1 == 1) {
                                unlockLines[line++] = Main.texts[29];
                            }
                            unlockLines[line] = Main.texts[243];
                            break;
                        }
                        // A single new event fills the line after any completion line.
                        if (eventUnlocked) {
                            unlockLines[line] = new StringBuffer().append(Main.texts[20]).append(" : ")
                                    .append(Main.texts[EVENT_NAME_IDS[(currentEvent + 1) % 3]]).toString();
                        }
                        break;
                    }
                case 19:
                    keyTime = System.currentTimeMillis();
                    statsEvent = currentEvent % 3;
                    totalScore = getTotalScore();
                    if (hasSave) {
                        // Example: highest unlocked 8 with some score gives 9 events, 9 * 100 / 18
                        // = 50 percent, capped at 100.
                        int eventsDone = getHighestUnlocked();
                        if (totalScore != 0) {
                            eventsDone++;
                        }
                        int percent = eventsDone * 100 / EVENT_COUNT;
                        if (percent > 100) {
                            percent = 100;
                        }
                        completionPercent = (byte) percent;
                    }
                    break;
                case 20:
                    tickerX = ViewportBounds.getSmallWidth();
                    // The garage opens on the car last set for racing. The strip cursor and first
                    // cell are placed the same way as when moving to that car.
                    carIndex = RaceTrack.carType;
                    variantIndex = RaceTrack.carVariant;
                    selectedCar = equippedCar;
                    selectedVariant = equippedVariant;
                    carCellWidth = menuSprite.getFrameWidth(1);
                    keyTime = 0L;
                    carScroll = 0;
                    if (carIndex == 0) {
                        carCursor = -1;
                        firstCarShown = 0;
                    } else if (carIndex == 6) {
                        carCursor = 1;
                        firstCarShown = carIndex - 2;
                    } else {
                        carCursor = 0;
                        firstCarShown = carIndex - 1;
                    }
                    // RaceScreen.carSlot is the car slot byte, four from the end.
                    RaceScreen.carData = getCarData();
                    // The slot byte is four from the end of getCarData's array.
                    RaceScreen.carSlot = RaceScreen.carData[RaceScreen.carData.length - 4];
                    break;
                default:
                    break;
            }
            changingState = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Black loading screen. The dot string has 1 + 2 * loadingDots characters, and loadingDots
     * counts 0 to 19 and wraps.
     */
    public static void drawLoading(Graphics graphics) {
        int width = ViewportBounds.getSmallWidth();
        int height = ViewportBounds.getSmallHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);
        String dots = ".";
        for (int i = 0; i < Engine.loadingDots; i++) {
            dots = new StringBuffer().append(dots).append("..").toString();
        }
        graphics.drawString(dots, ViewportBounds.getSmallHalfWidth(), ViewportBounds.getSmallHeight() - (ViewportBounds.getSmallHeight() >> 2), 17);
        if (Main.texts != null) {
            try {
                // Text failures are caught here, so the loading frame still completes.
                Engine.drawText(graphics, 2, Main.texts[72], ViewportBounds.getSmallHalfWidth(), ViewportBounds.getSmallHeight() - (ViewportBounds.getSmallHeight() >> 2) - 3, 33);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        Engine.loadingDots = ++Engine.loadingDots % 20;
    }

    public final void pause() {}

    public final void resume() {
        // Sound restarts on resume only when nothing is loading.
        if (!Engine.isLoading()) {
            SoundPlayer.getInstance().playSound(1);
        }
    }

    /**
     * Makes the next update go to the main menu; submitScore clears it again.
     */
    public static void returnToMenu() {
        backToMenu = true;
    }

    /**
     * Records a finished career race. A best score only changes when it meets the event's target,
     * so a best of 0 means the event was never cleared. Clearing can award a car, complete a track
     * and unlock the next event. The flags raised here are read by state 13 and the unlock
     * screen, and cleared in state 18.
     */
    public static void submitScore(int score) {
        if (!careerMode) {
            return;
        }
        backToMenu = false;
        lastScore = score;
        if (careerMode) {
            byte event = currentEvent;
            // The best score is raised only when the score both beats it and reaches the target.
            if (lastScore > bestScores[event] && lastScore >= TARGET_SCORES[event]) {
                bestScores[event] = lastScore;
            }
            if (lastScore >= TARGET_SCORES[event]) {
                // these events hand out a new car the first time they are cleared
                if ((event == 4 || event == 10 || event == 15) && !isUnlocked((byte) (event + 1))) {
                    // The new slot starts as a copy of the current car's stats and gets two random
                    // one-level raises. When the chosen stat is already 8, the first stat is
                    // raised instead, if it is below 8. Example: copying {2,2,1,1,1} with picks 3
                    // and 3 gives {2,2,1,3,1}.
                    System.arraycopy(carStats, 0, garageStats, nextCarSlot * 5, 5);
                    for (int i = 0; i < 2; i++) {
                        int stat = Math.abs(GameCanvas.randomBelow(5));
                        if (garageStats[nextCarSlot * 5 + stat] < 8) {
                            garageStats[nextCarSlot * 5 + stat]++;
                        } else if (garageStats[nextCarSlot * 5] < 8) {
                            garageStats[nextCarSlot * 5]++;
                        }
                    }
                    nextCarSlot++;
                    carUnlocked = true;
                }
                int track = event / 3;
                // A track counts as completed when its three best scores meet their targets and
                // the next track's first event is still locked, so this happens once per track.
                if (bestScores[track * 3] >= TARGET_SCORES[track * 3]
                        && bestScores[track * 3 + 1] >= TARGET_SCORES[track * 3 + 1]
                        && bestScores[track * 3 + 2] >= TARGET_SCORES[track * 3 + 2]
                        && !isUnlocked((byte) (track * 3 + 3))) {
                    if ((upgradePoints += 10) > 20) {
                        upgradePoints = 20;
                    }
                    trackCompleted = true;
                    newUnlockHint = true;
                    unlock((byte) (track * 3 + 3));
                    // Completing the last track sets bit 18, but trackUnlocked stays false because
                    // there is no track past the sixth.
                    if (track * 3 + 3 < EVENT_COUNT) {
                        trackUnlocked = true;
                        newEventHint = true;
                        newTrackHint = true;
                    }
                }
                // Clearing the first or second event of a track opens the next event in that
                // track.
                if (event % 3 != 2 && !isUnlocked((byte) (event + 1))) {
                    unlock((byte) (event + 1));
                    newEventHint = true;
                }
            }
        }
    }

    /**
     * Eleven bytes: the five current stats, then currentEvent, upgradePoints, carSlot, 0, the
     * sound flag (1 or 0) and 0.
     */
    public static byte[] getCarData() {
        byte[] data = new byte[carStats.length + 6];
        System.arraycopy(carStats, 0, data, 0, carStats.length);
        data[data.length - 6] = currentEvent;
        data[data.length - 5] = upgradePoints;
        data[data.length - 4] = carSlot;
        data[data.length - 3] = 0;
        data[data.length - 2] = (byte) (soundOn ? 1 : 0);
        data[data.length - 1] = 0;
        return data;
    }

    /**
     * Indexed by currentEvent, which must be 0 to 17.
     */
    public static int getTargetScore() {
        return TARGET_SCORES[currentEvent];
    }

    private static void exitGame() {
        exiting = true;
        Main.instance.exitApp();
    }

    /**
     * Darkness grows with age. At age 200, 320 * 200 / 400 + 10 = 170 is taken off each colour
     * channel. The outer arc starts 50 darker, and drawArc is given a width and height 2 pixels
     * larger than the value.
     */
    private static void drawRing(Graphics graphics, int ring, long time, int shade, long start, int x, int y) {
        int darkening = (int) (320L * (time - start) / 400L) + 10 + shade;
        graphics.setColor(adjustColor(ringColor, -darkening));
        for (int i = 0; i <= 0; i++) {
            graphics.drawArc(x - (ringRadius[ring] >> 1) - 1, y - (ringRadius[ring] >> 1) - 1, ringRadius[ring] + 2,
                    ringRadius[ring] + 2, 0, 360);
        }
        if (ringOuterRadius[ring] > 0) {
            int outerDarkening = (int) (350L * (time - start - 150L) / 200L) + 50 + shade;
            graphics.setColor(adjustColor(ringColor, -outerDarkening));
            for (int i = 0; i <= 0; i++) {
                graphics.drawArc(x - (ringOuterRadius[ring] >> 1) - 1, y - (ringOuterRadius[ring] >> 1) - 1,
                        ringOuterRadius[ring] + 2, ringOuterRadius[ring] + 2, 0, 360);
            }
        }
    }

    /**
     * Paints a filled circle into the ring's 70 by 70 buffer. Its radius grows from 0 to 35 and
     * its colour lightens over 150 units. Pixels outside the circle keep their previous values.
     */
    private static void buildGlow(int ring, long time) {
        int level = (int) (150L * (time - stepStartTime) / 150L);
        int radius = (int) (35L * (time - stepStartTime) / 150L);
        if (level > 255) {
            level = 255;
        }
        int color = adjustColor(glowColor, level);
        int baseAlpha = 200 - level;
        for (int row = 0; row < 70; row++) {
            for (int col = 0; col < 70; col++) {
                int distance = (col - 35) * (col - 35) + (row - 35) * (row - 35);
                if (distance < radius * radius) {
                    // Alpha averages a falloff from the centre with 200 minus the level. Example
                    // at age 75: radius 17, and the centre gets (255 + 125) / 2 = 190. At age 0
                    // the radius is 0, no pixel qualifies, and the division is skipped.
                    int falloff = 255 - distance * 255 / (radius * radius);
                    int alpha = (falloff + baseAlpha) / 2;
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    glowPixels[ring][row * 70 + col] = alpha << 24 | color & 0xffffff;
                }
            }
        }
    }

    /**
     * Writes the same ARGB value into the first fadeLength entries.
     */
    private static void fillFade(int color) {
        for (int i = 0; i < fadeLength; i++) {
            fadePixels[i] = color;
        }
    }

    /**
     * Adds delta to each of red, green and blue, clamping each to 0..255 and keeping alpha.
     * Example: a channel of 200 with delta -170 becomes 30, and one of 100 becomes 0.
     */
    private static int adjustColor(int color, int delta) {
        int blue = (0xff & color) + delta;
        int green = ((0xff00 & color) >> 8) + delta;
        int red = ((0xff0000 & color) >> 16) + delta;
        // The shift sign-extends, but the 0xff mask on return keeps only the alpha byte.
        int alpha = (~0xffffff & color) >> 24;
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        return (0xff & alpha) << 24 | (0xff & red) << 16 | (0xff & green) << 8 | 0xff & blue;
    }

    /**
     * count is not read; each call advances exactly one step and restarts the step clock.
     */
    private static void nextSplashStep(int count) {
        stepStartTime = splashTime;
        splashStep++;
    }

    /**
     * Main menu update. Left and right move within the reachable items without wrapping, fire
     * opens the item, and right soft goes to the quit prompt.
     */
    private static GameState updateMainMenu() {
        if (System.currentTimeMillis() > keyTime) {
            if (GameState.isFlagSet(GameState.KEY_LEFT)) {
                if (--menuIndex < 0) {
                    menuIndex = 0;
                }
                keyTime = System.currentTimeMillis();
            } else if (GameState.isFlagSet(GameState.KEY_RIGHT)) {
                if (++menuIndex >= menuItemCount) {
                    menuIndex = menuItemCount - 1;
                }
                // With moreGamesMode 0 one slot is hidden, so the index stops at 4.
                if (moreGamesMode == 0 && menuIndex >= menuItemCount - 1) {
                    menuIndex = menuItemCount - 2;
                }
                keyTime = System.currentTimeMillis();
            }
            if (!GameState.isFlagSet(GameState.KEY_FIRE) && !GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) {
                if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                    setState((byte) 9);
                }
            } else {
                keyTime = System.currentTimeMillis();
                int item = menuIndex;
                // without the more-games entry the later items move up by one
                if (moreGamesMode == 0 && item >= 2) {
                    item++;
                }
                switch (item) {
                    case 0:
                        // Career restores any slot set aside by a quick race, then runs the
                        // shutter into the career start screen.
                        careerMode = true;
                        if (savedCarSlot != -1) {
                            carSlot = savedCarSlot;
                            savedCarSlot = -1;
                        }
                        pendingState = 2;
                        fadeTo((byte) 14);
                        break;
                    case 1:
                        // Quick race sets the career slot aside, since racing uses carSlot, and
                        // fades to the menu at state 17.
                        careerMode = false;
                        if (hasSave) {
                            savedCarSlot = carSlot;
                        }
                        fadeTo((byte) 17);
                        break;
                    case 2:
                        {
                            // Asks the platform to open the more-games page. A failure is caught
                            // and the menu stays.
                            try {
                                Main.instance.platformRequest("http://games.example/go/more");
                                break;
                            } catch (Exception e) {
                                break;
                            }
                        }
                    case 3:
                        // Options, about and career open through the shutter; help is set
                        // directly.
                        pendingState = 6;
                        fadeTo((byte) 14);
                        break;
                    case 4:
                        setState((byte) 7);
                        break;
                    case 5:
                        pendingState = 12;
                        fadeTo((byte) 14);
                        break;
                    case 6:
                        showConfirm((byte) 1, Main.texts[76]);
                        break;
                    default:
                        break;
                }
            }
            GameState.clearFlag(GameState.KEY_FIRE | GameState.KEY_SOFT_LEFT);
        }
        return GameState.menuScreen;
    }

    /**
     * Maps a label code to its text and draws it at the bottom edge. x below 120 means the left
     * key, drawn 21 pixels further left; otherwise the right key, drawn 21 pixels further right.
     * Unknown codes draw an empty string.
     */
    public static void drawSoftkey(Graphics graphics, int label, int x) {
        String text = "";
        switch (label) {
            case 0:
                text = Main.texts[141];
                break;
            case 2:
                text = Main.texts[140];
                break;
            case 4:
                text = Main.texts[208];
                break;
            case 8:
                text = Main.texts[35];
                break;
            case 18:
                text = Main.texts[6];
                break;
            case 20:
                text = Main.texts[142];
                break;
            case 21:
                text = Main.texts[145];
                break;
            case 22:
                text = Main.texts[34];
                break;
            case 23:
                text = Main.texts[149];
                break;
            case 24:
                text = Main.texts[148];
                break;
            default:
                break;
        }
        int offset = (ViewportBounds.getSmallWidth() >> 5) * 3;
        Engine.drawText(graphics, 2, text, x < 120 ? x - offset : x + offset, 320, x < 120 ? 36 : 40);
    }

    /**
     * Loads the menu images and sprites only when menuLoaded is false; the arrow sprite is loaded
     * only once.
     */
    private static void loadMenuResources() {
        if (!menuLoaded) {
            Engine.setWantedImages(new short[]{7, 15, 11, 12, 51, 54, 50, 53, 8, 56, 63, 77, 64, 65, 62, 66, 61, 70, 80, 81, 85,
                    103, 107});
            Engine.setLoading(true);
            Engine.flush();
            menuSprite = Main.loadSprite("menu.ajo");
            if (arrowSprite == null) {
                arrowSprite = Main.loadSprite("arrow.ajo");
            }
            for (int i = 0; i < 6; i++) {
                AssetLoader.getInstance();
                // Soft-key images are loaded from "1.png" to "6.png" into slots 0 to 5.
                GameCanvas.softkeyImages[i] = AssetLoader.loadImage(new StringBuffer().append(i + 1).append(".png").toString());
            }
            AssetLoader.getInstance();
            GameCanvas.exitImage = AssetLoader.loadImage("last.png");
            AssetLoader.getInstance();
            GameCanvas.moreGamesImage = AssetLoader.loadImage("moreGame.png");
            trackSprite = Main.loadSprite("selecttrack.ajo");
            menuLoaded = true;
        }
    }

    /**
     * Moves text left 4 pixels per draw. The value drawString returns is added to tickerX; once
     * that sum is below 0, the text restarts at the right edge. Main.largeFont's colour is put back
     * afterwards.
     */
    private static void drawTicker(Graphics graphics, String text, int y) {
        int color = Main.largeFont.color;
        String upper = text.toUpperCase();
        if (tickerX + Main.smallFont.drawString(graphics, upper, tickerX, y, 20) < 0) {
            tickerX = ViewportBounds.getSmallWidth();
        } else {
            tickerX -= 4;
        }
        Main.largeFont.color = color;
    }

    /**
     * Event number from the selection, trackIndex * 3 + eventIndex. Example: track 2, event 1
     * gives 7.
     */
    private static byte getSelectedEvent() {
        byte event = 0;
        for (int i = 0; i < trackIndex; i++) {
            event += 3;
        }
        return (byte) (event + eventIndex);
    }

    /**
     * Upgrade screen. Five stats, 36 pixels apart, each with a label and an eight-level bar.
     * Arrows mark the selected stat, and the points left are shown at the top.
     */
    private static void drawUpgrade(Graphics graphics) {
        int width = ViewportBounds.getSmallWidth();
        int height = ViewportBounds.getSmallHeight();
        drawBackground(graphics);
        int centerX = width >> 1;
        // On a 320-pixel-high screen top is 100 - 10 - 36 = 54, so stat rows start at 100 and bars
        // sit 24 pixels below each row.
        int top = 100 - (height >> 5) - 36;
        titleSprite.draw(graphics, 8, 0L, TITLE_X, TITLE_Y, 0, false);
        int cursorY = top + (height >> 5) + 36 * (statIndex + 1);
        int barWidth = 8 * BAR_HEIGHT;
        // (240 - 104) >> 1 = 68 centres the 104-pixel bar, since subtraction binds before the
        // shift.
        int barX = width - barWidth >> 1;
        for (int stat = 0; stat < 5; stat++) {
            int barY = top + (height >> 5) + 36 * (stat + 1) + 18 + 6;
            graphics.setColor(5069164);
            graphics.fillRect(barX, barY - BAR_HEIGHT / 2, barWidth, BAR_HEIGHT);
            graphics.setColor(11184810);
            graphics.drawRect(barX, barY - BAR_HEIGHT / 2, barWidth, BAR_HEIGHT);
            graphics.setColor(1964554);
            // Level 3 fills 3 * 13 - 3 = 36 pixels inside the 2-pixel border.
            graphics.fillRect(barX + 2, barY - BAR_HEIGHT / 2 + 2, editStats[stat] * BAR_HEIGHT - 4 + 1, BAR_HEIGHT - 4 + 1);
        }
        Engine.drawSprite(390, barX - 10, cursorY + 18, 0, 0);
        Engine.drawSprite(391, width - barX + 10, cursorY + 18, 0, 0);
        graphics.setColor(16777215);
        Engine.drawText(graphics, 2, new StringBuffer().append(Main.texts[31]).append(" ").append(editPoints).toString(),
                centerX, top + (height >> 5) + 18, 1);
        Engine.drawText(graphics, 2, Main.texts[7], centerX, top + (height >> 5) + 36, 1);
        Engine.drawText(graphics, 2, Main.texts[8], centerX, top + (height >> 5) + 72, 1);
        Engine.drawText(graphics, 2, Main.texts[9], centerX, top + (height >> 5) + 108, 1);
        Engine.drawText(graphics, 2, Main.texts[10], centerX, top + (height >> 5) + 144, 1);
        Engine.drawText(graphics, 2, Main.texts[11], centerX, top + (height >> 5) + 180, 1);
        drawSoftkey(graphics, 0, RIGHT_SOFTKEY_X);
        drawSoftkey(graphics, 2, LEFT_SOFTKEY_X);
        if (statsConfirmed) {
            Engine.drawText(Engine.graphics, 2, Main.texts[73], centerX, height - (height >> 3), 1);
        }
    }

    /**
     * Flips sound and stops everything playing. When turned on, it loops clip 1 while the menu is
     * current, and otherwise plays clip 2 once.
     */
    public static void toggleSound() {
        soundOn = !soundOn;
        SoundPlayer.getInstance().stopAll();
        if (soundOn) {
            if (Main.getCurrentState() == GameState.menuScreen) {
                SoundPlayer.getInstance().playClip(1, true);
                return;
            }
            SoundPlayer.getInstance().playClip(2, false);
        }
    }

    /**
     * Setup of state 17. After the quit-career prompt it saves when confirmed, and fades to the
     * career start screen in both cases. It also copies the saved name into playerName.
     */
    private static void enterCareerMenu() {
        careerMenuItem = 0;
        keyTime = System.currentTimeMillis();
        if (confirmAnswered) {
            confirmAnswered = false;
            if (confirmed) {
                // The guard is cleared first so that fadeTo's setState calls are not ignored while
                // this setup is still running.
                changingState = false;
                saveGame();
                fadeTo((byte) 2);
                return;
            }
            confirmAnswered = false;
            if (!confirmed) {
                changingState = false;
                fadeTo((byte) 2);
            }
        }
        // A null savedName leaves playerName as it was.
        for (int i = 0; i < 6 && savedName != null; i++) {
            playerName[i] = savedName[i];
        }
    }

    /**
     * Replaces the store with one holding a single record. It returns false if the old store could
     * not be deleted or the data is larger than the space available.
     */
    private static boolean writeSave(byte[] data) {
        if (!deleteStore("Dderby")) {
            return false;
        }
        // If opening fails, store stays null, and the close attempt in finally throws and is
        // caught.
        store = null;
        boolean fits = true;
        try {
            store = RecordStore.openRecordStore("Dderby", true);
            if (data.length > store.getSizeAvailable()) {
                fits = false;
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            // only a lack of space is reported as a failed save
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        return fits;
    }

    /**
     * Deletes the named store only while a handle is held. Missing-store and other record store
     * errors still count as success; any other exception returns false.
     */
    private static boolean deleteStore(String name) {
        try {
            if (store != null) {
                RecordStore.deleteRecordStore(name);
                store = null;
            }
            return true;
        } catch (RecordStoreNotFoundException e) {
            return true;
        } catch (RecordStoreException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the last record of the save store, or null. An empty or unreadable store is deleted.
     */
    private static byte[] readSave() {
        byte[] data = null;
        store = null;
        try {
            store = RecordStore.openRecordStore("Dderby", false);
            int numRecords = store.getNumRecords();
            if (numRecords == 0) {
                store.closeRecordStore();
                deleteStore("Dderby");
                return null;
            }
            // the last record holds the newest save
            for (int i = 0; i < numRecords; i++) {
                // Record ids are read as 1 to numRecords.
                data = store.getRecord(i + 1);
            }
            store.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            deleteStore("Dderby");
            return null;
        } catch (Exception e) {
            deleteStore("Dderby");
            return null;
        }
    }

    /**
     * Big-endian: four bytes from offset, most significant first. Example: 00 00 03 E8 gives 1000.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8)
                + (data[offset + 3] & 0xff);
    }

    /**
     * Big-endian counterpart of readInt. It returns 4 so callers can add it to their offset.
     */
    private static int writeInt(int value, byte[] data, int offset) {
        data[offset++] = (byte) (value >>> 24);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >> 8);
        data[offset] = (byte) value;
        return 4;
    }

    /**
     * Exit screen. Left soft asks the platform to open the more-games page and then exits, whether
     * or not that worked. Right soft exits directly.
     */
    private static GameState updateExitScreen() {
        if (System.currentTimeMillis() > keyTime) {
            if (GameState.isFlagSet(GameState.KEY_SOFT_LEFT)) {
                keyTime = System.currentTimeMillis();
                try {
                    Main.instance.platformRequest("http://games.example/go/more");
                } catch (Exception e) {
                    exitGame();
                }
                exitGame();
            }
            if (GameState.isFlagSet(GameState.KEY_SOFT_RIGHT)) {
                keyTime = System.currentTimeMillis();
                exitGame();
            }
        }
        return GameState.menuScreen;
    }

    /**
     * Records where to return and the question, then enters state 11, whose setup resets
     * confirmed.
     */
    private static void showConfirm(byte returnState, String text) {
        confirmReturnState = returnState;
        confirmText = text;
        setState((byte) 11);
    }

    /**
     * Draws the destination state underneath by briefly setting state to pendingState, then
     * restores 14 so the next update keeps running the shutter.
     */
    private void drawTransition(Graphics graphics) {
        state = pendingState;
        render(graphics);
        state = 14;
        // Closed phase: the strips are drawn together at the middle. Open phase: a black band 2 *
        // shutterOffset high is filled around the middle and the strips sit at its edges.
        if (!shutterOpening) {
            for (int i = -1; i < SHUTTER_STEPS; i++) {
                Engine.drawSprite(327, 0, SHUTTER_Y, 0, 0);
                Engine.drawSprite(327, 0, SHUTTER_Y, 0, 2);
            }
            return;
        }
        for (int i = -1; i < SHUTTER_STEPS; i++) {
            graphics.setColor(0);
            graphics.fillRect(0, SHUTTER_Y - shutterOffset, ViewportBounds.getSmallWidth(), shutterOffset << 1);
            Engine.drawSprite(327, 0, SHUTTER_Y - shutterOffset, 0, 0);
            Engine.drawSprite(327, 0, SHUTTER_Y + shutterOffset, 0, 0);
        }
    }

    /**
     * Advances blinkFrame through 1 to 9, one step per 40 ms.
     */
    private static void updateBlink() {
        if (System.currentTimeMillis() > blinkTime) {
            if (++blinkFrame > 9) {
                blinkFrame = 1;
            }
            blinkTime = System.currentTimeMillis() + 40L;
        }
    }

    /**
     * Panel over the middle half of the screen, with edge strips at the quarter and three-quarter
     * heights.
     */
    private static void drawMenuPanel() {
        Engine.drawPanel(0, ViewportBounds.getSmallHeight() >> 2, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight() / 4 * 3 - ViewportBounds.getSmallHeight() / 4);
        Engine.drawSprite(392, 0, ViewportBounds.getSmallHeight() >> 2, 0, 0);
        Engine.drawSprite(327, 0, ViewportBounds.getSmallHeight() >> 2, 0, 0);
        Engine.drawSprite(327, 0, (ViewportBounds.getSmallHeight() >> 2) * 3, 0, 0);
    }

    /**
     * Goes through state 15 to target. fadeTarget is stored after setState(15) returns, since the
     * setup of 15 does not read it. Targets 1, 10 and 13, or a pendingState of 10, need the
     * menu images loaded first.
     */
    private static void fadeTo(byte target) {
        fading = true;
        if (target == 1 || pendingState == 10 || target == 10 || target == 13) {
            loadMenuResources();
            Engine.setLoading(false);
        }
        setState((byte) 15);
        fadeTarget = target;
    }

    /**
     * Black fill, then the background sprite at the top left.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight());
        Engine.drawSprite(405, 0, 0, 0, 0);
    }

    /**
     * Credits panel with a scrolling list between its edges. During the shutter only the waiting
     * text is drawn.
     */
    private static void drawCredits(Graphics graphics) {
        int width = ViewportBounds.getSmallWidth();
        int height = ViewportBounds.getSmallHeight();
        drawBackground(graphics);
        graphics.setColor(16777215);
        if (!transitioning) {
            Engine.drawPanel(0, ViewportBounds.getSmallHeight() >> 2, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight() / 4 * 3 - ViewportBounds.getSmallHeight() / 4);
            Engine.drawSprite(392, 0, ViewportBounds.getSmallHeight() >> 2, 0, 0);
            graphics.setColor(16777215);
            graphics.fillTriangle(width - (width >> 4), height - (height >> 2) - (height >> 4), width - (width >> 5) + 1,
                    height - (height >> 2) - (height >> 4), width - (width >> 5) - (width >> 6),
                    height - (height >> 2) - (height >> 4) + (height >> 5));
            int line = 0;
            // there is no credits list, so the first length check throws and ends the loop
            try {
                for (; line < ((Object[]) null).length; line++) {
                    int y = (height >> 1) + LINE_HEIGHT * line - creditsScroll;
                    if (y > height >> 2 && y < (height >> 2) * 3 - 9 - (height >> 6)) {
                        Engine.drawText(graphics, 2, null, ViewportBounds.getSmallWidth() >> 1, y, 1);
                    }
                    if (line == ((Object[]) null).length - 1 && y < height >> 2) {
                        // Restarting the scroll once the last line passes the top would loop the
                        // list.
                        creditsScroll = -(height >> 2);
                    }
                }
            } catch (Exception e) {}
            Engine.drawSprite(327, 0, height >> 2, 0, 0);
            Engine.drawSprite(327, 0, (height >> 2) * 3 - 9, 0, 0);
        } else {
            Engine.drawText(graphics, 2, Main.texts[73], ViewportBounds.getSmallHalfWidth(), height - (height >> 3), 1);
        }
        drawSoftkey(graphics, 8, LEFT_SOFTKEY_X);
    }

    /**
     * Joins unlockLines with newlines; after the final event the completion text is added in
     * capitals.
     */
    private static void drawUnlockScreen(Graphics graphics) {
        int height = ViewportBounds.getSmallHeight();
        drawBackground(graphics);
        graphics.setColor(16777215);
        titleSprite.draw(graphics, 39, 0L, TITLE_X, TITLE_Y, 0, false);
        if (!transitioning) {
            Engine.drawPanel(0, ViewportBounds.getSmallHeight() >> 2, ViewportBounds.getSmallWidth(), ViewportBounds.getSmallHeight() / 4 * 3 - ViewportBounds.getSmallHeight() / 4);
            Engine.drawSprite(392, 0, ViewportBounds.getSmallHeight() >> 2, 0, 0);
            // One line per entry, each followed by a newline.
            String text = "";
            for (int i = 0; i < unlockLines.length; i++) {
                text = new StringBuffer().append(text).append(unlockLines[i]).append("\n").toString();
            }
            if (currentEvent >= EVENT_COUNT - 1) {
                text = new StringBuffer().append(text).append(Main.texts[251].toUpperCase()).toString();
            }
            Engine.drawWrapped(graphics, text, 2, (height >> 2) + (height >> 4) + LINE_HEIGHT, ViewportBounds.getSmallWidth() - 4, 2,
                    Engine.lineHeights[2], 1, Main.texts[48].length());
            Engine.drawSprite(327, 0, height >> 2, 0, 0);
            Engine.drawSprite(327, 0, (height >> 2) * 3 - 9, 0, 0);
        }
        drawSoftkey(graphics, 8, LEFT_SOFTKEY_X);
    }

    /**
     * Adds up the best scores; uncleared events add 0.
     */
    private static int getTotalScore() {
        int total = 0;
        for (int i = 0; i < bestScores.length; i++) {
            total += bestScores[i];
        }
        return total;
    }

    /**
     * The first car's first variant is always owned. In quick race every car counts as owned.
     * Otherwise bit variant of ownedVariants[car] decides.
     */
    private static boolean isCarOwned(int car, int variant) {
        if (car == 0 && variant == 0) {
            return true;
        }
        if (!careerMode) {
            return true;
        }
        if ((ownedVariants[car] & 1 << variant) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows the given text for 2 seconds in the garage box.
     */
    private static void showMessage(int textId) {
        message = Main.texts[textId];
        messageTime = System.currentTimeMillis() + 2000L;
    }

    /**
     * Garage layout on a fixed 240 by 320 screen: title, money in career, three rating bars of the
     * viewed variant, the car strip with cursor and arrows, the variant row, a scrolling car
     * description, and a message box while one is active.
     */
    private static void drawGarage(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        Engine.drawSprite(392, 0, 0, 0, 0);
        byte largeLineHeight = Engine.lineHeights[0];
        byte smallLineHeight = Engine.lineHeights[2];
        Engine.drawText(graphics, 1, Main.texts[152], 120, TITLE_Y - 12, 1);
        graphics.setColor(3166601);
        int y = 140;
        graphics.fillRect(0, 140, 240, 180);
        graphics.setColor(6193583);
        graphics.fillRect(2, 142, 236, 176);
        graphics.setColor(0);
        graphics.fillRect(4, 144, 232, 172);
        if (careerMode) {
            Engine.drawText(graphics, 1, new StringBuffer().append("$").append(RaceScreen.money).toString(), 240, 121, 40);
        }
        y += 2;
        for (int stat = 0; stat < 3; stat++) {
            y += largeLineHeight;
            Engine.drawText(graphics, 2, Main.texts[stat + 167], 96, y - largeLineHeight / 2, 8);
            int barWidth = 8 * BAR_HEIGHT;
            graphics.setColor(5069164);
            graphics.fillRect(106, y - BAR_HEIGHT / 2, barWidth, BAR_HEIGHT);
            graphics.setColor(11184810);
            graphics.drawRect(106, y - BAR_HEIGHT / 2, barWidth, BAR_HEIGHT);
            graphics.setColor(1964554);
            // Ratings come from row variantOffsets[car] + variant. Example: car 3, variant 1 is
            // row 9, {6, 2, 4}, so the first bar fills 6 * 13 - 3 = 75 pixels.
            graphics.fillRect(108, y - BAR_HEIGHT / 2 + 2,
                    carRatings[variantOffsets[carIndex] + variantIndex][stat] * BAR_HEIGHT - 4 + 1, BAR_HEIGHT - 4 + 1);
        }
        int rowY = y + largeLineHeight;
        int rowWidth = carCellWidth * 3;
        int x = 120 - carCellWidth;
        graphics.setClip(x - carCellWidth / 2, rowY, rowWidth, carCellWidth);
        int centerY = rowY + carCellWidth / 2;
        // Three cells are drawn, or four while the strip slides. A right slide starts one cell
        // earlier, because firstCarShown is corrected only when the slide ends.
        int shown = 3;
        if (carScroll != 0) {
            shown++;
            x += carScroll;
            if (carScroll > 0) {
                x -= carCellWidth;
            }
        }
        for (int i = 0; i < shown; i++) {
            menuSprite.draw(GameCanvas.graphics, firstCarShown + 4 + i, 0L, x, centerY, 0, false);
            x += carCellWidth;
        }
        graphics.setClip(0, 0, 240, 320);
        // The cursor sits 120 + carCursor * cellWidth across, over the viewed car's cell.
        menuSprite.draw(GameCanvas.graphics, 1, System.currentTimeMillis(), 120 + carCursor * carCellWidth, centerY, 0,
                true);
        if (carIndex > 0) {
            menuSprite.draw(GameCanvas.graphics, 2, System.currentTimeMillis(), 120, centerY, 0, true);
        }
        if (carIndex < 6) {
            menuSprite.draw(GameCanvas.graphics, 11, System.currentTimeMillis(), 120, centerY, 0, true);
        }
        graphics.setClip(30, 300, 180, 20);
        // Car descriptions start at text 269, one per car, ticking within a clip at the bottom.
        drawTicker(graphics, Main.texts[269 + carIndex], 301);
        graphics.setClip(0, 0, 240, 320);
        if (CAR_VARIANTS[carIndex].length > 1) {
            if (variantIndex > 0) {
                menuSprite.draw(GameCanvas.graphics, 12, System.currentTimeMillis(), 120, centerY, 0, true);
            }
            if (variantIndex < CAR_VARIANTS[carIndex].length - 1) {
                menuSprite.draw(GameCanvas.graphics, 13, System.currentTimeMillis(), 120, centerY, 0, true);
            }
        }
        int textY = centerY + carCellWidth / 2;
        // Only the viewed variant's row is drawn. Its name comes from text 153 +
        // variantOffsets[car] + variant, with either the selected mark or the price.
        for (int variant = 0; variant < CAR_VARIANTS[carIndex].length; variant++) {
            if (variant == variantIndex) {
                int rowBase = textY + smallLineHeight;
                Engine.drawText(graphics, 2, Main.texts[153 + variantOffsets[carIndex] + variant], 20,
                        rowBase + largeLineHeight / 2, 4);
                if (selectedCar == carIndex && selectedVariant == variant) {
                    Engine.drawText(graphics, 2, Main.texts[146], 220, rowBase + largeLineHeight / 2, 8);
                } else if (!isCarOwned(carIndex, variant)) {
                    Engine.drawText(graphics, 2, new StringBuffer().append("$:").append(carPrices[carIndex][variant]).toString(),
                            220, rowBase + largeLineHeight / 2, 8);
                }
                textY = rowBase + smallLineHeight;
            }
        }
        drawSoftkey(graphics, 0, RIGHT_SOFTKEY_X);
        // The left soft label reads confirm for the selected car, select for another owned car,
        // and buy otherwise.
        if (carIndex == selectedCar && variantIndex == selectedVariant) {
            drawSoftkey(graphics, 2, LEFT_SOFTKEY_X);
        } else if (isCarOwned(carIndex, variantIndex)) {
            drawSoftkey(graphics, 21, LEFT_SOFTKEY_X);
        } else {
            drawSoftkey(graphics, 20, LEFT_SOFTKEY_X);
        }
        if (messageTime > System.currentTimeMillis()) {
            // The message box sits just above the garage panel.
            int boxY = 140 - smallLineHeight - 10;
            Engine.fillTranslucent(graphics, 0, boxY, 240, smallLineHeight + 10, -1428374745);
            Engine.drawText(graphics, 1, message, ViewportBounds.getSmallHalfWidth(), boxY + 5, 1);
        }
    }

    /**
     * Clears the in-memory career: money, points, cars, unlock bits (back to event 0 only),
     * scores, garage stats and hints.
     */
    private static void resetCareer() {
        upgradePoints = 0;
        RaceScreen.money = 0;
        equippedCar = 0;
        equippedVariant = 0;
        for (int i = 0; i < ownedVariants.length; i++) {
            ownedVariants[i] = 0;
        }
        unlockedEvents = 1L;
        savedName = null;
        carSlot = 0;
        currentEvent = 0;
        lastScore = 0;
        bestScores = new int[EVENT_COUNT];
        garageStats = new byte[25];
        nextCarSlot = 2;
        newUnlockHint = false;
        newEventHint = false;
        newTrackHint = false;
    }

    /**
     * Reads fields in the same order and at the same offsets that saveGame writes. The car stats
     * are taken from the saved slot, and hasSave is set before the money and later bytes are read.
     */
    private static boolean loadGame() {
        try {
            byte[] data = readSave();
            if (data == null) {
                return false;
            }
            unlockedEvents = ((data[0] & 0xff) << 56) + ((data[1] & 0xff) << 48) + ((data[2] & 0xff) << 40)
                    + ((data[3] & 0xff) << 32) + ((data[4] & 0xff) << 24) + ((data[5] & 0xff) << 16)
                    + ((data[6] & 0xff) << 8) + (data[7] & 0xff);
            // Single bytes at 8 to 11: slot, points, current event, next award slot.
            carSlot = data[8];
            upgradePoints = data[9];
            currentEvent = data[10];
            nextCarSlot = data[11];
            int offset = 12;
            for (int i = 0; i < 6; i++) {
                // Each name character is two bytes, high byte first.
                savedName[i] = (char) (((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff));
                playerName[i] = savedName[i];
                offset += 2;
            }
            for (int i = 0; i < EVENT_COUNT; i++) {
                bestScores[i] = readInt(data, offset);
                offset += 4;
            }
            for (int i = 0; i < garageStats.length; i++) {
                garageStats[i] = data[offset++];
            }
            System.arraycopy(garageStats, carSlot * 5, carStats, 0, carStats.length);
            hasSave = true;
            RaceScreen.money = readInt(data, offset);
            offset += 4;
            equippedCar = readInt(data, offset);
            offset += 4;
            equippedVariant = readInt(data, offset);
            offset += 4;
            for (int i = 0; i < ownedVariants.length; i++) {
                ownedVariants[i] = data[offset];
                offset++;
            }
            language = data[offset];
            return true;
        } catch (Exception e) {
            savedName[0] = 'E';
            return false;
        }
    }

    /**
     * Career only. The buffer is built in the order shown and then replaces the store. hasSave and
     * saveExists are set only when the write reports enough space.
     */
    private static void saveGame() {
        if (!careerMode) {
            return;
        }
        saveBuffer = new byte[SAVE_SIZE];
        // The unlock bits are stored as 8 bytes, most significant first.
        saveBuffer[0] = (byte) (unlockedEvents >> 56 & 0xffL);
        saveBuffer[1] = (byte) (unlockedEvents >> 48 & 0xffL);
        saveBuffer[2] = (byte) (unlockedEvents >> 40 & 0xffL);
        saveBuffer[3] = (byte) (unlockedEvents >> 32 & 0xffL);
        saveBuffer[4] = (byte) (unlockedEvents >> 24 & 0xffL);
        saveBuffer[5] = (byte) (unlockedEvents >> 16 & 0xffL);
        saveBuffer[6] = (byte) (unlockedEvents >> 8 & 0xffL);
        saveBuffer[7] = (byte) (unlockedEvents & 0xffL);
        saveBuffer[8] = carSlot;
        saveBuffer[9] = upgradePoints;
        saveBuffer[10] = currentEvent;
        saveBuffer[11] = nextCarSlot;
        int offset = 12;
        for (int i = 0; i < 6; i++) {
            char letter = savedName[i];
            saveBuffer[offset] = (byte) (letter >> 8);
            saveBuffer[offset + 1] = (byte) letter;
            offset += 2;
        }
        for (int i = 0; i < EVENT_COUNT; i++) {
            offset += writeInt(bestScores[i], saveBuffer, offset);
        }
        for (int i = 0; i < 25; i++) {
            saveBuffer[offset] = garageStats[i];
            offset++;
        }
        offset += writeInt(RaceScreen.money, saveBuffer, offset);
        offset += writeInt(equippedCar, saveBuffer, offset);
        offset += writeInt(equippedVariant, saveBuffer, offset);
        for (int i = 0; i < ownedVariants.length; i++) {
            saveBuffer[offset] = ownedVariants[i];
            offset++;
        }
        saveBuffer[offset] = language;
        if (writeSave(saveBuffer)) {
            hasSave = true;
            saveExists = true;
        }
    }

    /**
     * Looks for the "Dderby" store in the device's store list. If it is absent, hasSave is cleared
     * too. Errors leave saveExists false.
     */
    private static void checkSaveExists() {
        saveExists = false;
        try {
            String[] stores = RecordStore.listRecordStores();
            if (stores != null && stores.length > 0) {
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].equals("Dderby")) {
                        saveExists = true;
                        break;
                    }
                }
            }
            if (!saveExists) {
                hasSave = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tests bit event of unlockedEvents. Bit 18, set by completing the last track, is valid too.
     */
    public static boolean isUnlocked(byte event) {
        if ((unlockedEvents & 1L << event) > 0L) {
            return true;
        }
        return false;
    }

    /**
     * Moves the selection to what submitScore opened. A new track selects its first event, unless
     * the selection is already on the last track. A new event moves one down the list.
     */
    private static void advanceEvent() {
        if (trackUnlocked) {
            if (trackIndex < TRACK_NAME_IDS.length - 1) {
                trackIndex++;
                eventIndex = 0;
            }
        } else if (eventUnlocked) {
            eventIndex++;
        }
        eventListOpen = true;
    }

    /**
     * Raises eventUnlocked only for a not-yet-unlocked event below 18, then sets its bit.
     */
    private static void unlock(byte event) {
        if (!isUnlocked(event) && event < EVENT_COUNT) {
            eventUnlocked = true;
        }
        unlockedEvents |= 1 << event;
    }

    /**
     * Scans down from 18 and returns the first set bit. Example: bits 0 to 7 give 7. With only
     * event 0 open the loop finds nothing and returns 0.
     */
    private static byte getHighestUnlocked() {
        for (int event = EVENT_COUNT; event > 0; event--) {
            if (isUnlocked((byte) event)) {
                return (byte) event;
            }
        }
        return 0;
    }

    /**
     * Jumps the highlight to full strength and starts it fading, as feedback on a move.
     */
    private static void flashHighlight() {
        highlightAlpha = 255;
        highlightFading = true;
    }

    /**
     * Fills with the highlight colour at the current pulse alpha.
     */
    private static void drawHighlight(Graphics graphics, int x, int y, int width, int height) {
        Engine.fillTranslucent(graphics, x, y, width, height, 7449855 + (highlightAlpha << 24));
    }

    /**
     * Replaces every occurrence of target. Example: "a^b^c" with "^" becomes "a\nb\nc", consuming
     * "a^", then "b^", then appending "c". Empty text or an empty target returns text unchanged.
     */
    private static String replace(String text, String target, String replacement) {
        if (text.length() == 0) {
            return text;
        }
        int targetLength = target.length();
        if (targetLength == 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        for (int index = text.indexOf(target); index != -1; index = (text = text.substring(index + targetLength)).indexOf(target)) {
            if (index != 0) {
                buffer.append(new StringBuffer().append(text.substring(0, index - targetLength + target.length()))
                        .append(replacement).toString());
            } else {
                buffer.append(replacement);
            }
        }
        buffer.append(text);
        return buffer.toString();
    }

    /**
     * Reads a text file line by line, split on byte 10, and decodes each line as UTF-8. In every
     * line "^" becomes a newline and a trailing carriage return is removed. Bytes after the last
     * newline are not added, so each text must end with a newline. Any failure returns null.
     */
    private static String[] loadTexts(String file) {
        String[] texts;
        try {
            Vector lines = new Vector();
            DataInputStream stream = ResourceReader.openResource(file);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int read = stream.read(); read != -1; read = stream.read()) {
                if (read != 10) {
                    line.write(read);
                }
                if (read == 10) {
                    lines.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }
            stream.close();
            texts = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                texts[i] = (String) lines.elementAt(i);
                texts[i] = replace(texts[i], "^", "\n");
                if (texts[i].endsWith("\r")) {
                    texts[i] = texts[i].substring(0, texts[i].length() - 1);
                }
            }
        } catch (Exception e) {
            return null;
        }
        // Score names 2, 3 and 0 are filled from texts 211, 212 and 213 of the file being loaded.
        scoreNames[2] = texts[211];
        scoreNames[3] = texts[212];
        scoreNames[0] = texts[213];
        // Entry 48, which the about screen draws and whose length the unlock screen uses, is
        // replaced by entry 47.
        texts[48] = texts[47];
        return texts;
    }
}
