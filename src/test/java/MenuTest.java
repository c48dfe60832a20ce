/*
 * Tests the splash screen and the main menu with its submenus: game, help, high scores, options
 * with About, and exit. Each test starts a fresh MIDlet through Harness, presses keys and reads
 * screenState, selected, menuItems and the scroll fields. State 7 is the splash and 2 the main
 * menu. Items 0 to 3 open states 3, 5, 4 and 41, and the right soft key backs out to the screen
 * before. Harness.enter is used wherever a key changes the screen, as the new state is entered a
 * frame after the key is taken.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class MenuTest {

    @Test
    void splashLeavesOnAKeyOrAfter36Frames() {
        Harness h = Harness.start();
        // One frame without a key leaves the splash up.
        h.frame();
        assertEquals(7, h.canvas.screenState);
        // Any key, here 0, leaves the splash for the main menu.
        h.enter(Canvas.KEY_NUM0);
        assertEquals(2, h.canvas.screenState);

        h = Harness.start();
        // Without a key, frames go by until the update sets nextState; the screen stays on the
        // splash all the while.
        while (h.canvas.nextState == 0) {
            h.frame();
            assertEquals(7, h.canvas.screenState);
        }
        // The update that asked for the main menu ran at tick 36.
        assertEquals(37, h.canvas.stateTicks);
        // The switch itself happens one frame after nextState is set.
        h.frame();
        assertEquals(2, h.canvas.screenState);
    }

    @Test
    void mainMenuMovesItsHighlightAndOpensEachItem() {
        Harness h = Harness.start().toMainMenu();
        h.press(Canvas.KEY_NUM8);
        assertEquals(1, h.canvas.selected);
        h.press(Canvas.KEY_NUM2);
        h.press(Canvas.KEY_NUM2);
        // From item 1, the first up press reaches 0 and the second leaves it there: the highlight
        // does not wrap.
        assertEquals(0, h.canvas.selected);
        h.press(Harness.RIGHT_SOFT);
        // The right soft key moves the highlight to item 4, the exit item, without leaving the
        // menu.
        assertEquals(4, h.canvas.selected);
        assertEquals(2, h.canvas.screenState);

        // The screen each main menu item opens, by item index.
        int[] opens = {3, 5, 4, 41};
        for (int item = 0; item < opens.length; item++) {
            h.canvas.setSelected(item);
            h.enter(Canvas.KEY_NUM5);
            assertEquals(opens[item], h.canvas.screenState);
            h.enter(Harness.RIGHT_SOFT);
            assertEquals(2, h.canvas.screenState);
            // The menu opens again on the item that was left.
            assertEquals(item, h.canvas.selected);
        }
    }

    @Test
    void helpScrollsALineAtATimeBetweenItsEnds() {
        Harness h = Harness.start().toMainMenu();
        h.press(Canvas.KEY_NUM8);
        h.enter(Canvas.KEY_NUM5);
        assertEquals(5, h.canvas.screenState);
        // The largest scrollTop: the number of help lines less the rows shown on a page.
        int last = h.canvas.menuItems.length - h.canvas.visibleRows;
        assertTrue(last > 0, "the help text is longer than the page");
        h.press(Canvas.KEY_NUM2);
        // Up at the top of the help text leaves scrollTop at 0.
        assertEquals(0, h.canvas.scrollTop);
        h.press(Canvas.KEY_NUM8);
        assertEquals(1, h.canvas.scrollTop);
        // Three presses more than needed, to show scrollTop stops at last.
        for (int i = 0; i < last + 3; i++) {
            h.press(Canvas.KEY_NUM8);
        }
        assertEquals(last, h.canvas.scrollTop);
        h.press(Canvas.KEY_NUM2);
        assertEquals(last - 1, h.canvas.scrollTop);
        h.enter(Harness.RIGHT_SOFT);
        assertEquals(2, h.canvas.screenState);
    }

    @Test
    void highScoresShowsTheThreeScores() {
        Harness h = Harness.start().toMainMenu();
        // The scores are set directly; menuItems is built from them when the high scores screen
        // opens.
        h.canvas.topScore = 300;
        h.canvas.secondScore = 200;
        h.canvas.thirdScore = 100;
        h.canvas.setSelected(2);
        h.enter(Canvas.KEY_NUM5);
        assertEquals(4, h.canvas.screenState);
        assertArrayEquals(new String[] {"High scores", "", "1. 300", "2. 200", "3. 100"},
                h.canvas.menuItems);
    }

    @Test
    void optionsFlipSoundSaveItAndOpenAbout() {
        Harness h = Harness.start().toMainMenu();
        // The record store is in memory, so a fresh start has no save record and uses the
        // defaults.
        assertTrue(h.canvas.soundOn, "sound starts on without a save record");
        h.canvas.setSelected(3);
        h.enter(Canvas.KEY_NUM5);
        assertEquals(41, h.canvas.screenState);
        assertTrue(h.canvas.checked[0]);
        // Key 5 flips the highlighted option; the extra frame lets the change take effect before
        // soundOn is read.
        h.press(Canvas.KEY_NUM5);
        h.frame();
        assertFalse(h.canvas.soundOn);
        assertFalse(h.canvas.checked[0]);
        // Leaving options writes the save record, read back below.
        h.enter(Harness.RIGHT_SOFT);
        assertEquals(2, h.canvas.screenState);
        // soundOn is the 28th byte of the save record.
        assertEquals(0, Harness.record()[27]);

        // The menu reopens on Options, so key 5 enters it again; key 8 and 5 then open About,
        // state 6, and the right soft key returns to options.
        h.enter(Canvas.KEY_NUM5);
        h.press(Canvas.KEY_NUM8);
        h.enter(Canvas.KEY_NUM5);
        assertEquals(6, h.canvas.screenState);
        assertEquals("Version 1.0.0", h.canvas.menuItems[1]);
        h.enter(Harness.RIGHT_SOFT);
        assertEquals(41, h.canvas.screenState);
    }

    @Test
    void gameMenuOffersContinueOnlyWithASavedGame() {
        Harness h = Harness.start().toMainMenu();
        h.enter(Canvas.KEY_NUM5);
        assertEquals(3, h.canvas.screenState);
        // With no saved game the game menu has a single item.
        assertArrayEquals(new String[] {"New game"}, h.canvas.menuItems);
        h.enter(Harness.RIGHT_SOFT);
        // The flag alone adds Continue when the game menu is built again.
        h.canvas.hasSavedGame = true;
        h.enter(Canvas.KEY_NUM5);
        assertArrayEquals(new String[] {"Continue", "New game"}, h.canvas.menuItems);
    }

    @Test
    void exitDestroysTheMidlet() {
        Harness h = Harness.start().toMainMenu();
        // The right soft key highlights Exit; the game thread is started again so that key 5 is
        // handled by it rather than by a frame from the harness.
        h.press(Harness.RIGHT_SOFT);
        h.canvas.startThread();
        h.canvas.keyPressed(Canvas.KEY_NUM5);
        h.canvas.keyReleased(Canvas.KEY_NUM5);
        Harness.pause(600);
        assertEquals(8, h.canvas.screenState);
        // An unchanged frameTick after 300 ms shows that the thread painted no more frames.
        int tick = h.canvas.frameTick;
        Harness.pause(300);
        assertEquals(tick, h.canvas.frameTick, "the game thread has stopped");
        assertNull(MIDletBridge.getMIDletContext(h.midlet), "the host has destroyed the MIDlet");
        assertNotEquals(h.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
