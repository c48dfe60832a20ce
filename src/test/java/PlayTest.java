/*
 * Plays levels through the harness: the level select and its locks, the player's moves, finishing
 * levels and the game, saving and continuing, enemies, shooters and their bullets, losing lives,
 * and pausing. Tests reach a level with Harness.play or Harness.playing, place the player with
 * setPlayerPos, and play frames. They then check Level and GameCanvas fields or a pixel of the
 * painted screen. states() records the screens a run passes through. nextBullet parks the player
 * out of reach until a shooter of type 5 fires a fresh bullet; tests then place the player in
 * front of that bullet.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class PlayTest {

    /**
     * The colour painted at 160, 195 on the world select while the highlighted pick is locked.
     */
    static final int STAR = 0xFFD700;

    @Test
    void levelSelectRefusesLockedPicksAndStartsTheChosenLevel() {
        Harness h = Harness.start().toMainMenu();
        // With 10 levels to a world, maxLevel 15 opens world 0 and world 1 up to its level 5.
        h.canvas.maxLevel = 15;
        h.enter(Canvas.KEY_NUM5);
        h.enter(Canvas.KEY_NUM5);
        h.frame();
        // Play, New game and one more frame lead to the world select, state 10.
        assertEquals(10, h.canvas.screenState);
        h.press(Canvas.KEY_NUM6);
        h.press(Canvas.KEY_NUM6);
        h.frames(2);
        assertEquals(2, h.canvas.digitCursor);
        // World 2 starts at level 20, above 15, so the pick is locked.
        assertTrue(h.canvas.levelLocked);
        assertEquals(STAR, h.pixel(160, 195));
        // Select on a locked world, then the left soft key, leaves the world select up.
        h.enter(Canvas.KEY_NUM5);
        h.enter(Harness.LEFT_SOFT);
        assertEquals(10, h.canvas.screenState);
        // Key 2 brings the highlight back to world 1, as level2 reads 1 once play starts.
        h.press(Canvas.KEY_NUM2);
        h.enter(Canvas.KEY_NUM5);
        assertEquals(11, h.canvas.screenState);
        h.pick(6);
        h.frame();
        // Level 6 of world 1 is level 16, above maxLevel 15, so it is locked and Select is
        // refused.
        assertTrue(h.canvas.levelLocked);
        h.enter(Canvas.KEY_NUM5);
        assertEquals(11, h.canvas.screenState);
        h.press(Canvas.KEY_NUM4);
        h.frame();
        // Level 5 of world 1 is level 15, the highest open one.
        assertFalse(h.canvas.levelLocked);
        h.enter(Canvas.KEY_NUM5);
        assertEquals(19, h.canvas.screenState);
        // A score set on the confirm screen, state 19, shows that a new game starts again from 0
        // points and 3 lives.
        h.canvas.lastScore = 700;
        h.enter(Harness.LEFT_SOFT);
        assertEquals(16, h.canvas.screenState);
        assertEquals(1, h.canvas.level2);
        assertEquals(5, h.canvas.level1);
        assertEquals(0, h.canvas.lastScore);
        assertEquals(3, h.canvas.lives);
    }

    @Test
    void playerWalksJumpsCrouchesAttacksAndRidesAPlatform() {
        Harness h = Harness.start();
        // Opens world 0's level 1, which has a sliding platform on lane 1.
        h.canvas.maxLevel = 1;
        h.play(0, 1);
        Level level = h.level();
        h.frames(5);
        int ground = level.laneCount - 1;
        // The lane is taken from the bottom row of the sprite, playerY + spriteHeight - 1; the
        // ground lane is laneCount - 1.
        assertEquals(ground, level.laneGetYLane(level.playerY + level.spriteHeight - 1));
        int x = level.playerX;
        h.canvas.keyPressed(Canvas.KEY_NUM6);
        h.frames(3);
        assertTrue(level.playerX > x, "walks right");
        assertSame(level.walkSprite, level.currentSprite);
        int cameraY = level.cameraY;
        h.canvas.keyPressed(Canvas.KEY_NUM2);
        h.frame();
        h.canvas.keyReleased(Canvas.KEY_NUM2);
        assertSame(level.jumpSprite, level.currentSprite);
        // The jump plays out with right still held; three frames after releasing it the player
        // stands one lane up.
        h.frames(12);
        h.canvas.keyReleased(Canvas.KEY_NUM6);
        h.frames(3);
        assertEquals(ground - 1, level.laneGetYLane(level.playerY + level.spriteHeight - 1), "one lane up");
        assertTrue(level.cameraY < cameraY, "the camera follows");

        // Key 5 attacks, key 8 crouches, and key 5 while crouched gives the crouching attack.
        h.press(Canvas.KEY_NUM5);
        assertSame(level.attackSprite, level.currentSprite);
        h.frames(4);
        h.press(Canvas.KEY_NUM8);
        assertSame(level.crouchSprite, level.currentSprite);
        h.press(Canvas.KEY_NUM5);
        assertSame(level.crouchAttackSprite, level.currentSprite);

        // Lane 1 slides one pixel a frame and carries whoever stands on it.
        Lane sliding = level.laneSprites[1];
        // Placed 40 px into the platform, wrapping at the map's 256 px width, and three frames to
        // land on it before x is read.
        level.setPlayerPos((sliding.x + 40) % 256, sliding.y - level.spriteHeight);
        h.frames(3);
        x = level.playerX;
        h.frames(4);
        assertEquals(x + 4 * sliding.speed, level.playerX);

        // The status bar: score, time, and the three life icons.
        assertEquals("0", level.scoreStr);
        // timeLeft counts down one a frame and is shown divided by 40.
        assertEquals(Integer.toString(level.timeLeft / 40), level.timeStr);
        // The icon's ff40a0 comes back through ARGB 4444 as ff44aa.
        assertEquals(0xFF44AA, h.pixel(1 + 2 * 9, 215));
    }

    @Test
    void worldOneLevelOneIsFinishedByKeysAndLeadsToTheNextLevel() {
        Harness h = Harness.start();
        h.play(0, 0);
        // climb holds right and jumps until the level has a result; 22 is the finished result.
        h.climb();
        Level level = h.level();
        assertEquals(22, level.result);
        // Worked numbers: with timeLeft 3000 the score is 3000 / 40 * 10 + 150 = 900.
        assertEquals(level.timeLeft / 40 * 10 + 150, h.canvas.lastScore);
        int score = h.canvas.lastScore;
        h.frames(3);
        // Three frames lead to state 23; key 5 then shows state 12, and the left soft key starts
        // level 1 with the score kept.
        assertEquals(23, h.canvas.screenState);
        h.enter(Canvas.KEY_NUM5);
        assertEquals(12, h.canvas.screenState);
        assertEquals(0, h.canvas.maxLevel, "the demo does not open the next level");
        h.enter(Harness.LEFT_SOFT);
        assertEquals(16, h.canvas.screenState);
        assertEquals(1, h.canvas.level1);
        assertEquals(score, h.canvas.lastScore);
        assertEquals(6, level.laneCount);
    }

    @Test
    void aSavedGameContinuesWhereItStopped() {
        Harness h = Harness.start();
        h.play(0, 0);
        // Two lives are set here, so Continue can be told from a fresh game's three.
        h.canvas.lives = 2;
        h.climb();
        int score = h.canvas.lastScore;
        h.frames(3);
        h.enter(Canvas.KEY_NUM5);
        // The right soft key on state 12 goes back to the main menu and saves the game; byte 13 of
        // the record is then 1.
        h.enter(Harness.RIGHT_SOFT);
        assertEquals(2, h.canvas.screenState);
        assertTrue(h.canvas.hasSavedGame);
        assertEquals(1, Harness.record()[13]);

        // Lives and score are cleared so that Continue must bring back both saved values.
        h.canvas.lives = 0;
        h.canvas.lastScore = 0;
        h.enter(Canvas.KEY_NUM5);
        assertEquals("Continue", h.canvas.menuItems[0]);
        h.enter(Canvas.KEY_NUM5);
        assertEquals(16, h.canvas.screenState);
        assertEquals(0, h.canvas.level2);
        assertEquals(1, h.canvas.level1);
        assertEquals(2, h.canvas.lives);
        assertEquals(score, h.canvas.lastScore);
        // Continuing uses up the saved game, in the field and in byte 13 of the record.
        assertFalse(h.canvas.hasSavedGame);
        assertEquals(0, Harness.record()[13]);
    }

    @Test
    void enemiesHurtOnTouchAndFallToAnAttack() {
        Harness h = Harness.playing(0, 3);
        Level level = h.level();
        Object[] found = h.walker(6);
        Walker enemy = (Walker) found[0];
        int score = h.canvas.lastScore;
        // The player stands 8 px left of the enemy's centre on its floor, close enough for the
        // attack to reach it.
        level.setPlayerPos(h.centreX(enemy, (Lane) found[1]) - 8, enemy.y + enemy.height - level.spriteHeight);
        h.press(Canvas.KEY_NUM5);
        assertNotEquals(0, enemy.fallSpeed);
        // The enemy falls for 20 points and costs no life.
        assertEquals(score + 20, h.canvas.lastScore);
        assertEquals(3, h.canvas.lives);
        h.frames(4);
        // After four frames, touching the enemy of type 8 is a hit.
        h.touch(8);
        assertTrue(level.screenHurt);
        assertEquals(2, h.canvas.lives);
    }

    @Test
    void shootersFireBulletsThatHurtUnlessCrouchingAndStopAtSolidWalkers() {
        Harness h = Harness.playing(0, 9);
        Level level = h.level();
        // Crouching in the way of a bullet, then standing in the way of the next.
        ScrollingSprite bullet = nextBullet(h);
        h.canvas.keyPressed(Canvas.KEY_NUM8);
        // The bullet moves right, so 20 px past its x puts the player in its path.
        level.setPlayerPos(bullet.x + 20, level.playerY);
        h.frames(6);
        h.canvas.keyReleased(Canvas.KEY_NUM8);
        assertEquals(3, h.canvas.lives);
        // Six frames on, the bullet is past the crouching player and lives are still 3.
        assertTrue(bullet.x > level.playerX, "the bullet passed over the crouching player");
        // A step outside the fence stands the player up again.
        level.setPlayerPos(4, level.playerY);
        h.frame();
        h.press(Canvas.KEY_NUM4);
        // A fresh bullet for a standing player, who is hit and loses a life.
        bullet = nextBullet(h);
        level.setPlayerPos(bullet.x + 20, level.playerY);
        h.frames(4);
        assertNotSame(level.crouchSprite, level.currentSprite);
        assertTrue(level.screenHurt);
        assertEquals(2, h.canvas.lives);
    }

    @Test
    void aHitCostsALifeAndRestartsTheLevelKeepingTheScore() {
        Harness h = Harness.playing(0, 6);
        Level level = h.level();
        h.canvas.lastScore = 300;
        // The time runs out.
        level.timeLeft = 1;
        h.frame();
        assertTrue(level.screenHurt);
        assertEquals(2, h.canvas.lives);
        // Ten frames later the level has restarted at mode 4 with its full time and the score
        // kept.
        h.frames(10);
        assertEquals(16, h.canvas.screenState);
        assertEquals(4, level.mode);
        assertFalse(level.screenHurt);
        assertTrue(level.timeLeft > 3980, "the level started again");
        assertEquals(300, h.canvas.lastScore);
        assertEquals(2, h.canvas.lives);
        // A fall through the gap beside the stopped platform ends below the map.
        level.setPlayerPos(144, level.playerY);
        // Up to 60 frames for the fall to end in a hit below the map, costing the second life.
        for (int i = 0; i < 60 && !level.screenHurt; i++) {
            h.frame();
        }
        assertTrue(level.playerY > level.mapHeight);
        assertEquals(1, h.canvas.lives);
    }

    @Test
    void aHitWithNoLifeLeftEndsTheGameAndRecordsTheScore() {
        Harness h = Harness.start().play(0, 0);
        h.canvas.lives = 0;
        h.canvas.lastScore = 500;
        h.level().timeLeft = 1;
        // With no life left a hit leads through states 18 and 21 to 14, the game over screen, and
        // the score becomes the top score.
        assertEquals(Arrays.asList(16, 18, 21, 14), states(h, 14));
        assertEquals(500, h.canvas.topScore);
    }

    @Test
    void pauseFreezesPlayAndThePausePageQuitsOrResumes() {
        Harness h = Harness.playing(0, 9);
        Level level = h.level();
        ScrollingSprite bullet = nextBullet(h);
        Walker shooter = (Walker) h.walker(5)[0];
        // The pound key pauses: the message is shown, and over five frames neither the bullet nor
        // the shooter moves.
        h.press(Canvas.KEY_POUND);
        assertTrue(level.showMessage && level.messageActive);
        int x = bullet.x;
        int position = shooter.position;
        h.frames(5);
        assertEquals(x, bullet.x);
        assertEquals(position, shooter.position);
        // Key 0 closes the message; the left soft key brings it back, and key 0 closes it again.
        h.press(Canvas.KEY_NUM0);
        assertFalse(level.showMessage);
        h.press(Harness.LEFT_SOFT);
        assertTrue(level.showMessage);
        h.press(Canvas.KEY_NUM0);

        x = level.playerX;
        // The right soft key opens the pause page, state 15; the right soft key there resumes play
        // at mode 3, with the player where they stood.
        h.enter(Harness.RIGHT_SOFT);
        assertEquals(15, h.canvas.screenState);
        h.enter(Harness.RIGHT_SOFT);
        assertEquals(16, h.canvas.screenState);
        assertEquals(3, level.mode);
        assertEquals(x, level.playerX);
        h.enter(Harness.RIGHT_SOFT);
        // From the pause page the left soft key quits to the main menu and records this score as
        // the top score.
        h.canvas.lastScore = 250;
        h.enter(Harness.LEFT_SOFT);
        assertEquals(2, h.canvas.screenState);
        assertEquals(250, h.canvas.topScore);
    }

    @Test
    void finishingTheLastLevelCompletesTheGame() {
        // World 2's level 9 is the last; finishing it gives result 17 and leads through states 20
        // and 13, recording the score.
        Harness h = Harness.playing(2, 9);
        h.climb();
        assertEquals(17, h.level().result);
        int score = h.canvas.lastScore;
        assertEquals(Arrays.asList(16, 17, 20, 13), states(h, 13));
        assertEquals(score, h.canvas.topScore);
    }

    // The screens passed through, frame by frame, up to the given one.
    static List<Integer> states(Harness h, int last) {
        // The list starts with the current screen and gets one entry at each change; it stops at
        // the given screen or after 40 frames.
        List<Integer> states = new ArrayList<>();
        states.add(h.canvas.screenState);
        for (int i = 0; i < 40 && h.canvas.screenState != last; i++) {
            h.frame();
            if (h.canvas.screenState != states.get(states.size() - 1)) {
                states.add(h.canvas.screenState);
            }
        }
        return states;
    }

    // Stands the player outside the fence, past its block across the wrap seam, in reach of the
    // shooters, until the one of type 5 fires; every bullet stops at the block, and none reaches
    // the player.
    static ScrollingSprite nextBullet(Harness h) {
        Level level = h.level();
        // x 4 on the ground lane's first sprite is outside the fence.
        level.setPlayerPos(4, level.getSpriteAt(level.laneCount - 1, 0).y - level.spriteHeight);
        for (int i = 0; i < 200; i++) {
            h.frame();
            for (int j = 0; j < 12; j++) {
                ScrollingSprite b = level.bullets[j];
                if (b != null) {
                    // Every live bullet, fresh or not, must lie between the block and the wrap
                    // seam.
                    assertTrue(b.x > 128 && b.x < 246, "a bullet passed the block at x " + b.x);
                    // A bullet that uses bulletSprite, moves right and has not yet travelled has
                    // just been fired.
                    if (b.sprite == level.bulletSprite && b.speed > 0 && b.travelled == 0) {
                        assertEquals(3, h.canvas.lives);
                        return b;
                    }
                }
            }
        }
        throw new AssertionError("the shooter did not fire");
    }
}
