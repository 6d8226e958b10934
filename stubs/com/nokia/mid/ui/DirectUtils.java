/*
 * Stand-in for Nokia's UI API (no registry serves it): DirectGraphics done with MIDP 2.0's
 * Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() { }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }

            /** MIDP's Graphics has no alpha, so only the colour is taken. */
            public void setARGBColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
            }
        };
    }
}
