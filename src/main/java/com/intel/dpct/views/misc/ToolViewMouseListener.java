/*
 * Turns mouse events on the message table into link clicks and hand-cursor feedback. A left press
 * arms the listener, any mouse move disarms it, and a release acts only while armed, so press,
 * drag and release gives no click. On release, if the column's label provider accepts clicks, it
 * receives the text of the single-underlined style range under the pointer; hovering uses the same
 * range lookup to decide on the hand cursor.
 */
package com.intel.dpct.views.misc;

import com.intel.dpct.MigrationMsg;
import com.intel.dpct.MsgFieldType;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextLayout;

public class ToolViewMouseListener extends ToolViewMouseAdapter {

    private TableViewer viewer = null;
    private boolean armed = false;
    /**
     * SWT numbers the left mouse button 1.
     */
    private final static int MOUSE_LEFT = 1;

    public ToolViewMouseListener(TableViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void mouseUp(MouseEvent event) {

        if (armed && event.button == MOUSE_LEFT) {
            try {

                ViewerCell cell = viewer.getCell(new Point(event.x, event.y));
                if (cell == null) {
                    return;
                }

                int colIndex = cell.getColumnIndex();
                MigrationMsg msg = (MigrationMsg) cell.getElement();
                if (msg == null) {
                    return;
                }

                CellLabelProvider labelProvider = viewer.getLabelProvider(colIndex);
                if (labelProvider instanceof IMouseClickCell) {
                    String clickedText = "";
                    StyleRange styleRange = getStyleRangeAtClick(cell, new Point(event.x, event.y));
                    if (styleRange != null && styleRange.underlineStyle == SWT.UNDERLINE_SINGLE) {
                        // The clicked text is exactly the styled run, such as one action label in
                        // the actions column.
                        clickedText = cell.getText().substring(styleRange.start, styleRange.start + styleRange.length);
                        ((IMouseClickCell) labelProvider).onMouseLeftClick(msg, clickedText);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disarmed in every case, so the next click needs a fresh press.
                armed = false;
            }
        }
    }

    @Override
    public void mouseDown(MouseEvent event) {
        if (event.button != MOUSE_LEFT) {
            return;
        }
        armed = true;
    }

    @Override
    public void mouseHover(MouseEvent event) {
        ViewerCell cell = viewer.getCell(new Point(event.x, event.y));
        if (cell == null) {
            return;
        }

        MigrationMsg msg = (MigrationMsg) cell.getElement();

        if (msg == null) {
            return;
        }

        int colIndex = cell.getColumnIndex();
        Cursor handCursor = cell.getControl().getDisplay().getSystemCursor(SWT.CURSOR_HAND);
        // The column index is used as an index into MsgFieldType, so columns must follow the
        // enum's order.
        MsgFieldType titleType = MsgFieldType.values()[colIndex];

        switch (titleType) {
        case SRC_LOC:
            // Fixed and placeholder rows get no hand cursor in this column.
            if (!msg.getFixed() && !msg.isPlaceHolder()) {
                cell.getControl().setCursor(handCursor);
            }
            break;
        case CU_SRC:
            if (msg.getMatchedMsg() != null) {
                cell.getControl().setCursor(handCursor);
            }
            break;
        case ACTIONS:
            StyleRange styleRange = getStyleRangeAtClick(cell, new Point(event.x, event.y));
            if (styleRange != null && styleRange.underline && styleRange.underlineStyle == SWT.UNDERLINE_SINGLE) {
                cell.getControl().setCursor(handCursor);

            } else {
                cell.getControl().setCursor(null);
            }
            break;

        default:
            cell.getControl().setCursor(null);
            break;
        }
    }

    private StyleRange getStyleRangeAtClick(ViewerCell cell, Point clickPoint) {

        if (cell == null || clickPoint == null) {
            return null;
        }

        StyleRange[] styleRanges = cell.getStyleRanges();
        if (styleRanges == null) {
            return null;
        }

        // Rebuilds the cell's text off-screen with the same text, font, orientation and styles, so
        // pixel positions map to the same character offsets as in the drawn cell.
        TextLayout layout = new TextLayout(cell.getControl().getDisplay());

        int orientation = viewer.getControl().getStyle() & (SWT.RIGHT_TO_LEFT | SWT.LEFT_TO_RIGHT);
        layout.setOrientation(orientation);

        layout.setText(cell.getText());
        layout.setFont(cell.getFont());

        for (StyleRange styleRange : styleRanges) {
            // TextLayout.setStyle takes an inclusive end, hence the minus one: a range with start
            // 4 and length 4 styles offsets 4 to 7.
            layout.setStyle(styleRange, styleRange.start, styleRange.start + styleRange.length - 1);
        }

        // The pointer is made relative to the text bounds, because the layout's origin is where
        // the cell's text begins.
        Point relativePos = new Point(clickPoint.x - cell.getTextBounds().x, clickPoint.y - cell.getTextBounds().y);
        int offset = layout.getOffset(relativePos, new int[1]);
        // The layout holds native resources, so it is disposed as soon as the offset is known.
        layout.dispose();

        for (StyleRange range : styleRanges) {
            // Ranges are half-open here: with start 4 and length 4, offset 7 matches and offset 8
            // does not.
            if (offset >= range.start && offset < range.start + range.length) {
                return range;
            }
        }

        return null;
    }

    @Override
    public void mouseMove(MouseEvent e) {
        // Every move resets the cursor, so the hand shows only while hover events keep setting it.
        viewer.getTable().setCursor(null);
        armed = false;
    }

}
