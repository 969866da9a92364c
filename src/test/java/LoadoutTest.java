/*
 * Walks one shared game session through the boot data, the shop's first visit, the loadout screens
 * and the launch, then calls the slot rules directly. The methods run in name order because each
 * one starts where the last one stopped. test2's cleared stage opens the shop that test3 uses,
 * test3 ends on screen 14, from which test4 presses on to launch, and test5 runs while that stage
 * plays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadoutTest {
    /**
     * Runs once for the whole class. start stops on the sound question, and fire answers it, which
     * leaves the main menu.
     */
    @BeforeClass
    public static void boot() {
        GameDriver.start("src/main/manifest/MANIFEST.MF");
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void test1BootLoadsTheSheetsAndTheLevelDataWithItsThresholds() {
        for (int i = 0; i < Game.sprites.length; i++) {
            assertTrue("sheet " + i, Game.sprites[i] != null);
        }
        // The arrays are pinned element by element, so a change in the level data shows up here
        // rather than as odd behaviour in the later tests.
        assertArrayEquals(new short[] {32767, 10, 40, 80, 130, 25, 60, 100, 160}, GameScreen.weaponThresholds);
        assertArrayEquals(new short[] {32767, 8, 35, 20, 50, 90, 32767, 70, 120}, GameScreen.systemThresholds);
        assertArrayEquals(new short[] {32767, 30, 60, 100, 150}, GameScreen.shipThresholds);
        assertArrayEquals(new short[] {160, 120, 150}, GameScreen.maxStats);
    }

    // The cheats' max upgrades unlock every item;
    // a cleared stage leads through the results and the gallery's news to the shop
    @Test
    public void test2ShopOpensItsFirstVisitPopupThatFireCloses() {
        GameDriver.unlockCheats();
        GameDriver.pressUntil(GameDriver.FIRE, 26);
        GameDriver.chooseItem(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 3);
        // After the pick on screen 26, every current stat must equal its maximum.
        assertArrayEquals(GameScreen.maxStats, GameScreen.currentStats);
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 1);

        GameDriver.startFirstStage();
        // Shoots rather than rams (false) and allows up to a minute for screen 15.
        GameDriver.playUntil(false, GameDriver.onScreen(15), 60000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.pressUntil(GameDriver.FIRE, 14);
        // The gallery's news: what the stage showed (asteroid, spaceman, ship 0, level 1), and the max stats
        assertEquals(0xe213, GameScreen.unlockedBits);
        GameDriver.pressUntil(GameDriver.FIRE, 25);
        // The shop's first-visit popup, 89, has to be closed, or test3's menu presses would land
        // on it.
        GameDriver.pressUntil(GameDriver.SOFT_LEFT, 16);
        GameDriver.waitForPopup(89);
        GameDriver.closePopup();
    }

    // Ship 0 has two weapon cells: the twin blaster (two) does not fit beside the blaster (one) until
    // the blaster is removed; a smaller ship than the last one chosen resets the loadout
    @Test
    public void test3LoadoutRefusesWhatDoesNotFitAndAShipChangeResetsIt() {
        GameDriver.chooseItem(3);
        GameDriver.pressUntil(GameDriver.FIRE, 17);
        // Screen 17 opens its own first-visit popup, 90, on the first entry.
        GameDriver.waitForPopup(90);
        GameDriver.closePopup();
        GameDriver.chooseItem(0);
        GameDriver.pressUntil(GameDriver.FIRE, 18);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        // Only item 0 stays in the slots, so the pick to its right was refused.
        assertArrayEquals(new short[] {0, -1, -1}, Game.weaponSlots);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        // A weapon cost of zero means no cell is taken, which is what lets item 1 in on the next
        // pick.
        assertEquals(0, Game.slotCostTotal(0));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertArrayEquals(new short[] {1, -1, -1}, Game.weaponSlots);
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 17);

        GameDriver.chooseItem(3);
        GameDriver.pressUntil(GameDriver.FIRE, 21);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Game.shipType);
        // Moving to ship 1 keeps the loadout as it was.
        assertArrayEquals(new short[] {1, -1, -1}, Game.weaponSlots);
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 17);
        GameDriver.pressUntil(GameDriver.FIRE, 21);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        // Going back to ship 0 leaves screen 21 for screen 14 and puts the weapon slots back to
        // item 0 alone.
        assertEquals(14, GameScreen.screenId);
        assertEquals(0, Game.shipType);
        assertArrayEquals(new short[] {0, -1, -1}, Game.weaponSlots);
    }

    @Test
    public void test4LaunchStartsTheNextStage() {
        GameDriver.pressUntil(GameDriver.FIRE, 21);
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 17);
        GameDriver.chooseItem(4);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, AsteroidCanvas.gameState);
        assertEquals(0, Game.stateFlags & 3);
        // Stage 1 follows the stage 0 that test2 cleared.
        assertEquals(1, Game.currentStage);
        int before = Game.elapsedTime;
        GameDriver.sleep(400);
        // A rise in elapsedTime over 400 ms shows that the stage runs and is not paused.
        assertTrue(Game.elapsedTime > before);
    }

    // One item a group of the secondary slots: another takes its place when the cells allow;
    // specials fill the ship's special cells in order
    @Test
    public void test5SlotRulesForSecondaryGroupsAndSpecials() {
        // Starts from cleared slots so that the arrays below do not depend on the loadout the
        // earlier tests left.
        Game.resetSlots();
        Game.toggleSlot(1, 1, 0);
        Game.toggleSlot(1, 1, 7);
        assertArrayEquals(new short[] {0, -1, 7}, Game.secondarySlots);
        assertEquals(3, Game.slotCostTotal(1));
        Game.toggleSlot(1, 1, 8);
        // Item 8 is refused while 7 holds the third cell, and the array stays as it was.
        assertArrayEquals(new short[] {0, -1, 7}, Game.secondarySlots);
        Game.toggleSlot(1, 1, 6);
        // Item 6 takes the place of 7 in the same cell.
        assertArrayEquals(new short[] {0, -1, 6}, Game.secondarySlots);
        assertEquals(1, Game.slotIndexOf(1, 6));
        Game.toggleSlot(1, 1, 0);
        // Toggling item 0, which is already slotted, takes it out.
        assertArrayEquals(new short[] {-1, -1, 6}, Game.secondarySlots);

        Game.toggleSlot(4, 2, 3);
        Game.toggleSlot(4, 2, 0);
        assertArrayEquals(new short[] {3, 0}, Game.specialSlots);
        // slotIndexOf gives 3 here while item 0 sits in the second cell, so its result is not the
        // array position.
        assertEquals(3, Game.slotIndexOf(2, 0));
        Game.toggleSlot(4, 2, 1);
        assertArrayEquals(new short[] {3, 0}, Game.specialSlots);
        Game.toggleSlot(4, 2, 3);
        // Removing item 3 moves item 0 up into the first cell: {3, 0} becomes {0, -1}.
        assertArrayEquals(new short[] {0, -1}, Game.specialSlots);
    }
}
