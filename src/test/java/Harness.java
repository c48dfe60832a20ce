import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet inside MicroEmulator, headless, as org.microemu.app.Headless does, stops the
 * game thread and then drives the canvas frame by frame: keys, then paint on a 176x220 image.
 */
class Harness {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final KimPossibleMIDlet midlet;
    final GameCanvas canvas;
    final Image screen = Image.createImage(176, 220);

    Harness(KimPossibleMIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static Harness start() {
        // The manifest's MIDlet attributes are handed over as the descriptor.
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad",
            "target/classes/META-INF/MANIFEST.MF", "--appclassloader", "system", "KimPossibleMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof KimPossibleMIDlet
                    && Display.getDisplay((KimPossibleMIDlet) midlet).getCurrent() instanceof GameCanvas) {
                KimPossibleMIDlet m = (KimPossibleMIDlet) midlet;
                GameCanvas canvas = (GameCanvas) Display.getDisplay(m).getCurrent();
                canvas.stopThread();
                pause(300);
                return new Harness(m, canvas);
            }
            pause(20);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    Graphics frame() {
        Graphics g = screen.getGraphics();
        canvas.paint(g);
        return g;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // A key pressed and released before the next frame.
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frame();
    }

    int pixel(int x, int y) {
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    // A key pressed and released, then the frame that takes it and the frame that enters the
    // screen it asked for.
    void enter(int keyCode) {
        press(keyCode);
        frame();
    }

    // The save record, or null when there is none.
    static byte[] record() {
        try {
            RecordStore store = RecordStore.openRecordStore("kpdb_v1_12", false);
            byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    // From the splash to the main menu.
    Harness toMainMenu() {
        while (canvas.screenState != 2) {
            press(Canvas.KEY_NUM0);
        }
        return this;
    }
}
