package MILE;

import javax.microedition.lcdui.Image;

/**
 * An image resource with its size.
 */
class Sheet {
    /**
     * Width and height are set from this image when Gfx loads it.
     */
    Image image;
    int width;
    int height;
}
