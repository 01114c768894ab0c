/**
 * Helpers of the Race* tests: into a quick race, through its start, and changes made while the
 * race is frozen behind its pause menu (no race update runs while that menu is open).
 */
final class RaceHelp {
    static final int FINISHED = 2; // RaceTrack's car state past the line

    static RacingCar car(int i) {
        return RaceTrack.cars[i];
    }

    static int carState(int i) {
        return ((int[]) Game.get(RaceTrack.class, "carState"))[i];
    }

    static int screenInt(String name) {
        return Game.getInt(RaceScreen.class, name);
    }

    /**
     * Presses the key until MenuScreen leaves the state, then waits for the next one. A press
     * is lost when no frame runs while the key is held (a busy machine), so keys are pressed
     * until they show their effect, throughout these tests.
     */
    static void leave(int key, int from, int to) {
        Game.pressUntil(key, () -> MenuScreen.state != from);
        Game.awaitState(to);
    }

    /** From the main menu to Career (0: state 2) or Quick race (1: its career menu, state 17). */
    static void mainMenu(int item) {
        Game.awaitState(1);
        Game.pressUntil(Game.getInt(MenuScreen.class, "menuIndex") < item ? Game.RIGHT : Game.LEFT,
                () -> Game.getInt(MenuScreen.class, "menuIndex") == item);
        leave(Game.FIRE, 1, item == 0 ? 2 : 17);
    }

    /** From the main menu or the track select into a quick race of the track and event: the intro. */
    static void quickRace(int track, int event) {
        if (MenuScreen.state != 4) {
            mainMenu(1);
            leave(Game.FIRE, 17, 20);
            leave(Game.FIRE, 20, 4);
        }
        Game.awaitState(4);
        if ((Boolean) Game.get(MenuScreen.class, "eventListOpen")) {
            Game.pressUntil(Game.SOFT_RIGHT, () -> !(Boolean) Game.get(MenuScreen.class, "eventListOpen"));
        }
        int now = Game.getInt(MenuScreen.class, "trackIndex");
        Game.pressUntil(now < track ? Game.RIGHT : Game.LEFT, () -> Game.getInt(MenuScreen.class, "trackIndex") == track);
        Game.pressUntil(Game.FIRE, () -> (Boolean) Game.get(MenuScreen.class, "eventListOpen"));
        Game.pressUntil(Game.DOWN, () -> Game.getInt(MenuScreen.class, "eventIndex") == event);
        Game.pressUntil(Game.FIRE, () -> (Boolean) Game.get(MenuScreen.class, "startRace") || Main.getCurrentState() == GameState.raceScreen);
        awaitIntro();
    }

    static void awaitIntro() {
        Game.await("race intro", () -> Main.getCurrentState() == GameState.raceScreen && RaceScreen.raceState == 0, 10000);
    }

    /** Through the intro's texts and the start lights: racing (state 2). */
    static void start() {
        Game.pressUntil(Game.FIRE, () -> RaceScreen.raceState == 1);
        Game.await("racing", () -> RaceScreen.raceState == 2, 15000);
    }

    /** Racing in a quick race of track 0, event 0, from wherever the game is. */
    static void racing() {
        Game.start(true);
        if (Main.getCurrentState() != GameState.raceScreen) {
            quickRace(0, 0);
        }
        if (RaceScreen.raceState != 2) {
            start();
        }
    }

    /** Waits until the pause menu has slid open and takes keys. */
    static void awaitMenu() {
        Game.await("pause menu", () -> RaceScreen.isMenuOpen() && screenInt("menuSlide") >= screenInt("menuHeight"), 3000);
    }

    static void openMenu() {
        Game.pressUntil(Game.SOFT_RIGHT, RaceScreen::isMenuOpen);
        awaitMenu();
    }

    /** Moves the pause menu's cursor to the row. */
    static void menuRow(int row) {
        Game.pressUntil(Game.DOWN, () -> screenInt("menuCursor") == row);
    }

    /** Makes the change with the race frozen behind the pause menu, then closes the menu (back). */
    static void frozen(Runnable change) {
        openMenu();
        change.run();
        Game.pressUntil(Game.SOFT_RIGHT, () -> !RaceScreen.isMenuOpen());
    }

    /** Puts car i the distance (px) up the road from the start line; call it frozen. */
    static void moveTo(int i, int distance) {
        car(i).position[1] = MathUtil.toFixed(-distance);
        car(i).updateTransforms();
    }

    static int distance(int i) {
        return -MathUtil.fromFixed(car(i).position[1]);
    }

    static int finish() {
        return Game.getInt(RaceTrack.class, "finishDistance");
    }

    /** The player over the finish line: the game's own updateRaceState then ends the race. */
    static void finishPlayer() {
        frozen(() -> moveTo(0, finish() + 50));
        awaitResults();
    }

    /**
     * Runs the 60 s clock of event kinds 1 and 2 out through the game's RaceTrack.updateTimer, as
     * a frame does with its elapsed time: waited out, it would take about 100 s of real time.
     */
    static void runOutClock() {
        while (RaceScreen.raceState == 2 && !RaceTrack.isTimerExpired()) {
            RaceTrack.updateTimer(20000);
            Game.sleep(100);
        }
        awaitResults();
    }

    static void awaitResults() {
        Game.await("results", () -> RaceScreen.raceState == 4, 5000);
    }

    /** Fire through the three results pages. */
    static void leaveResults() {
        for (int page = 1; page <= 3 && Main.getCurrentState() == GameState.raceScreen && RaceScreen.raceState == 4; page++) {
            int p = page;
            Game.pressUntil(Game.FIRE, () -> screenInt("subState") >= p || RaceScreen.raceState != 4);
        }
    }
}
