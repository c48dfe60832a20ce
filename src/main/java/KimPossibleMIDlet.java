import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KimPossibleMIDlet extends MIDlet {

    private final GameCanvas canvas = new GameCanvas(this);

    public void startApp() {
        // On a resume after pauseApp the canvas is still current, and setting it again brings no
        // showNotify (the emulator sends hideNotify instead), so it is marked shown here.
        if (Display.getDisplay(this).getCurrent() == canvas) {
            canvas.paused = false;
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.startThread();
    }

    public void pauseApp() {
        // Pausing must never throw back to the platform, so any failure here is swallowed.
        try {
            canvas.level.showMessage = true;
            canvas.level.messageActive = true;
            canvas.paused = true;
            canvas.stopThread();
        } catch (Exception ignored) {
        }
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }

    public void quit() {
        // notifyDestroyed does not call destroyApp, so the game thread is stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
