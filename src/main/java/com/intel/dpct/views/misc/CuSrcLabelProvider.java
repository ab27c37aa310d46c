/*
 * Renders the matched message's source location as a link and opens that location when clicked. A
 * row whose message has no match shows a plain notice with no style ranges, so the mouse listener
 * finds nothing to click and no click reaches this class for that row.
 */
package com.intel.dpct.views.misc;

import com.intel.dpct.Messages;
import com.intel.dpct.MigrationMsg;
import com.intel.dpct.prefs.DPCTPreferences;
import com.intel.dpct.utils.ToolViewUtils;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.TextStyle;

public class CuSrcLabelProvider extends StyledCellLabelProvider implements IMouseClickCell {

    @Override
    public void update(ViewerCell cell) {

        MigrationMsg msg = (MigrationMsg) cell.getElement();
        if (msg == null) {
            return;
        }

        MigrationMsg matchedMsg = msg.getMatchedMsg();
        if (matchedMsg == null) {
            cell.setText(Messages.no_matched_warning);
            // Clearing the ranges keeps link styling from an earlier update off the notice text.
            cell.setStyleRanges(null);
            return;
        }

        StyledString styledStr = new StyledString();
        styledStr.append(matchedMsg.getSrcLocation(), new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                textStyle.underline = true;
                textStyle.underlineStyle = SWT.UNDERLINE_SINGLE;
                textStyle.foreground = JFaceResources.getColorRegistry().get(JFacePreferences.HYPERLINK_COLOR);
            }
        });

        cell.setText(styledStr.getString());
        cell.setStyleRanges(styledStr.getStyleRanges());
    }

    @Override
    public void onMouseLeftClick(MigrationMsg msg, String clickedText) {
        if (msg == null) {
            return;
        }

        MigrationMsg matchedMsg = msg.getMatchedMsg();
        // With the split-editor preference on, the row's file and the matched file open side by
        // side; otherwise only the matched location is shown.
        if (DPCTPreferences.getSplitEditor()) {// Open in Split Editor
            ToolViewUtils.openFileSidebySide(msg, matchedMsg, false);
        } else {
            ToolViewUtils.goToFileLocation(matchedMsg);
        }
    }

    @Override
    public String getToolTipText(Object element) {
        // The tooltip is the matched location, or null, meaning no tooltip, when there is no
        // match.
        MigrationMsg msg = (MigrationMsg) element;
        if (msg != null) {
            MigrationMsg matchedMsg = msg.getMatchedMsg();
            if (matchedMsg != null) {
                return matchedMsg.getSrcLocation();
            }
        }
        return null;
    }

}
