/*
 * Tests the main menu and its Options, Help, About and More Games screens by sending keys through
 * the Game harness and reading MenuScreen, Main and SoundPlayer fields. Before each test, a fresh
 * game is started and the test waits for menu state 1. Each test then picks an item, waits for
 * that item's state and checks the values that change.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The main menu, options, help, about and more games. */
public class MenuTest {
    @Before
    public void mainMenu() {
        Game.start(true);
        Game.awaitState(1);
    }

    private static int menuIndex() {
        return (Integer) Game.get(MenuScreen.class, "menuIndex");
    }

    @Test
    public void mainMenuMovesSelectsAndAsksToExit() {
        // Six items means six left presses reach the first item from any starting point.
        Game.press(Game.LEFT, 6);
        assertEquals(0, menuIndex());
        Game.go(Game.FIRE, 2); // Career
        Game.go(Game.SOFT_RIGHT, 1);
        Game.press(Game.RIGHT, 6);
        assertEquals("six items, stops at the last", 5, menuIndex());
        Game.go(Game.SOFT_LEFT, 12); // the left soft key selects too: About
        Game.go(Game.SOFT_RIGHT, 1);
        Game.go(Game.SOFT_RIGHT, 9); // the exit question
        Game.go(Game.SOFT_LEFT, 1);
    }

    @Test
    public void optionsSwitchSoundAndLanguage() {
        Game.choose(3);
        Game.awaitState(6);
        Game.press(Game.FIRE);
        assertFalse(MenuScreen.soundOn);
        assertEquals("music stopped", -1, SoundPlayer.currentPlayer);
        Game.press(Game.LEFT);
        assertTrue(MenuScreen.soundOn);
        assertEquals("menu music again", 1, SoundPlayer.currentPlayer);
        Game.press(Game.DOWN);
        List<String> names = new ArrayList<>();
        // Five left presses cycle through all five languages and end back on English. Each press
        // must assign a new texts array.
        for (int i = 0; i < 5; i++) {
            String[] before = Main.texts;
            Game.press(Game.LEFT);
            assertNotSame("texts replaced at once", before, Main.texts);
            names.add(Main.texts[90]); // text 90 is the language's own name
        }
        assertEquals(Arrays.asList("Français", "Italiano", "Deutsch", "Español", "English"), names);
        // Right steps back one language in the cycle, from English to Español.
        Game.press(Game.RIGHT);
        assertEquals("Español", Main.texts[90]);
        Game.go(Game.SOFT_RIGHT, 1);
    }

    @Test
    public void helpTurnsItsPages() {
        Game.choose(4);
        Game.awaitState(7);
        assertEquals(0, MenuScreen.helpPage);
        Game.press(Game.LEFT);
        assertEquals(0, MenuScreen.helpPage);
        // One press more than needed to reach page 22, which shows that paging stops at the last
        // page.
        Game.press(Game.RIGHT, 23);
        assertEquals(22, MenuScreen.helpPage); // 23 pages
        Game.press(Game.LEFT);
        assertEquals(21, MenuScreen.helpPage);
        Game.go(Game.SOFT_RIGHT, 1);
    }

    @Test
    public void aboutScrollsAndRestarts() {
        Game.choose(5);
        Game.awaitState(12);
        Game.await("the text drawn", () -> (Integer) Game.get(MenuScreen.class, "aboutLines") > 0, 5000);
        int start = (Integer) Game.get(MenuScreen.class, "aboutScroll");
        Game.await("scrolling", () -> (Integer) Game.get(MenuScreen.class, "aboutScroll") > start + 6, 5000);
        // Skip to the last lines rather than wait for the whole text to scroll by.
        int end = (Integer) Game.get(MenuScreen.class, "aboutLines") * (Main.smallFont.lineHeight + Main.smallFont.lineGap);
        Game.set(MenuScreen.class, "aboutScroll", end - 6);
        Game.await("restart", () -> (Integer) Game.get(MenuScreen.class, "aboutScroll") < 0, 5000);
        Game.go(Game.SOFT_RIGHT, 1);
    }

    @Test
    public void moreGamesAsksTheHostToOpenThePage() {
        List<String> asked = new ArrayList<>();
        // Collects the host's messages. The page request counts as made once any message contains
        // a web address.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.add(title + " " + text));
        Game.choose(2);
        Game.await("the host's platformRequest", () -> asked.toString().contains("http://"), 5000);
        Game.awaitState(1);
    }
}
