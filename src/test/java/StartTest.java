import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenMainMenu() {
        Game.start(true);
        assertTrue(EffectTable.soundOn);
        Game.await("main menu", () -> EffectTable.state == 1, 30000);
        assertNotNull(Main.langPaths);
    }
}
