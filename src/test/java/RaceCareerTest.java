import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The results pages, and in career the score recorded, the next event unlocked and saved. */
public class RaceCareerTest {
    private static byte[] lastSave() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Dderby", false);
        try {
            return store.getRecord(store.getNumRecords());
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void resultsThenCareerProgressSaved() throws Exception {
        Game.start(false);
        RaceHelp.mainMenu(0); // Career: a new one
        RaceHelp.leave(Game.FIRE, 2, 17);
        RaceHelp.leave(Game.FIRE, 17, 20);
        RaceHelp.leave(Game.FIRE, 20, 4);
        Game.pressUntil(Game.FIRE, () -> Main.getCurrentState() == GameState.raceScreen); // progress, events, event 0
        assertFalse(MenuScreen.isUnlocked((byte) 1));
        int money = RaceScreen.money;
        // Event 0 is a race to the finish: three attempts, each won here.
        for (int attempt = 0; attempt < 3; attempt++) {
            RaceHelp.awaitIntro();
            assertEquals(attempt, RaceHelp.screenInt("heat"));
            RaceHelp.start();
            RaceHelp.finishPlayer();
            assertEquals(1, RaceHelp.screenInt("placing"));
            assertEquals(0, RaceHelp.screenInt("subState")); // the result icon, then the summary, then the table
            String[] rows = (String[]) Game.get(RaceScreen.class, "tierScoreTexts");
            for (int i = 2; i < 11; i++) {
                assertEquals(RaceTrack.scoreByTier[i] > 0 ? String.valueOf(RaceTrack.scoreByTier[i]) : "-", rows[i]);
            }
            RaceHelp.leaveResults();
        }
        // The third win pays the bonus money and hands the score to the career.
        assertEquals(money + 750, RaceScreen.money);
        int score = RaceTrack.scoreTotal;
        assertTrue(score >= MenuScreen.getTargetScore());
        Game.awaitState(18); // the unlock screen, after the save
        assertTrue(MenuScreen.isUnlocked((byte) 1));
        byte[] save = lastSave();
        assertEquals("events 0 and 1 open", 3, save[7]);
        assertEquals("best score of event 0", score, (save[24] & 0xff) << 24 | (save[25] & 0xff) << 16 | (save[26] & 0xff) << 8 | save[27] & 0xff);
        RaceHelp.leave(Game.FIRE, 18, 4);
    }
}
