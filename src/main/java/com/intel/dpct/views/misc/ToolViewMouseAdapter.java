/*
 * Since it implements all three interfaces, one subclass instance can be passed to
 * addMouseListener, addMouseMoveListener and addMouseTrackListener alike.
 */
package com.intel.dpct.views.misc;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;

/**
 * Mouse, mouse-move and mouse-track listener whose methods do nothing; subclasses override the
 * events they need.
 */
public class ToolViewMouseAdapter implements MouseListener, MouseMoveListener, MouseTrackListener {

    @Override
    public void mouseDoubleClick(MouseEvent e) {
    }

    @Override
    public void mouseDown(MouseEvent e) {
    }

    @Override
    public void mouseUp(MouseEvent e) {
    }

    @Override
    public void mouseMove(MouseEvent e) {
    }

    @Override
    public void mouseEnter(MouseEvent e) {
    }

    @Override
    public void mouseExit(MouseEvent e) {
    }

    /**
     * Hover fires once the pointer rests over the control.
     */
    @Override
    public void mouseHover(MouseEvent e) {
    }
}
