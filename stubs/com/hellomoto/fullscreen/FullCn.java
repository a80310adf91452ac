/*
 * Stand-in for the handset maker's full-screen canvas, which no registry serves: a plain MIDP
 * Canvas that puts itself in full-screen mode, so the game runs on any MIDP 2.0 host.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    public FullCn() {
        setFullScreenMode(true);
    }
}
