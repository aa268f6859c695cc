package MILE;

/**
 * Positions relative to the reel sheet.
 */
final class Layout {
    /**
     * Per reel: x, y and window height.
     */
    static final int[] reelLayout = {
        24, 14, 32, 60, 14, 32, 96, 14, 32
    };
    /**
     * Per button: x, y, width, height, unused, and the source y of its picture in the button
     * sheet. Buttons 0 to 3 form the bottom row; the holds 4 to 6 sit above it, under the reels.
     */
    static final int[] buttonLayout = {
        6, 104, 32, 22, 0, 0, 42, 104, 32, 22, 0, 22,
        78, 104, 32, 22, 0, 44, 114, 104, 32, 22, 0, 66,
        24, 82, 32, 14, 0, 88, 60, 82, 32, 14, 0, 88,
        96, 82, 32, 14, 0, 88
    };
}
