import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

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
        c.fullGame = true;
        c.optionA = 2;
        c.optionB = 7;
        c.optionC = 1;
        c.bonusScore = 70000;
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
                        read.optionA, read.optionB, read.optionC, read.bonusScore});
            assertTrue(read.fullGame);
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

        h.midlet.startApp();
        assertFalse(stopped(h), "startApp starts the game thread again");
        h.canvas.stopThread();
        Harness.pause(300);
        h.canvas.showNotify();
        h.enter(Canvas.KEY_NUM0);
        assertFalse(level.showMessage);

        // A key held when the canvas is hidden is dropped.
        h.canvas.keyPressed(Canvas.KEY_NUM6);
        h.canvas.hideNotify();
        h.canvas.showNotify();
        h.enter(Canvas.KEY_NUM0);
        int x = level.playerX;
        h.frames(3);
        assertEquals(x, level.playerX);

        h.canvas.startThread();
        h.midlet.destroyApp(true);
        assertTrue(stopped(h), "destroyApp stops the game thread");
    }

    // True when the game thread paints no frame for 300 ms.
    static boolean stopped(Harness h) {
        Harness.pause(150);
        int tick = h.canvas.frameTick;
        Harness.pause(300);
        return tick == h.canvas.frameTick;
    }
}
