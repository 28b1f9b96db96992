import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that the phone starts. The game itself runs in its canvas, KeyInput. */
public final class DoomCity extends MIDlet {
    /**
     * Set while the MIDlet itself shows or closes the canvas, so that the canvas's showNotify and
     * hideNotify don't call back into startApp and pauseApp.
     */
    static boolean paused = false;
    /**
     * Made on the first startApp; later calls reuse the same canvas.
     */
    private KeyInput canvas = null;

    public void startApp() {
        paused = true;
        if (canvas == null) {
            canvas = new KeyInput(this);
        }

        // The host shows the canvas later, and its showNotify calls back here: setting it again
        // would hide and show it once more, without end.
        Display display = Display.getDisplay(this);
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        paused = false;
    }

    /** Stops the sound and puts a running game on the interruption screen, which any key leaves. */
    public void pauseApp() {
        Sound.stop();
        byte state = KeyInput.gameState;
        // Only play states 10..29, except 15, are sent to the interruption screen, 32; the others
        // stay where they are.
        if (state >= 10 && state < 30 && state != 15) {
            KeyInput.changeState((byte) 32);
        }
    }

    public void destroyApp(boolean unconditional) {
        // Keeps the canvas's hideNotify from calling pauseApp while the MIDlet closes.
        paused = true;
        notifyDestroyed();
    }

    static void log(String line) {
        System.out.println(line);
    }
}
