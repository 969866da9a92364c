/*
 * Answers the sound question with sound on, then switches effects and music off and on again from
 * the options. It checks soundFlags and whether SoundManager reports music playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest {
    /**
     * Polls SoundManager.isBusy for up to 2 s, because the music starts and stops after the key.
     */
    private static void waitForMusic(final boolean playing) {
        GameDriver.waitFor("the music " + (playing ? "on" : "off"), new GameDriver.Check() {
            public boolean met() {
                return SoundManager.isBusy() == playing;
            }
        }, 2000);
    }

    @Test
    public void soundQuestionAndOptionsSwitchMusicAndEffects() {
        GameDriver.start("src/main/manifest/MANIFEST.MF");
        // Moving right before fire on the sound question sets all three low bits of soundFlags.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.pressUntil(GameDriver.FIRE, 1);
        assertEquals(7, AsteroidCanvas.soundFlags & 7);
        waitForMusic(true);

        GameDriver.chooseItem(4);
        GameDriver.pressUntil(GameDriver.FIRE, 3);
        GameDriver.press(GameDriver.LEFT);
        // On item 0 of the options, left clears bit 2 and right sets it again.
        assertEquals(0, AsteroidCanvas.soundFlags & 2);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, AsteroidCanvas.soundFlags & 2);
        GameDriver.chooseItem(1);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, AsteroidCanvas.soundFlags & 4);
        waitForMusic(false);
        // After half a second the music must still be off.
        GameDriver.sleep(500);
        assertFalse(SoundManager.isBusy());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(4, AsteroidCanvas.soundFlags & 4);
        waitForMusic(true);

        // The demo keeps its settings only while it runs: leaving the options saves nothing
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 1);
        // Returns null while no record store exists, so leaving the options wrote nothing.
        assertNull(RecordStore.listRecordStores());
        assertTrue((Game.hudFlags & 1) != 0);
    }
}
