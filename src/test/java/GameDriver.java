import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's headless host inside the test's JVM and presses keys as a player does
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start(String jad) {
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", jad, "AsteroidZone"});
        waitFor("the splashes", new Check() {
            public boolean met() {
                return AsteroidCanvas.gameState == 1;
            }
        }, 20000);
        // Each splash gives way to a key
        for (int i = 0; i < 100 && AsteroidCanvas.gameState == 1; i++) {
            press(FIRE);
        }
        waitFor("the sound question", new Check() {
            public boolean met() {
                return AsteroidCanvas.gameState == 2;
            }
        }, 20000);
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

    static void press(int key) {
        hold(key);
        sleep(70);
        release(key);
        sleep(200);
    }

    // Presses the key until the screen is the one wanted
    static void pressUntil(int key, final int screen) {
        for (int i = 0; i < 20 && GameScreen.screenId != screen; i++) {
            press(key);
        }
        waitFor("screen " + screen, new Check() {
            public boolean met() {
                return GameScreen.screenId == screen;
            }
        }, 2000);
    }

    // From the main menu: the stage select, then its first stage
    static void startFirstStage() {
        chooseItem(0);
        pressUntil(FIRE, 10);
        press(FIRE);
        waitFor("play", new Check() {
            public boolean met() {
                return AsteroidCanvas.gameState == 4;
            }
        }, 3000);
    }

    // Moves the selection of the current menu to the item
    static void chooseItem(int index) {
        for (int i = 0; i < 20 && get("selectedIndex") != index; i++) {
            press(get("selectedIndex") < index ? DOWN : UP);
        }
    }

    static int get(String name) {
        return ((Number) field(name)).intValue();
    }

    static Object field(String name) {
        Class[] owners = {GameScreen.class, Game.class, AsteroidCanvas.class};
        for (int i = 0; i < owners.length; i++) {
            try {
                Field f = owners[i].getDeclaredField(name);
                f.setAccessible(true);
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
