/*
 * Boots with swap.jad in place of the manifest and checks that the help page names the soft keys
 * in the opposite roles from TextsTest.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwapTest {
    @Test
    public void helpNamesTheSwappedSoftKeys() {
        GameDriver.start("src/test/resources/swap.jad");
        GameDriver.press(GameDriver.FIRE);
        String help = GameDriver.helpPageOnSoftKeys();
        assertTrue(help, help.indexOf("the right soft key selects, the left soft key goes back") >= 0);
    }
}
