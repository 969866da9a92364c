/*
 * Switches auto-fire off and rams asteroids until a life is lost, then until none are left. It
 * checks that a lost life restarts stage 0 fresh and that the last one leads to screen 13.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoseTest {
    // With auto-fire off, the ship flies into the asteroids until its energy is gone
    @Test
    public void lostStageRestartsWhileLivesLastThenTheSummaryShows() {
        GameDriver.start("src/main/manifest/MANIFEST.MF");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.chooseItem(4);
        GameDriver.pressUntil(GameDriver.FIRE, 3);
        GameDriver.chooseItem(3);
        GameDriver.press(GameDriver.LEFT);
        // Item 3 of the options, moved left, clears bit 0x10 of soundFlags.
        assertEquals(0, AsteroidCanvas.soundFlags & 0x10);
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 1);
        GameDriver.startFirstStage();

        GameDriver.playUntil(true, new GameDriver.Check() {
            public boolean met() {
                return Game.livesRemaining < 3;
            }
        }, 60000);
        assertEquals(2, Game.livesRemaining);
        assertEquals(4, AsteroidCanvas.gameState);
        assertEquals(0, Game.stateFlags & 3);
        assertEquals(0, Game.currentStage);
        // The restart refills energy and leaves coins at zero.
        assertEquals(Game.maxEnergy, Game.energy);
        assertEquals(0, Game.coins);

        GameDriver.playUntil(true, GameDriver.onScreen(13), 120000);
        assertEquals(0, Game.livesRemaining);
        // With no lives left, bit 2 of stateFlags is set.
        assertEquals(2, Game.stateFlags & 2);
    }
}
