import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A career surviving a restart: a first run in a child JVM saves, then this JVM starts the game on
 * the same record store files. Then quitting, which ends this JVM's game: last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveRestartTest {
    private static File home;

    /** The game with its record stores in files under home, as a player's host keeps them. */
    private static void startOnFiles() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("derby-home").toFile();
            System.setProperty("user.home", home.getPath());
        }
        Game.start(false, false, "--rms", "file");
        Game.awaitState(1);
    }

    @Test
    public void careerSurvivesARestart() throws Exception {
        home = Files.createTempDirectory("derby-home").toFile();
        File log = new File(home, "first-run.log");
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), FirstRun.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = first.waitFor(120, TimeUnit.SECONDS);
        first.destroyForcibly();
        assertTrue(new String(Files.readAllBytes(log.toPath())), ended && first.exitValue() == 0);

        System.setProperty("user.home", home.getPath());
        startOnFiles();
        Game.choose(0);
        Game.awaitState(2);
        Game.go(Game.FIRE, 17); // Continue
        assertTrue(MenuScreen.isUnlocked((byte) 1));
        assertEquals(5000, ((int[]) Game.get(MenuScreen.class, "bestScores"))[0]);
        assertEquals(800, RaceScreen.money);
        Game.go(Game.SOFT_RIGHT, 2);
        Game.go(Game.SOFT_RIGHT, 1);
    }

    /** The first run: a new career wins its first event, the career is saved, the JVM ends. */
    public static class FirstRun {
        public static void main(String[] args) {
            try {
                Game.start(false, false, "--rms", "file");
                Game.choose(0);
                Game.awaitState(2);
                Game.go(Game.FIRE, 17);
                // A won first event with its bonus, as the race reports them.
                MenuScreen.currentEvent = 0;
                MenuScreen.submitScore(5000);
                RaceScreen.money += 800;
                Game.go(Game.SOFT_RIGHT, 2); // leave the career, saving
                System.exit(0);
            } catch (Throwable t) {
                t.printStackTrace();
                System.exit(1);
            }
        }
    }

    @Test
    public void quitAsksThenEndsTheMidlet() throws Exception {
        startOnFiles();
        RecordStore earlier = RecordStore.openRecordStore("SYS", true); // an earlier exit's record
        earlier.addRecord(new byte[] {0, 5}, 0, 2);
        earlier.closeRecordStore();
        Game.go(Game.SOFT_RIGHT, 9);
        Game.go(Game.SOFT_LEFT, 1);
        Game.go(Game.SOFT_RIGHT, 9);
        Game.go(Game.SOFT_RIGHT, 8);
        Game.press(Game.SOFT_RIGHT);
        Game.await("MIDlet destroyed", () -> Main.instance == null, 5000);
        RecordStore sys = RecordStore.openRecordStore("SYS", false);
        assertEquals("the last exit's record alone", 1, sys.getNumRecords());
        assertArrayEquals("enabled flag, save slot -1", new byte[] {1, -1}, sys.getRecord(1));
    }
}
