package MILE;

/**
 * A bitmap font: one row of fixed-width glyphs for the printable ASCII characters 32 to 126.
 */
final class Text extends Sheet {
    /**
     * Alignment of the next drawText: 0 left, 1 centred, 2 right.
     */
    static int align;
    /**
     * Pixel width of one glyph: the image width divided by 95.
     */
    int glyphWidth;
}
