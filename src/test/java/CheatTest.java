/*
 * Checks the menu cheat codes: typing a key sequence on the main menu sets one of GameCanvas's
 * static unlock flags, and a wrong key makes a partly typed sequence start over. The unlocked
 * cheats then change play, such as jumps, the powerup, platform speed and hits. They also keep a
 * run's score out of the high scores and are cleared when that run ends. The flags are static, so
 * they outlive each canvas, and clearCheats resets them after every test so the next one starts
 * with none unlocked.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CheatTest {

    /**
     * Assigned at the start of each test and read again by clearCheats once the test is over.
     */
    Harness h;

    @AfterEach
    void clearCheats() {
        // Without this reset an unlocked cheat would stay on in every later test run in the same
        // JVM, since the flags are static.
        h.canvas.resetCheatUnlocks();
    }

    // Types a key sequence on the open menu, a frame for each key.
    void type(int[] keys) {
        for (int key : keys) {
            h.press(key);
        }
    }

    static boolean[] cheats() {
        // Index i holds the flag of cheat i, matching the indices of cheatSeqs used in the first
        // test.
        return new boolean[] {GameCanvas.cheat0Unlocked, GameCanvas.cheat1Unlocked,
            GameCanvas.cheat2Unlocked, GameCanvas.cheat3Unlocked, GameCanvas.cheat4Unlocked,
            GameCanvas.cheat5Unlocked};
    }

    @Test
    void eachSequenceUnlocksItsCheatAndAWrongKeyCancels() {
        h = Harness.start().toMainMenu();
        int[] a = h.canvas.cheatSeqA;
        // Three right keys, then one that breaks sequence A; afterwards cheatId is 255, the value
        // the test takes as no sequence in progress.
        type(new int[] {a[0], a[1], a[2], Canvas.KEY_NUM0});
        assertEquals(255, h.canvas.cheatId);
        // The rest of sequence A alone must not unlock cheat 0, which shows the wrong key threw
        // away the first three keys.
        for (int i = 3; i < a.length; i++) {
            h.press(a[i]);
        }
        assertFalse(GameCanvas.cheat0Unlocked);
        for (int id = 0; id < 6; id++) {
            type(h.canvas.cheatSeqs[id]);
            assertTrue(cheats()[id], "cheat " + id);
        }
        // Cheat 4 opens every level.
        assertEquals(30, h.canvas.maxLevel);
    }

    @Test
    void cheatsActInPlay() {
        h = Harness.start().toMainMenu();
        // Every cheat but 4; maxLevel is set to 29 by hand instead, so world 1's level 9, which
        // has shooters, can be picked.
        for (int id : new int[] {0, 1, 2, 3, 5}) {
            type(h.canvas.cheatSeqs[id]);
        }
        h.canvas.maxLevel = 29;
        h.play(0, 9);
        Level level = h.level();
        h.frames(8);
        // Key 3 jumps with no pickup.
        int lane = h.lane();
        h.press(Canvas.KEY_NUM3);
        // Lanes count down towards the top, so two lanes up is lane - 2.
        assertEquals(lane - 2, h.lane());
        // A powerup from the start, which the zap does not use up.
        assertTrue(level.hasPowerup);
        h.press(Canvas.KEY_NUM1);
        assertTrue(level.hasPowerup);
        // Platforms at half speed: lane 1 slides 1 px every other frame.
        Lane sliding = level.laneSprites[1];
        int x = sliding.x;
        h.frames(4);
        assertEquals(x + 2, sliding.x);
        // Bullets hit a crouching player, and a hit takes no life.
        ScrollingSprite bullet = PlayTest.nextBullet(h);
        // Crouch held for four frames with the player 20 px ahead of a freshly fired bullet, which
        // a crouch would normally let pass.
        h.canvas.keyPressed(Canvas.KEY_NUM8);
        level.setPlayerPos(bullet.x + 20, level.playerY);
        h.frames(4);
        h.canvas.keyReleased(Canvas.KEY_NUM8);
        assertTrue(level.currentSprite == level.crouchSprite && level.screenHurt);
        assertEquals(3, h.canvas.lives);
    }

    @Test
    void aCheatLeavesTheHighScoresAloneAndEndsWithTheGame() {
        h = Harness.start().toMainMenu();
        // Sequence B is checked through cheat1Unlocked, which the end of the run must clear.
        type(h.canvas.cheatSeqB);
        h.play(0, 0);
        // No lives and one tick left make the next frames a hit with no life left, which leads to
        // state 14.
        h.canvas.lives = 0;
        h.canvas.lastScore = 500;
        h.level().timeLeft = 1;
        PlayTest.states(h, 14);
        // The 500 points are not recorded while a cheat is on.
        assertEquals(0, h.canvas.topScore);
        assertFalse(GameCanvas.cheat1Unlocked);

        h.enter(Canvas.KEY_NUM5);
        type(h.canvas.cheatSeqB);
        h.play(0, 0);
        h.canvas.lastScore = 400;
        // The right soft key opens the pause page, whose left soft key quits to the main menu,
        // state 2.
        h.enter(Harness.RIGHT_SOFT);
        h.enter(Harness.LEFT_SOFT);
        assertEquals(2, h.canvas.screenState);
        assertEquals(0, h.canvas.topScore);
        assertFalse(GameCanvas.cheat1Unlocked);
    }
}
