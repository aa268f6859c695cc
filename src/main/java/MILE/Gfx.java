package MILE;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, input and random numbers shared by the game, all static. Colours are ARGB ints.
 */
final class Gfx {
    static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
    static Graphics graphics;
    /**
     * Keys pressed since the last frame: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, any key 64, and
     * number key n as 1 << (11 + n).
     */
    static int keys;
    static int frame;
    static int seed;
    static StringBuffer textBuf = new StringBuffer();

    private Gfx() {}

    /**
     * Linear congruential generator; the result may be negative.
     */
    static int nextRandom() {
        // Overflow wraps in int arithmetic. The same seed always gives the same sequence, and the
        // tests rely on that.
        seed = seed * 1103515245 + 12345;
        // The arithmetic shift keeps the sign, so results lie in -32768 to 32767.
        return seed >> 16;
    }

    static Sheet loadSheet(String name) {
        return load(new Sheet(), name);
    }

    static Sheet releaseSheet(Sheet sheet) {
        return null;
    }

    static Text loadText(String name) {
        Text text = (Text) load(new Text(), name);
        // There are 95 glyphs, for characters 32 to 126. A 570-pixel-wide strip gives 6-pixel
        // glyphs, and leftover pixels are ignored.
        text.glyphWidth = text.width / 95;
        return text;
    }

    static Text releaseText(Text text) {
        return null;
    }

    private static Sheet load(Sheet sheet, String name) {
        try {
            sheet.image = Image.createImage(name);
        } catch (IOException e) {
            // The IOException itself is dropped; only the resource name is reported.
            throw new RuntimeException("cannot load " + name);
        }
        sheet.width = sheet.image.getWidth();
        sheet.height = sheet.image.getHeight();
        return sheet;
    }

    static void drawSheet(Sheet sheet, int x, int y) {
        graphics.drawImage(sheet.image, x, y, ANCHOR);
    }

    static void drawRegion(Sheet sheet, int x, int y, int width, int height,
                           int srcX, int srcY, int transform) {
        graphics.drawRegion(sheet.image, srcX, srcY, width, height, transform, x, y, ANCHOR);
    }

    static void fillRect(int x, int y, int width, int height, int argb) {
        graphics.setColor(argb);
        graphics.fillRect(x, y, width, height);
    }

    static void drawLine(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(argb);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Blends rgb over the area at alpha (0 leaves it as it is, 255 covers it).
     */
    static void fillArea(int x, int y, int width, int height, int rgb, int alpha) {
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            // alpha must be 0 to 255, since higher bits are shifted out of the int.
            row[i] = (alpha << 24) | (rgb & 0xFFFFFF);
        }
        // The row is built once and then drawn height times.
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int i = 0; i < height; i++) {
            graphics.drawImage(line, x, y + i, ANCHOR);
        }
    }

    /**
     * Draws textBuf with the font at y, aligned at x as Text.align says.
     */
    static void drawText(Text text, int x, int y) {
        int length = textBuf.length();
        // Example: 10 centred characters (align 1) of 6 pixels each start 30 pixels left of x.
        x -= length * text.glyphWidth * Text.align / 2;
        for (int i = 0; i < length; i++) {
            // Characters outside 32 to 126 point outside the strip, and drawRegion rejects that
            // region.
            int glyph = textBuf.charAt(i) - 32;
            graphics.drawRegion(text.image, glyph * text.glyphWidth, 0, text.glyphWidth,
                                text.height, 0, x + i * text.glyphWidth, y, ANCHOR);
        }
    }
}
