/*
 * Starts a migration from the current selection. It derives the project and, in files mode, the
 * file list from the selection. It then shows the consent dialog when required, checks that the
 * tool can be located, and opens the migration wizard. The platform calls setInitializationData
 * before execute, which fixes which branch reads the selection.
 */
package com.intel.dpct.handlers;

import com.intel.dpct.CompatibilityTool;
import com.intel.dpct.Messages;
import com.intel.dpct.MigrationType;
import com.intel.dpct.ui.MigrationWizard;
import com.intel.dpct.ui.UserConsentDialog;
import com.intel.dpct.utils.ToolViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the migration wizard for the selected project or files. The migration type is the
 * handler's initialization data in plugin.xml, e.g. "MigrationHandler:FilesMigration".
 */
public class MigrationHandler extends AbstractHandler implements IExecutableExtension {
    /**
     * Used when plugin.xml gives no string data.
     */
    private MigrationType migrationType = MigrationType.CDTProjectMigration;

    @Override
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
        if (data instanceof String) {
            // Enum valueOf throws IllegalArgumentException for a name that is not a MigrationType
            // constant.
            migrationType = MigrationType.valueOf((String) data);
        }
    }

    @Override
    public Object execute(ExecutionEvent event) {
        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
        IProject project = null;
        List<IFile> cuFiles = null;
        if (migrationType == MigrationType.FilesMigration) {
            // All selected files belong to one project, as the filesInCuProject tester checks.
            cuFiles = new ArrayList<>();
            for (Object element : selection.toList()) {
                // Translation units yield their file directly; other elements are adapted, which
                // gives null when they have no file.
                cuFiles.add(element instanceof ITranslationUnit ? ((ITranslationUnit) element).getFile()
                        : Adapters.adapt(element, IFile.class));
            }
            // The first file's project stands for all files; an empty selection leaves project
            // null.
            project = cuFiles.isEmpty() ? null : cuFiles.get(0).getProject();
        } else {
            // Only the first selected element counts; anything that is not a project adapts to
            // null.
            project = Adapters.adapt(selection.getFirstElement(), IProject.class);
        }
        // No project means the command ends without showing anything.
        if (project == null) {
            return null;
        }
        Shell shell = HandlerUtil.getActiveShell(event);
        if (UserConsentDialog.shouldShowUp()) {
            new UserConsentDialog(shell).open();
        }
        // The wizard page needs the tool, so without one only the message is shown.
        if (!CompatibilityTool.locateCT()) {
            ToolViewUtils.showMessage(Messages.fail_to_locate_ct);
            return null;
        }
        // cuFiles stays null outside files mode, so the wizard receives files only for file
        // migration.
        new WizardDialog(shell, new MigrationWizard(project, migrationType, cuFiles)).open();
        return null;
    }
}
