/*
 * Tests each pickup, gate, switch and teleporter walker on the level of world index 0 that holds
 * it. Harness.playing opens every level, so any index can be picked, and level() plays two frames
 * so the level is under way. Each test stands the player on a walker of the given type with
 * Harness.touch, which plays one frame, and then checks Level and GameCanvas fields. A walker that
 * has been taken off the map sits at y 4096, which gone() tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

// Each item group on the level of world 1 that holds it.
class ItemTest {

    static Harness level(int index) {
        Harness h = Harness.playing(0, index);
        h.frames(2);
        return h;
    }

    /**
     * 4096 is the y that a taken walker is moved to; the item tests read it as picked up.
     */
    static boolean gone(Walker w) {
        return w.y == 4096;
    }

    @Test
    void timeBonusAndPenalties() {
        Harness h = level(1);
        Level level = h.level();
        // Bit 5 of the tick holds the bonus on its first frame, which adds time.
        h.canvas.frameTick = 32;
        ((Walker) h.walker(11)[0]).frame = 0;
        // Worked numbers: 2000 plus a 400 bonus, less the one tick of the frame touch plays, gives
        // 2399.
        level.timeLeft = 2000;
        assertTrue(gone(h.touch(11)));
        assertEquals(2399, level.timeLeft);
        h.touch(16);
        // The penalty walker of type 16 costs 400 and the frame one more: 2399 - 400 - 1 = 1998.
        assertEquals(1998, level.timeLeft);
        // A penalty that takes the time to 0 costs a life on the next tick.
        level.timeLeft = 100;
        // A 400 penalty from 100 leaves no time, so a hit follows and lives go from 3 to 2.
        h.touch(17);
        assertTrue(level.screenHurt);
        assertEquals(2, h.canvas.lives);
    }

    @Test
    void powerupZapClearsTheLane() {
        Harness h = level(2);
        Level level = h.level();
        h.touch(12);
        assertTrue(level.hasPowerup);
        // Walkers of types 9, 10 and 16 are looked up before the zap, because gone() is then read
        // on these same objects.
        Walker a = (Walker) h.walker(9)[0];
        Walker b = (Walker) h.walker(10)[0];
        Walker c = (Walker) h.walker(16)[0];
        int score = h.canvas.lastScore;
        h.press(Canvas.KEY_NUM1);
        assertTrue(gone(a) && gone(b) && gone(c));
        // Three walkers removed, and 40 points together.
        assertEquals(score + 40, h.canvas.lastScore);
        assertFalse(level.hasPowerup);
    }

    @Test
    void superPowerupZapDropsTheEnemies() {
        Harness h = level(3);
        Level level = h.level();
        h.touch(15);
        assertTrue(level.hasSuperPowerup);
        int score = h.canvas.lastScore;
        h.press(Canvas.KEY_NUM1);
        // Each enemy type, 6 to 8, has started falling, so a non-zero fallSpeed is checked rather
        // than its removal.
        for (int type = 6; type <= 8; type++) {
            assertNotEquals(0, ((Walker) h.walker(type)[0]).fallSpeed);
        }
        assertEquals(score + 60, h.canvas.lastScore);
        assertFalse(level.hasSuperPowerup);
    }

    @Test
    void extraLifeUpToThree() {
        Harness h = level(3);
        // At full lives the extra life is not taken: it stays on the map and lives stay at 3.
        assertFalse(gone(h.touch(13)));
        assertEquals(3, h.canvas.lives);
        h.canvas.lives = 2;
        // At 2 lives it is taken and lives rise to 3, the cap.
        assertTrue(gone(h.touch(13)));
        assertEquals(3, h.canvas.lives);
    }

    @Test
    void keyOpensOnlyItsOwnGate() {
        Harness h = level(5);
        Level level = h.level();
        h.touch(14);
        assertTrue(level.hasKey);
        // The second sprite on the ground lane holds the gates; getEffectAt picks its walkers by
        // index.
        Lane right = level.getSpriteAt(level.laneCount - 1, 1);
        Walker other = level.getEffectAt(right, 2);
        h.stand(other, right);
        // The gate at index 2 stays shut (frame 0) and the key is kept, so a key matches only one
        // gate.
        assertEquals(0, other.frame);
        assertTrue(level.hasKey);
        Walker gate = level.getEffectAt(right, 0);
        h.stand(gate, right);
        // The gate at index 0 opens (frame 1) and uses up the key.
        assertEquals(1, gate.frame);
        assertFalse(level.hasKey);
        h.frames(2);
        // Two frames later only the walker at index 1 is gone; those at 3 and 4 stay on the map.
        assertTrue(gone(level.getEffectAt(right, 1)));
        assertFalse(gone(level.getEffectAt(right, 3)) || gone(level.getEffectAt(right, 4)));
    }

    @Test
    void switchStartsItsPlatform() {
        Harness h = level(6);
        Level level = h.level();
        Lane platform = level.getSpriteAt(level.laneCount - 1, 1);
        int x = platform.x;
        h.frame();
        // Before the switch the platform does not move over a frame.
        assertEquals(x, platform.x);
        h.touch(23);
        x = platform.x;
        h.frame();
        // After touching the switch of type 23 it moves 2 px in one frame.
        assertEquals(x + 2, platform.x);
    }

    @Test
    void teleporterMovesThePlayerToItsExit() {
        Harness h = level(7);
        Level level = h.level();
        h.touch(24);
        Walker exit = level.getEffectAt(level.getSpriteAt(0, 0), 1);
        assertEquals(0, h.lane());
        // The exit is walker 1 on the first sprite of lane 0, and the player lands on lane 0 at
        // that exit's centre.
        assertEquals(h.centreX(exit, level.getSpriteAt(0, 0)), level.playerX);
    }

    @Test
    void jumpPickupLiftsTwoLanesOnKeyThree() {
        Harness h = level(8);
        Level level = h.level();
        h.touch(25);
        assertTrue(level.hasJump);
        int y = level.playerY;
        h.press(Canvas.KEY_NUM3);
        assertFalse(level.hasJump);
        // 72 px up from where this frame's gravity had taken the player, 2 px down.
        assertEquals(y + 2 - 72, level.playerY);
        assertEquals(23, level.teleportTimer);
    }

    @Test
    void dropsToTheBottomAndOneLaneDown() {
        Harness h = level(8);
        // Type 21 lowers the player one lane, to lane 2 after four frames; type 20 then drops them
        // to the ground lane, laneCount - 1.
        h.touch(21);
        h.frames(4);
        assertEquals(2, h.lane());
        h.touch(20);
        h.frames(6);
        assertEquals(h.level().laneCount - 1, h.lane());
    }

    @Test
    void slowDownAndSpeedUp() {
        Harness h = level(4);
        Level level = h.level();
        // Type 18 slows the player down.
        h.touch(18);
        assertTrue(level.slowDownTimer > 0);
        int x = level.playerX;
        h.canvas.keyPressed(Canvas.KEY_NUM6);
        h.frames(8);
        h.canvas.keyReleased(Canvas.KEY_NUM6);
        // Walking at a quarter of 0, 2, 4, 5, 6, 7, 7 and 8 px: 9.75 px.
        assertEquals(x + 9, level.playerX);
        // Type 19 speeds the platforms up: lane 1 moves twice its speed in one frame.
        h.touch(19);
        Lane sliding = level.laneSprites[1];
        x = sliding.x;
        h.frame();
        assertEquals(x + 2 * sliding.speed, sliding.x);
    }
}
