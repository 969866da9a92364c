import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's headless host inside the test's JVM and presses keys as a player does
final class GameDriver {
    /**
     * Negative codes are the emulated device's direction and soft keys. Digit keys use their
     * character codes, as in unlockCheats.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start(String jad) {
        // The system class loader puts the MIDlet in the test's class loader, so the tests read
        // the game's static fields directly.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", jad, "AsteroidZone"});
        waitFor("the splashes", inState(1), 20000);
        // Each splash gives way to a key
        for (int i = 0; i < 100 && AsteroidCanvas.gameState == 1; i++) {
            press(FIRE);
        }
        waitFor("the sound question", inState(2), 20000);
    }

    static AsteroidCanvas canvas() {
        return (AsteroidCanvas) Display.getDisplay(AsteroidCanvas.midlet).getCurrent();
    }

    static void hold(int key) {
        canvas().keyPressed(key);
    }

    static void release(int key) {
        canvas().keyReleased(key);
    }

    // A key goes down only once the frame before has ended, as a frame that ends clears the keys
    // it has handled, and comes up once a frame has seen it
    static void press(int key) {
        waitFrames(2);
        hold(key);
        waitFrames(2);
        release(key);
        // One more frame, so the caller sees the state the key led to.
        waitFrames(1);
    }

    static void waitFrames(int frames) {
        // Counts frames from now. A stalled game loop fails within 2 s of each call.
        final int tick = AsteroidCanvas.frameTick + frames;
        waitFor("a frame", new Check() {
            public boolean met() {
                return AsteroidCanvas.frameTick >= tick;
            }
        }, 2000);
    }

    // Presses the key until the screen is the one wanted
    static void pressUntil(int key, int screen) {
        // Up to 20 presses. The wait then gives the last press 2 s to land and fails with the
        // state and screen if it did not.
        for (int i = 0; i < 20 && GameScreen.screenId != screen; i++) {
            press(key);
        }
        waitFor("screen " + screen, onScreen(screen), 2000);
    }

    // From the main menu: the stage select, then its first stage
    static void startFirstStage() {
        chooseItem(0);
        pressUntil(FIRE, 10);
        press(FIRE);
        waitFor("play", inState(4), 3000);
    }

    // Plays as a player would until the check is met: closes hints with fire and steers under the lowest
    // thing, to pick a spaceman up or shoot the rest; ramming, under the lowest thing that is not a spaceman
    static void playUntil(final boolean ram, Check until, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Checks once per 40 ms step. The key held by steer stays down between steps, so the ship
        // keeps moving.
        while (!until.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing: state " + AsteroidCanvas.gameState + ", screen "
                        + GameScreen.screenId);
            }
            // Popup mode 2 holds the stage until fire, so steering would do nothing.
            if (Game.popupMode == 2) {
                press(FIRE);
                continue;
            }
            byte[] types = (byte[]) field("enemyType");
            int target = -1;
            for (int i = 0; i < types.length; i++) {
                // Picks the largest Y, the lowest thing on screen. A tie keeps the earlier slot.
                if (types[i] != 0 && !(ram && types[i] == 2) && Game.enemyY[i] > 0
                        && (target < 0 || Game.enemyY[i] > Game.enemyY[target])) {
                    target = i;
                }
            }
            // The shift drops 16 fractional bits to whole units. Within 3 either side the ship
            // holds still, so it does not shake left and right.
            int dx = target < 0 ? 0 : (Game.enemyX[target] - get("shipX")) >> 16;
            steer(dx > 3 ? RIGHT : dx < -3 ? LEFT : 0);
            sleep(40);
        }
        // Lets go of both directions, so the next step does not start with a key held.
        steer(0);
    }

    private static void steer(int key) {
        // The other direction comes up first, so both are never down at once.
        if (key == RIGHT) {
            release(LEFT);
            hold(RIGHT);
        } else if (key == LEFT) {
            release(RIGHT);
            hold(LEFT);
        } else {
            release(LEFT);
            release(RIGHT);
        }
    }

    static Check inState(final int state) {
        return new Check() {
            public boolean met() {
                return AsteroidCanvas.gameState == state;
            }
        };
    }

    static Check onScreen(final int screen) {
        return new Check() {
            public boolean met() {
                return GameScreen.screenId == screen;
            }
        };
    }

    static void waitForPopup(final int text) {
        waitFor("popup " + text, new Check() {
            public boolean met() {
                return Game.popupMode == 2 && Game.popupType == text;
            }
        }, 5000);
    }

    static void closePopup() {
        press(FIRE);
        waitFor("the popup to close", new Check() {
            public boolean met() {
                return Game.popupMode == 0;
            }
        }, 2000);
    }

    // From the main menu: '#' and the code 886200 on the about page unlock the cheats, shown in the options
    static void unlockCheats() {
        chooseItem(5);
        pressUntil(FIRE, 4);
        // Key codes of '#', 8, 8, 6, 2, 0, 0.
        int[] code = {35, 56, 56, 54, 50, 48, 48};
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
        waitFor("cheats unlocked", onScreen(32), 2000);
        pressUntil(FIRE, 3);
    }

    // Moves the selection of the current menu to the item
    static void chooseItem(int index) {
        // Stops after 20 presses. An index never reached leaves the selection where it got to,
        // with no failure here.
        for (int i = 0; i < 20 && get("selectedIndex") != index; i++) {
            press(get("selectedIndex") < index ? DOWN : UP);
        }
    }

    // The wrapped text lines the screen shows, joined by single spaces
    static String screenText() {
        StringBuffer[] lines = (StringBuffer[]) field("lineBuffers");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.lineCount; i++) {
            text.append(lines[i]).append(' ');
        }
        // Collapses runs of spaces, so a line ending in a space does not leave two.
        return text.toString().replaceAll(" +", " ");
    }

    // From the main menu: the last help page, on the menus' keys
    static String helpPageOnSoftKeys() {
        chooseItem(3);
        pressUntil(FIRE, 2);
        press(LEFT);
        return screenText();
    }

    static int get(String name) {
        return ((Number) field(name)).intValue();
    }

    static Object field(String name) {
        // The first class declaring the name wins, so a name found in several is read from the
        // earliest in this order.
        Class[] owners = {GameScreen.class, Game.class, AsteroidCanvas.class};
        for (int i = 0; i < owners.length; i++) {
            try {
                // A class without the field falls through to the next owner.
                Field f = owners[i].getDeclaredField(name);
                f.setAccessible(true);
                // A null target reads a static field.
                return f.get(null);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        throw new IllegalArgumentException(name);
    }

    interface Check {
        boolean met();
    }

    static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 30 ms. The deadline is checked only between polls.
        while (!check.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ": state " + AsteroidCanvas.gameState
                        + ", screen " + GameScreen.screenId);
            }
            sleep(30);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private GameDriver() {
    }
}
