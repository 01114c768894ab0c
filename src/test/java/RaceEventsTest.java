import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Each event kind, and the rules of a race's end: placing by progress and the attempts of event kind 0. */
public class RaceEventsTest {
    @Before
    public void startGame() {
        Game.start(false);
    }

    private static int lastResult() {
        return RaceHelp.screenInt("placing");
    }

    /** The place bonus (results row 10) of a placing on track 0. */
    private static int placeBonus(int place) {
        return (6 + 1 - place) * 500;
    }

    @Test
    public void eachEventKindEnds() {
        // Kind 0, a race to the finish against five: first over the line, placing 1/6.
        RaceHelp.quickRace(0, 0);
        assertEquals(0, RaceTrack.gameMode);
        RaceHelp.start();
        RaceHelp.finishPlayer();
        assertEquals(1, RaceTrack.currentVehicleStatus());
        assertEquals(1, lastResult());
        assertEquals(placeBonus(1), RaceTrack.scoreByTier[10]);
        // A top-three placing earns another attempt; a wreck (status 2) loses and ends them.
        RaceHelp.leaveResults();
        RaceHelp.awaitIntro();
        assertEquals(1, RaceHelp.screenInt("heat"));
        RaceHelp.start();
        RaceHelp.frozen(() -> RaceTrack.setVehicleCrashed(0));
        RaceHelp.awaitResults();
        assertEquals(2, RaceTrack.currentVehicleStatus());
        assertEquals(0, lastResult());
        RaceHelp.leaveResults();
        Game.awaitState(4);

        // Kind 2: against five until the clock runs out, placed by the lead: third here. In a
        // career, reaching the target pays 500 more, whatever the race before (the wreck) gave.
        RaceHelp.quickRace(0, 2);
        assertEquals(2, RaceTrack.gameMode);
        RaceHelp.start();
        RaceHelp.frozen(() -> {
            int[] at = {3000, 5000, 5100, 1000, 1100, 1200};
            for (int i = 0; i < 6; i++) {
                RaceHelp.moveTo(i, at[i]);
            }
            MenuScreen.careerMode = true;
            RaceTrack.scoreTotal = MenuScreen.getTargetScore();
        });
        RaceHelp.runOutClock();
        MenuScreen.careerMode = false;
        assertEquals(500, RaceHelp.screenInt("bonusAward"));
        assertEquals(0, RaceTrack.currentVehicleStatus());
        assertEquals(3, lastResult());
        assertEquals(placeBonus(3), RaceTrack.scoreByTier[10]);
        RaceHelp.leaveResults();
        Game.awaitState(4);

        // Kind 1: alone among obstacles until the 60 s clock runs out.
        RaceHelp.quickRace(0, 1);
        assertEquals(1, RaceTrack.gameMode);
        RaceHelp.start();
        for (int i = 1; i < 6; i++) {
            assertFalse(RaceTrack.isActive(RaceHelp.car(i)));
        }
        RaceHelp.runOutClock();
        assertEquals(0, RaceTrack.currentVehicleStatus());
        assertEquals(-1, lastResult());
        RaceHelp.leaveResults();
        Game.awaitState(4);
    }

    @Test
    public void placingByProgressAndNoNewAttemptBelowThird() {
        RaceHelp.quickRace(0, 0);
        RaceHelp.start();
        int[] place = new int[3];
        RaceHelp.frozen(() -> {
            for (int i = 0; i < 6; i++) {
                RaceHelp.moveTo(i, 2000 - 100 * i);
            }
            place[0] = RaceTrack.playerPlace();
            RaceHelp.moveTo(2, 2300);
            RaceHelp.moveTo(4, 2200);
            place[1] = RaceTrack.playerPlace();
            RaceTrack.setVehicleCrashed(2); // a wreck counts behind
            place[2] = RaceTrack.playerPlace();
        });
        assertArrayEquals(new int[] {1, 3, 2}, place);
        // Four opponents finish first; the finish order counts, not the distance.
        RaceHelp.frozen(() -> {
            for (int i : new int[] {1, 3, 4, 5}) {
                RaceHelp.moveTo(i, RaceHelp.finish() + 50);
            }
        });
        Game.await("four finish", () -> RaceHelp.carState(1) == RaceHelp.FINISHED && RaceHelp.carState(3) == RaceHelp.FINISHED
                && RaceHelp.carState(4) == RaceHelp.FINISHED && RaceHelp.carState(5) == RaceHelp.FINISHED, 3000);
        RaceHelp.frozen(() -> RaceHelp.moveTo(0, RaceHelp.finish() + 500));
        RaceHelp.awaitResults();
        assertEquals(1, RaceTrack.currentVehicleStatus());
        assertEquals(5, lastResult());
        assertEquals(placeBonus(5), RaceTrack.scoreByTier[10]);
        // Placing 5: no other attempt, back to the track select.
        RaceHelp.leaveResults();
        Game.awaitState(4);
        assertFalse(RaceScreen.bonusActive);
    }
}
