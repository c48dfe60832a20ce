import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

class MidletTest {

    @Test
    void aSecondStartReadsTheSaveRecordBack() throws Exception {
        Harness h = Harness.start();
        assertNull(Harness.record());
        assertTrue(h.canvas.soundOn);
        GameCanvas c = h.canvas;
        c.maxLevel = 12;
        c.topScore = 900;
        c.secondScore = 800;
        c.thirdScore = -2;
        c.hasSavedGame = true;
        c.savedWorld = 2;
        c.savedLevel = 7;
        c.savedLives = 1;
        c.savedScore = 70000;
        GameCanvas.cheat2Unlocked = true;
        GameCanvas.cheat5Unlocked = true;
        c.soundOn = false;
        c.saveGameState();
        c.resetCheatUnlocks();

        // The second MIDlet's canvas reads the record as it is made.
        Field canvas = KimPossibleMIDlet.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        GameCanvas read = (GameCanvas) canvas.get(new KimPossibleMIDlet());
        try {
            assertArrayEquals(new int[] {12, 900, 800, -2, 2, 7, 1, 70000},
                    new int[] {read.maxLevel, read.topScore, read.secondScore, read.thirdScore,
                        read.savedWorld, read.savedLevel, read.savedLives, read.savedScore});
            assertTrue(read.hasSavedGame);
            assertFalse(read.soundOn);
            assertArrayEquals(new boolean[] {false, false, true, false, false, true}, CheatTest.cheats());
        } finally {
            read.resetCheatUnlocks();
        }
    }

    @Test
    void pauseResumeHideAndDestroy() {
        Harness h = Harness.start().play(0, 0);
        Level level = h.level();
        h.canvas.startThread();
        Harness.pause(300);
        h.midlet.pauseApp();
        assertTrue(level.showMessage && level.messageActive);
        assertTrue(stopped(h), "pauseApp stops the game thread");
        h.enter(Canvas.KEY_NUM0);
        assertTrue(level.showMessage, "no key dismisses the message while the canvas is hidden");

        // Resuming the canvas that is already current brings no showNotify.
        h.midlet.startApp();
        assertFalse(stopped(h), "startApp starts the game thread again");
        h.canvas.stopThread();
        Harness.pause(300);
        h.enter(Canvas.KEY_NUM0);
        assertFalse(level.showMessage);
        int x = level.playerX;
        h.canvas.keyPressed(Canvas.KEY_NUM6);
        h.frames(3);
        h.canvas.keyReleased(Canvas.KEY_NUM6);
        assertTrue(level.playerX > x, "play goes on");

        // A key held when the canvas is hidden is dropped.
        h.canvas.keyPressed(Canvas.KEY_NUM6);
        h.canvas.hideNotify();
        h.canvas.showNotify();
        h.enter(Canvas.KEY_NUM0);
        x = level.playerX;
        h.frames(3);
        assertEquals(x, level.playerX);

        h.canvas.startThread();
        h.midlet.destroyApp(true);
        assertTrue(stopped(h), "destroyApp stops the game thread");
    }

    // The README's starts load the game and the stand-ins in MicroEmulator's MIDlet class loader,
    // which serves only the MIDP and CLDC API; there a level still loads its sprites and is
    // played to its end by keys, sent and painted through the emulator's display.
    @Test
    void aLevelIsPlayedInTheMidletClassLoader() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad",
            "target/classes/META-INF/MANIFEST.MF", "-cp", "target/classes", "KimPossibleMIDlet"});
        MIDlet midlet = null;
        Object canvas = null;
        for (int i = 0; i < 1000 && !(canvas instanceof Canvas); i++) {
            Harness.pause(20);
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == before ? null : Display.getDisplay(midlet).getCurrent();
        }
        assertNotSame(GameCanvas.class, canvas.getClass());
        canvas.getClass().getMethod("stopThread").invoke(canvas);
        Harness.pause(300);
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Graphics g = Image.createImage(176, 220).getGraphics();
        // Key 0 up to the main menu, then 5 for Play, New game, the world, the level and Select.
        Field state = canvas.getClass().getField("screenState");
        int key = Canvas.KEY_NUM0;
        for (int i = 0; i < 60 && state.getInt(canvas) != 16; i++) {
            key = state.getInt(canvas) == 2 ? Canvas.KEY_NUM5 : key;
            display.keyPressed(key);
            display.keyReleased(key);
            for (int j = 0; j < 3; j++) {
                display.paint(g);
            }
        }
        Object level = canvas.getClass().getField("level").get(canvas);
        Field result = level.getClass().getField("result");
        Field y = level.getClass().getField("playerY");
        // Right held, and a jump on every frame below the top lane, whose floor is at y 58.
        display.keyPressed(Canvas.KEY_NUM6);
        for (int i = 0; i < 300 && result.getInt(level) == 0; i++) {
            if (y.getInt(level) > 34) {
                display.keyPressed(Canvas.KEY_NUM2);
                display.keyReleased(Canvas.KEY_NUM2);
            }
            display.paint(g);
        }
        assertEquals(22, result.getInt(level), "the level was finished");
    }

    // True when the game thread paints no frame for 300 ms.
    static boolean stopped(Harness h) {
        Harness.pause(150);
        int tick = h.canvas.frameTick;
        Harness.pause(300);
        return tick == h.canvas.frameTick;
    }
}
