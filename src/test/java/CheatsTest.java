/*
 * Runs a stage with cheats switched on to check that ramming costs neither energy nor coins and
 * that the special key clears the screen and pays coins. It drives the game only through
 * GameDriver key presses and checks the game's static fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsTest {
    /**
     * Counts the entries whose type is neither 0 nor 2 and whose enemyY is above 0.
     * playUntil(true, ...) steers toward this same set, so the count must drop to zero after the
     * bomb.
     */
    private static int thingsInView() {
        byte[] types = (byte[]) GameDriver.field("enemyType");
        int count = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] != 0 && types[i] != 2 && Game.enemyY[i] > 0) {
                count++;
            }
        }
        return count;
    }

    // Invincible: flying into asteroids costs nothing; full loadout: the best ship with a nova bomb,
    // which key 0 sets off once a stage, paying for all it destroys
    @Test
    public void invincibleAndFullLoadoutChangePlay() {
        GameDriver.start("src/main/manifest/MANIFEST.MF");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.unlockCheats();
        GameDriver.chooseItem(3);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.chooseItem(6);
        GameDriver.pressUntil(GameDriver.FIRE, 26);
        GameDriver.chooseItem(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.chooseItem(9);
        GameDriver.press(GameDriver.FIRE);
        // The two picks on screen 26 must leave upgradeFlags at exactly 0x108, so any other flag
        // set on the cheats screen fails here.
        assertEquals(0x108, Game.upgradeFlags);
        // Backs out one screen at a time, first to the options (3) and then to the main menu (1),
        // which startFirstStage expects.
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 3);
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 1);

        GameDriver.startFirstStage();
        assertEquals(4, Game.shipType);
        assertArrayEquals(new short[] {1, -1}, Game.specialSlots);
        GameDriver.waitForPopup(83);
        GameDriver.closePopup();
        final int start = Game.elapsedTime;
        GameDriver.playUntil(true, new GameDriver.Check() {
            public boolean met() {
                return Game.elapsedTime - start > 12000;
            }
        }, 30000);
        // More than 12000 of elapsedTime spent ramming must leave energy full and coins at zero.
        assertEquals(Game.maxEnergy, Game.energy);
        assertEquals(0, Game.coins);

        // Waits for a target so that zero after the bomb proves something.
        GameDriver.waitFor("an asteroid in view", new GameDriver.Check() {
            public boolean met() {
                return thingsInView() > 0;
            }
        }, 20000);
        // 48 is the character code of '0', sent as a key code.
        GameDriver.press(48);
        assertEquals(0, thingsInView());
        assertTrue(Game.coins > 0);
    }
}
