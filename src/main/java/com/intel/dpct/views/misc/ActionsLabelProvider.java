/*
 * Renders the actions column as a row of text labels and carries out the label the user clicks.
 * update marks fix, help and remove as enabled or disabled per row; enabled labels get a
 * single-underlined hyperlink style and disabled ones an inactive grey. The mouse listener calls
 * onMouseLeftClick only for a single-underlined range and passes that range's text, which is then
 * compared with the same Messages labels. The enable checks are repeated at click time, so a
 * message's current state decides the outcome.
 */
package com.intel.dpct.views.misc;

import com.intel.dpct.Messages;
import com.intel.dpct.MigrationMsg;
import com.intel.dpct.ui.QuickFixWizard;
import com.intel.dpct.utils.ASTUtils;
import com.intel.dpct.utils.ToolViewUtils;
import com.intel.dpct.utils.Utils;
import com.intel.dpct.utils.WarningFixUtils;
import com.intel.dpct.views.CompatibilityToolView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ActionsLabelProvider extends StyledCellLabelProvider implements IMouseClickCell {

    /**
     * Appended after every label, including the last, so unstyled gaps separate the links and a
     * click on a gap hits no underlined range.
     */
    final private static String ACTION_SEPARATOR = " ";

    @Override
    public void update(ViewerCell cell) {

        // Array order sets the left-to-right display order; remove starts enabled and stays so,
        // while fix and help stay disabled unless the element is non-null.
        String[] actions = { Messages.action_fix, Messages.action_help, Messages.action_remove };
        Map<String, Boolean> actionStatusMap = new HashMap<String, Boolean>();
        actionStatusMap.put(Messages.action_fix, false);
        actionStatusMap.put(Messages.action_help, false);
        actionStatusMap.put(Messages.action_remove, true);

        MigrationMsg msg = (MigrationMsg) cell.getElement();
        if (msg != null) {
            boolean fixed = msg.getFixed();
            // A fixed message disables both fix and help, whatever its auto-fix support or cheat
            // sheet registration.
            actionStatusMap.put(Messages.action_fix, fixed ? false : WarningFixUtils.validateAutoFixSupport(msg));
            actionStatusMap.put(Messages.action_help, fixed ? false : ToolViewUtils.isCheatSheetRegistered(msg));
        }

        StyledString styledStr = new StyledString();

        for (String action : actions) {
            Boolean status = actionStatusMap.get(action);
            Styler actionStyler = status != null ? getActionStyler(status) : getDefaultStyler();
            styledStr.append(action, actionStyler);
            styledStr.append(ACTION_SEPARATOR, getDefaultStyler());
        }

        // Text and ranges come from one StyledString, so offsets line up; with labels of lengths
        // 3, 4 and 6 the links start at offsets 0, 4 and 9.
        cell.setText(styledStr.getString());
        cell.setStyleRanges(styledStr.getStyleRanges());
    }

    /**
     * Disabled labels fall back to the grey style, which has no underline, so the mouse listener
     * never dispatches a click for them.
     */
    private Styler getActionStyler(boolean enable) {
        if (enable) {
            return new Styler() {
                @Override
                public void applyStyles(TextStyle textStyle) {
                    textStyle.underline = true;
                    textStyle.underlineStyle = SWT.UNDERLINE_SINGLE;
                    textStyle.foreground = JFaceResources.getColorRegistry().get(JFacePreferences.HYPERLINK_COLOR);
                }
            };
        } else {
            return getDefaultStyler();
        }
    }

    private Styler getDefaultStyler() {
        return new Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                // Display.getCurrent() is non-null only on the UI thread, where styles are applied
                // during painting.
                textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);
            }
        };
    }

    @Override
    public void onMouseLeftClick(MigrationMsg msg, String action) {
        if (msg == null || Utils.isNullOrEmpty(action)) {
            return;
        }

        if (action.equals(Messages.action_fix)) {
            // Rechecked here so that a message fixed after the row was painted opens no wizard.
            boolean canFix = msg.getFixed() ? false : WarningFixUtils.validateAutoFixSupport(msg);
            if (canFix) {
                Shell shell = Display.getCurrent().getActiveShell();
                try {
                    // The editor moves to the warning before the wizard opens; a failure in either
                    // step shows the fail-to-fix message instead of propagating.
                    ToolViewUtils.goToFileLocation(msg);
                    WizardDialog dialog = new WizardDialog(shell, new QuickFixWizard(msg));
                    dialog.open();
                } catch (Exception e) {
                    ToolViewUtils.showMessage(Messages.fail_to_fix);
                }

            }
        } else if (action.equals(Messages.action_help)) {
            boolean canHelp = msg.getFixed() ? false : ToolViewUtils.isCheatSheetRegistered(msg);
            if (canHelp) {
                ToolViewUtils.openCheatSheet(msg);
            }
        } else if (action.equals(Messages.action_remove)) {
            // Fixed and placeholder rows are dropped from the view's input directly; any other
            // warning goes through the asynchronous removal.
            if (msg.getFixed() || msg.isPlaceHolder()) {
                CompatibilityToolView tableViewer = ToolViewUtils.getCompatibilityToolView(false);
                if (tableViewer != null) {
                    List<MigrationMsg> msgList = new ArrayList<>();
                    msgList.addAll(Arrays.asList(tableViewer.getInput()));
                    // Removes the first element equal to msg; the whole input array is then
                    // replaced.
                    msgList.remove(msg);
                    tableViewer.setInput(msgList.toArray(new MigrationMsg[0]));
                }
            } else {

                ASTUtils.removeWarningAsync(msg);

            }
        }

    }
}
