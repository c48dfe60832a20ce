/*
 * Runs the game's screen flow on a full-screen MIDP canvas. A worker thread repaints about every
 * 100 ms. Each paint latches the input gathered by the key callbacks, runs one frame of a numbered
 * state machine through runState's setup, update and teardown phases, draws the soft-key bar, and
 * then rolls the held-key accumulator. Assets come from /resource.bin, an index of entries that
 * are read as raw bytes, text, sprite descriptions, sounds or bit streams, with PNG atlases loaded
 * on demand. Menus and briefing screens share setupMenu/updateMenu and
 * enterScreen/drawFrame/exitScreen, while state 16 hands each frame to the level object. Progress,
 * scores, cheat flags and the sound setting are written to and read from a single fixed-size RMS
 * record in the same field order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// GameCanvas is the central game object: a FullCanvas that owns resources,
// input, sound, the save record, and the state machine that drives the menus,
// the briefing screens and the in-level game.
public class GameCanvas extends FullCanvas implements java.lang.Runnable {
    /**
     * The owning MIDlet; in this class it is used only to read the MIDlet-Version property for the
     * about page and to quit in state 8.
     */
    public KimPossibleMIDlet midlet;
    /**
     * The run loop keeps going only while this field still refers to the thread running it, so
     * stopThread ends the loop by nulling the field; volatile makes that write visible to the loop
     * thread.
     */
    private volatile Thread thread = null;
    /**
     * Handles state 16: runState forwards setup, each frame's paint and teardown to it, and the
     * menu screens set its mode just before they request state 16.
     */
    public Level level;
    public int screenWidth;
    public int screenHeight;
    /**
     * The current clip is kept both as origin plus size and as right and bottom edges, so the
     * centering helpers can use the edges; setClipRegion updates all six together and applyClip
     * reapplies them at the start of every paint.
     */
    public int clipX;
    public int clipY;
    public int clipRight;
    public int clipBottom;
    public int clipWidth;
    public int clipHeight;
    public boolean paused;
    // Contents of /resource.bin: a count, an offset table and the entries.
    public byte[] resourceData;
    /**
     * Cache of atlas images indexed by a sprite entry's image number; its length is the entry
     * count in the first word of resource.bin, and loadSprite fills it only for shared images.
     */
    public Image[] images;
    /**
     * System font used by every negative font slot; created once by ensureSprite.
     */
    public Font font;
    /**
     * Bitmap font sheets for slots 0..4, loaded from entries 98..102.
     */
    public SpriteSheet[] sprites;
    /**
     * Index is the resource entry id minus 45, matching playSound.
     */
    private Sound[] sounds;
    // Input latches, consumed once per paint frame.
    private int pressedKey;
    /**
     * Action code from the latest press, moved into actionNow once per frame by latchKeys.
     */
    private int action;
    /**
     * OR of keyMask over every press since pollKeys last rolled it, so a key pressed and released
     * within one frame is still reported.
     */
    private int keyAccum;
    /**
     * Bits of the direction and fire keys currently held down, set on press and cleared on
     * release.
     */
    private int keyMask;
    /**
     * Set by the first pollKeys of a frame and cleared by latchKeys, so the accumulator rolls at
     * most once per frame.
     */
    private boolean inputLatched;
    /**
     * Result of the last roll: the keys that were down at some point during the previous frame.
     */
    private int prevKeys;
    /**
     * This frame's key code, or 0 when nothing was pressed; the splash screen and the cheat
     * recorder read it.
     */
    public int latchedKey;
    /**
     * Code of the key most recently pressed, cleared on any release.
     */
    public int lastKey;
    /**
     * This frame's action code; screens compare it against 1..5, 10 and 11.
     */
    public int actionNow;
    /**
     * Mirrors the action of the latest press and is cleared on any release.
     */
    public int heldAction;
    /**
     * Y at which the soft-key bar starts: one system-font line above the bottom; menu layout stops
     * here.
     */
    public int barTop;
    private String leftSoftText;
    private String rightSoftText;
    private boolean barVisible;
    private int barColor;
    private boolean barHidden;
    /**
     * Set by drawBanner from whether a label was given; keyPressed turns a soft key into an action
     * only when the flag is set, and clears it so one press yields one action until the bar is
     * drawn again.
     */
    private boolean hasLeftSoft;
    private boolean hasRightSoft;
    /**
     * Number of cheat sequences checkCheat scans when no sequence is in progress.
     */
    public final int slotCount;
    // Cheat-code recorder: cheatId selects which of the six key sequences is
    // being typed and cheatIndex counts the keys matched so far; 255 means no
    // sequence is in progress.
    public int cheatIndex;
    public int cheatId;
    /**
     * Raw key codes compared, one per key press, against latchedKey.
     */
    public final int[] cheatSeqA;
    public final int[] cheatSeqB;
    public final int[] cheatSeqC;
    public final int[] cheatSeqD;
    public final int[] cheatSeqE;
    public final int[] cheatSeqF;
    /**
     * Position in this array is the cheat number that completes when the sequence is typed.
     */
    public final int[][] cheatSeqs;
    /**
     * Static, so the flags belong to the class; they are stored in the save record and cleared by
     * resetCheatUnlocks when a game ends.
     */
    public static boolean cheat0Unlocked;
    public static boolean cheat1Unlocked;
    public static boolean cheat2Unlocked;
    public static boolean cheat3Unlocked;
    public static boolean cheat4Unlocked;
    public static boolean cheat5Unlocked;
    // The 41-byte RMS save record and the cursor used to (de)serialise it.
    public byte[] saveBuffer;
    /**
     * Next byte position for the save record readers and writers; each read or write advances it.
     */
    public int saveCursor;
    /**
     * Bit reader state: the entry bytes, their count, the byte being consumed, its bits left and
     * the next byte index.
     */
    public int bitStreamLength;
    public byte[] bitStream;
    public int bitBuffer;
    public int bitCount;
    public int bytePos;
    /**
     * Number of menu rows that fit between the top reserve and barTop, capped at the item count.
     */
    public int visibleRows;
    /**
     * Menu icon (entry 149) and scroll arrow (entry 13); setupMenu loads them and teardownMenu can
     * release them.
     */
    public SpriteSheet iconSprite;
    public SpriteSheet arrowSprite;
    public String[] menuItems;
    public String leftLabel;
    public String rightLabel;
    /**
     * First menu row drawn; for plain pages it always equals selected.
     */
    public int scrollTop;
    /**
     * Y of the first visible menu row, chosen so the rows are centered in their band.
     */
    public int listTop;
    public boolean scrollable;
    public int selected;
    // Selection restored when the next scrollable menu opens.
    public int initialSelection;
    /**
     * Per-row flag that draws a dot beside the row; in this class only the options menu sets an
     * entry.
     */
    public boolean[] checked;
    /**
     * Source of the random stripes drawn behind the briefing screens.
     */
    public Random random;
    /**
     * Counts every frame; its bits 2 and 4 drive the blinking highlight and arrows.
     */
    public int frameTick;
    public int screenState;
    /**
     * A non-zero value asks updateFrame to switch to that state on the next frame.
     */
    public int nextState;
    /**
     * Frames since the current state's setup; it is 0 during the first update, and drawFrame
     * reveals parts of the screen as it grows.
     */
    public int stateTicks;
    /**
     * Highest open zero-based level index; the level-select screens lock any choice above it.
     */
    public int maxLevel;
    public int topScore;
    public int secondScore;
    public int thirdScore;
    public boolean hasSavedGame;
    public int savedWorld;
    public int savedLevel;
    public int savedLives;
    public int savedScore;
    public boolean soundOn;
    public int level2;
    public int level1;
    public int lives;
    /**
     * Score that recordScore ranks into the table and the final-score screen shows.
     */
    public int lastScore;
    /**
     * Splash image for state 7, released when the splash ends.
     */
    public SpriteSheet creditsSprite;
    public SpriteSheet infoSprite;
    /**
     * Bounds of digitCursor in the level-select screens: from minLevel up to levelCount - 1.
     */
    public int minLevel;
    public int levelCount;
    public int digitCursor;
    // Picks of the two level-select carousels: case 10 chooses the tens
    // group, case 11 the level inside it.
    public int tensDigit;
    public int onesDigit;
    /**
     * Closing-wipe band growth per frame and current band height.
     */
    public int wipeStep;
    public int wipeY;
    /**
     * Incremented by updateFrame on each frame whose update sets nextState.
     */
    public int idleTicks;
    public SpriteSheet backdropSprite;
    public SpriteSheet splashSprite;
    public SpriteSheet splashSprite2;
    public SpriteSheet selectSprite;
    public SpriteSheet starSprite;
    /**
     * Set by the level-select screens when the highlighted choice lies beyond maxLevel; it blocks
     * confirming and makes drawFrame show the star.
     */
    public boolean levelLocked;
    public String[] headerLines;
    /**
     * Height of the header block plus its margins, from enterScreen; the level-select pickers are
     * drawn just below it.
     */
    public int headerHeight;
    public int headerKind;

    /**
     * Sets up the six cheat sequences, builds the level with mode 0, uses the full screen as the
     * initial clip and then runs initGame, so resources, sounds and the save are all loaded during
     * construction.
     */
    public GameCanvas(KimPossibleMIDlet midlet) {
        slotCount = 6;
        cheatIndex = 0;
        cheatId = 255;
        cheatSeqA = new int[] { 52, 50, 57, 55, 55, 52, 55, 49 };
        cheatSeqB = new int[] { 49, 49, 48, 55, 49 };
        cheatSeqC = new int[] { 54, 56, 56, 51, 52, 50 };
        cheatSeqD = new int[] { 55, 55, 55, 52, 56, 52, 52, 51 };
        cheatSeqE = new int[] { 57, 50, 49, 48, 55, 55, 55, 55, 50 };
        cheatSeqF = new int[] { 51, 52, 49, 48, 57, 55, 52, 55, 48 };
        cheatSeqs = new int[][] {
            cheatSeqA, cheatSeqB, cheatSeqC, cheatSeqD, cheatSeqE, cheatSeqF
        };
        level = new Level(this);
        level.mode = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        clipWidth = clipRight = screenWidth;
        clipHeight = clipBottom = screenHeight;
        this.midlet = midlet;
        initGame();
    }

    /**
     * Each call starts a new loop thread and makes it the current one; an older loop sees the
     * field change and exits after finishing its current frame.
     */
    public synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void stopThread() {
        thread = null;
    }

    public void showNotify() {
        paused = false;
    }

    /**
     * Besides pausing, it sets the level's two message flags and wipes all input, so keys that
     * were held when the canvas was hidden are not still latched when it returns.
     */
    public void hideNotify() {
        paused = true;
        level.showMessage = true;
        level.messageActive = true;
        resetInput();
    }

    /**
     * Frame loop aiming at 100 ms per frame: repaint with serviceRepaints draws synchronously,
     * then the loop waits out the rest of the interval on this object's monitor, or only yields if
     * the frame took 100 ms or more. Example: a 30 ms frame waits 70 ms. An interrupt ends the
     * loop without any message.
     */
    public void run() {
        Thread local = Thread.currentThread();
        try {
            while (local == thread) {
                long start = System.currentTimeMillis();
                repaint(0, 0, screenWidth, screenHeight);
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < 100L) {
                    synchronized (this) {
                        wait(100L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (java.lang.InterruptedException ie) {
        }
    }

    /**
     * Fixed order each frame: latch the input gathered since the last frame, clear the bar so only
     * screens that call setBanner this frame show one, run the state machine, draw the bar, then
     * roll the held-key accumulator.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        applyClip(g);
        latchKeys();
        clearBanner();
        // updateFrame runs the whole title/menu/level state machine.
        updateFrame(g);
        drawBanner(g);
        flushInput();
    }

    public InputStream openResource(
            String name) {
        return getClass().getResourceAsStream(name);
    }

    /**
     * Keeps the clip in fields as well as on the Graphics, so applyClip and fillRectColor can
     * restore it later.
     */
    public void setClipRegion(
            Graphics g,
            int left, int top, int width, int height) {
        this.clipX = left;
        this.clipY = top;
        this.clipWidth = width;
        this.clipHeight = height;
        clipRight = left + width;
        clipBottom = top + height;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void applyClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reapplies the stored clip first, so the fill stays inside the region set by the last
     * setClipRegion.
     */
    public void fillRectColor(Graphics g,
                              int x, int y, int w, int h,
                              int color) {
        applyClip(g);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    // Reads a resource whose first two bytes hold its little-endian length.
    public byte[] readLengthPrefixed(
            String resource) {
        // Example: leading bytes 0x10 0x02 give a 0x0210 = 528-byte buffer. An IOException is
        // turned into an Error that names the resource, which stops the game instead of returning
        // partial data.
        try {
            InputStream in = openResource(resource);
            int lo = in.read();
            byte[] buf = new byte[
                    lo | (in.read() << 8)];
            in.read(buf);
            in.close();
            return buf;
        } catch (IOException ioe) {
            throw new Error("get_resource_presized" + resource);
        }
    }

    // Reads the resource once to measure it, then again into an exact buffer.
    public byte[] readWholeResource(String name) {
        byte[] chunk = null;
        try {
            int total = 0;
            chunk = new byte[256];
            InputStream sizeStream = openResource(name);
            int n;
            while ((n = sizeStream.read(chunk, 0, chunk.length)) != -1) {
                total += n;
            }
            sizeStream.close();
            chunk = null;
            InputStream in = openResource(name);
            chunk = new byte[total];
            in.read(chunk);
            in.close();
            return chunk;
        } catch (IOException ioe) {
            return chunk;
        }
    }

    /**
     * The image is built from the resource bytes through DirectUtils.createImage.
     */
    public Image loadImage(
            String path) {
        byte[] buf = readWholeResource(path);
        return DirectUtils.createImage(buf, 0, buf.length);
    }

    /**
     * Unsigned byte at an absolute offset in resourceData; ensureLoaded must already have run.
     */
    public int readUByteAt(int off) {
        return resourceData[off] & 0xFF;
    }

    /**
     * Little-endian unsigned 16-bit value; for example bytes 0x34 0x12 give 0x1234.
     */
    public int readUShortAt(int off) {
        return (resourceData[off] & 0xFF)
                | ((resourceData[off + 1] & 0xFF) << 8);
    }

    // Empty hook called at the start of initGame.
    public void onInit() {
    }

    /**
     * Loads the resource blob on first use and sizes the image cache from its first word, the
     * entry count; when that count is zero, images stays null.
     */
    public void ensureLoaded() {
        if (resourceData == null) {
            resourceData = readLengthPrefixed("/resource.bin");
        }
        if (images == null) {
            int count = readUShortAt(0);
            if (count != 0) {
                images = new Image[count];
            }
        }
    }

    /**
     * Entry id runs from the offset stored at byte 2 + 2*id up to the offset stored just after it,
     * so the table holds one more offset than there are entries. Example: id 3 reads the words at
     * bytes 8 and 10; offsets 40 and 52 give a 12-byte copy.
     */
    public byte[] readEntry(int id) {
        ensureLoaded();
        int p = 2 + id * 2;
        int start = readUShortAt(p);
        int len = readUShortAt(p + 2) - start;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = resourceData[start + i];
        }
        return result;
    }

    /**
     * new String(byte[]) decodes the entry with the platform's default character encoding.
     */
    public String readEntryString(int id) {
        byte[] text = readEntry(id);
        return new String(text);
    }

    // Parses one resource-index entry into the SpriteSheet it describes.
    // Entries with four extra words cut a region out of /resource<N>.png,
    // whose image may be cached; entries without them use a whole /rNNN.png.
    public SpriteSheet loadSprite(int id) {
        SpriteSheet result = null;
        ensureLoaded();
        int p = 2 + id * 2;
        int off = readUShortAt(p);
        int end = readUShortAt(p + 2);
        int len = end - off;
        // Every sprite entry starts with three bytes: image number, flags and frame count.
        int image = readUByteAt(off++);
        int flags = readUByteAt(off++);
        int frameCount = readUByteAt(off++);
        int loop = 0;
        // An even entry length means a fourth header byte is present: the tail is 0 or 8 bytes, so
        // lengths 3 and 11 have no loop byte, while 4 and 12 do.
        if ((len & 1) == 0) {
            loop = readUByteAt(off++);
        }
        // Flags bit 32 makes the image shared and bit 64 unshared; with neither bit set it is
        // unshared, and bit 32 wins if both are set.
        boolean big = true;
        if ((flags & 32) != 0) {
            big = false;
        } else if ((flags & 64) != 0) {
            big = true;
        }
        // A non-zero loop value also marks the image as shared.
        if (loop != 0) {
            big = false;
        }
        int remaining = end - off;
        // The eight trailing bytes are four little-endian words, passed to SpriteSheet as the
        // sheet size and the origin inside the atlas.
        if (remaining == 8) {
            int sheetWidth = readUShortAt(off);
            int sheetHeight = readUShortAt(off + 2);
            int originX = readUShortAt(off + 4);
            int originY = readUShortAt(off + 6);
            // Only shared images go through the images cache, so shared entries naming the same
            // image number load the PNG once; unshared ones load it again every time.
            boolean cached = !big;
            Image atlas = null;
            if (cached) {
                atlas = images[image];
            }
            if (atlas == null) {
                // Example: image number 7 loads /resource7.png.
                StringBuffer fileName = new StringBuffer();
                fileName.append("/resource");
                fileName.append(image);
                fileName.append(".png");
                atlas = loadImage(fileName.toString());
            }
            if (cached) {
                images[image] = atlas;
            }
            result = new SpriteSheet(this,
                    sheetWidth, sheetHeight, frameCount, loop, flags,
                    atlas, originX, originY, big);
        } else if (remaining == 0) {
            // Without the extra words the whole PNG is the sheet, named by the image number as
            // three digits: 5 becomes /r005.png and 123 becomes /r123.png.
            StringBuffer fileName = new StringBuffer();
            fileName.append("/r");
            fileName.append(image / 100);
            fileName.append((image / 10) % 10);
            fileName.append(image % 10);
            fileName.append(".png");
            Image strip = loadImage(fileName.toString());
            result = new SpriteSheet(this,
                    strip.getWidth(), strip.getHeight(),
                    frameCount, loop, flags, strip, 0, 0, big);
        }
        // Null when the tail after the header is neither 0 nor 8 bytes long.
        return result;
    }

    // Five bitmap-font slots, filled lazily by ensureSprite.
    public void initHudSprites() {
        sprites = new SpriteSheet[5];
        // The two negative slots lead to the same shared system font, created by the first call.
        ensureSprite(-1);
        ensureSprite(-2);
    }

    // Negative slots create the system font; slots 0..4 load entries 98..102.
    public void ensureSprite(int slot) {
        if (slot < 0) {
            if (font == null) {
                font = Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
        } else if (sprites[slot] == null) {
            // Example: slot 3 loads resource entry 101; the sheet stays cached in sprites.
            sprites[slot] = loadSprite(98 + slot);
        }
    }

    // Pixel width of a string. Negative slots use the system font; bitmap
    // font slots are monospaced.
    public int textWidth(int slot, String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        int n = s.length();
        if (slot < 0) {
            return font.stringWidth(s);
        }
        if (s.charAt(n - 1) == '\n') {
            n -= 2;
        }
        return n * sprites[slot].frameWidth;
    }

    /**
     * Bitmap fonts add one pixel of line spacing to the frame height; the system font uses its own
     * height.
     */
    public int lineHeight(int slot) {
        return slot < 0 ? font.getHeight() : sprites[slot].frameHeight + 1;
    }

    public void drawText(Graphics g,
                         String s, int x, int y, int anchor,
                         int slot) {
        // Slot -1 draws in white and -2 in black; any other negative slot keeps the current
        // colour. The anchor matters only for the system font, because bitmap text is laid out
        // from x, y as given.
        if (slot < 0) {
            if (slot == -1) {
                g.setColor(0xFFFFFF);
            } else if (slot == -2) {
                g.setColor(0);
            }
            g.drawString(s, x, y, anchor);
        } else {
            drawChars(g, s.toCharArray(), x, y, anchor, slot);
        }
    }

    // Draws characters with a bitmap font. Slots 2-4 hold letters, digits and
    // a little punctuation; other slots index their sheet by the character
    // code in 32-column rows.
    public void drawChars(Graphics g, char[] chars, int x, int y, int anchor, int slot) {
        for (int i = 0; i < chars.length; i++) {
            // Only the low eight bits of each char choose a glyph.
            int ch = chars[i] & 0xFF;
            int row = 0;
            int column;
            switch (slot) {
                case 2:
                case 3:
                case 4:
                    if (ch >= 'a' && ch <= 'z') {
                        column = ch - 'a';
                        break;
                    }
                    if (ch >= 'A' && ch <= 'Z') {
                        column = ch - 'A';
                        break;
                    }
                    if (ch >= '0' && ch <= '9') {
                        column = ch - '0';
                        row = 1;
                        break;
                    }
                    if (ch == '.') {
                        column = 10;
                        row = 1;
                        break;
                    }
                    if (ch == ',') {
                        column = 11;
                        row = 1;
                        break;
                    }
                    if (ch == ' ') {
                        column = 12;
                        row = 1;
                        break;
                    }
                    if (ch == '?') {
                        column = 13;
                        row = 1;
                        break;
                    }
                    // Anything else is drawn as a space.
                    column = 12;
                    row = 1;
                    break;
                default:
                    // Example: 'A' (65) maps to column 1, row 2 of the sheet.
                    column = ch & 0x1F;
                    row = ch >> 5;
                    break;
            }
            sprites[slot].draw(g, x, y, column, row);
            // Each glyph advances by the same frame width, which matches textWidth's count times
            // width.
            x += sprites[slot].frameWidth;
        }
    }

    // Sound effects are resource entries 45..54.
    public void loadSounds() {
        sounds = new Sound[10];
        for (int i = 9; i >= 0; i--) {
            // Each sound is built and then initialised from the same entry bytes at gain 128; the
            // array index matches the entry id minus 45.
            sounds[i] = new Sound(readEntry(45 + i), 1);
            sounds[i].init(readEntry(45 + i), 1);
            sounds[i].setGain(128);
        }
    }

    /**
     * Takes resource entry ids, not array indices: ids outside 45..54, sound turned off, or sounds
     * not yet loaded do nothing, and playback exceptions are ignored. Example: playSound(51) plays
     * sounds[6] once.
     */
    public void playSound(int id) {
        if (soundOn && sounds != null && id >= 45 && id < 55) {
            try {
                sounds[id - 45].play(1);
            } catch (Exception e) {
            }
        }
    }

    // Moves the keys and action received since the last frame into the
    // values the frame logic reads.
    private final void latchKeys() {
        latchedKey = pressedKey;
        pressedKey = 0;
        actionNow = action;
        action = 0;
        // Clearing inputLatched lets the next pollKeys roll the accumulator for this frame.
        inputLatched = false;
    }

    /**
     * Calls pollKeys at the end of the frame, so the accumulator rolls even when no screen polled
     * keys during the frame.
     */
    private final void flushInput() {
        pollKeys();
    }

    // Actions: 1 up, 2 down, 3 left, 4 right, 5 fire, 10 left soft key,
    // 11 right soft key. keyMask bits: 1 up, 2 down, 4 left, 8 right, 0x10 fire.
    public final void keyPressed(int keyCode) {
        this.pressedKey = keyCode;
        lastKey = keyCode;
        boolean handled = true;
        switch (keyCode) {
            case -7: // right soft key
                // A soft key yields an action only if drawBanner showed its label on the last
                // frame, and only once until the bar is drawn again.
                if (hasRightSoft) {
                    action = 11;
                    hasRightSoft = false;
                }
                break;
            case -6: // left soft key
                if (hasLeftSoft) {
                    action = 10;
                    hasLeftSoft = false;
                }
                break;
            // Star, pound and digits 0, 1, 3, 7, 9 count as handled with no action, so they skip
            // the game-action mapping below; their code still reaches latchedKey for the cheat
            // recorder.
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                break;
            case Canvas.KEY_NUM2:
                keyMask |= 1;
                action = 1;
                break;
            case Canvas.KEY_NUM4:
                keyMask |= 4;
                action = 3;
                break;
            case Canvas.KEY_NUM5:
                keyMask |= 0x10;
                action = 5;
                break;
            case Canvas.KEY_NUM6:
                keyMask |= 8;
                action = 4;
                break;
            case Canvas.KEY_NUM8:
                keyMask |= 2;
                action = 2;
                break;
            default:
                handled = false;
                break;
        }
        // Keys not listed above fall back to the platform game action, so arrow and select keys
        // act like 2, 8, 4, 6 and 5.
        if (!handled) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    action = 1;
                    keyMask |= 1;
                    break;
                case Canvas.LEFT:
                    action = 3;
                    keyMask |= 4;
                    break;
                case Canvas.RIGHT:
                    action = 4;
                    keyMask |= 8;
                    break;
                case Canvas.DOWN:
                    action = 2;
                    keyMask |= 2;
                    break;
                case Canvas.FIRE:
                    action = 5;
                    keyMask |= 0x10;
                    break;
                default:
                    break;
            }
        }
        // Bits merged here stay set after the key is released until pollKeys rolls the
        // accumulator.
        keyAccum |= keyMask;
        heldAction = action;
    }

    /**
     * Clears only the released key's held bit; action and the accumulator keep their values, so a
     * tap shorter than a frame is still seen once.
     */
    public final void keyReleased(int keyCode) {
        lastKey = 0;
        heldAction = 0;
        boolean handled = true;
        switch (keyCode) {
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                break;
            case Canvas.KEY_NUM2:
                keyMask &= ~1;
                break;
            case Canvas.KEY_NUM4:
                keyMask &= ~4;
                break;
            case Canvas.KEY_NUM5:
                keyMask &= ~0x10;
                break;
            case Canvas.KEY_NUM6:
                keyMask &= ~8;
                break;
            case Canvas.KEY_NUM8:
                keyMask &= ~2;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    keyMask &= ~1;
                    break;
                case Canvas.LEFT:
                    keyMask &= ~4;
                    break;
                case Canvas.RIGHT:
                    keyMask &= ~8;
                    break;
                case Canvas.DOWN:
                    keyMask &= ~2;
                    break;
                case Canvas.FIRE:
                    keyMask &= ~0x10;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops every latched, held and accumulated key value at once.
     */
    public final void resetInput() {
        latchedKey = 0;
        lastKey = 0;
        keyAccum = 0;
        pressedKey = 0;
        keyMask = 0;
        inputLatched = false;
        prevKeys = 0;
    }

    // Returns the keys that were down at any point during the last frame.
    public final int pollKeys() {
        // The first call in a frame moves the accumulator into prevKeys and restarts it from the
        // keys still held; later calls in the same frame return the same value. Example: 5 tapped
        // and released within a frame gives 0x10 once and 0 on the next frame.
        if (!inputLatched) {
            prevKeys = keyAccum;
            keyAccum = keyMask;
            inputLatched = true;
        }
        return prevKeys;
    }

    /**
     * Needs the system font's height, so initGame calls it only after the fonts exist.
     */
    private final void computeBarTop() {
        barTop = screenHeight - lineHeight(-2);
    }

    /**
     * Screens call this during their update; paint clears the bar before the update, so it shows
     * only on frames that ask for it. A null label hides that soft key and disables its action on
     * the next frame.
     */
    public final void setBanner(String leftSoft,
                          String rightSoft,
                          boolean visible, int color,
                          boolean hidden) {
        leftSoftText = leftSoft;
        rightSoftText = rightSoft;
        barVisible = visible;
        barColor = color;
        barHidden = hidden;
    }

    private final void clearBanner() {
        leftSoftText = null;
        rightSoftText = null;
        barVisible = false;
        // A colour of -1 is non-zero, so a cleared bar would still fill the strip if it were made
        // visible.
        barColor = -1;
        barHidden = false;
    }

    // Draws the soft-key bar at the bottom of the screen, restoring the
    // previous clip afterwards.
    private final void drawBanner(Graphics g) {
        // The soft-key flags are set before the visibility test, so soft keys stay active even
        // when the bar is hidden, as the in-level state 16 asks for.
        hasLeftSoft = leftSoftText != null;
        hasRightSoft = rightSoftText != null;
        if (!barVisible || barHidden) {
            return;
        }
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        // The whole screen becomes the clip while the bar is drawn, and the screen's own clip is
        // put back afterwards.
        setClipRegion(g, 0, 0, screenWidth, screenHeight);
        // Colour 0 skips the fill, so the labels are drawn straight over the frame.
        if (barColor != 0) {
            fillRectColor(g, 0, barTop, screenWidth,
                    screenHeight - barTop, barColor);
        }
        int margin = 1;
        if (leftSoftText != null) {
            drawText(g, leftSoftText, margin,
                    screenHeight - lineHeight(-2) + 1, Graphics.LEFT | Graphics.TOP, -2);
        }
        if (rightSoftText != null) {
            // The right label is right-aligned, with a one-pixel margin, by subtracting its
            // measured width.
            drawText(g, rightSoftText,
                    screenWidth - textWidth(-2, rightSoftText) - margin,
                    screenHeight - lineHeight(-2) + 1, Graphics.LEFT | Graphics.TOP, -2);
        }
        setClipRegion(g, savedX, savedY, savedW, savedH);
    }

    /**
     * Clears the flags in memory only; the save record keeps the old values until the next
     * saveGameState.
     */
    public void resetCheatUnlocks() {
        cheat0Unlocked = false;
        cheat1Unlocked = false;
        cheat2Unlocked = false;
        cheat3Unlocked = false;
        cheat4Unlocked = false;
        cheat5Unlocked = false;
    }

    // True if any cheat is active; recordScore then leaves the score table alone.
    public boolean anyCheatUnlocked() {
        return cheat0Unlocked || cheat1Unlocked || cheat2Unlocked
                || cheat3Unlocked || cheat4Unlocked || cheat5Unlocked;
    }

    // Advances, completes or cancels the cheat-code recorder with this
    // frame's key; called from the scrollable menus.
    public void checkCheat(Graphics g) {
        // Frames without a key press are ignored entirely: they neither advance nor cancel a
        // sequence.
        if (latchedKey == 0) {
            return;
        }
        if (cheatId == 255) {
            // When no sequence is in progress, a key that matches the first code of a sequence
            // starts it with one key matched.
            for (int id = 0; id < slotCount; id++) {
                if (latchedKey == cheatSeqs[id][0]) {
                    cheatId = id;
                    cheatIndex = 1;
                    return;
                }
            }
            return;
        }
        // Example: typing cheatSeqB's five codes in order sets cheat1Unlocked on the fifth. A
        // wrong code returns the recorder to idle, and that key is not checked as the start of
        // another sequence.
        if (latchedKey == cheatSeqs[cheatId][cheatIndex]) {
            cheatIndex++;
            if (cheatIndex >= cheatSeqs[cheatId].length) {
                switch (cheatId) {
                    case 0:
                        cheat0Unlocked = true;
                        break;
                    case 1:
                        cheat1Unlocked = true;
                        break;
                    case 2:
                        cheat2Unlocked = true;
                        break;
                    case 3:
                        cheat3Unlocked = true;
                        break;
                    case 4:
                        cheat4Unlocked = true;
                        break;
                    case 5:
                        cheat5Unlocked = true;
                        break;
                    default:
                        break;
                }
                cheatIndex = 0;
                cheatId = 255;
                // The notice uses font 2 at the top left and shows only on the frame that
                // completes the sequence.
                drawText(g, "cheat", 0, 0, Graphics.LEFT | Graphics.TOP, 2);
            }
        } else {
            cheatId = 255;
            cheatIndex = 0;
        }
    }

    // Little-endian packer for the fixed 41-byte save record.
    public void initSaveBuffer() {
        saveBuffer = new byte[41];
        saveCursor = 0;
    }

    public void resetSaveCursor() {
        saveCursor = 0;
    }

    /**
     * Each write stores one byte and advances the cursor; the record has room for 41 bytes.
     */
    public void writeByte(int v) {
        saveBuffer[saveCursor++] = (byte) v;
    }

    /**
     * Example: 0x1234 writes 0x34 and then 0x12; the byte cast keeps only the low eight bits of
     * each part.
     */
    public void writeShort(int v) {
        writeByte(v & 0xFF);
        writeByte(v >> 8);
    }

    /**
     * Example: -2 is written as FE FF FF FF, low half first.
     */
    public void writeInt(int v) {
        writeShort(v & 0xFFFF);
        writeShort(v >> 16);
    }

    public void writeBool(boolean v) {
        writeByte(v ? 1 : 0);
    }

    /**
     * Maps a signed byte to 0..255; for example -1 becomes 255.
     */
    public int readUByte() {
        byte b = saveBuffer[saveCursor++];
        return b >= 0 ? b : b + 256;
    }

    public int readUShort() {
        return readUByte() | (readUByte() << 8);
    }

    /**
     * The high half shifted by 16 restores the sign, so FE FF FF FF reads back as -2.
     */
    public int readInt() {
        return readUShort() | (readUShort() << 16);
    }

    /**
     * Only the byte value 1 reads as true; any other value reads as false.
     */
    public boolean readBool() {
        return readUByte() == 1;
    }

    // The save store holds a single record; returns its id, or -1.
    public int firstRecordId(RecordStore store) {
        RecordEnumeration records = null;
        try {
            records = store.enumerateRecords(null, null, false);
            return records.nextRecordId();
        } catch (RecordStoreException rse) {
            return -1;
        } finally {
            if (records != null) {
                records.destroy();
            }
        }
    }

    /**
     * Replaces saveBuffer with the stored record and rewinds the cursor for the readers. It
     * returns false when the store does not exist yet (opened without create) or when any
     * record-store call fails.
     */
    public boolean loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("kpdb_v1_12", false);
            saveBuffer = store.getRecord(firstRecordId(store));
            store.closeRecordStore();
            saveCursor = 0;
            return true;
        } catch (RecordStoreException rse) {
            return false;
        }
    }

    /**
     * Creates the store if needed; an empty store gets a new record and otherwise the first record
     * is overwritten, so the store keeps one record. A failure is ignored and that save is lost.
     */
    public void writeSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("kpdb_v1_12", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveBuffer, 0, 41);
            } else {
                store.setRecord(firstRecordId(store), saveBuffer,
                        0, 41);
            }
            store.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    // Draws text optionally centered: a coordinate of 0 centers in the clip
    // area, any other value centers on that coordinate.
    public void drawTextAligned(Graphics g,
                        String s, int textId, boolean centerX, int x,
                        boolean centerY, int y) {

        // Example: a 40-pixel string with x 0 in a clip from 0 to 128 starts at 44; with x 56 it
        // starts at 36.
        if (centerX) {
            int w = textWidth(textId, s);
            if (x == 0) {
                x = clipX + ((clipRight - clipX - w) >> 1);
            } else {
                x -= w >> 1;
            }
        }
        if (centerY) {
            int h = lineHeight(textId);
            if (y == 0) {
                y = clipY + ((clipBottom - clipY - h) >> 1);
            } else {
                y -= h >> 1;
            }
        }
        drawText(g, s, x, y, Graphics.LEFT | Graphics.TOP, textId);
    }

    public int menuHeight(int id, String[] lines) {
        return lineHeight(id) * lines.length;
    }

    // Draws a sprite frame optionally centered, like drawTextAligned.
    public void drawSpriteAligned(Graphics g,
                          SpriteSheet sprite, int frame,
                          int anchor, boolean centerX, int x,
                          boolean centerY, int y) {

        if (centerX) {
            if (x == 0) {
                x = clipX
                        + ((clipRight - clipX - sprite.frameWidth) >> 1);
            } else {
                x -= sprite.frameWidth >> 1;
            }
        }
        if (centerY) {
            if (y == 0) {
                y = clipY
                        + ((clipBottom - clipY - sprite.frameHeight) >> 1);
            } else {
                y -= sprite.frameHeight >> 1;
            }
        }
        sprite.draw(g, x, y, frame, anchor);
    }

    /**
     * Widest line in the given font; 0 for an empty array.
     */
    public int maxTextWidth(int id,
                           String[] lines) {
        int width = 0;
        for (int i = lines.length - 1; i >= 0; i--) {
            int w = textWidth(id, lines[i]);
            if (w > width) {
                width = w;
            }
        }
        return width;
    }

    public void drawLines(Graphics g, String[] lines,
                          int lineSlot,
                          boolean centerX, int x,
                          boolean centerY, int y) {
        // With y 0 the block is centered on the screen height rather than the clip: the start
        // moves up by half the block. Example: three lines of height h start at screenHeight/2 -
        // 3h/2. Each line is then centered horizontally on x.
        if (centerY) {
            if (y == 0) {
                y = screenHeight >> 1;
            }
            y -= menuHeight(lineSlot, lines) >> 1;
        }
        for (int i = 0; i < lines.length; i++) {
            drawTextAligned(g, lines[i],
                    lineSlot, centerX, x, false, y);
            y += lineHeight(lineSlot);
        }
    }

    // Splits a text entry into its '\n'-terminated lines, substituting %s with
    // strArgs and any other %-sequence with numArgs in order.
    public String[] loadFormattedText(int id,
                                      int[] numArgs,
                                      String[] strArgs) {
        byte[] text = readEntry(id);
        int lines = 0;
        // Newlines are counted to size the result, so any text after the last newline is dropped.
        for (int i = text.length - 1; i >= 0; i--) {
            if (text[i] == '\n') {
                lines++;
            }
        }
        String[] result = new String[lines];
        StringBuffer buf = new StringBuffer();
        int line = 0;
        int numIndex = 0;
        int strIndex = 0;
        for (int i = 0; i < text.length; i++) {
            byte b = text[i];
            // Control characters are not copied into the line.
            if (b < 0 || b >= 32) {
                // The character after '%' is consumed: 's' takes the next string argument and
                // anything else the next number. Example: with numArgs {120, 80, 40}, the line "1.
                // %d" becomes "1. 120".
                if (b == '%') {
                    i++;
                    if (text[i] == 's') {
                        buf.append(strArgs[strIndex++]);
                    } else {
                        buf.append(numArgs[numIndex++]);
                    }
                } else {
                    buf.append((char) b);
                }
            }
            // A newline ends the current line; as a control character it is not copied into the
            // line.
            if (b == '\n') {
                result[line++] = new String(buf);
                buf.setLength(0);
            }
        }
        return result;
    }

    public void openBitStream(int id) {
        bitBuffer = 0;
        bitCount = 0;
        // Bits are read least-significant first within each byte, with bytes taken in order.
        bitStream = readEntry(id);
        bytePos = 0;
        bitStreamLength = bitStream.length;
    }

    public void closeBitStream() {
        bitStream = null;
    }

    public int readBit() {
        if (bitCount == 0) {
            bitBuffer = bitStream[bytePos];
            bytePos++;
            bitCount = 8;
        }
        int bit = bitBuffer & 1;
        bitBuffer >>= 1;
        bitCount--;
        return bit;
    }

    /**
     * The first bit read becomes bit 0. Example: the byte 0b00000110 read with readBits(3) gives
     * 6.
     */
    public int readBits(int n) {
        int result = 0;
        for (int i = 0; i < n; i++) {
            result |= readBit() << i;
        }
        return result;
    }

    public int readSignedBits(int n) {
        int result = 0;
        for (int i = 0; i < n; i++) {
            result |= readBit() << i;
        }
        // If the top bit of the n-bit field is set, the value is sign-extended. Example: n 3 with
        // bits 1, 0, 1 gives 5; its top bit is set, so the result is -3.
        if (result >> (n - 1) == 1) {
            result |= -1 << n;
        }
        return result;
    }

    // Prepares a menu or text page. Scrollable menus show the backdrop icon and
    // a highlighted selection; plain pages scroll their text line by line.
    public void setupMenu(int formatEntryId, int[] numParams,
                          String[] strParams,
                          int leftEntryId, int rightEntryId,
                          boolean scrollable) {
        if (scrollable && iconSprite == null) {
            iconSprite = loadSprite(149);
        }
        if (arrowSprite == null) {
            arrowSprite = loadSprite(13);
        }
        this.scrollable = scrollable;
        // Given string arguments replace the number arguments entirely; loadFormattedText uses the
        // numbers for every placeholder other than %s.
        if (strParams == null) {
            menuItems = loadFormattedText(formatEntryId, numParams, null);
        } else {
            menuItems = loadFormattedText(formatEntryId, null, strParams);
        }
        // An entry id of -1 leaves the label null, which hides that soft key and disables its
        // action.
        leftLabel = leftEntryId != -1 ? readEntryString(leftEntryId) : null;
        rightLabel = rightEntryId != -1 ? readEntryString(rightEntryId) : null;
        scrollTop = 0;
        int offset = 0;
        int bottom = barTop;
        // Scrollable menus keep 28 pixels free at the top for the icon; plain pages keep one pixel
        // at the top and one at the bottom.
        if (this.scrollable) {
            offset += 28;
        } else {
            offset++;
            bottom--;
        }
        int height = bottom - offset;
        // Rows that fit, using font 2 for menus and font 0 for pages. Example: barTop 196 in a
        // scrollable menu leaves 168 pixels, and 12-pixel lines fit 14 rows, capped at the item
        // count.
        visibleRows = height / lineHeight(this.scrollable ? 2 : 0);
        if (visibleRows > menuItems.length) {
            visibleRows = menuItems.length;
        }
        // The leftover height is split above and below, which centers the list in its band.
        listTop = offset + ((height - visibleRows
                * lineHeight(this.scrollable ? 2 : 0)) >> 1);
        // Pages always start at their top line; menus reopen on the initialSelection left by the
        // previous teardown.
        selected = this.scrollable ? initialSelection : 0;
        checked = new boolean[menuItems.length];
    }

    /**
     * Records the row the next scrollable menu opens on. Each caller passes the main-menu row that
     * led to it, e.g. the high-score page passes 2, which updateMenu returns as choice 4. With
     * freeBackdrop the icon and arrow are released and setupMenu reloads them later.
     */
    public void teardownMenu(int setInitialSelection, boolean freeBackdrop) {
        checked = null;
        if (freeBackdrop) {
            iconSprite = null;
            arrowSprite = null;
        }
        menuItems = null;
        leftLabel = null;
        rightLabel = null;
        initialSelection = setInitialSelection;
    }

    // Shared backdrop for the level-select and briefing screens: stripes,
    // backdrop, header portrait, header text and the lock star.
    public void drawFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawStripes(g);
        drawSpriteAligned(g, backdropSprite, 0, 0, true, 0, true, screenHeight >> 1);
        // stateTicks is 0 on a screen's first update, so the portrait appears from the second
        // frame, the header from the third and the lock star from the fourth.
        if (stateTicks >= 1) {
            if (headerKind == 0) {
                splashSprite.draw(g, 3, 10, 0, 0);
            } else if (headerKind == 1) {
                splashSprite2.draw(g, 13, 7, 0, 0);
            }
        }
        if (stateTicks >= 2) {
            int headerX;
            // Level-select, briefing and final-score screens place the header at x 56; the others
            // center it on the screen.
            if (screenState == 10
                    || screenState == 11
                    || screenState == 23
                    || screenState == 12
                    || screenState == 14) {
                headerX = 56;
            } else {
                headerX = screenWidth >> 1;
            }
            if (screenState == 19) {
                drawLines(g, headerLines, 4,
                        true, headerX, false, 13);
            } else if (screenState == 13) {
                drawLines(g, headerLines, 4,
                        true, headerX, false, 37);
            } else {
                drawLines(g, headerLines, 4,
                        true, headerX, false, 8);
            }
        }
        if (stateTicks >= 3 && levelLocked) {
            starSprite.draw(g,
                    screenWidth - 6 - starSprite.frameWidth,
                    screenHeight - 16 - starSprite.frameHeight, 0, 0);
        }
    }

    // Reads the save record in the same field order saveGameState writes it.
    public void loadGameState() {
        if (loadSave()) {
            maxLevel = readUByte();
            topScore = readInt();
            secondScore = readInt();
            thirdScore = readInt();
            hasSavedGame = readBool();
            savedWorld = readUByte();
            savedLevel = readUByte();
            savedLives = readUByte();
            savedScore = readInt();
            cheat0Unlocked = readBool();
            cheat1Unlocked = readBool();
            cheat2Unlocked = readBool();
            cheat3Unlocked = readBool();
            cheat4Unlocked = readBool();
            cheat5Unlocked = readBool();
            soundOn = readBool();
        } else {
            soundOn = true;
        }
    }

    // The demo check: this build is the demo, so finished levels never raise maxLevel.
    public boolean isDemo() {
        return true;
    }

    // Inserts lastScore into the three-slot high-score table and saves,
    // unless a cheat is active.
    public void recordScore() {
        // Example: a table of 500/300/100 with lastScore 400 becomes 500/400/300. A score equal to
        // an entry does not enter above it.
        if (!anyCheatUnlocked()) {
            if (lastScore > topScore) {
                thirdScore = secondScore;
                secondScore = topScore;
                topScore = lastScore;
            } else if (lastScore > secondScore) {
                thirdScore = secondScore;
                secondScore = lastScore;
            } else if (lastScore > thirdScore) {
                thirdScore = lastScore;
            }
            saveGameState();
        }
    }

    public void saveGameState() {
        // Layout: 1 + 3*4 + 1 + 3 + 4 + 7 = 28 bytes of fields, then two zero ints bring it to 36;
        // the last five of the 41 bytes keep whatever saveBuffer already held.
        resetSaveCursor();
        writeByte(maxLevel);
        writeInt(topScore);
        writeInt(secondScore);
        writeInt(thirdScore);
        writeBool(hasSavedGame);
        writeByte(savedWorld);
        writeByte(savedLevel);
        writeByte(savedLives);
        writeInt(savedScore);
        writeBool(cheat0Unlocked);
        writeBool(cheat1Unlocked);
        writeBool(cheat2Unlocked);
        writeBool(cheat3Unlocked);
        writeBool(cheat4Unlocked);
        writeBool(cheat5Unlocked);
        writeBool(soundOn);
        writeInt(0);
        writeInt(0);
        writeSave();
    }

    /**
     * Order matters: the fonts exist before computeBarTop reads the system font height, and the
     * save buffer exists before loadGameState, so saving works even when no record loads.
     */
    public void initGame() {
        random = new Random();
        onInit();
        initHudSprites();
        ensureSprite(0);
        ensureSprite(1);
        ensureSprite(2);
        ensureSprite(3);
        ensureSprite(4);
        computeBarTop();
        loadSounds();
        resetInput();
        initSaveBuffer();
        loadGameState();
        // State 50 has no case in runState, so the first frame's teardown does nothing and the
        // flow moves straight into the splash state 7.
        screenState = 50;
        nextState = 7;
    }

    // One frame of the state machine: a pending nextState tears down the
    // current screen and sets up the new one before the update runs.
    public void updateFrame(Graphics g) {
        if (nextState != 0) {
            runState(2, g);
            screenState = nextState;
            stateTicks = 0;
            runState(0, g);
        }
        // Cleared before the update, so only a request made during this frame carries over to the
        // next.
        nextState = 0;
        runState(1, g);
        stateTicks++;
        frameTick++;
        if (nextState != 0) {
            // When the update asks to leave, a visible bar is drawn with empty labels on this
            // frame; empty labels still count as present, so both soft keys stay active.
            if (barVisible && !barHidden) {
                leftSoftText = "";
                rightSoftText = "";
            }
            idleTicks++;
        }
    }

    // Phase 0 = setup (just after the switch to screenState), 1 = update
    // (logic and drawing for one frame), 2 = teardown (just before leaving).
    public void runState(int phase, Graphics g) {
        if (screenState == 16) {
            if (phase == 1) {
                // In a level the bar is white and hidden, so it is not drawn but both soft keys
                // stay live; level.paint's return value becomes the next state, with 0 meaning
                // stay.
                setBanner("", "", true, 16777215, true);
                nextState = level.paint(g);
            } else if (phase == 0) {
                level.enterLevel();
            } else {
                level.unloadLevel();
            }
        } else {
        switch (screenState) {
            // Choices are 2 plus the selected row: row 0 leads to game mode, 1 to the text page, 2
            // to high scores, 3 to options and 4 to exit. Choice 1, the right soft key, moves the
            // highlight to the exit row instead of leaving.
            case 2: // main menu
                if (phase == 0) {
                    setupMenu(63, null, null, 78, 74, true);
                } else if (phase == 2) {
                    teardownMenu(0, false);
                } else {
                    int choice = updateMenu(g);
                    switch (choice) {
                        case 1:
                            setSelected(4);
                            break;
                        case 2:
                            nextState = 3;
                            break;
                        case 3:
                            nextState = 5;
                            break;
                        case 4:
                            nextState = 4;
                            break;
                        case 5:
                            nextState = 41;
                            break;
                        case 6:
                            nextState = 8;
                            break;
                    }
                }
                break;
            case 3: // game mode menu; a saved game adds one more entry.
            {
                if (phase == 0) {
                    setupMenu(
                        hasSavedGame
                            ? 62
                            : 61,
                        null,
                        null,
                        78,
                        74,
                        true);
                } else if (phase == 2) {
                    teardownMenu(0, true);
                } else {
                    int choice = updateMenu(g);
                    // Without hasSavedGame, entry 61 lists one item fewer, so the same choice
                    // numbers lead to different states than with entry 62.
                    if (!hasSavedGame) {
                        switch (choice) {
                            case 1:
                                nextState = 2;
                                break;
                            case 2:
                                // Mode 0 goes through level selection starting at state 9; with a
                                // saved game, mode 1 enters state 16 directly.
                                level.mode = 0;
                                nextState = 9;
                                break;
                        }
                    } else {
                        switch (choice) {
                            case 1:
                                nextState = 2;
                                break;
                            case 2:
                                level.mode = 1;
                                nextState = 16;
                                break;
                            case 3:
                                level.mode = 0;
                                nextState = 9;
                                break;
                        }
                    }
                }
                break;
            }
            case 5: // text page
                if (phase == 0) {
                    setupMenu(57, null, null, -1, 74, false);
                } else if (phase == 2) {
                    teardownMenu(1, false);
                } else if (updateMenu(g) != 0) {
                    nextState = 2;
                }
                break;
            case 4: // high scores
                if (phase == 0) {
                    // The three number placeholders of entry 65 take the scores in rank order.
                    setupMenu(65,
                        new int[] { topScore, secondScore, thirdScore },
                            null, -1, 74, false);
                } else if (phase == 2) {
                    teardownMenu(2, false);
                } else {
                    if (updateMenu(g) != 0) {
                        nextState = 2;
                    }
                }
                break;
            case 6: // about page showing the MIDlet version
                if (phase == 0) {
                    setupMenu(55, null,
                        new String[] {
                            midlet
                                    .getAppProperty(
                                        "MIDlet-Version") },
                        -1, 74, false);
                } else if (phase == 2) {
                    teardownMenu(1, false);
                } else if (updateMenu(g) != 0) {
                    nextState = 41;
                }
                break;
            case 8: // exit
                if (phase == 0) {
                    midlet.quit();
                }
                break;
            case 9:
            case 22:
            case 21:
            case 20: // one-frame interstitial leading to the next screen
                if (phase == 0) {
                    infoSprite = loadSprite(82);
                    enterScreen(g, 0, null);
                } else if (phase == 2) {
                    infoSprite = null;
                    exitScreen(g, false);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawStripes(g);
                    drawSpriteAligned(g, infoSprite, 0, 0, true, 0, true, screenHeight >> 1);
                    // State 9 leads to the group picker 10, 20 to 13, 21 to 14 and 22 to the final
                    // score 23.
                    if (screenState == 9) {
                        nextState = 10;
                    } else if (screenState == 20) {
                        nextState = 13;
                    } else if (screenState == 21) {
                        nextState = 14;
                    } else if (screenState == 22) {
                        nextState = 23;
                    }
                }
                break;
            case 10: { // level select: group carousel
                if (phase == 0) {
                    enterScreen(g, 0, loadFormattedText(67, null, null));
                    minLevel = 0;
                    levelCount = 3;
                    digitCursor = tensDigit;
                } else if (phase == 2) {
                    exitScreen(g, false);
                } else {
                    // A group is locked when its first level is beyond maxLevel. Example: with
                    // maxLevel 12, groups 0 and 1 are open and group 2 (level 20) is locked.
                    levelLocked = digitCursor * 10 >= maxLevel + 1;
                    int textY;
                    drawFrame(g);
                    textY = headerHeight + 2;
                    String[] lines = loadFormattedText(
                            71 + digitCursor, null, null);
                    if (stateTicks >= 3) {
                        drawLines(g, lines, 4,
                                true, 56, false, textY);
                        // Arrows blink on bit 2 of frameTick, two frames on and two off, and
                        // appear only on the sides where the cursor can still move.
                        if ((frameTick & 2) == 2) {
                            int arrowOffset = (maxTextWidth(4, lines) >> 1)
                                    + (selectSprite.frameWidth >> 1);
                            if (digitCursor > minLevel) {
                                drawSpriteAligned(g,
                                        selectSprite, 0, 8192, true,
                                        56 - (arrowOffset + 2), false,
                                        textY);
                            }
                            if (digitCursor < levelCount - 1) {
                                drawSpriteAligned(g,
                                        selectSprite, 0, 0, true,
                                        56 + (arrowOffset + 2), false,
                                        textY);
                            }
                        }
                    }
                    // A locked choice drops the left label, which also disables the left soft key,
                    // and the !levelLocked test below ignores fire.
                    setBanner(levelLocked
                            ? null : readEntryString(78),
                            readEntryString(74),
                        true, 0xFFFFFF, false);
                    // Up and left step back, down and right step forward, always kept within
                    // minLevel..levelCount - 1.
                    if (actionNow == 1 || actionNow == 3) {
                        if (digitCursor > minLevel) {
                            digitCursor--;
                        }
                    } else if (actionNow == 2 || actionNow == 4) {
                        if (digitCursor < levelCount - 1) {
                            digitCursor++;
                        }
                    } else if ((actionNow == 10 || actionNow == 5)
                            && !levelLocked) {
                        tensDigit = digitCursor;
                        nextState = 11;
                    } else if (actionNow == 11) {
                        nextState = 3;
                    }
                }
                break;
            }
            case 11: { // level select: level within the group
                if (phase == 0) {
                    enterScreen(g, 0, loadFormattedText(66, null, null));
                    minLevel = 0;
                    levelCount = 10;
                    digitCursor = onesDigit;
                } else if (phase == 2) {
                    exitScreen(g, false);
                } else {
                    // The level is tensDigit*10 + digitCursor, zero-based, and is shown one-based.
                    // Example: group 1, cursor 4 is level 14, shown as "5", and it is locked when
                    // 14 exceeds maxLevel.
                    levelLocked = tensDigit * 10 + digitCursor >= maxLevel + 1;
                    int textY;
                    drawFrame(g);
                    textY = headerHeight + 10;
                    if (stateTicks >= 3) {
                        drawTextAligned(g,
                            Integer.toString(digitCursor + 1),
                            4, true, 56, false, textY);
                        if ((frameTick & 2) == 2) {
                            int arrowOffset =
                                    (textWidth(4, Integer.toString(
                                                   digitCursor
                                                           + 1))
                                            >> 1)
                                    + (selectSprite.frameWidth
                                            >> 1);
                            if (digitCursor > minLevel) {
                                drawSpriteAligned(g,
                                        selectSprite, 0, 8192,
                                        true,
                                        56 - (arrowOffset + 2),
                                        false, textY);
                            }
                            if (digitCursor < levelCount - 1) {
                                drawSpriteAligned(g,
                                        selectSprite, 0, 0,
                                        true,
                                        56 + (arrowOffset + 2), false,
                                        textY);
                            }
                        }
                    }
                    setBanner(levelLocked
                            ? null : readEntryString(78),
                        readEntryString(74),
                        true, 0xFFFFFF, false);
                    if (actionNow == 1 || actionNow == 3) {
                        if (digitCursor > minLevel) {
                            digitCursor--;
                        }
                    } else if (actionNow == 2 || actionNow == 4) {
                        if (digitCursor < levelCount - 1) {
                            digitCursor++;
                        }
                    } else if ((actionNow == 10 || actionNow == 5)
                            && !levelLocked) {
                        onesDigit = digitCursor;
                        nextState = 19;
                    } else if (actionNow == 11) {
                        // Going back to the group picker restores the cursor from tensDigit.
                        nextState = 10;
                    }
                }
                break;
            }
            case 12:
                if (phase == 0) {
                    enterScreen(g, 0, loadFormattedText(59, null, null));
                } else if (phase == 2) {
                    exitScreen(g, true);
                } else {
                    drawFrame(g);
                    setBanner(readEntryString(75),
                        readEntryString(76),
                        true, 0xFFFFFF, false);
                    if (actionNow == 10 || actionNow == 5) {
                        if (!levelLocked) {
                            level.mode = 2;
                            nextState = 16;
                        }
                    } else if (actionNow == 11) {
                        // The right soft key sets hasSavedGame and stores it at once.
                        hasSavedGame = true;
                        saveGameState();
                        nextState = 2;
                    }
                }
                break;
            case 13:
                if (phase == 0) {
                    playSound(51);
                    enterScreen(g, 1, loadFormattedText(70, null, null));
                } else if (phase == 2) {
                    exitScreen(g, true);
                } else {
                    drawFrame(g);
                    setBanner(readEntryString(75),
                        null,
                        true, 0xFFFFFF, false);
                    if (actionNow == 10 || actionNow == 5) {
                        nextState = 2;
                    }
                }
                break;
            case 14:
                if (phase == 0) {
                    playSound(48);
                    enterScreen(g, 0, loadFormattedText(69, null, null));
                } else if (phase == 2) {
                    exitScreen(g, true);
                } else {
                    drawFrame(g);
                    setBanner(
                        readEntryString(78),
                        null,
                        true,
                        0xFFFFFF,
                        false);
                    if (actionNow == 10 || actionNow == 5) {
                        nextState = 2;
                    }
                }
                break;
            case 19: { // confirm the chosen level
                if (phase == 0) {
                    enterScreen(g, 2, loadFormattedText(68, null, null));
                } else if (phase == 2) {
                    exitScreen(g, true);
                } else {
                    drawFrame(g);
                    setBanner(
                            readEntryString(78), readEntryString(74),
                            true,
                            0xFFFFFF,
                            false);
                    if (actionNow == 10 || actionNow == 5) {
                        nextState = 16;
                    } else if (actionNow == 11) {
                        nextState = 11;
                    }
                }
                break;
            }
            case 15: // in-game pause page: quit to the menu or resume
            {
                if (phase == 0) {
                    setupMenu(56, null, null, -1, 74, false);
                } else if (phase == 2) {
                    teardownMenu(0, false);
                } else {
                    updateMenu(g);
                    setBanner(readEntryString(77),
                        readEntryString(74),
                        true,
                        0xFFFFFF,
                        false);
                    // The score is recorded before the cheats are cleared, so a cheated game still
                    // skips the high-score table; the resume choice re-enters the level in mode 3.
                    if (actionNow == 10 || actionNow == 5) {
                        level.finished = false;
                        level.unloadLevel();
                        recordScore();
                        resetCheatUnlocks();
                        nextState = 2;
                    } else if (actionNow == 11) {
                        level.mode = 3;
                        nextState = 16;
                    }
                }
                break;
            }
            case 17:
            case 18: // closing wipe from top and bottom
                if (phase == 0) {
                    // Example: on a 208-pixel screen wipeStep is 17; bands are drawn at 0, 17, up
                    // to 119, eight frames, until wipeY passes 104 + 17.
                    wipeStep = screenHeight / 12;
                    wipeY = 0;
                } else if (phase == 2) {
                } else {
                    if (wipeY <= (screenHeight >> 1) + wipeStep) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, wipeY);
                        g.fillRect(0,
                                screenHeight - wipeY,
                                screenWidth,
                                screenHeight - wipeY);
                        wipeY += wipeStep;
                    } else {
                        // State 17 continues to 20 and 18 to 21; the score is recorded and the
                        // cheats cleared once, on the frame the wipe completes.
                        nextState = screenState == 17
                                ? 20 : 21;
                        recordScore();
                        resetCheatUnlocks();
                    }
                }
                break;
            case 23: { // final score
                if (phase == 0) {
                    playSound(50);
                    enterScreen(g, 0, new String[] { "", readEntryString(79),
                                                     "",
                                                     Integer.toString(
                                                         lastScore) });
                } else if (phase == 2) {
                    exitScreen(g, true);
                } else {
                    drawFrame(g);
                    setBanner(readEntryString(75),
                        null,
                        true,
                        0xFFFFFF,
                        false);
                    // Confirming moves on to state 12 unless levelLocked is set.
                    if ((actionNow == 10 || actionNow == 5) && !levelLocked) {
                        nextState = 12;
                    }
                }
                break;
            }
            case 41: // options menu; the first entry toggles sound.
            {
                if (phase == 0) {
                    setupMenu(64, null, null, 78, 74, true);
                } else if (phase == 2) {
                    // Leaving the options menu saves, which is how a sound toggle is stored.
                    teardownMenu(3, false);
                    saveGameState();
                } else {
                    // checked[0] is copied from soundOn every frame, so the first row's dot
                    // follows a toggle at once.
                    checked[0] = soundOn;
                    switch (updateMenu(g)) {
                        case 1:
                            nextState = 2;
                            break;
                        // Choice 2 is row 0: it toggles sound and stays in the menu; row 1 (choice
                        // 3) opens the about page, and choice 1, the right soft key, goes back to
                        // the main menu.
                        case 2:
                            soundOn = !soundOn;
                            break;
                        case 3:
                            nextState = 6;
                            break;
                    }
                }
                break;
            }
            case 7: // splash: leaves on any key or after 36 frames.
                if (phase == 0) {
                    playSound(53);
                    // Entry 149 is also the scrollable menus' icon, which is loaded separately
                    // into iconSprite.
                    creditsSprite = loadSprite(149);
                } else if (phase == 2) {
                    creditsSprite = null;
                } else {
                    g.setColor(0);
                    g.fillRect(0,
                            0,
                            screenWidth,
                            screenHeight);
                    drawSpriteAligned(g, creditsSprite, 0, 0, true,
                            0, true, screenHeight >> 1);
                    // At the loop's 100 ms per frame, 36 frames is roughly 3.6 seconds.
                    if (latchedKey != 0
                                || stateTicks == 36) {
                        nextState = 2;
                    }
                }
                break;
            default:
                break;
        }
        // While cheat 4 is active every level stays unlocked.
        if (phase == 1 && cheat4Unlocked) {
            // This runs after the update of every state except the in-level state 16, which has
            // its own branch above.
            maxLevel = 30;
            saveGameState();
        }
        }
    }

    // Four random dark-green vertical stripes.
    public void drawStripes(Graphics g) {
        for (int i = 3; i >= 0; i--) {
            // Positions, widths of 1..4 and green levels of 0, 40, 80 or 120 are drawn afresh each
            // frame, so the stripes change on every frame.
            int x = Math.abs(random.nextInt()) % screenWidth;
            int w = 1 + Math.abs(random.nextInt()) % 4;
            g.setColor(0,
                    Math.abs(random.nextInt())
                            % 4
                            * 40,
                    0);
            g.drawRect(x, 0, w, screenHeight);
        }
    }

    // Loads the sprites drawFrame needs and sets the header text.
    public void enterScreen(Graphics g, int headerKind, String[] prefill) {
        if (backdropSprite == null) {
            backdropSprite = loadSprite(148);
        }
        if (selectSprite == null) {
            selectSprite = loadSprite(12);
        }
        if (starSprite == null) {
            starSprite = loadSprite(83);
        }
        this.headerKind = headerKind;
        // headerKind 0 and 1 each load their own portrait; 2, used by the level confirmation,
        // loads none, and drawFrame draws none for it.
        if (this.headerKind == 0) {
            if (splashSprite == null) {
                splashSprite = loadSprite(146);
            }
        } else if (this.headerKind == 1) {
            if (splashSprite2 == null) {
                splashSprite2 = loadSprite(147);
            }
        }
        headerLines = prefill;
        levelLocked = false;
        if (headerLines != null) {
            // Example: four header lines of height h give 8 + 4h + 1. Without header lines the
            // previous height is kept.
            headerHeight = 8 + menuHeight(4, headerLines) + 1;
        }
    }

    /**
     * The star and the header text are always released; the backdrop, portraits and arrow sprite
     * only when the flag is set, so the level-select screens keep them loaded between each other.
     */
    public void exitScreen(Graphics g, boolean resetHeaderKind) {
        if (resetHeaderKind) {
            backdropSprite = null;
            splashSprite2 = null;
            splashSprite = null;
            selectSprite = null;
        }
        starSprite = null;
        headerLines = null;
    }

    public void setSelected(int index) {
        selected = index;
    }

    // Draws the current menu and handles its input. Returns 0 while open,
    // 1 for the right soft key, 2 + selection (scrollable) or 2 (plain page)
    // when confirmed.
    public int updateMenu(Graphics g) {
        setBanner(leftLabel, rightLabel, true, 0xFFFFFF, false);
        g.setColor(0);
        g.fillRect(0,
                0, screenWidth, screenHeight);
        if (scrollable) {
            drawSpriteAligned(g, iconSprite, 0, 0,
                    true, 0, true,
                    screenHeight >> 1);
        }
        int i = 0;
        // Only rows inside the visible window, starting at scrollTop, are drawn.
        while (i < visibleRows) {
            int row = i + scrollTop;
            if (row < menuItems.length) {
                // The selected row blinks between fonts 3 and 2.
                int textId = scrollable
                        ? ((row != selected
                                || (frameTick & 2) != 0) ? 2 : 3) : 0;
                int lineHeight = lineHeight(textId);
                drawTextAligned(g, menuItems[row], textId,
                        true, 0, false,
                        i * lineHeight + listTop);
                // A checked row gets a black disc with a yellow one inside, paler when the row is
                // drawn in highlight font 3.
                if (checked[row]) {
                    g.setColor(0);
                    g.fillArc(1,
                            i * lineHeight + listTop,
                            lineHeight / 2 + 4,
                            lineHeight / 2 + 4,
                            0, 359);
                    if (textId == 3) {
                        g.setColor(0xFF,
                                0xFF,
                                0x8B);
                    } else {
                        g.setColor(0xFF,
                                0xE7,
                                0x00);
                    }
                    g.fillArc(2,
                            i * lineHeight + listTop + 1,
                            lineHeight / 2 + 2,
                            lineHeight / 2 + 2,
                            0, 359);
                }
            }
            i++;
        }
        if (scrollable) {
            if (actionNow == 1) {
                if (selected > 0) {
                    selected--;
                }
            } else if (actionNow == 2) {
                if (selected < menuItems.length - 1) {
                    selected++;
                }
            }
            // The window follows the selection: moving above it pulls it up, and reaching its last
            // row pushes it down. Example: with 5 visible rows and scrollTop 0, selecting row 5
            // sets scrollTop 1, so the selection stays on the last visible row.
            if (selected < scrollTop) {
                scrollTop = selected;
            } else if (selected >= scrollTop + (visibleRows - 1)) {
                scrollTop = selected - (visibleRows - 1);
            }
            // Arrows blink on bit 4 of frameTick, four frames on and four off: the upper one at
            // listTop when rows are hidden above, the lower one just above the bar when rows are
            // hidden below.
            if (scrollTop > 0) {
                if ((frameTick & 4) == 0) {
                    arrowSprite.draw(g,
                            screenWidth - arrowSprite.frameWidth - 1,
                            listTop, 0, 0);
                }
            }
            if (scrollTop + visibleRows < menuItems.length) {
                if ((frameTick & 4) == 0) {
                    arrowSprite.draw(g,
                            screenWidth - arrowSprite.frameWidth - 1,
                            (screenHeight - arrowSprite.frameHeight)
                                    - (screenHeight - barTop) - 1,
                            0, 16384);
                }
            }
            // A confirming key returns before checkCheat, so it never feeds the cheat recorder.
            if (actionNow == 10 || actionNow == 5) {
                return 2 + selected;
            }
            checkCheat(g);
        } else {
            // On a plain page, selected is the top visible line and stops once the last line is in
            // view. Example: 20 lines with 14 visible lets it run from 0 to 6.
            if (selected > 0) {
                if ((frameTick & 4) == 0) {
                    arrowSprite.draw(g,
                            screenWidth - arrowSprite.frameWidth - 1,
                            1, 0, 0);
                }
            }
            if (selected < menuItems.length - visibleRows) {
                if ((frameTick & 4) == 0) {
                    arrowSprite.draw(g,
                            screenWidth - arrowSprite.frameWidth - 1,
                            (screenHeight - arrowSprite.frameHeight)
                                    - (screenHeight - barTop) - 1,
                            0, 16384);
                }
            }
            if (actionNow == 1) {
                if (selected > 0) {
                    selected--;
                }
            } else if (actionNow == 2) {
                if (selected < menuItems.length - visibleRows) {
                    selected++;
                }
            }
            if (actionNow == 10 || actionNow == 5) {
                return 2;
            }
            scrollTop = selected;
        }
        // The right soft key returns 1 from both kinds of screen, after the page has been drawn.
        if (actionNow == 11) {
            return 1;
        }
        return 0;
    }
}
