/*
 * Renderer contract for a view shown in its own native frame: callers can read and change the
 * frame's screen location and size, bring it to the front, show or hide it, and attach AWT
 * component and window listeners to follow moves, resizes and window events.
 */
package com.zenvotro.sharedlet;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;

// --------------------------------------------------------------------------
public interface NativeRenderer extends SharedletViewRenderer {

    // -- Frame Methods -------------------------------------------------------
    // ------------------------------------------------------------------------
    public Point      getLocation();
    public Dimension  getDimension();
    public void       toFront();
    public void       setLocation(Point location);
    public void       setDimension(Dimension dimension);
    public void       setVisible(boolean show);
    public void       addComponentListener(ComponentListener listener);
    public void       removeComponentListener(ComponentListener listener);
    public void       addWindowListener(WindowListener listener);
    public void       removeWindowListener(WindowListener listener);

}
