// Stand-in for the device's Nokia UI API (not served by any registry): a MIDP canvas that puts
// itself in full-screen mode, with only what GameCanvas uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode( true );
    }
}
