/*
 * Cuts a sheet image into equal-width frames and draws one frame at a time. With preRender, each
 * frame of the first row is copied into a 4444 ARGB pixel array through Nokia DirectGraphics, and
 * the image is dropped. draw then blits the array, passing renderFlags as the flip manipulation.
 * Otherwise draw keeps the image, clips to the frame rectangle intersected with the canvas clip,
 * and shifts the image so the chosen frame lands at x, y.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public GameCanvas game;

    public int frameWidth;
    public int frameHeight;
    public int originX;
    public int originY;

    public int frameCount;

    public int flipMode;

    public Image image;

    public short[][] pixelRows;

    public SpriteSheet(GameCanvas game, int sheetWidth, int frameHeightArg, int frameCountArg,
                       int frameHeightDivisor, int flipModeArg,
                       Image image, int originXArg, int originYArg, boolean preRender) {


        this.game = game;
        this.originX = originXArg;
        this.originY = originYArg;
        frameCount = frameCountArg;
        flipMode = flipModeArg;

        int cells = frameCount;
        frameHeight = frameHeightArg;
        // For example, a sheet 96 px wide with 4 frames gives frames 24 px wide. A divisor of 0
        // leaves the height unchanged.
        frameWidth = sheetWidth / cells;


        if (frameHeightDivisor != 0) frameHeight = frameHeight / frameHeightDivisor;


        // With flipMode 1 or 2 the image holds two stacked rows of frames, and with flipMode 3 it
        // holds four, so one frame is that fraction of the height.
        if (flipMode == 1 || flipMode == 2)
            frameHeight >>= 1;
        else if (flipMode == 3)
            frameHeight >>= 2;

        this.image = image;

        if (preRender) {
            pixelRows = new short[cells][frameWidth * frameHeight];

            DirectGraphics dg = DirectUtils.getDirectGraphics(this.image.getGraphics());
            for (int i = 0; i < cells; i++) {
                // Only the row at originY is captured, with a scan length of frameWidth. Flipping
                // is then left to drawPixels.
                dg.getPixels(pixelRows[i], 0, frameWidth, originX + i * frameWidth, originY,
                        frameWidth, frameHeight, 4444);
            }
            this.image = null;
        }
    }


    public final void draw(Graphics g, int x, int y, int frame, int renderFlags) {
        if (image == null) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawPixels(pixelRows[frame], true, 0, frameWidth, x, y,
                    frameWidth, frameHeight, renderFlags, 4444);
        } else {
            int srcX = x;
            int srcY = y;
            int w = srcX + frameWidth;
            int h = srcY + frameHeight;
            // The clip is the overlap of the frame's box and the canvas clip, so the rest of the
            // sheet image stays hidden.
            if (game.clipX > srcX) srcX = game.clipX;
            if (game.clipY > srcY) srcY = game.clipY;
            if (game.clipRight < w) w = game.clipRight;
            if (game.clipBottom < h) h = game.clipBottom;
            g.setClip(srcX, srcY, w - srcX, h - srcY);


            if (flipMode != 0) {
                if (flipMode == 1 || flipMode == 3) {
                    // The horizontal-flip row stores the frames mirrored, so their order is
                    // reversed: frame i sits in column frameCount - 1 - i. renderFlags is then
                    // reused as the row index, 1 for horizontal and 2 for vertical.
                    if (((renderFlags & 8192) != 0)) {
                        frame = frameCount - 1 - frame;
                        renderFlags = (renderFlags & -8193) | 0x1;
                    }
                    if (((renderFlags & 16384) != 0)) {
                        renderFlags = (renderFlags & -16385) | 0x2;
                    }
                } else if (flipMode == 2) {
                    // In flipMode 2 only a vertical flip selects row 1, and every other flag draws
                    // row 0.
                    renderFlags = (renderFlags & 16384) != 0 ? 1 : 0;
                }
            }
            // For example, with a frame width of 24, frame 2 and row 1, the image is drawn at x -
            // 48 - originX and y - frameHeight - originY.
            g.drawImage(image, x - frame * frameWidth - originX, y - frameHeight * renderFlags - originY, 0);
            g.setClip(game.clipX, game.clipY, game.clipWidth, game.clipHeight);
        }
    }
}
