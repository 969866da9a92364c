/*
 * Boots the game and checks the splashes, the screen size and the path from the sound question to
 * the main menu, then leaves through the exit item. The second test continues on the main menu
 * that the first one reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void test1BootShowsTheSoundQuestionThenTheMainMenu() {
        long started = System.currentTimeMillis();
        GameDriver.start("src/main/manifest/MANIFEST.MF");
        // Four splashes of three seconds each, skipped by a key
        assertTrue(System.currentTimeMillis() - started < 9000);
        // The size comes from the large device that GameDriver.start names.
        assertEquals(240, AsteroidCanvas.canvasWidth);
        assertEquals(320, AsteroidCanvas.canvasHeight);
        assertEquals(0, GameScreen.screenId);
        assertTrue(Game.sprites[Game.ship1Sheet] != null && Game.levelData != null);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameScreen.screenId);
        assertEquals(2, AsteroidCanvas.gameState);
        assertTrue((Game.hudFlags & 1) != 0);
    }

    @Test
    public void test2ExitOnTheMainMenuEndsTheMidlet() {
        // Item 6 leads to screen 6, where item 0 goes on toward screen 31.
        GameDriver.chooseItem(6);
        GameDriver.pressUntil(GameDriver.FIRE, 6);
        GameDriver.chooseItem(0);
        // The demo says goodbye on its last page, then the exit screen
        GameDriver.pressUntil(GameDriver.FIRE, 31);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the MIDlet's end", new GameDriver.Check() {
            public boolean met() {
                return !AsteroidCanvas.running;
            }
        }, 10000);
        // The end must come from an exit request and must leave no game thread.
        assertTrue(AsteroidCanvas.exitRequested);
        assertNull(AsteroidCanvas.thread);
    }
}
