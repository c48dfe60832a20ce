import javax.microedition.lcdui.Graphics;

public final class Walker {

    // DirectGraphics horizontal-flip flag, used when the walker faces left.
    private static final int MIRROR_FLIP = 8192;

    private static final int KIND_GHOST = 9;

    // Per-tick increase of the fall speed, 16.16 fixed point.
    private static final int GRAVITY_ACCEL = 186777;

    // Mode-6 walkers check for the player only on every fourth tick.
    private static final int BLOB_FILTER_MASK = 3;


    public Level world;

    public GameCanvas game;
    public int position;
    public int y;
    public SpriteSheet sprite;
    public int halfWidth;
    public int height;

    public int kind;
    public int frame;

    public int minPos;
    public int maxPos;
    public int velocity;
    public boolean facingLeft;
    public int mode;
    public int fallSpeed;
    public int[] path;

    public Walker next;
    public int hitCount;

    public Walker(SpriteSheet sprite, int kind, int x, int y, int velocity, int mode, GameCanvas game,
                  Level world) {
        this.game = game;
        this.world = world;
        this.sprite = sprite;
        halfWidth = this.sprite.frameWidth >> 1;
        // y is the top edge and y + height the bottom.
        height = this.sprite.frameHeight;
        // position is the centre in half-pixel units. Left edge 10 and frameWidth 20 give
        // halfWidth 10 and position 40.
        position = (x + halfWidth) << 1;
        this.y = y - height;
        this.kind = kind;
        this.velocity = velocity;
        facingLeft = this.velocity < 0;
        minPos = 0;
        maxPos = world.mapWidth;
        this.mode = mode;
        if (kind == KIND_GHOST) {
            this.y -= 20;
        }
        fallSpeed = 0;
    }

    public void setPath(int[] path) {
        this.path = path;
    }

    public void dropOut() {
        // y = 4096 marks a removed walker; lanes stop treating it as a blocker and mode 2 stops
        // animating it.
        y = 4096;
    }

    public final void setBounds(int min, int max) {
        // + binds tighter than <<, so min 50 with halfWidth 8 gives 116 in half-pixels.
        minPos = (min + halfWidth << 1);
        maxPos = (max - halfWidth << 1);
    }

    public void draw(Graphics g, int laneOffset) {
        int drawX = laneOffset + (position >> 1);
        if (drawX >= world.mapWidth) {
            drawX -= world.mapWidth;
        }

        int renderX = drawX - world.cameraX;
        int renderY = this.y - world.cameraY;

        // Skip drawing altogether while fully off-screen; otherwise draw the current
        // frame at the resolved position, mirrored for horizontal facing.
        if (renderX > -halfWidth && renderX < game.screenWidth + halfWidth
                && renderY > -height && renderY < game.screenHeight) {

            int spriteX = renderX - halfWidth;
            boolean mirrored = facingLeft && kind != KIND_GHOST;
            sprite.draw(g, spriteX, renderY, frame, mirrored ? MIRROR_FLIP : 0);

            // Advance the animation unless a message is showing.
            if (!world.messageActive) {
                switch (mode) {
                    case 0: // Hold the first frame.
                        frame = 0;
                        break;
                    case 1: // Loop forever.
                        if (++frame == sprite.frameCount) frame = 0;
                        break;
                    case 2: // Play once, then mark as removed (y = 4096).
                        if (this.y != 4096) {
                            if (++frame == sprite.frameCount) this.y = 4096;
                        }
                        break;
                    case 3: // Loop, pausing while bit 5 of the tick counter is set.
                        // Animates for 32 ticks, then holds for 32.
                        if ((game.frameTick & 32) == 0) {
                            if (++frame == sprite.frameCount) frame = 0;
                        }
                        break;
                    case 4: // Step one frame forward, then switch to rewinding.
                        if (frame < sprite.frameCount - 1) ++frame;
                        mode = 5;
                        break;
                    case 5: // Rewind to the first frame.
                        if (frame > 0) --frame;
                        break;
                    case 6: { // Play through; at the last frame leave the start sheet for the end sheet.
                        boolean spawnEnd = (++frame == sprite.frameCount);
                        if (spawnEnd) {
                            if (sprite == world.shooterStartSprite) {
                                // Switch to the end sheet, keeping the bottom edge in place.
                                this.y += height;
                                sprite = world.shooterEndSprite;
                                halfWidth = sprite.frameWidth >> 1;
                                height = sprite.frameHeight;
                                this.y -= height;
                            }
                            frame = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Drawing recurses down the chain, so a long chain costs stack depth.
        if (next != null) {
            next.draw(g, laneOffset);
        }
    }

    /**
     * The move already made this tick is undone and one step taken the other way. Position 104
     * after moving at velocity 4 becomes 96 with velocity -4.
     */
    public void reverse() {
        velocity = -velocity;
        facingLeft = !facingLeft;

        position += velocity << 1;
    }

    /**
     * Advances this walker: patrols between its bounds and, in mode 6, checks
     * whether the player is within reach; a falling walker instead drops until
     * it leaves the screen. Then updates the following walker.
     *
     * @param sourceLane the lane carrying this walker
     */
    public void update(Lane sourceLane) {
        if (fallSpeed == 0) {
            // velocity is in half-pixels per tick.
            position += velocity;

            if (velocity < 0) {
                if (position < minPos) {
                    reverse();
                }
            } else if (velocity > 0) {
                if (position > maxPos) {
                    reverse();
                }
            }

            if (mode == 6 && (game.frameTick & BLOB_FILTER_MASK) == 0) {
                boolean scored = false;

                // At most three hits count before the cooldown below runs out.
                if (world.onTargetLane && hitCount < 3) {
                    int grabX = sourceLane.x + (position >> 1);
                    if (grabX >= world.mapWidth) grabX -= world.mapWidth;

                    // The reach zone extends shotRange pixels ahead of the facing side only.
                    int scoreFarX = !facingLeft ? (grabX + world.shotRange) : grabX;
                    int scoreNearX = !facingLeft ? grabX : (grabX - world.shotRange);

                    // The player is also tested one map width either way, so reach works across
                    // the wrap seam.
                    boolean withinReach = (world.playerX >= scoreNearX && world.playerX <= scoreFarX) ||
                            (world.playerX + world.mapWidth >= scoreNearX &&
                                    world.playerX + world.mapWidth <= scoreFarX) ||
                            (world.playerX - world.mapWidth >= scoreNearX &&
                                    world.playerX - world.mapWidth <= scoreFarX);
                    if (withinReach) {
                        if (this.sprite == world.shooterEndSprite) {
                            // Switch back to the start sheet, keeping the bottom edge in place.
                            this.y += height;
                            this.sprite = world.shooterStartSprite;
                            this.halfWidth = this.sprite.frameWidth >> 1;
                            this.height = this.sprite.frameHeight;
                            this.y -= height;
                        }
                        // The bullet inherits the lane's applied step plus the walker's own speed
                        // in pixels.
                        world.spawnBullet(grabX, this.y, sourceLane.step + (velocity >> 1), facingLeft, kind);

                        hitCount++;

                        frame = 0;
                        scored = true;
                    }
                }

                // After a hit, every check without a hit raises hitCount until it reaches 10 and
                // clears. From 3, that is 7 checks, or 28 ticks.
                if (!scored && hitCount != 0) {
                    hitCount++;

                    if (hitCount >= 10) {
                        hitCount = 0;
                    }
                }
            }
        } else if (this.y < world.cameraY + game.screenHeight) {
            // fallSpeed grows by about 2.85 px each tick, and the fall ends once the walker passes
            // below the screen.
            this.y += fallSpeed >> 16;
            fallSpeed += GRAVITY_ACCEL;
        } else {
            dropOut();
        }

        // Updating recurses down the chain in the same order as drawing.
        if (next != null) {
            next.update(sourceLane);
        }
    }
}
