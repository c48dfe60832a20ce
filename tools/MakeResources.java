import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Makes the game's resources under src/main/resources: /resource.bin (the entry table read by
 * GameCanvas) and the blank, flat-filled placeholder pictures. Run from the project root:
 * java tools/MakeResources.java
 */
public class MakeResources {

    static final String OUT = "src/main/resources/";
    static final byte[][] entries = new byte[150][];

    // Atlas 0 holds the five bitmap fonts, atlas 1 the items, bullets and HUD icons.
    static final BufferedImage[] atlases = {
        new BufferedImage(192, 200, BufferedImage.TYPE_INT_ARGB),
        new BufferedImage(64, 80, BufferedImage.TYPE_INT_ARGB)
    };

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        // Fonts, slots 0-4 (entries 98-102): 32 x 8 cells by char code, or 26 x 2 cells.
        atlasSprite(98, 0, 6, 9, 32, 0, 8, 0, 0, 0xFFFFFFFF);
        atlasSprite(99, 0, 6, 9, 32, 0, 8, 0, 72, 0xFFC0C0C0);
        atlasSprite(100, 0, 7, 10, 26, 0, 2, 0, 144, 0xFFFFFFFF);
        atlasSprite(101, 0, 7, 10, 26, 0, 2, 0, 164, 0xFFFFE700);
        atlasSprite(102, 0, 6, 8, 26, 0, 2, 0, 184, 0xFF80FF80);
        // Items (spriteNumForItem 12, 13, 14, 15, 11, 16-19, 20, 21); item 11 has two frames.
        for (int id = 0; id < 8; id++) {
            atlasSprite(id, 1, 8, 8, id == 4 ? 2 : 1, 0, -1, 0, id * 8, 0xFF40A0FF);
        }
        atlasSprite(8, 1, 6, 4, 1, 0, -1, 0, 64, 0xFFFF4040);
        atlasSprite(9, 1, 6, 4, 1, 0, -1, 8, 64, 0xFFFF8040);
        atlasSprite(10, 1, 8, 8, 1, 0, -1, 16, 0, 0xFF40FF40);
        atlasSprite(11, 1, 8, 8, 2, 0, -1, 16, 8, 0xFFFF40A0);
        atlasSprite(84, 1, 8, 8, 1, 0, -1, 16, 16, 0xFFA040FF);
        // Arrows kept as loaded, with a mirrored row (level select) or a flipped row (menus).
        sprite(12, 6, 8, 1, 1, 1, 0xFFFFFF00);
        sprite(13, 8, 6, 1, 2, 1, 0xFFFFFF00);
        // Pictures: interstitial, lock star, portraits, backdrop, splash and menu icon.
        sprite(82, 120, 80, 1, 32, -1, 0xFF204020);
        sprite(83, 12, 12, 1, 32, -1, 0xFFFFD700);
        sprite(146, 40, 48, 1, 32, -1, 0xFF806040);
        sprite(147, 40, 48, 1, 32, -1, 0xFF604080);
        sprite(148, 140, 100, 1, 32, -1, 0xFF103010);
        sprite(149, 100, 60, 1, 32, -1, 0xFF305030);
        // Player: crouch, fall, jump, crouch-attack, attack, walk, stand.
        sprite(85, 12, 14, 1, 0, -1, 0xFFE04020);
        sprite(86, 12, 24, 1, 0, -1, 0xFFE04020);
        sprite(87, 12, 24, 3, 0, -1, 0xFFE04020);
        sprite(88, 12, 14, 3, 0, -1, 0xFFFF6040);
        sprite(89, 12, 24, 3, 0, -1, 0xFFFF6040);
        sprite(90, 12, 24, 4, 0, -1, 0xFFE04020);
        sprite(91, 12, 24, 2, 0, -1, 0xFFE04020);
        for (int world = 0; world < 3; world++) {
            sprite(95 + world, 16, 16, 4, 0, -1, 0xFF000000 | (0x10 << (world * 8)) | 0x080808);
            sprite(103 + world, 12, 16, 1, 0, -1, 0xFF8080A0);   // lane block (4)
            sprite(106 + world, 16, 24, 2, 0, -1, 0xFF00FF80);   // exit (3)
            sprite(109 + world, 12, 24, 2, 0, -1, 0xFFA0A000);   // gate (22)
            sprite(112 + world, 12, 8, 2, 0, -1, 0xFF00A0A0);    // switch (23)
            sprite(115 + world, 12, 6, 1, 0, -1, 0xFFA000A0);    // teleporter (24)
            sprite(118 + world, 8, 8, 1, 0, -1, 0xFF40FF40);     // jump pickup (25)
            sprite(124 + world, 12, 24, 1, 0, -1, 0xFF808080);   // solid block (1)
            sprite(127 + world, 12, 24, 1, 0, -1, 0xFF606060);   // solid block (2)
            sprite(137 + world, 8, 10, 1, 0, -1, 0xFF7A9A85);    // lane
            sprite(140 + world, 4, 10, 1, 0, -1, 0xFF5F7667);    // left cap
            sprite(143 + world, 4, 10, 1, 0, -1, 0xFF5F7667);    // right cap
        }
        // Walkers: shooter start and end sheets, enemies 6-10 (9 floats).
        sprite(130, 14, 16, 2, 0, -1, 0xFFC02020);
        sprite(131, 14, 16, 2, 0, -1, 0xFF802020);
        for (int id = 132; id <= 136; id++) {
            sprite(id, 12, id == 135 ? 10 : 16, 2, 0, -1, 0xFFC04080);
        }
        for (int id : new int[] {14, 81, 121, 122, 123}) {
            entries[id] = new byte[0];
        }
        // Sounds 45-54: a few bytes of tune each.
        for (int i = 0; i < 10; i++) {
            entries[45 + i] = new byte[] {2, 74, 58, (byte) (64 + i), 1, 0};
        }
        texts();
        tileMaps();
        Levels.make(entries);
        for (int i = 0; i < atlases.length; i++) {
            ImageIO.write(atlases[i], "png", new File(OUT + "resource" + i + ".png"));
        }
        writeTable();
    }

    // An entry for a sprite: image number, flags, frame count, the divisor byte when divisor is
    // not -1, then the four words of its place in an atlas when it has one.
    static byte[] spriteEntry(int image, int flags, int frames, int divisor, int[] words) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(image);
        out.write(flags);
        out.write(frames);
        if (divisor != -1) {
            out.write(divisor);
        }
        for (int i = 0; words != null && i < words.length; i++) {
            out.write(words[i] & 0xFF);
            out.write(words[i] >> 8);
        }
        return out.toByteArray();
    }

    // Rows of frames in a sheet: the divisor, times two for flip modes 1 and 2, four for 3.
    static int rows(int flags, int divisor) {
        int rows = divisor > 0 ? divisor : 1;
        return flags == 3 ? rows * 4 : flags == 1 || flags == 2 ? rows * 2 : rows;
    }

    // A sprite in a whole picture of its own, /rNNN.png, NNN being the entry id.
    static void sprite(int id, int frameW, int frameH, int frames, int flags, int divisor, int argb)
            throws IOException {
        entries[id] = spriteEntry(id, flags, frames, divisor, null);
        BufferedImage image = new BufferedImage(frameW * frames, frameH * rows(flags, divisor),
                BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, 0, image.getWidth(), image.getHeight(), argb);
        ImageIO.write(image, "png", new File(OUT + String.format("r%03d.png", id)));
    }

    // A sprite cut from /resource<atlas>.png at (x, y).
    static void atlasSprite(int id, int atlas, int frameW, int frameH, int frames, int flags,
                            int divisor, int x, int y, int argb) {
        int height = frameH * rows(flags, divisor);
        entries[id] = spriteEntry(atlas, flags, frames, divisor,
                new int[] {frameW * frames, height, x, y});
        fill(atlases[atlas], x, y, frameW * frames, height, argb);
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, int argb) {
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(argb, true));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    static void text(int id, String s) {
        entries[id] = s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static void texts() {
        text(55, "Climber\nVersion %s\n\nClimb the sliding\nplatforms to the exit.\n");
        text(56, "Paused\n\nLeft: quit\nRight: back to play\n");
        StringBuilder help = new StringBuilder("Help\n\n");
        String[] lines = {
            "Climb from the bottom lane", "to the exit before the", "time runs out.", "",
            "2 jump, 4 and 6 walk,", "8 crouch, 5 attack,", "1 zap with a powerup,",
            "3 jump up with a pickup,", "# or left soft key pause.", "",
            "Platforms slide and carry", "you along. Keys open only", "their own gate. Switches",
            "start stopped platforms.", "Teleporters move you to", "their exit.", "",
            "Enemies hurt on touch:", "attack them while facing", "them. Crouch under bullets.",
            "", "A hit costs a life.", "Three lives in all.", "", "End of help."
        };
        for (String line : lines) {
            help.append(line).append('\n');
        }
        text(57, help.toString());
        text(58, "%s\nLevel %d\n");
        text(59, "Level done\nNext level\nor save and quit\n");
        text(60, "Ouch\n");
        text(61, "New game\n");
        text(62, "Continue\nNew game\n");
        text(63, "Play\nHelp\nHigh scores\nOptions\nExit\n");
        text(64, "Sound\nAbout\n");
        text(65, "High scores\n\n1. %d\n2. %d\n3. %d\n");
        text(66, "Choose\na level\n");
        text(67, "Choose\na world\n");
        text(68, "Start this\nlevel?\n");
        text(69, "Game over\n");
        text(70, "Well done\nAll levels\nclimbed\n");
        text(71, "Jungle\n");
        text(72, "City\n");
        text(73, "Space\n");
        text(74, "Back");
        text(75, "Next");
        text(76, "Save");
        text(77, "Quit");
        text(78, "Select");
        text(79, "Score");
        text(80, "Paused");
    }

    // Background maps 92-94: tile width, tile height, columns and rows in 8 bits each, then a
    // 4-bit tile number for each cell.
    static void tileMaps() {
        for (int world = 0; world < 3; world++) {
            Bits bits = new Bits();
            bits.put(16, 8);
            bits.put(16, 8);
            bits.put(16, 8);
            bits.put(28, 8);
            for (int cell = 0; cell < 16 * 28; cell++) {
                bits.put((cell + cell / 16 + world) & 3, 4);
            }
            entries[92 + world] = bits.bytes();
        }
    }

    // resource.bin: 2-byte length, then the atlas count, 151 offsets and the entries.
    static void writeTable() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int offset = 2 + 151 * 2;
        int[] offsets = new int[151];
        for (int id = 0; id < 150; id++) {
            offsets[id] = offset;
            offset += entries[id].length;
        }
        offsets[150] = offset;
        if (offset > 65535) {
            throw new IllegalStateException("resource.bin is too large: " + offset);
        }
        body.write(atlases.length & 0xFF);
        body.write(atlases.length >> 8);
        for (int o : offsets) {
            body.write(o & 0xFF);
            body.write(o >> 8);
        }
        for (byte[] entry : entries) {
            body.write(entry);
        }
        try (FileOutputStream out = new FileOutputStream(OUT + "resource.bin")) {
            out.write(offset & 0xFF);
            out.write(offset >> 8);
            body.writeTo(out);
        }
    }

    /**
     * Level bit streams, entries 15-44 (15 + world * 10 + level). Every level climbs the same
     * way: the bottom lane is ground, and each lane above has one platform, 192 px wide, whose
     * 64 px gap sits at x 0 in even lanes and at x 128 in odd ones, so a player walking right
     * jumps through the gap of the lane above and lands on its platform. The exit stands on the
     * top lane. Each level number adds its own walkers, most on the right half of the ground.
     */
    static class Levels {

        static void make(byte[][] entries) {
            for (int world = 0; world < 3; world++) {
                for (int level = 0; level < 10; level++) {
                    entries[15 + world * 10 + level] = level(world, level);
                }
            }
        }

        // Platform words: x, width, speed, looping, bounce-min x, bounce range (pixels).
        static final int[] LEFT_GROUND = {0, 128, 0, 1, 0, 256};
        static final int[] RIGHT_GROUND = {128, 128, 0, 1, 0, 256};
        static final int[] EVEN = {64, 192, 0, 1, 0, 256};
        static final int[] ODD = {192, 192, 0, 1, 0, 256};

        static byte[] level(int world, int level) {
            int lanes = level % 2 == 0 ? 4 : 6;
            int ground = lanes - 1;
            Bits bits = new Bits();
            bits.put(lanes, 4);
            for (int lane = 0; lane < lanes; lane++) {
                if (lane == 0) {
                    // The top lane: the exit, and on level 7 the teleporter's exit.
                    int[][] walkers = level == 7 ? new int[][] {{3, 22}, {24, 28}} : new int[][] {{3, 22}};
                    bits.put(1, 3);
                    platform(bits, EVEN, walkers, null);
                } else if (lane < ground) {
                    int[] shape = lane % 2 == 0 ? EVEN : ODD;
                    if (lane == 1 && world + level > 0) {
                        // Past the first level, the second lane slides, faster in later worlds.
                        shape = new int[] {192, 192, 1 + world, 1, 0, 256};
                    }
                    int[][] walkers = level == 8 && lane == 1 ? new int[][] {{20, 10}, {21, 13}} : null;
                    bits.put(1, 3);
                    platform(bits, shape, walkers, null);
                } else {
                    ground(bits, level, ground);
                }
                bits.put(lane == ground && level == 5 ? 1 : 0, 3);
                if (lane == ground && level == 5) {
                    bits.put(31, 5);
                }
            }
            bits.put(119, 8);
            return bits.bytes();
        }

        // The ground: the left half the player starts on, the right half holding the level's
        // walkers. Movers patrol from the right half's left edge, open to the player walking in,
        // to a solid block (type 1 or 2) at its right end.
        static void ground(Bits bits, int level, int lane) {
            int[][] left = null;
            int[][] right = null;
            int[][] movers = null;
            int[] rightShape = RIGHT_GROUND;
            int[][] fence = {{2, 30}};
            switch (level) {
                case 1:
                    right = new int[][] {{11, 20}, {16, 24}, {17, 28}};
                    break;
                case 2:
                    left = new int[][] {{12, 10}};
                    right = new int[][] {fence[0], {16, 22}};
                    movers = new int[][] {{9, 20, 1}, {10, 26, -1}};
                    break;
                case 3:
                    // The extra life waits on the way to the enemies, for a player who lost one.
                    left = new int[][] {{15, 10}, {13, 14}};
                    right = fence;
                    movers = new int[][] {{6, 20, 1}, {7, 24, -1}, {8, 27, 1}};
                    break;
                case 4:
                    right = new int[][] {{18, 24}, {19, 28}};
                    break;
                case 5:
                    // The key opens gate 0 (walker 0 of the right half), which clears block 1
                    // beside it. Gate 2 clears the blocks 3 and 4, but no key opens it.
                    left = new int[][] {{14, 10, ref(lane, 1, 0)}};
                    right = new int[][] {{22, 18, ref(lane, 1, 1)}, {4, 20},
                        {22, 24, ref(lane, 1, 3), ref(lane, 1, 4)}, {4, 26}, {4, 28}};
                    break;
                case 6:
                    // The switch starts the right half, which slides back and forth.
                    left = new int[][] {{23, 12, ref(lane, 1, 0)}};
                    rightShape = new int[] {160, 64, 2, 0, 128, 128};
                    break;
                case 7:
                    // The teleporter takes the player to its exit on the top lane.
                    left = new int[][] {{24, 10, ref(0, 0, 1)}};
                    break;
                case 8:
                    right = new int[][] {{25, 20}};
                    break;
                case 9:
                    // A block of type 1 here, so that both kinds of solid block are used.
                    right = new int[][] {{1, 30}};
                    movers = new int[][] {{5, 20, 1}, {9, 26, -1}};
                    break;
                default:
                    break;
            }
            bits.put(2, 3);
            platform(bits, LEFT_GROUND, left, null);
            platform(bits, rightShape, right, movers);
        }

        // A reference: lane, platform index in that lane, walker index on that platform.
        static int ref(int lane, int platform, int walker) {
            return lane | platform << 8 | walker << 16;
        }

        // Walkers: type, column (x 8), then references; movers: type, column, direction.
        static void platform(Bits bits, int[] shape, int[][] walkers, int[][] movers) {
            bits.put(shape[0] / 8, 5);
            bits.put(shape[1] / 8 - 1, 5);
            bits.put(shape[2], 4);
            bits.put(shape[3], 1);
            bits.put(shape[4] / 8, 5);
            bits.put(shape[5] / 8 - 1, 5);
            bits.put(walkers == null ? 0 : walkers.length, 3);
            for (int i = 0; walkers != null && i < walkers.length; i++) {
                bits.put(walkers[i][0], 5);
                bits.put(walkers[i][1], 5);
                bits.put(walkers[i].length - 2, 3);
                for (int r = 2; r < walkers[i].length; r++) {
                    bits.put(walkers[i][r], 4);
                    bits.put(walkers[i][r] >> 8, 3);
                    bits.put(walkers[i][r] >> 16, 3);
                }
            }
            bits.put(movers == null ? 0 : movers.length, 2);
            for (int i = 0; movers != null && i < movers.length; i++) {
                bits.put(movers[i][0], 5);
                bits.put(movers[i][1], 5);
                bits.put(movers[i][2], 4);
            }
        }
    }

    // A bit stream written low bit first, as GameCanvas.readBits reads it.
    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer;
        int count;

        void put(int value, int n) {
            for (int i = 0; i < n; i++) {
                buffer |= ((value >> i) & 1) << count;
                if (++count == 8) {
                    out.write(buffer);
                    buffer = 0;
                    count = 0;
                }
            }
        }

        byte[] bytes() {
            if (count != 0) {
                out.write(buffer);
            }
            return out.toByteArray();
        }
    }
}
