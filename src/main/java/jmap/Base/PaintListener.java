package jmap.Base;

import java.awt.Graphics;

/**
 * Told by the Viewer after each paint, with the Viewer's graphics.
 */
public interface PaintListener {

    public void paint(Graphics g);
}
