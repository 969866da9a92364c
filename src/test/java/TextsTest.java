import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextsTest {
    @BeforeClass
    public static void boot() {
        GameDriver.start("src/main/manifest/MANIFEST.MF");
        GameDriver.press(GameDriver.FIRE);
    }

    // The about pages show the descriptor's name (with the demo's mark), version and vendor;
    // the help page names the soft keys as they are
    @Test
    public void aboutAndHelpPagesFillTheirPlaceholders() {
        GameDriver.chooseItem(5);
        GameDriver.pressUntil(GameDriver.FIRE, 4);
        assertTrue(GameDriver.screenText(), GameDriver.screenText().startsWith("Asteroid Zone Demo Version 1.0.0"));
        GameDriver.press(GameDriver.RIGHT);
        assertTrue(GameDriver.screenText(), GameDriver.screenText().indexOf("Asteroid Zone Developers") >= 0);
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 1);
        String help = GameDriver.helpPageOnSoftKeys();
        assertTrue(help, help.indexOf("the left soft key selects, the right soft key goes back") >= 0);
        GameDriver.pressUntil(GameDriver.SOFT_RIGHT, 1);
    }

    // Every branch of integerSqrt, from the table alone up to two Newton steps
    @Test
    public void integerSqrtIsExactWithTheShippedTable() {
        // Every value to 300, then steps of about 1/16 up to past 2^31 - 1. long keeps v * 17 from
        // overflowing.
        for (long v = 0; v < Integer.MAX_VALUE; v = v < 300 ? v + 1 : v * 17 / 16 + 1) {
            // (int) Math.sqrt is the exact floor for every int, so it serves as the expected
            // value.
            assertEquals("sqrt " + v, (int) Math.sqrt(v), AsteroidCanvas.integerSqrt((int) v));
        }
        // A negative input gives -1.
        assertEquals(-1, AsteroidCanvas.integerSqrt(-5));
    }

    // A turn is 1 << 24; values between the table's 512 steps are interpolated
    @Test
    public void sinAndCosFollowTheShippedTable() {
        // 12345 does not divide 1 << 24, nor the 32768 of a table step, so samples fall between
        // steps.
        for (int angle = 0; angle < 1 << 24; angle += 12345) {
            double radians = angle * 2 * Math.PI / (1 << 24);
            // Results are fixed point with 65536 for 1. 16 allows an error of about 0.00024.
            assertEquals(65536 * Math.sin(radians), AsteroidCanvas.sinFixed(angle), 16);
            assertEquals(65536 * Math.cos(radians), AsteroidCanvas.cosFixed(angle), 16);
        }
    }

    @Test
    public void wrapTextBreaksAHelpPageIntoLinesThatFit() {
        StringBuffer text = new StringBuffer(TextBank.texts[50]);
        GameScreen.wrapText(text, 200, 3, 40, 280);
        assertTrue(GameScreen.lineCount > 3);
        StringBuffer[] lines = (StringBuffer[]) GameDriver.field("lineBuffers");
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < GameScreen.lineCount; i++) {
            // Each line must measure under 200 - 6 = 194, with the same 3 passed to wrapText.
            assertTrue(lines[i].toString(), AsteroidCanvas.measureBuffer(lines[i], 3) < 200 - 6);
            joined.append(lines[i]);
        }
        // No character is lost but the spaces and line breaks between the lines
        assertEquals(TextBank.texts[50].replaceAll("\\s", ""), joined.toString().replaceAll("\\s", ""));
    }
}
