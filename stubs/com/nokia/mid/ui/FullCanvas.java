/*
 * Stand-in for Nokia's UI API (no registry serves it): a Canvas that takes the whole screen.
 * With no commands of its own, the soft keys (-6, -7) and select (-5) reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
