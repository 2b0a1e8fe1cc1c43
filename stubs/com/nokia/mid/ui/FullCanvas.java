/*
 * Full screen comes from setFullScreenMode; unlike Nokia's FullCanvas, this stub defines no
 * soft-key constants such as KEY_SOFTKEY1.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's device API, which no registry serves: a canvas that takes the
 * whole screen.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
