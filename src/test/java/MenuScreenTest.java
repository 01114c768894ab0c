/*
 * Calls MenuScreen's career logic directly, with no key presses. It checks submitScore's best
 * scores, unlocks, points and car awards, and the byte layout of the save record through a
 * saveGame and loadGame round trip. Private methods and fields are reached through Game's
 * reflection helpers. Each test starts from a reset career in career mode, with known stats for
 * the current car.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** MenuScreen's career rules: submitScore's unlocks and awards, and the save record. */
public class MenuScreenTest {
    @Before
    public void freshCareer() {
        Game.start(false);
        Game.awaitState(1); // the main menu touches none of the career fields used here
        // resetCareer is private, so it is called by reflection.
        Game.call(MenuScreen.class, "resetCareer");
        Game.set(MenuScreen.class, "savedName", "PLAYER".toCharArray());
        MenuScreen.careerMode = true;
        // Fixed stats for the current car let the awarded car's stats be compared against a known
        // base.
        System.arraycopy(new byte[] {1, 2, 1, 2, 1}, 0, MenuScreen.carStats, 0, 5);
    }

    private static boolean flag(String name) {
        // Reading a flag also clears it, so each assertion sees only what the wins since the last
        // read raised.
        boolean on = (Boolean) Game.get(MenuScreen.class, name);
        Game.set(MenuScreen.class, name, false); // cleared as state 18 does
        return on;
    }

    private static int best(int event) {
        return ((int[]) Game.get(MenuScreen.class, "bestScores"))[event];
    }

    private static int points() {
        return Game.getInt(MenuScreen.class, "upgradePoints");
    }

    private static void win(int event, int score) {
        MenuScreen.currentEvent = (byte) event;
        MenuScreen.submitScore(score);
    }

    @Test
    public void submitScoreUnlocksAndAwards() {
        // 2999 falls short of event 0's target of 3000 and records nothing.
        win(0, 2999);
        assertEquals("below the target: no best score", 0, best(0));
        assertFalse(MenuScreen.isUnlocked((byte) 1));
        win(0, 4000);
        // A lower score does not replace the best of 4000.
        win(0, 3000);
        assertEquals(4000, best(0));
        assertTrue(MenuScreen.isUnlocked((byte) 1));
        assertTrue(flag("eventUnlocked"));
        MenuScreen.careerMode = false;
        // Outside career mode a winning score changes nothing.
        win(1, 9000);
        assertEquals("quick races record nothing", 0, best(1));
        MenuScreen.careerMode = true;
        win(1, 3000);
        win(2, 10000); // the track's three targets met: +10 points, next track open
        assertEquals(10, points());
        assertTrue(flag("trackCompleted"));
        assertTrue(flag("trackUnlocked"));
        assertTrue(MenuScreen.isUnlocked((byte) 3));
        // A repeat completion of track 0 pays no points a second time.
        win(2, 12000);
        assertEquals("paid once", 10, points());
        assertFalse(flag("trackCompleted"));

        win(3, 3000);
        assertFalse("event 3 awards no car", flag("carUnlocked"));
        win(4, 3000);
        // Event 4 awards a car into slot 2 and moves nextCarSlot on to 3.
        assertTrue(flag("carUnlocked"));
        assertEquals(3, Game.getInt(MenuScreen.class, "nextCarSlot"));
        byte[] garage = (byte[]) Game.get(MenuScreen.class, "garageStats");
        int sum = 0;
        // Five stat bytes per slot, so slot 2 is garage bytes 10..14.
        for (int i = 10; i < 15; i++) {
            sum += garage[i] - MenuScreen.carStats[i - 10];
        }
        assertEquals("slot 2: the current car plus two points", 2, sum);
        win(4, 3000);
        assertEquals("awarded once", 3, Game.getInt(MenuScreen.class, "nextCarSlot"));
        // Event 5 completes the second track (events 3..5) for another 10 points.
        win(5, 10000);
        assertEquals(20, points());
        win(6, 6000);
        win(7, 6000);
        // Completing the third track would add 10 more, but points stop at 20.
        win(8, 18000);
        assertEquals("capped at 20", 20, points());

        // The last track: bit 18 marks the career finished, no new track.
        Game.set(MenuScreen.class, "unlockedEvents", (1L << 18) - 1);
        // The unlocked mask has bits 0..17 set, so all 18 events are open. Events 15..17 form the
        // last track.
        win(15, 10000);
        win(16, 10000);
        // Clears any flag raised by the wins just before, so that the final check sees only event
        // 17's effect.
        flag("trackUnlocked");
        win(17, 24000);
        assertTrue(MenuScreen.isUnlocked((byte) 18));
        assertTrue(flag("trackCompleted"));
        assertFalse(flag("trackUnlocked"));
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Dderby", false);
        byte[] data = store.getRecord(store.getNumRecords());
        store.closeRecordStore();
        return data;
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        // Bits 0..5 plus bit 18 make the mask 0x4003F.
        Game.set(MenuScreen.class, "unlockedEvents", (1L << 18) | 0x3F);
        Game.set(MenuScreen.class, "carSlot", (byte) 2);
        Game.set(MenuScreen.class, "upgradePoints", (byte) 15);
        MenuScreen.currentEvent = 5;
        Game.set(MenuScreen.class, "nextCarSlot", (byte) 3);
        Game.set(MenuScreen.class, "savedName", "RACERS".toCharArray());
        int[] best = new int[18];
        byte[] garage = new byte[25];
        for (int i = 0; i < 25; i++) {
            garage[i] = (byte) (i % 8 + 1);
            if (i < 18) {
                best[i] = 70000 + 1000 * i;
            }
        }
        Game.set(MenuScreen.class, "bestScores", best.clone());
        Game.set(MenuScreen.class, "garageStats", garage.clone());
        RaceScreen.money = 123456;
        Game.set(MenuScreen.class, "equippedCar", 3);
        Game.set(MenuScreen.class, "equippedVariant", 1);
        ((byte[]) Game.get(MenuScreen.class, "ownedVariants"))[3] = 3;
        Game.set(MenuScreen.class, "language", (byte) 2);
        // saveGame is private and writes a new record to "Dderby".
        Game.call(MenuScreen.class, "saveGame");

        byte[] data = record();
        assertEquals(141, data.length);
        // Bytes 0..7 hold the unlock mask big-endian. Then come carSlot, points, currentEvent and
        // nextCarSlot, then the name as two-byte chars from byte 12, which puts the 18 scores at
        // 24..95.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 4, 0, 0x3F, 2, 15, 5, 3, 0, 'R'},
                Arrays.copyOf(data, 14));
        // 70000 is 0x11170.
        assertArrayEquals("best score 0 (70000), big-endian", new byte[] {0, 1, 0x11, 0x70}, Arrays.copyOfRange(data, 24, 28));
        assertEquals("garage after the scores", 1, data[96]);
        // The 25 garage bytes take up 96..120, so the money follows at 121. 123456 is 0x1E240.
        assertArrayEquals("then the money (123456)", new byte[] {0, 1, (byte) 0xE2, 0x40}, Arrays.copyOfRange(data, 121, 125));
        assertEquals("language last", 2, data[140]);

        // Clears the fields first so that the assertions see only values restored by loadGame.
        Game.call(MenuScreen.class, "resetCareer");
        Game.set(MenuScreen.class, "savedName", new char[6]);
        Game.set(MenuScreen.class, "language", (byte) 0);
        assertEquals(true, Game.call(MenuScreen.class, "loadGame"));
        assertTrue(MenuScreen.isUnlocked((byte) 18) && MenuScreen.isUnlocked((byte) 5) && !MenuScreen.isUnlocked((byte) 6));
        assertEquals(2, Game.getInt(MenuScreen.class, "carSlot"));
        assertEquals(15, points());
        assertEquals(5, MenuScreen.currentEvent);
        assertEquals(3, Game.getInt(MenuScreen.class, "nextCarSlot"));
        // The name written from savedName comes back in playerName.
        assertEquals("RACERS", new String((char[]) Game.get(MenuScreen.class, "playerName")));
        assertArrayEquals(best, (int[]) Game.get(MenuScreen.class, "bestScores"));
        assertArrayEquals(garage, (byte[]) Game.get(MenuScreen.class, "garageStats"));
        // carStats is filled from carSlot 2, that is garage bytes 10..14.
        assertArrayEquals("the car from its slot", Arrays.copyOfRange(garage, 10, 15), MenuScreen.carStats);
        assertEquals(123456, RaceScreen.money);
        assertEquals(3, Game.getInt(MenuScreen.class, "equippedCar"));
        assertEquals(1, Game.getInt(MenuScreen.class, "equippedVariant"));
        assertEquals(3, ((byte[]) Game.get(MenuScreen.class, "ownedVariants"))[3]);
        assertEquals(2, Game.getInt(MenuScreen.class, "language"));

        // A record cut short fails the load and marks the name; no store at all fails it too.
        RecordStore store = RecordStore.openRecordStore("Dderby", false);
        // The 20-byte record becomes the newest one, which loadGame reads. It is too short for the
        // 141-byte layout.
        store.addRecord(new byte[20], 0, 20);
        store.closeRecordStore();
        assertEquals(false, Game.call(MenuScreen.class, "loadGame"));
        // A failed load sets the saved name's first char to 'E'.
        assertEquals('E', ((char[]) Game.get(MenuScreen.class, "savedName"))[0]);
        RecordStore.deleteRecordStore("Dderby");
        assertEquals(false, Game.call(MenuScreen.class, "loadGame"));
    }
}
