/*
 * Builds, shows and starts the canvas on the first startApp, and only reshows it on later resumes;
 * exit stops the canvas through destroyApp before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AsteroidZone extends MIDlet {
    private AsteroidCanvas canvas;

    public AsteroidZone() {
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new AsteroidCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The call is static, so it does not depend on the canvas field having been set.
        AsteroidCanvas.stop();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
