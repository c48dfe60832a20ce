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
        Object before = MIDletBridge.getCurrentMIDlet();
        // The manifest's MIDlet attributes are handed over as the descriptor.
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad",
            "target/classes/META-INF/MANIFEST.MF", "--appclassloader", "system", "KimPossibleMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof KimPossibleMIDlet && midlet != before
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

    Level level() {
        return canvas.level;
    }

    // Play, New game, then the world and level carousels and the confirm screen, as a player
    // picks a level; levels up to maxLevel are open.
    Harness play(int world, int levelIndex) {
        toMainMenu();
        canvas.setSelected(0);
        enter(Canvas.KEY_NUM5);
        enter(Canvas.KEY_NUM5);
        frame();
        pick(world);
        enter(Canvas.KEY_NUM5);
        pick(levelIndex);
        enter(Canvas.KEY_NUM5);
        enter(Canvas.KEY_NUM5);
        if (canvas.screenState != 16) {
            throw new AssertionError("the level did not start: state " + canvas.screenState);
        }
        return this;
    }

    // A fresh start, with every level open as in a saved record, then that level picked.
    static Harness playing(int world, int levelIndex) {
        Harness h = start();
        h.canvas.maxLevel = 29;
        return h.play(world, levelIndex);
    }

    // Moves the carousel on screen to the given pick.
    void pick(int index) {
        while (canvas.digitCursor < index) {
            press(Canvas.KEY_NUM6);
        }
        while (canvas.digitCursor > index) {
            press(Canvas.KEY_NUM4);
        }
    }

    // Plays on by keys alone: right held, a jump whenever the player stands below the top lane.
    // Returns when the level has a result or the screen changes.
    void climb() {
        Level level = level();
        canvas.keyPressed(Canvas.KEY_NUM6);
        for (int i = 0; i < 1000 && canvas.screenState == 16 && level.result == 0; i++) {
            if (level.step != 4096 && lane() > 0) {
                canvas.keyPressed(Canvas.KEY_NUM2);
                canvas.keyReleased(Canvas.KEY_NUM2);
            }
            frame();
        }
        canvas.keyReleased(Canvas.KEY_NUM6);
    }

    // The first walker of that type on a platform, from the ground up, and its platform.
    Object[] walker(int type) {
        Level level = level();
        for (int i = level.laneCount - 1; i >= 0; i--) {
            for (Lane lane = level.laneSprites[i]; lane != null; lane = lane.next) {
                for (Walker w = lane.firstNode; w != null; w = w.next) {
                    if (w.kind == type) {
                        return new Object[] {w, lane};
                    }
                }
            }
        }
        throw new AssertionError("no walker of type " + type);
    }

    // Stands the player on the walker of that type and plays a frame.
    Walker touch(int type) {
        Object[] found = walker(type);
        stand((Walker) found[0], (Lane) found[1]);
        return (Walker) found[0];
    }

    void stand(Walker w, Lane lane) {
        Level level = level();
        level.setPlayerPos(centreX(w, lane), w.y + w.height - level.spriteHeight);
        frame();
    }

    int lane() {
        Level level = level();
        return level.laneGetYLane(level.playerY + level.spriteHeight - 1);
    }

    int centreX(Walker w, Lane lane) {
        return (lane.x + (w.position >> 1)) % level().mapWidth;
    }

    // From the splash to the main menu.
    Harness toMainMenu() {
        for (int i = 0; canvas.screenState != 2; i++) {
            if (i == 50) {
                throw new AssertionError("no main menu: state " + canvas.screenState);
            }
            press(Canvas.KEY_NUM0);
        }
        return this;
    }
}
