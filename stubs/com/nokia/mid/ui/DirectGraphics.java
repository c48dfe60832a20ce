// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
// serves: reads and draws pixels in the ARGB 4444 format, with horizontal and vertical flips.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private static final int FLIP_HORIZONTAL = 8192;
    private static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Reads a w x h block of the Graphics' image at (x, y) into ARGB 4444 values. The emulator's
    // Graphics names its image in its public getImage(), whose type the MIDlet's class loader
    // does not serve, so the method is looked up by name.
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int w, int h,
                          int format) {
        int[] argb = new int[w * h];
        Image image;
        try {
            image = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        image.getRGB(argb, 0, w, x, y, w, h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = argb[row * w + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12)
                        | (((c >> 20) & 15) << 8) | (((c >> 12) & 15) << 4) | ((c >> 4) & 15));
            }
        }
    }

    // Draws ARGB 4444 values at (x, y), mirrored as the manipulation flags ask. Only the part
    // inside the clip is handed on, since the emulator's drawRGB does not clip.
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int w, int h, int manipulation, int format) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int[] argb = new int[(right - left) * (bottom - top)];
        int i = 0;
        for (int row = top - y; row < bottom - y; row++) {
            int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? h - 1 - row : row;
            for (int col = left - x; col < right - x; col++) {
                int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? w - 1 - col : col;
                int p = pixels[offset + srcRow * scanlength + srcCol];
                // Each 4-bit channel n becomes n * 17, so 15 gives 255.
                argb[i++] = (((p >> 12) & 15) * 0x11000000) | (((p >> 8) & 15) * 0x110000)
                        | (((p >> 4) & 15) * 0x1100) | ((p & 15) * 0x11);
            }
        }
        g.drawRGB(argb, 0, right - left, left, top, right - left, bottom - top, transparency);
    }
}
