import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

// What the ground of a level of world 1 holds is met by walking from the level's start, and the
// level is still finished after it.
class ReachTest {

    // Holds the key down until done, for 150 frames at most.
    static void walk(Harness h, int key, BooleanSupplier done) {
        h.canvas.keyPressed(key);
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            h.frame();
        }
        h.canvas.keyReleased(key);
    }

    // Walks back under the gap of the lane above, hopping whenever on the ground (walking alone
    // stops at the seam between the ground's halves), then climbs to the exit.
    static void finish(Harness h) {
        Level level = h.level();
        walk(h, Canvas.KEY_NUM4, () -> {
            if (level.step != 4096) {
                h.canvas.keyPressed(Canvas.KEY_NUM2);
                h.canvas.keyReleased(Canvas.KEY_NUM2);
            }
            return level.playerX < 64;
        });
        h.climb();
        assertEquals(22, level.result);
    }

    // A live enemy of types 6 to 8 less than 22 px ahead of the player, or null.
    static Walker enemyAhead(Harness h) {
        for (int type = 6; type <= 8; type++) {
            Object[] found = h.walker(type);
            Walker w = (Walker) found[0];
            int d = h.centreX(w, (Lane) found[1]) - h.level().playerX;
            if (w.fallSpeed == 0 && d > 0 && d < 22) {
                return w;
            }
        }
        return null;
    }

    // A bullet within 10 px of the player, or null.
    static ScrollingSprite bulletAtPlayer(Level level) {
        for (ScrollingSprite b : level.bullets) {
            if (b != null && Math.abs(b.x - level.playerX) < 10) {
                return b;
            }
        }
        return null;
    }

    @Test
    void anEnemyWalkedIntoCostsALifeTheExtraLifeGivesItBackAndAnAttackKills() {
        Harness h = Harness.playing(0, 3);
        Level level = h.level();
        walk(h, Canvas.KEY_NUM6, () -> level.screenHurt);
        assertTrue(level.screenHurt);
        assertEquals(2, h.canvas.lives);
        h.frames(10);
        assertEquals(4, level.mode);
        assertEquals(24, level.playerX, "the level started again");
        walk(h, Canvas.KEY_NUM6, () -> level.playerX > 120);
        assertEquals(3, h.canvas.lives);
        int score = h.canvas.lastScore;
        Walker[] enemy = new Walker[1];
        walk(h, Canvas.KEY_NUM6, () -> (enemy[0] = enemyAhead(h)) != null);
        h.press(Canvas.KEY_NUM5);
        h.frame();
        assertNotEquals(0, enemy[0].fallSpeed);
        assertEquals(score + 20, h.canvas.lastScore);
        assertEquals(3, h.canvas.lives);
        finish(h);
    }

    @Test
    void aShooterOnTheGroundMissesACrouchingPlayerAndHitsAStandingOne() {
        Harness h = Harness.playing(0, 9);
        Level level = h.level();
        // Shooters look for the player on every fourth tick; a fixed phase keeps the run the same.
        h.canvas.frameTick = 0;
        boolean passed = false;
        h.canvas.keyPressed(Canvas.KEY_NUM8);
        for (int i = 0; i < 150; i++) {
            h.frame();
            passed |= bulletAtPlayer(level) != null;
        }
        h.canvas.keyReleased(Canvas.KEY_NUM8);
        assertTrue(passed, "bullets flew over the player crouching at the start");
        assertFalse(level.screenHurt);
        walk(h, Canvas.KEY_NUM6, () -> level.screenHurt);
        assertTrue(level.playerX < 100 && bulletAtPlayer(level) != null, "a bullet hit");
        assertEquals(2, h.canvas.lives);
    }

    @Test
    void theKeyIsCarriedToItsGateWhichClearsTheWayAndTheOtherGateStaysShut() {
        Harness h = Harness.playing(0, 5);
        Level level = h.level();
        Lane right = level.getSpriteAt(level.laneCount - 1, 1);
        walk(h, Canvas.KEY_NUM6, () -> level.hasKey);
        walk(h, Canvas.KEY_NUM6, () -> !level.hasKey);
        assertEquals(1, level.getEffectAt(right, 0).frame);
        walk(h, Canvas.KEY_NUM6, () -> false);
        assertTrue(ItemTest.gone(level.getEffectAt(right, 1)));
        assertTrue(level.playerX > 172 && level.playerX < 208, "past the cleared block, up to gate 2's");
        assertEquals(0, level.getEffectAt(right, 2).frame);
        finish(h);
    }
}
