/*
 * Stand-in for Nokia's UI API (no registry serves it): the drawing calls the game makes beyond
 * MIDP's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    /** Draws the whole image, mirrored left to right when manipulation is FLIP_HORIZONTAL. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void setARGBColor(int argbColor);
}
