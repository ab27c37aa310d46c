package com.intel.dpct.handlers;

import com.intel.dpct.MigrationMsg;
import com.intel.dpct.ui.QuickFixWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler of the fix-warning command: opens the quick fix wizard for the raw message and fix hint
 * given as parameters, and answers the dialog's return code (0 when the fix was applied).
 */
public class FixWarningHandler extends AbstractHandler {
    private static final String WARNING_MESSAGE_PARAM = "com.intel.dpct.warningMessage"; //$NON-NLS-1$
    private static final String WARNING_FIX_HINT_PARAM = "com.intel.dpct.warningFixHint"; //$NON-NLS-1$

    @Override
    public Object execute(ExecutionEvent event) {
        MigrationMsg msg = new MigrationMsg(event.getParameter(WARNING_MESSAGE_PARAM));
        QuickFixWizard wizard = new QuickFixWizard(msg, event.getParameter(WARNING_FIX_HINT_PARAM));
        return Integer.valueOf(new WizardDialog(HandlerUtil.getActiveShell(event), wizard).open());
    }
}
