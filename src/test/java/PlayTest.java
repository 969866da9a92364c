/*
 * Plays the first stage of one shared session in name order: the opening hints, a pause and
 * resume, then play until the results screen. Each test relies on the stage state the one before
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startTheFirstStage() {
        GameDriver.start("src/main/manifest/MANIFEST.MF");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.startFirstStage();
    }

    /**
     * Compares elapsedTime across 400 ms of real time, and an unchanged value counts as frozen
     * play.
     */
    private static void assertPlayFrozen(boolean frozen) {
        int before = Game.elapsedTime;
        GameDriver.sleep(400);
        assertEquals(frozen, Game.elapsedTime == before);
    }

    // Hints are on by default: the first asteroid opens one, which holds the stage until fire;
    // the first spaceman's, due in the same moment, waits for it
    @Test
    public void test1HintFreezesPlayUntilFire() {
        // Popup 79 must be closed before the stage moves on, and popup 80 follows it.
        GameDriver.waitForPopup(79);
        assertPlayFrozen(true);
        GameDriver.closePopup();
        assertPlayFrozen(false);
        GameDriver.waitForPopup(80);
        GameDriver.closePopup();
    }

    @Test
    public void test2SoftKeyPausesAndBackResumes() {
        GameDriver.press(GameDriver.SOFT_LEFT);
        // The soft key opens screen 8 and sets bit 1 of stateFlags.
        assertEquals(8, GameScreen.screenId);
        assertEquals(1, Game.stateFlags & 1);
        assertPlayFrozen(true);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // Going back clears both low flag bits and stays in stage 0.
        assertEquals(0, Game.stateFlags & 3);
        assertEquals(4, AsteroidCanvas.gameState);
        assertEquals(0, Game.currentStage);
        assertPlayFrozen(false);
    }

    @Test
    public void test3StagePlayedToItsEndShowsTheResults() {
        GameDriver.playUntil(false, GameDriver.onScreen(15), 60000);
        assertEquals(2, Game.stateFlags & 2);
        assertTrue("coins " + Game.coins, Game.coins > 0);
        // At least one spaceman was picked up, and no more than the goal of 3.
        assertTrue("spacemen " + Game.rescuedCount, Game.rescuedCount > 0 && Game.rescuedCount <= Game.rescueGoal);
        assertEquals(3, Game.rescueGoal);
    }
}
