/*
 * Runs a migration as an Eclipse background job. It hands CompatibilityTool.migrate a 100-unit
 * progress monitor and returns the cancel status if that monitor was cancelled, otherwise OK.
 */
package com.intel.dpct;

import com.intel.dpct.ui.MigrationConfigModel;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class CompToolJob extends Job {
    /**
     * Created together with the job, so building the job throws InvalidPathException when the dpct
     * binary cannot be found.
     */
    private CompatibilityTool compTool = new CompatibilityTool();
    private IProject selectedProject;
    private MigrationConfigModel migrationConfig;

    public CompToolJob(String jobName, IProject project, MigrationConfigModel migrationConfig) {
        super(jobName);
        this.selectedProject = project;
        this.migrationConfig = migrationConfig;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        SubMonitor subMonitor = SubMonitor.convert(monitor, Messages.job_started, 100);
        try {
            compTool.migrate(selectedProject, migrationConfig, subMonitor);
            if (subMonitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
        } catch (IOException e) {
            // An I/O failure is only printed, and the job still reports OK status.
            e.printStackTrace();
        } finally {
            // Marks the caller's monitor done on every exit path, including cancellation.
            SubMonitor.done(monitor);
        }
        return Status.OK_STATUS;
    }
}
