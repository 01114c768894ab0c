/*
 * Plays the running game through Game's key presses, and reads or sets MenuScreen and RaceScreen
 * statics by reflection. The numbers given to go and awaitState are MenuScreen states as this code
 * uses them: 1 main menu, 2 career start, 11 delete confirmation, 17 career menu, 20 garage, 4
 * track select, 5 upgrades, 19 statistics. A career counts as saved when the record store "Dderby"
 * exists. Assertions on the identity of saveBuffer tell whether a save took place.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Career start, career menu and quick race, track select, garage, upgrades and statistics. Each test starts and ends in the main menu; none depends on another's career.
 */
public class CareerTest {
    /**
     * Game.start launches the game only once per JVM. Every test must therefore end back in the
     * main menu for the next awaitState(1) to succeed.
     */
    @Before
    public void mainMenu() {
        Game.start(false);
        Game.awaitState(1);
    }

    private static int field(String name) {
        // Accepts any numeric field type, whether byte or int.
        return Game.getInt(MenuScreen.class, name);
    }

    private static boolean saved() throws Exception {
        // In MIDP, listRecordStores returns null when no store exists at all, so that case is
        // checked first.
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("Dderby");
    }

    /** Main menu -> Career -> fire: a new career without a save, Continue with one. */
    private static void enterCareer() {
        // Career is main-menu item 0. Fire on the start screen's default row leads on to the
        // career menu.
        Game.choose(0);
        Game.awaitState(2);
        Game.go(Game.FIRE, 17);
    }

    private static void pickRow(String row, int value) {
        // Presses only DOWN, so a row above the current one is reached by wrapping. pressUntil
        // gives up after 20 presses.
        Game.pressUntil(Game.DOWN, () -> field(row) == value);
    }

    private static void leaveCareer() {
        Game.go(Game.SOFT_RIGHT, 2); // the quit-career question is answered yes at once: saves
        // From the career start screen the right soft key goes back to the main menu.
        Game.go(Game.SOFT_RIGHT, 1);
    }

    /** In the garage, left or right to the car (the variant goes back to 0 on the way). */
    private static void toCar(int car) {
        // The direction comes from comparing the current index with the target index.
        Game.pressUntil(field("carIndex") < car ? Game.RIGHT : Game.LEFT, () -> field("carIndex") == car);
    }

    /** Career menu -> garage -> the selected car -> track select. */
    private static void toTrackSelect() {
        // Fire on the career menu, as first entered, opens the garage.
        Game.go(Game.FIRE, 20);
        // Returning to the already selected car and variant makes the next fire go on to the track
        // select rather than buy or select. The variant is picked after the car because moving
        // cars resets it to 0.
        toCar(field("selectedCar"));
        pickRow("variantIndex", field("selectedVariant"));
        Game.go(Game.FIRE, 4);
    }

    private static int menu(String name) {
        // Reads RaceScreen's pause-menu fields, such as the cursor, state and slide.
        return Game.getInt(RaceScreen.class, name);
    }

    /** Pause menu (right soft) -> Quit (up wraps to it) -> yes: back to the main menu. */
    private static void quitRace() {
        Game.press(Game.SOFT_RIGHT);
        // Waits until the menu has slid fully open, because Game drops presses made during a
        // slide.
        Game.await("pause menu open", () -> RaceScreen.isMenuOpen() && menu("menuSlide") >= menu("menuHeight"), 5000);
        Game.pressUntil(Game.UP, () -> menu("menuCursor") == 4);
        // Menu state 4 is the quit question, and its cursor row 2 is the yes answer.
        Game.pressUntil(Game.FIRE, () -> menu("menuState") == 4);
        Game.pressUntil(Game.DOWN, () -> menu("menuCursor") == 2);
        Game.press(Game.FIRE);
        Game.awaitState(1);
    }

    private static void expectMessage(int textId) {
        // Clearing the message first makes the assertion see only text set by this press, not a
        // leftover.
        Game.set(MenuScreen.class, "message", "");
        Game.press(Game.FIRE);
        assertEquals(Main.texts[textId], Game.get(MenuScreen.class, "message"));
    }

    @Test
    public void careerStartNewContinueDelete() throws Exception {
        enterCareer();
        // Leaving the career menu for the start screen writes the save.
        Game.go(Game.SOFT_RIGHT, 2);
        assertTrue(saved());
        // With a save present, row 1 of the start screen is Delete.
        Game.press(Game.DOWN);
        assertEquals("Delete", 1, field("careerStartIndex"));
        Game.go(Game.FIRE, 11);
        // Confirm row 0 means no.
        Game.pressUntil(Game.UP, () -> field("confirmIndex") == 0);
        Game.go(Game.FIRE, 2); // no: kept
        assertTrue(saved());
        Game.press(Game.DOWN);
        Game.go(Game.FIRE, 11);
        // Confirm row 1 means yes.
        Game.pressUntil(Game.DOWN, () -> field("confirmIndex") == 1);
        Game.go(Game.FIRE, 2); // yes: deleted
        assertFalse(saved());
        Game.press(Game.DOWN);
        assertEquals("only New without a save", 0, field("careerStartIndex"));
        Game.go(Game.FIRE, 17); // New
        Game.go(Game.SOFT_RIGHT, 2);
        assertTrue(saved());
        // The 700 is set only in memory, after the save, and Continue must leave it in place.
        RaceScreen.money = 700;
        Game.go(Game.FIRE, 17);
        assertEquals("Continue keeps the career (New clears the money)", 700, RaceScreen.money);
        leaveCareer();
    }

    @Test
    public void careerMenuThenQuickRace() throws Exception {
        enterCareer();
        assertTrue(MenuScreen.careerMode);
        int[] rows = new int[4];
        // Records the highlighted row after each of four DOWN presses, to show the order in which
        // rows are skipped and wrapped.
        for (int i = 0; i < 4; i++) {
            Game.press(Game.DOWN);
            rows[i] = field("careerMenuItem");
        }
        assertArrayEquals("garage, upgrades, statistics, wrapping", new int[] {2, 3, 0, 2}, rows);
        Game.go(Game.FIRE, 5);
        Game.go(Game.SOFT_RIGHT, 17);
        Game.go(Game.FIRE, 20);
        Game.go(Game.SOFT_RIGHT, 17);
        // Every save replaces saveBuffer with a new object, so a change in identity proves that
        // leaving saved.
        Object before = Game.get(MenuScreen.class, "saveBuffer");
        leaveCareer();
        assertNotSame("leaving saved", before, Game.get(MenuScreen.class, "saveBuffer"));

        before = Game.get(MenuScreen.class, "saveBuffer");
        int money = RaceScreen.money;
        // Quick race is item 1 and uses the same menu state 17, with careerMode off.
        Game.choose(1);
        Game.awaitState(17);
        assertFalse(MenuScreen.careerMode);
        Game.press(Game.DOWN);
        assertEquals("only the garage", 0, field("careerMenuItem"));
        Game.go(Game.FIRE, 20);
        toCar(6);
        expectMessage(147); // every car owned: selected, not bought
        assertEquals(money, RaceScreen.money);
        // Fire on the car that is already selected moves on to the track select.
        Game.go(Game.FIRE, 4);
        assertFalse("no progress panel", (Boolean) Game.get(MenuScreen.class, "showProgress"));
        Game.pressUntil(Game.RIGHT, () -> field("trackIndex") == 5);
        Game.press(Game.FIRE);
        // With three events per track, the third row of track 5 is event 5 × 3 + 2 = 17.
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        Game.await("race", () -> Main.getCurrentState() == GameState.raceScreen, 10000);
        assertEquals("the last event is open outside career", 17, MenuScreen.currentEvent);
        assertSame("nothing saved", before, Game.get(MenuScreen.class, "saveBuffer"));
        quitRace();
    }

    @Test
    public void trackSelectStartsAnUnlockedEvent() {
        enterCareer();
        toTrackSelect();
        // The progress panel shows on arrival, and the first fire only hides it.
        assertTrue("progress panel", (Boolean) Game.get(MenuScreen.class, "showProgress"));
        Game.press(Game.FIRE);
        assertFalse((Boolean) Game.get(MenuScreen.class, "showProgress"));
        Game.pressUntil(Game.RIGHT, () -> field("trackIndex") == 1);
        Game.press(Game.FIRE);
        // Fire on a locked track leaves the event list closed.
        assertFalse("track 1 locked", (Boolean) Game.get(MenuScreen.class, "eventListOpen"));
        Game.pressUntil(Game.LEFT, () -> field("trackIndex") == 0);
        Game.press(Game.FIRE);
        assertTrue((Boolean) Game.get(MenuScreen.class, "eventListOpen"));
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        // The locked third event leaves the game on the track select.
        assertEquals("event 2 locked: no race", 4, MenuScreen.state);
        // Goes back up to event 0, the unlocked one.
        Game.press(Game.UP, 2);
        Object before = Game.get(MenuScreen.class, "saveBuffer");
        Game.press(Game.FIRE);
        Game.await("race", () -> Main.getCurrentState() == GameState.raceScreen, 10000);
        assertEquals(0, MenuScreen.currentEvent);
        assertNotSame("saved before the race", before, Game.get(MenuScreen.class, "saveBuffer"));
        quitRace();
    }

    @Test
    public void garageBuysAndSelectsCars() {
        enterCareer();
        RaceScreen.money = 2000; // money, as race bonuses would bring it
        Game.go(Game.FIRE, 20);
        // Car 3 costs 1000, so the 2000 drops to 1000 and the new car is equipped at once.
        toCar(3);
        expectMessage(144); // bought for 1000
        assertEquals(1000, RaceScreen.money);
        assertEquals(3, field("equippedCar"));
        // DOWN moves to the car's next variant, which costs 8500 and is more than the 1000 left.
        Game.press(Game.DOWN);
        expectMessage(143); // 8500: too expensive
        assertEquals(1000, RaceScreen.money);
        // Selecting a car already owned changes equippedCar and costs nothing.
        toCar(0);
        expectMessage(147); // owned: selected
        assertEquals(0, field("equippedCar"));
        // Car 3 is selected again, with its variant back at 0, so that the next fire counts as the
        // selected car.
        toCar(3);
        expectMessage(147);
        Game.go(Game.FIRE, 4); // the selected car again: on to the track select
        assertEquals(3, RaceTrack.carType);
        Game.go(Game.SOFT_RIGHT, 20);
        Game.go(Game.SOFT_RIGHT, 17);
        leaveCareer();
    }

    private static int level(int stat) {
        // editStats is the upgrade screen's working copy, which cancel discards and confirm keeps.
        return ((byte[]) Game.get(MenuScreen.class, "editStats"))[stat];
    }

    @Test
    public void upgradesCostPointsAndRefundThem() throws Exception {
        enterCareer();
        Game.set(MenuScreen.class, "upgradePoints", (byte) 20); // as completed tracks award them
        // Row 2 of the career menu leads to the upgrades screen, state 5.
        pickRow("careerMenuItem", 2);
        Game.go(Game.FIRE, 5);
        assertEquals("car slot 0's first stats", 1, level(0));
        assertEquals(2, level(1));
        Game.pressUntil(Game.DOWN, () -> field("statIndex") == 1);
        // The step costs add up to 15 of the 20 points, leaving 5. Every cost asserted here fits
        // (level + 1) / 2 points per step.
        Game.press(Game.RIGHT, 7); // 2 -> 8 costs 1+2+2+3+3+4, then the cap
        assertEquals(8, level(1));
        assertEquals(5, field("editPoints"));
        Game.press(Game.UP);
        Game.press(Game.FIRE, 4); // fire raises too: 1 -> 4 costs 1+1+2; the next 2 is too dear
        assertEquals(4, level(0));
        assertEquals(1, field("editPoints"));
        Game.go(Game.SOFT_RIGHT, 17); // cancel
        pickRow("careerMenuItem", 2);
        Game.go(Game.FIRE, 5);
        // After cancel, the levels and all 20 points are back.
        assertEquals(1, level(0));
        assertEquals(2, level(1));
        assertEquals(20, field("editPoints"));
        Game.press(Game.LEFT);
        assertEquals("not below the saved level", 1, level(0));
        // Raising 1 to 3 costs 1 + 1, leaving 18. Lowering back to 2 refunds the last 1, leaving
        // 19.
        Game.press(Game.RIGHT, 2);
        Game.press(Game.LEFT);
        assertEquals(2, level(0));
        assertEquals("refunded", 19, field("editPoints"));
        Game.go(Game.SOFT_LEFT, 17); // confirm: saved
        assertEquals(2, MenuScreen.carStats[0]);
        RecordStore store = RecordStore.openRecordStore("Dderby", false);
        // Takes the newest record, read by a record id equal to the record count.
        byte[] record = store.getRecord(store.getNumRecords());
        store.closeRecordStore();
        assertEquals("points in the save", 19, record[9]);
        // Byte 96 is the first garage byte, stat 0 of car slot 0.
        assertEquals("stat in the save's garage", 2, record[96]);
        leaveCareer();
    }

    @Test
    public void statisticsShowProgress() {
        enterCareer();
        // A won first event, as the race reports it, then saved and continued.
        MenuScreen.currentEvent = 0;
        MenuScreen.submitScore(5000);
        // Saves, then continues the career, before opening the statistics.
        Game.go(Game.SOFT_RIGHT, 2);
        Game.go(Game.FIRE, 17);
        // Row 3 opens the statistics, state 19.
        pickRow("careerMenuItem", 3);
        Game.go(Game.FIRE, 19);
        assertEquals(5000, field("totalScore"));
        // The win opened event 1, so 2 of 18 events are unlocked, and 2 × 100 / 18 = 11 in integer
        // division.
        assertEquals("events 0 and 1 of 18", 11, field("completionPercent"));
        Game.go(Game.SOFT_RIGHT, 17);
        leaveCareer();
    }
}
