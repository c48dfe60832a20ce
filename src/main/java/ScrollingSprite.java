import javax.microedition.lcdui.Graphics;

public final class ScrollingSprite {

    public Level world;

    public int x;
    public int y;
    public int speed;
    public SpriteSheet sprite;
    public int halfWidth;
    public int spriteHeight;
    public int travelled;

    public ScrollingSprite(int x, int y, int speed, SpriteSheet sprite, Level world) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.sprite = sprite;
        halfWidth = this.sprite.frameWidth >> 1;
        spriteHeight = this.sprite.frameHeight;
    }

    /**
     * Draws this scrolling element at its current position and, unless a message
     * is showing, advances it horizontally, wrapping around at the world bounds.
     *
     * @param g the graphics context to draw on
     * @return true once the element has travelled its shot range
     */
    public boolean drawAndStep(Graphics g) {
        // x is the centre, so half the width is taken off to reach the left edge.
        sprite.draw(g, x - halfWidth - world.cameraX, y - world.cameraY, 0, 0);

        if (!world.messageActive) {
            x = x + speed;
            travelled += speed;

            // Wraps by at most one map width per step, so speed must stay below mapWidth.
            if (x >= world.mapWidth) {
                x -= world.mapWidth;
            } else if (x < 0) {
                x += world.mapWidth;
            }

            // travelled is not reset here, so once a step is reached later calls keep returning
            // true unless it is cleared elsewhere.
            return travelled >= world.shotRange || travelled <= -world.shotRange;
        }

        return false;
    }
}
