/*
 * Renders the row's own source location as a link, prefixed by a status icon, and opens that
 * location when clicked. Placeholder rows show N/A with no style ranges, so they never receive
 * clicks; their icon comes from the matched message's type.
 */
package com.intel.dpct.views.misc;

import com.intel.dpct.MigrationMsg;
import com.intel.dpct.prefs.DPCTPreferences;
import com.intel.dpct.utils.ToolViewUtils;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.cheatsheets.CheatSheetPlugin;

public class SySrcLabelProvider extends StyledCellLabelProvider implements IMouseClickCell {

    @Override
    public void update(ViewerCell cell) {
        MigrationMsg msg = (MigrationMsg) cell.getElement();
        if (msg == null) {
            return;
        }

        cell.setImage(getImage(msg));

        if (msg.isPlaceHolder()) // placeholder rows have no source location of their own
        {
            cell.setText("N/A");
            // Clearing the ranges removes any link styling left from an earlier update.
            cell.setStyleRanges(null);
            return;
        }

        StyledString styledStr = new StyledString();
        styledStr.append(msg.getSrcLocation(), new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                textStyle.underline = true;
                textStyle.underlineStyle = SWT.UNDERLINE_SINGLE; // Set link style
                textStyle.foreground = JFaceResources.getColorRegistry().get(JFacePreferences.HYPERLINK_COLOR); // Set hyperlink color
            }
        });

        cell.setText(styledStr.getString());
        cell.setStyleRanges(styledStr.getStyleRanges());
    }

    /**
     * Fixed messages get the completed-item image from the cheat sheet plugin. Otherwise the
     * lowercased type is searched for "warning" first, then "error", so a type such as "Compile
     * Error" yields the error icon. A type matching neither, or an unfixed placeholder without a
     * match, yields no image.
     */
    public Image getImage(Object obj) {
        MigrationMsg msg = (MigrationMsg) obj;
        String msgType = "";
        if (!msg.isPlaceHolder()) {
            msgType = msg.getType();
        } else if (msg.getMatchedMsg() != null) {
            msgType = msg.getMatchedMsg().getType();
        }

        msgType = msgType.toLowerCase();
        Image labelImage = null;
        if (msg.getFixed()) {
            labelImage = CheatSheetPlugin.getPlugin().getImage("CHEATSHEET_ITEM_COMPLETE");
        } else if (msgType.contains("warning")) {
            labelImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);
        } else if (msgType.contains("error")) {
            labelImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
        }

        return labelImage;

    }

    @Override
    public void onMouseLeftClick(MigrationMsg msg, String clickedText) {
        if (msg == null) {
            return;
        }

        // In split-editor mode the row and its matched message open side by side, passing true
        // where the matched-source column passes false; otherwise the editor jumps to this row's
        // own location.
        if (DPCTPreferences.getSplitEditor()) {
            MigrationMsg matchedMsg = msg.getMatchedMsg();
            ToolViewUtils.openFileSidebySide(msg, matchedMsg, true);
        } else {
            ToolViewUtils.goToFileLocation(msg);
        }
    }

    @Override
    public String getToolTipText(Object element) {
        MigrationMsg msg = (MigrationMsg) element;

        // Placeholder rows get no tooltip, since they have no location of their own.
        if (msg != null && !msg.isPlaceHolder()) {
            return msg.getSrcLocation();
        }

        return null;
    }
}
