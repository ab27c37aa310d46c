/*
 * Wraps one QuickFixPage in a wizard. On finish it reads the chosen fix, the checked messages and
 * any user input, saves dirty editors, and schedules the fix as a workspace job.
 */
package com.intel.dpct.ui;

import com.intel.dpct.Messages;
import com.intel.dpct.MigrationMsg;
import com.intel.dpct.autofix.IFix;
import com.intel.dpct.utils.JobUtils;

import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class QuickFixWizard extends Wizard {
  private QuickFixPage quickFixPage;

  public QuickFixWizard(MigrationMsg msg) {
    this(msg, null);
  }

  public QuickFixWizard(MigrationMsg msg, String fixHint) {
    setWindowTitle(Messages.title_auto_fix);
    setHelpAvailable(false);
    quickFixPage = new QuickFixPage("", msg, fixHint);
    addPage(quickFixPage);
  }

  @Override
  public boolean performFinish() {
    try {
      Object[] checkedElements = quickFixPage.getSelectedProblems();
      // A checked element that is not a MigrationMsg makes this copy throw, and the catch below
      // handles it.
      MigrationMsg[] checkedMsgs =
          Arrays.copyOf(checkedElements, checkedElements.length, MigrationMsg[].class);
      IFix fixer = quickFixPage.getSelectedFix();
      String userInput = quickFixPage.getInputValue();

      // Dirty editors are written out before the job is scheduled, so the fix starts only after
      // those saves.
      saveAllEditors();

      JobUtils.scheduleWorkspaceJob(() -> fixer.fix(Arrays.asList(checkedMsgs), userInput));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * getPart(true) restores editors not yet instantiated so their dirty state can be checked; with
   * no active page nothing is saved.
   */
  private void saveAllEditors() {
    final IWorkbenchPage page =
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    if (page == null) return;
    for (IEditorReference editorReference : page.getEditorReferences()) {
      IWorkbenchPart part = editorReference.getPart(true);
      if (part instanceof IEditorPart) {
        IEditorPart editorPart = (IEditorPart) part;
        if (editorPart.isDirty()) {
          editorPart.doSave(new NullProgressMonitor());
        }
      }
    }
  }
}
