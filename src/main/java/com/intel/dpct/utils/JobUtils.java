package com.intel.dpct.utils;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

/**
 * Runs work as system jobs: on the UI thread, or as workspace operations that hold the workspace
 * root rule, so such jobs run one after another in the order they were scheduled.
 */
public class JobUtils {

    public static void scheduleUIJob(Runnable runnable) {
        UIJob job = new UIJob("DPCT UI update") { //$NON-NLS-1$
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                runnable.run();
                return Status.OK_STATUS;
            }
        };
        job.setSystem(true);
        job.schedule();
    }

    public static void scheduleWorkspaceJob(Runnable runnable) {
        WorkspaceJob job = new WorkspaceJob("DPCT workspace update") { //$NON-NLS-1$
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) {
                runnable.run();
                return Status.OK_STATUS;
            }
        };
        job.setRule(ResourcesPlugin.getWorkspace().getRoot());
        job.setSystem(true);
        job.schedule();
    }
}
