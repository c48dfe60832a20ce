/*
 * Moves a horizontal platform along a wrapping map and draws it as a coloured strip between two
 * cap sprites. It also owns a singly linked chain of Walkers. move adds the speed to x, reverses
 * at the ends when not looping, wraps x into the map width, then updates the walkers from
 * firstTarget onward. checkNodes keeps each of those walkers' patrol limits between the
 * neighbouring enemy walkers. draw paints the strip and then every walker, offset by the lane's x.
 */
import javax.microedition.lcdui.Graphics;

public final class Lane {

    /**
     * Each palette has one colour per world and is indexed by engine.level2. The five palettes
     * fill the strip's rows from top to bottom.
     */
    public static final int[] PALETTE_HIGHLIGHT = new int[]{6256231, 8073637, 2720974};
    public static final int[] PALETTE_LIGHT = new int[]{5465690, 7025036, 2716597};
    public static final int[] PALETTE_MID = new int[]{1778206, 3217408, 1579032};
    public static final int[] PALETTE_DARK = new int[]{4807504, 6498683, 2712485};
    public static final int[] PALETTE_BASE = new int[]{8033925, 8094885, 8105397};

    /**
     * The strip starts 2 px above y. Its row heights of 3+1+1+1+4 make a surface 10 px tall.
     */
    private static final int SURFACE_TOP_OFFSET = -2;
    private static final int HIGHLIGHT_PX = 3;
    private static final int LIGHT_PX = 1;
    private static final int MID_PX = 1;
    private static final int DARK_PX = 1;
    private static final int BASE_PX = 4;
    private static final int COVER_WIDTH = 0;

    public Level world;

    public int x;
    public int y;
    public int width;
    public int cullBound;
    public int speed;
    public boolean looping;
    public int minX;
    public int maxX;

    public Walker firstNode;
    public Walker firstTarget;
    public int initialSpeed;
    public int step;
    public Lane next;

    public Lane(int x, int y, int width, int cullBound, int speed, boolean looping,
                int minX, int maxX, Level world) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.width = width;
        this.cullBound = cullBound;
        this.speed = speed;
        this.looping = looping;
        this.minX = minX;
        this.maxX = maxX;
        // initialSpeed keeps the constructed speed for resume. Because reversals in move change
        // only speed, resume after stop restores the original direction, even if the lane had
        // bounced.
        initialSpeed = this.speed;
    }

    public void stop() {
        speed = 0;
    }

    public void resume() {
        speed = initialSpeed;
    }

    /**
     * Registers a walking element on this lane.
     *
     * @param node the walking element to attach to the lane
     */
    public void addNode(Walker node) {
        // New walkers go at the tail, so drawing and updating follow insertion order.
        Walker tail = null;
        if (firstNode != null) {
            tail = firstNode;
            while (tail.next != null) {
                tail = tail.next;
            }
            tail.next = node;
        } else {
            firstNode = node;
        }

        // Only the first walker whose velocity is not 4096 becomes firstTarget. move and
        // checkNodes start from it, so walkers added before it are drawn but not updated.
        if (firstTarget == null && node.velocity != 4096) {
            firstTarget = node;
        }
    }

    public void checkNodes() {
        Walker target = firstTarget;
        while (target != null) {
            adjustNodeBounds(target);
            target = target.next;
        }
    }

    /**
     * Walkers keep doubled coordinates, so position >> 1 gives pixels. Example: width 100 and an
     * enemy at position 40 with halfWidth 5 left of the changing walker give a minBound of 25.
     */
    public void adjustNodeBounds(Walker changing) {
        int minBound = 0;
        int maxBound = width;

        Walker compare = firstNode;
        while (compare != null) {
            // Only enemy-type walkers that have not dropped out (y of 4096) act as obstacles.
            if (world.isEnemyType(compare.kind)) {
                if (compare.y != 4096) {
                    int left = (compare.position >> 1) - compare.halfWidth;
                    int right = (compare.position >> 1) + compare.halfWidth;
                    // Walkers strictly left of the changing one raise the lower bound to their
                    // right edge. All others, the changing walker itself included when it is an
                    // enemy, lower the upper bound to their left edge.
                    if (compare.position < changing.position) {
                        if (right > minBound) {
                            minBound = right;
                        }
                    } else if (left < maxBound) {
                        maxBound = left;
                    }
                }
            }
            compare = compare.next;
        }
        // setBounds turns these pixel edges into doubled centre limits, allowing for the walker's
        // half width.
        changing.setBounds(minBound, maxBound);
    }

    public void move() {
        step = speed;
        if (world.speedUpTimer != 0) {
            // While speedUpTimer runs, the lane moves at double speed. step keeps the value
            // actually applied, because walkers pass it on to bullets.
            step <<= 1;
        }
        x = x + step;

        // The sign of speed flips, but x is not pulled back, so the lane can overshoot an end by
        // one step before it turns.
        if (!looping) {
            if (x <= minX) {
                speed = -speed;
            } else if (x + width >= minX + maxX) {
                speed = -speed;
            }
        }

        // Wrapping keeps x within 0 to mapWidth - 1. For example, with mapWidth 240, an x of -3
        // becomes 237.
        if (x < 0) {
            x = x + world.mapWidth;
        } else if (x >= world.mapWidth) {
            x = x - world.mapWidth;
        }
        // Walkers are updated after the lane has moved, so a mode-6 walker's bullet gets the step
        // just applied, doubled if speed-up is active.
        if (firstTarget != null) {
            firstTarget.update(this);
        }
    }

    public void draw(Graphics g) {
        int renderX = x + COVER_WIDTH - world.cameraX;
        int renderY = y + SURFACE_TOP_OFFSET - world.cameraY;

        // The lane is skipped when it is wholly above or below the view. cullBound sets how far
        // above the top it may still start.
        if (renderY > -cullBound && renderY < world.height) {
            // The strip is drawn twice, the second time one map width to the left. This way a lane
            // that crosses the wrap seam shows both of its pieces.
            for (int seg = 0; seg < 2; seg++) {
                world.leftCapSprite.draw(g, renderX, renderY, 0, 0);

                int capStartX = renderX + world.leftCapSprite.frameWidth;
                int capEndX = renderX + width - world.rightCapSprite.frameWidth;

                // level2 (the world) indexes the three-entry palettes, so it must be 0 to 2.
                int pal = world.engine.level2;

                world.engine.applyClip(g);
                int colorIndex = 0;

                g.setColor(PALETTE_HIGHLIGHT[pal]);
                g.fillRect(capStartX, renderY + colorIndex, capEndX - capStartX, HIGHLIGHT_PX);
                colorIndex += HIGHLIGHT_PX;

                g.setColor(PALETTE_LIGHT[pal]);
                g.fillRect(capStartX, renderY + colorIndex, capEndX - capStartX, LIGHT_PX);
                colorIndex += LIGHT_PX;

                g.setColor(PALETTE_MID[pal]);
                g.fillRect(capStartX, renderY + colorIndex, capEndX - capStartX, MID_PX);
                colorIndex += MID_PX;

                g.setColor(PALETTE_DARK[pal]);
                g.fillRect(capStartX, renderY + colorIndex, capEndX - capStartX, DARK_PX);
                colorIndex += DARK_PX;

                g.setColor(PALETTE_BASE[pal]);
                g.fillRect(capStartX, renderY + colorIndex, capEndX - capStartX, BASE_PX);

                world.rightCapSprite.draw(g, capEndX, renderY, 0, 0);

                // The second pass shifts the strip by the map width. camera wrapping itself is not
                // handled here.
                renderX = renderX - world.mapWidth;
            }
        }

        if (firstNode != null) {
            // The lane's x is passed as an offset, and Walker.draw follows the next chain, so
            // every walker is drawn even when the strip is culled.
            firstNode.draw(g, x);
        }
    }
}
