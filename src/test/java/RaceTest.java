import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The race start, driving and the pause menu in one quick race (track 0, event 0); each test also runs alone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    private static final int LOOK_AHEAD = MathUtil.toFixed(80); // the car sits this far below the view's middle

    /** Holds the key for about ms of real time. */
    private static void hold(int key, int ms) {
        GameCanvas.instance.keyPressed(key);
        Game.sleep(ms);
        GameCanvas.instance.keyReleased(key);
        Game.sleep(Main.frameDelay + 20);
    }

    /** Taps 1 until its release asks for a hard turn (-2), then returns the turn the next update makes. */
    private static int hardTurn(RacingCar car) {
        for (int tries = 0; tries < 5; tries++) {
            int before = car.heading;
            GameCanvas.instance.keyPressed('1');
            Game.sleep(2 * Main.frameDelay + 20);
            GameCanvas.instance.keyReleased('1');
            if (RacingCar.steerInput == -2) {
                Game.await("hard turn", () -> RacingCar.steerInput == 0, 2000);
                return MathUtil.angleDiff(car.heading, before);
            }
        }
        throw new AssertionError("no hard turn");
    }

    @Test
    public void race1IntroThenLightsThenRacing() {
        Game.start(true);
        RaceHelp.quickRace(0, 0);
        RacingCar car = RaceHelp.car(0);
        String message = (String) Game.get(RaceScreen.class, "messageText");
        assertTrue(message, message.contains(String.valueOf(MenuScreen.getTargetScore())));
        // The text types out; the first fire shows it whole and stays in the intro.
        Game.pressUntil(Game.FIRE, () -> RaceHelp.screenInt("charPos") > message.length());
        assertEquals(0, RaceScreen.raceState);
        // The camera pans down onto the player's car (its 16 px steps may end up to 16 px past it) and waits.
        Game.await("camera on the car", () -> {
            int past = RaceTrack.cameraPosition[1] - (car.position[1] - LOOK_AHEAD);
            return past > -MathUtil.ONE && past < MathUtil.toFixed(17);
        }, 5000);
        assertEquals(0, RaceScreen.raceState);
        int startY = car.position[1];
        Game.pressUntil(Game.FIRE, () -> RaceScreen.raceState == 1); // the optional win text, then the lights
        // The three lights come on one by one; the cars wait.
        byte[] lights = (byte[]) Game.get(RaceScreen.class, "lightsOn");
        int lit = 0;
        while (RaceScreen.raceState == 1) {
            int now = lights[0] + lights[1] + lights[2];
            assertTrue("lights " + lit + " then " + now, now == lit || now == lit + 1);
            lit = Math.max(lit, now);
            assertEquals(startY, car.position[1]);
            Game.sleep(40);
        }
        assertEquals(3, lit);
        assertEquals(2, RaceScreen.raceState);
        Game.await("the car drives off", () -> car.position[1] < startY - MathUtil.toFixed(20), 5000);
        assertEquals("race music", 0, SoundPlayer.currentPlayer);
    }

    @Test
    public void race2Driving() {
        RaceHelp.racing();
        RacingCar car = RaceHelp.car(0);
        int heading = car.heading;
        hold(Game.LEFT, 1000);
        assertTrue("left turns left", MathUtil.angleDiff(car.heading, heading) < -MathUtil.toFixed(8));
        heading = car.heading;
        hold(Game.RIGHT, 1000);
        assertTrue("right turns right", MathUtil.angleDiff(car.heading, heading) > MathUtil.toFixed(8));
        Game.await("speed", () -> car.speed > MathUtil.toFixed(20), 5000);
        int speed = car.speed;
        hold(Game.DOWN, 600);
        assertTrue("brake slows", car.speed < speed - MathUtil.toFixed(5));

        // Up: the nitro raises the top speed and jumps to it; the 5 s cool-down waits for its end.
        int top = car.topSpeed;
        Game.pressUntil(Game.UP, () -> RaceScreen.nitroCooldown > 0);
        assertEquals(2, car.bonusType);
        assertEquals(top + RaceTrack.nitroBonus, car.topSpeed);
        assertTrue(car.speed > top);
        assertEquals(5000, RaceScreen.nitroCooldown);
        // 1 (hard turn) shares the cool-down: refused now.
        heading = car.heading;
        Game.press('1');
        assertTrue("no hard turn", Math.abs(MathUtil.angleDiff(car.heading, heading)) < MathUtil.toFixed(24));
        Game.await("nitro over", () -> car.bonusType != 2, 10000);
        assertEquals(top, car.topSpeed);
        Game.await("cool-down counting", () -> RaceScreen.nitroCooldown < 4500, 3000);

        // Frozen: the cool-down is over (as its countdown ends it, ~8 s of real time) and a pick-up box gave item 2.
        RaceHelp.frozen(() -> {
            RaceScreen.nitroCooldown = 0;
            car.setItemType(2);
        });
        assertTrue("hard left", hardTurn(car) < -MathUtil.toFixed(48));
        Game.pressUntil(Game.FIRE, () -> car.powerupCooldown > 0); // the item in use

        // Into the left wall: the sections take damage.
        int[] full = car.maxHealth.clone();
        GameCanvas.instance.keyPressed(Game.LEFT);
        try {
            Game.await("damage", () -> car.health[0] < full[0] || car.health[2] < full[2] || car.health[4] < full[4], 8000);
        } finally {
            GameCanvas.instance.keyReleased(Game.LEFT);
        }
    }

    @Test
    public void race3PauseMenu() {
        RaceHelp.racing();
        RacingCar car = RaceHelp.car(0);
        RaceHelp.openMenu();
        assertEquals("music stops", -1, SoundPlayer.currentPlayer);
        int y = car.position[1];
        Game.sleep(300);
        assertEquals("race frozen", y, car.position[1]);
        Game.pressUntil(Game.FIRE, () -> !RaceScreen.isMenuOpen()); // Resume
        Game.await("race runs", () -> car.position[1] != y, 2000);
        assertEquals(0, SoundPlayer.currentPlayer);

        // The host pausing the MIDlet opens the menu at once.
        Main.instance.pauseApp();
        RaceHelp.awaitMenu();
        Game.sleep(200);
        int frame = Main.frameCounter;
        Game.sleep(300);
        assertEquals("the game loop holds while paused", frame, Main.frameCounter);
        Main.instance.startApp(); // the host resumes it
        Game.await("the game loop runs", () -> Main.frameCounter > frame, 2000);
        RaceHelp.menuRow(2);
        Game.pressUntil(Game.FIRE, () -> !MenuScreen.soundOn); // Sound off
        Game.pressUntil(Game.FIRE, () -> MenuScreen.soundOn); // and on
        RaceHelp.menuRow(3);
        Game.pressUntil(Game.FIRE, () -> RaceHelp.screenInt("menuState") == 3); // Help: its pages
        assertEquals(0, MenuScreen.helpPage);
        Game.pressUntil(Game.RIGHT, () -> MenuScreen.helpPage == 1);
        Game.pressUntil(Game.SOFT_RIGHT, () -> RaceHelp.screenInt("menuState") == 0); // back to the list
        assertTrue(RaceScreen.isMenuOpen());

        // Restart asks; the first answer keeps the race.
        RaceHelp.menuRow(1);
        Game.pressUntil(Game.FIRE, () -> RaceHelp.screenInt("menuState") == 1);
        Game.pressUntil(Game.FIRE, () -> RaceHelp.screenInt("menuState") == 0);
        assertTrue(RaceScreen.isMenuOpen());
        assertTrue(RaceHelp.distance(0) > 50);
        RaceHelp.menuRow(1);
        Game.pressUntil(Game.FIRE, () -> RaceHelp.screenInt("menuState") == 1);
        RaceHelp.menuRow(2); // yes
        Game.pressUntil(Game.FIRE, () -> !RaceScreen.isMenuOpen());
        RaceHelp.awaitIntro();
        assertFalse(RaceScreen.isMenuOpen());
        assertTrue("back on the grid", RaceHelp.distance(0) < 20);

        // Quit asks, then leaves for the main menu.
        RaceHelp.start();
        RaceHelp.openMenu();
        Game.pressUntil(Game.UP, () -> RaceHelp.screenInt("menuCursor") == 4); // wraps to Quit
        Game.pressUntil(Game.FIRE, () -> RaceHelp.screenInt("menuState") == 4);
        RaceHelp.menuRow(2);
        Game.pressUntil(Game.FIRE, () -> Main.getCurrentState() != GameState.raceScreen);
        Game.awaitState(1);
        assertTrue(Main.getCurrentState() instanceof MenuScreen);
    }
}
