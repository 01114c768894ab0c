import static org.junit.Assert.*;

import org.junit.Test;

/** The splash with its sound question, then loading and the title. */
public class StartTest {
    @Test
    public void splashAsksForSoundThenReadsConfig() {
        Game.start(true, true); // answered by a touch on the bottom left corner
        assertNull("the splash has ended", GameCanvas.activeScreen);
        assertTrue("the left corner (soft key) turns music on", MenuScreen.soundOn);
        assertEquals("the intro ran", 2, Game.getInt(SplashScreen.class, "state"));
        Game.await("c.dd read", () -> (Integer) Game.get(RacingCar.class, "maxSpeed") != 0, 10000);
    }

    @Test
    public void loadingEndsInMainMenuWithMusic() {
        Game.start(true, true);
        Game.awaitState(1); // state 0 waits for its load count before the menu
        assertNotNull(Main.largeFont);
        assertNotNull(Main.smallFont);
        assertTrue("texts loaded", Main.texts.length > 275);
        assertEquals("menu music plays", 1, SoundPlayer.currentPlayer);
    }
}
