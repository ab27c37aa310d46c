/*
 * Wizard that shows a single MigrationMainPage and, on finish, starts the migration as a
 * background job. While the wizard is open it changes two global settings, turning off dialog help
 * and removing every non-default file-system configuration from the registry; dispose turns both
 * back. performFinish rebuilds the page's commands for the real run, reads the page data, and
 * schedules a CompToolJob that holds the workspace root as its rule.
 */
package com.intel.dpct.ui;

import com.intel.dpct.CompToolJob;
import com.intel.dpct.Messages;
import com.intel.dpct.MigrationType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.filesystem.FileSystemConfiguration;
import org.eclipse.ui.internal.ide.filesystem.FileSystemSupportRegistry;

public class MigrationWizard extends Wizard {
    private MigrationMainPage migrationMainPage;
    private IProject selectedProject;
    private List<IFile> cuFiles;
    private MigrationType migrationType;
    
    /**
     * The global help and file-system changes made here last until dispose undoes them, so they
     * affect other dialogs opened in the meantime.
     */
    public MigrationWizard(IProject project, MigrationType migrationType, List<IFile> cuFiles) {
        setWindowTitle(Messages.wizard_title);
        hideHelp();
        hideFileSystemList();
        this.selectedProject = project;
        this.cuFiles = cuFiles;
        this.migrationType = migrationType;
    }

    @Override
    public void dispose() {
        restoreHelp();
        restoreFileSystemList();
        super.dispose();
    }

    @Override
    public void addPages() {
        // The page is created here, so canFinish relies on addPages having run first.
        migrationMainPage = new MigrationMainPage(this.selectedProject, migrationType, cuFiles);
        addPage(migrationMainPage);
    }

    @Override
    public boolean canFinish() {
        // Completion is decided entirely by the page, which sets it from its own validatePage.
        return migrationMainPage.isPageComplete();
    }

    @Override
    public boolean performFinish() {
        // Rebuild the migration commands for the real run instead of the preview.
        migrationMainPage.updateMigrationCmdPattern(false);
        // Must follow the rebuild above, because getData copies the page's current command set.
        MigrationConfigModel userInput = migrationMainPage.getData();
        String compToolJobName = NLS.bind(Messages.job_name, selectedProject.getName());
        CompToolJob compToolJob = new CompToolJob(compToolJobName, selectedProject, userInput);  
        // With the workspace root as its rule, the job does not run at the same time as other jobs
        // whose rules touch any workspace resource.
        compToolJob.setRule(ResourcesPlugin.getWorkspace().getRoot());

        compToolJob.schedule();
        // Returns at once so the wizard closes while the migration runs in the background.
        return true;
    }

    private void hideHelp() {
        TrayDialog.setDialogHelpAvailable(false);
    }

    private void restoreHelp() {
        TrayDialog.setDialogHelpAvailable(true);
    }

    /**
     * Removes every non-null configuration other than the default one, so only the default file
     * system can be picked while the wizard is open.
     */
    private void hideFileSystemList() {
        List<FileSystemConfiguration> fsConfigList = new ArrayList<>();
        for (FileSystemConfiguration fsConfig: FileSystemSupportRegistry.getInstance().getConfigurations()) {
            if (fsConfig != null && !fsConfig.equals(FileSystemSupportRegistry.getInstance().getDefaultConfiguration())) {
                fsConfigList.add(fsConfig);
            }
        }
        if (fsConfigList.size() > 0) {
            FileSystemSupportRegistry.getInstance().removeExtension(null, fsConfigList.toArray());
        }
    }

    /**
     * Re-registers every extension of the file-system support extension point through the
     * workbench's extension tracker.
     */
    @SuppressWarnings("restriction")
    private void restoreFileSystemList() {
        IExtensionTracker tracker = PlatformUI.getWorkbench().getExtensionTracker();
        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint("org.eclipse.ui.ide.filesystemSupport");
        for (IExtension extension: extensionPoint.getExtensions()) {
            FileSystemSupportRegistry.getInstance().addExtension(tracker, extension);
        }
    }
}
